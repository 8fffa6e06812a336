/*
 * Runs each endpoint Logic synchronously through TaskRunner against StubServer, then checks both
 * the parsed result and what the stub recorded. Each test starts with a reset stub, network marked
 * available and a login as MAC_1. Tests switch device by logging in again with another MAC.
 * StubServer.admin queries (sms, lists, received) read back server-side state that the app never
 * sees directly.
 */
package com.neusoft.carrefour.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.util.AddressUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Each endpoint family: a Logic run as the app runs it, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerLogicTest {
	// devices of the data set: 01 is placed on floor 1 of shop 10 (stubs/server/data/devices.tsv)
	private static final String MAC_1 = "aa:bb:cc:dd:ee:01";
	/**
	 * Second device of the data set, used as the friend who receives a shared list.
	 */
	private static final String MAC_2 = "aa:bb:cc:dd:ee:02";

	private Context mContext;

	@Before
	public void setUp() {
		// StubServer.reset() runs before every test, so uploads and received records from one test
		// do not reach another.
		mContext = RuntimeEnvironment.getApplication();
		StubServer.reset();
		StubServer.pointApp(mContext);
		DeviceInfo.setNetworkAaviable(true);
		login(MAC_1);
	}

	/**
	 * Changing the MAC and logging in again is how a test switches device; the assertion stops a
	 * test early if the login fails.
	 */
	private void login(String sMac) {
		DeviceInfo.setMacAddress(sMac);
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(mContext);
		TaskRunner.run(oLogin);
		assertTrue(UserData.isLogin());
	}

	@Test
	public void newDeviceGetsUserAndBindsPhoneWithSmsCode() {
		// A MAC missing from the data set must get a newly created user id rather than the one
		// checked against, "U1".
		login("aa:bb:cc:dd:ee:77");
		String sUserId = UserData.getUserInfo().userId;
		assertTrue(sUserId.length() > 0 && !"U1".equals(sUserId));

		GetVerificationCodeLogic oCode = new GetVerificationCodeLogic();
		oCode.setPhoneNo("13912345678");
		TaskRunner.run(oCode);
		assertEquals("200", oCode.getResponseStatus());

		ModifyPhoneNoLogic oWrong = new ModifyPhoneNoLogic();
		oWrong.setPhoneNo("13912345678");
		// A code that was never sent must get status 401; only the code read back from the stub's
		// sms record gets 200.
		oWrong.setVeriCode("000000x");
		TaskRunner.run(oWrong);
		assertEquals("401", oWrong.getResponseStatus());

		ModifyPhoneNoLogic oBind = new ModifyPhoneNoLogic();
		oBind.setPhoneNo("13912345678");
		oBind.setVeriCode(StubServer.admin("sms", "phone", "13912345678"));
		TaskRunner.run(oBind);
		assertEquals("200", oBind.getResponseStatus());

		// A second login with the same MAC must return the same user, now carrying the bound phone
		// number.
		login("aa:bb:cc:dd:ee:77");
		assertEquals(sUserId, UserData.getUserInfo().userId);
		assertEquals("13912345678", UserData.getUserInfo().phone);
	}

	@Test
	public void floorMapsAndRouteToAnotherFloor() {
		GetMapByShopIdLogic oMaps = new GetMapByShopIdLogic();
		oMaps.setContext(mContext);
		// Shop 10 is the shop of MAC_1 in the data set; its map list must hold one entry per
		// floor, in floor order.
		oMaps.setShopId("10");
		TaskRunner.run(oMaps);
		List<Map<String, String>> lMaps = oMaps.getResultData().getMapData();
		assertEquals(2, lMaps.size());
		assertEquals("2", lMaps.get(1).get("floor"));
		assertTrue(lMaps.get(0).get("path").endsWith(".png"));

		GetNavigationInfoForIOSLogic oRoute = new GetNavigationInfoForIOSLogic();
		oRoute.setAreaid("A4");
		// An empty category id is passed, so only the area id selects the route target.
		oRoute.setCategoryId("");
		TaskRunner.run(oRoute);
		assertEquals("2", oRoute.getResultData().getCode());
		assertEquals("75,40,2", oRoute.getResultData().getTargetPlace());
	}

	@Test
	public void searchGivesKeywordsAndMatchingProducts() {
		SearchProAndKeyLogic oSearch = new SearchProAndKeyLogic();
		oSearch.setProductName("牛奶");
		oSearch.setCurrPage(1);
		oSearch.setPageSize(10);
		TaskRunner.run(oSearch);
		// Keyword hits come before product hits: the first result carries a keyword entity, the
		// second a product entity.
		assertEquals(2, oSearch.getLogicResultData().getTotalCount());
		assertEquals("牛奶", oSearch.getLogicResultData().getSearchResults().get(0).getKeywordEntity().name);
		assertEquals("纯牛奶", oSearch.getLogicResultData().getSearchResults().get(1).getDmProductEntity().productName);
	}

	@Test
	public void flyersOfTheShopAndTheirProductsSortedByPrice() {
		GetDmListLogic oDms = new GetDmListLogic();
		oDms.setContext(mContext);
		TaskRunner.run(oDms);
		assertEquals(2, oDms.getResultData().getDmList().size());
		assertEquals("周末特惠", oDms.getResultData().getDmList().get(0).dmTitle);

		GetDmProductListLogic oProducts = new GetDmProductListLogic();
		oProducts.setDmId("D1");
		oProducts.setDmCategoryId("DC2");
		// The order key is passed through as given; page 1 with page size 6 must hold all three
		// products of category DC2, cheapest first.
		oProducts.setOrderBy("p.PRICE_ASC");
		oProducts.setCurrPage(1);
		oProducts.setPageCount(6);
		TaskRunner.run(oProducts);
		List<DMProductEntity> lProducts = oProducts.getResultData().getEntityList();
		assertEquals(3, lProducts.size());
		assertEquals("原味酸奶", lProducts.get(0).productName);
		assertEquals("纯牛奶", lProducts.get(2).productName);
	}

	@Test
	public void adsOfTheShopAndPushedProductList() {
		GetAdvListLogic oAds = new GetAdvListLogic();
		oAds.setContext(mContext);
		TaskRunner.run(oAds);
		List<ADVEntity> lAds = oAds.getResultData();
		assertEquals(3, lAds.size());
		assertEquals("电水壶直降", lAds.get(1).advTitle);

		GetRecommendMessageContentLogic oContent = new GetRecommendMessageContentLogic();
		// Page 1 of six items holds the whole pushed list; the third entry's product id checks
		// item order.
		oContent.setAdvId("MC1");
		oContent.setCurrPage(1);
		oContent.setPageCount(6);
		TaskRunner.run(oContent);
		assertEquals(3, oContent.getResultData().getEntityList().size());
		assertEquals("P011", oContent.getResultData().getEntityList().get(2).productId);
	}

	@Test
	public void uploadedListIsSavedAndSharedToAFriend() {
		ShoppingListEntity oList = ShoppingData.Instance().createShoppingData("聚会采购");
		// Inserting at index 0 puts the new list at the front of the local lists, where the upload
		// task can find it by id.
		ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oList);
		ShoppingData.Instance().addShoppingListProdcutData(oList.id,
				ShoppingData.Instance().getShoppingListProductentity(oList.id, "P004", "纯牛奶", "59.90", 2, "箱"));
		ShoppingData.Instance().startUploadTask(oList, null);
		// a new list waits for the upload timer; the answer sets the list's server time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// serverModifyTime leaves its initial value only when the server's answer has been
		// applied, so this waits for the full round trip.
		assertTrue(TaskRunner.idleUntil(() -> !"1970-01-01 00:00:00".equals(oList.serverModifyTime)));
		// The stub's saved list for MAC_1 must contain the product with its id, name and quantity
		// 2.
		assertTrue(StubServer.admin("lists", "mac", MAC_1).contains("product=P004,纯牛奶,2"));

		// The share runs as the second device, with macFrom naming the owner, so the copy is taken
		// from MAC_1's saved lists.
		login(MAC_2);
		ShareShoppingListLogic oShare = new ShareShoppingListLogic();
		oShare.setContext(mContext);
		oShare.setId(oList.id);
		oShare.setMacFrom(MAC_1);
		TaskRunner.run(oShare);
		assertEquals("200", oShare.getResponseStatus());
		ShoppingListEntity oCopy = oShare.getResultData();
		assertEquals("聚会采购", oCopy.name);
		// The copy must keep the list name and the product quantity, not just the product ids.
		assertEquals(2, oCopy.productList.get(0).productQuantity);
	}

	@Test
	public void readFlagReachesTheServer() {
		SetPushMessageReadedLogic oRead = new SetPushMessageReadedLogic();
		oRead.setMsgId("1234");
		oRead.setReadTime("2026-12-14 10:00:00");
		TaskRunner.run(oRead);
		assertEquals("200", oRead.getResponseStatus());
		// The stub keeps each request by kind; the read flag must arrive with the message id.
		assertTrue(StubServer.admin("received", "kind", "readFlag").contains("msg_id=1234"));
	}

	@Test
	public void configIsSavedAndShortLinkExpandsBack() {
		GetConfigLogic oConfig = new GetConfigLogic();
		oConfig.setContext(mContext);
		TaskRunner.run(oConfig);
		// The config is read back from preferences rather than from the Logic, so this checks that
		// GetConfigLogic saved it.
		MyServerConfigPreferences.load(mContext, 0);
		assertEquals(100, MyServerConfigPreferences.getUploadMax());

		String sLong = StubServer.start().getShareAddress() + "/store/interface/shareURL.do?id=L1&type=1&mac_from=" + MAC_1;
		GetSinaUrlLogic oShorten = new GetSinaUrlLogic();
		// Type 0 shortens and type 1 expands; the round trip must give back the exact long share
		// URL.
		oShorten.setUrlType(0);
		oShorten.setLongUrl(sLong);
		TaskRunner.run(oShorten);
		assertTrue(oShorten.getShortUrl().contains("t.cn"));

		GetSinaUrlLogic oExpand = new GetSinaUrlLogic();
		oExpand.setUrlType(1);
		oExpand.setShortUrl(oShorten.getShortUrl());
		TaskRunner.run(oExpand);
		assertEquals(sLong, oExpand.getLongUrl());
	}

	@Test
	public void feedbackTextReachesTheServer() {
		SendFeedbackLogic oFeedback = new SendFeedbackLogic();
		oFeedback.setFeedbackMsg("希望增加夜间模式");
		TaskRunner.run(oFeedback);
		assertEquals("200", oFeedback.getResponseStatus());
		String sReceived = StubServer.admin("received", "kind", "feedback");
		assertTrue(sReceived.contains("description=希望增加夜间模式"));
		// shop_id comes from the device's placement, not from the feedback Logic, which only sets
		// the message.
		assertTrue(sReceived.contains("shop_id=10"));
	}

	@Test
	public void adActionLogIsUploadedAndClearedLocally() throws Exception {
		// a fresh process: the singleton of an earlier test may still count a sync whose answer was never delivered
		java.lang.reflect.Field oSelf = ActionStats.class.getDeclaredField("asSelf");
		oSelf.setAccessible(true);
		oSelf.set(null, null);
		// The action is saved to the local file before sync starts, so the upload reads it from
		// that file.
		ActionStats.getInstance().addAdvAction("AD2", "1");
		ActionStats.getInstance().saveActListToFile();
		ActionStats.getInstance().startAdvActionSynchronizedTask();
		assertTrue(TaskRunner.idleUntil(() -> StubServer.admin("received", "kind", "advAction").contains("<adv_id>AD2</adv_id>")));
		final File oTmp = new File(AddressUtil.getAdvActionTmpFile());
		// After the server has received the action, the local temporary file must be emptied, not
		// left with the uploaded action.
		assertTrue(TaskRunner.idleUntil(() -> oTmp.length() == 0));
	}
}
