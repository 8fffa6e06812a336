/*
 * Exercises the product detail screen against StubServer. setUp starts a fresh app for one device
 * and initializes the database and statistics helpers. openDetail and open build the screen from
 * an intent and wait until either the product name shows or the failure layout exists.
 * openShareSheet clicks the share button and takes the share grid from the newest window. The
 * tests cover name and price, adding to a new list through AddShoppingPopActivity with its delayed
 * upload, and WeChat and Weibo sharing, checked through the recorded requests and posts. They also
 * cover the push, ad and failing entries.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.uploadlog.UploadStatisticsHelper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.neusoft.weibo.net.Weibo;
import com.neusoft.weibo.net.WeiboParameters;

/** A product's detail from the stand-in, adding it to a new list, sharing it by WeChat and Weibo. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {
	/**
	 * The device address the app starts with, and under which StubServer's lists are queried.
	 */
	private static final String MAC = "aa:bb:cc:dd:ee:16";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// a fresh process on a device of its own, logged in to the stand-in, no lists yet
		ShoppingListTestSupport.freshStart(mContext, MAC);
		// as MainActivity does before any product screen opens
		DatabaseHelper.initalize(mContext);
		UploadStatisticsHelper.initalize(mContext);
	}

	/** The detail as a product list opens it (AllProductListActivity: type 22, productId, name). */
	private ProductDetailActivity openDetail(String sProductId) {
		Intent oIntent = new Intent(mContext, ProductDetailActivity.class);
		// Type 22 makes the screen load by productId; the name is empty, so any name shown must
		// come from the loaded product.
		oIntent.putExtra("StartActivityType", 22);
		oIntent.putExtra("name", "");
		oIntent.putExtra("productId", sProductId);
		return open(oIntent);
	}

	/** Starts the detail and waits until it shows the product or its failure layout. */
	private ProductDetailActivity open(Intent oIntent) {
		final ProductDetailActivity oDetail = Robolectric.buildActivity(ProductDetailActivity.class, oIntent).setup().get();
		// Waiting for either outcome lets one helper serve both the success and failure tests; it
		// returns once the name text is non-empty or the no-network view exists.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The name view can be missing before the detail layout is inflated, hence the
				// null check.
				TextView oName = (TextView) oDetail.findViewById(R.id.product_detail_name);
				return (oName != null && oName.getText().length() > 0)
						|| oDetail.findViewById(R.id.product_no_network_title_view) != null;
			}
		}));
		return oDetail;
	}

	private String name(Activity oActivity) {
		return ((TextView) oActivity.findViewById(R.id.product_detail_name)).getText().toString();
	}

	/** The share sheet the title's share button opens (a PopupDialog window). */
	private GridView openShareSheet(ProductDetailActivity oDetail) {
		oDetail.findViewById(R.id.prompt_btn).performClick();
		// The share sheet is not in the activity's view tree; it is a window added through the
		// window manager, so it is read from the views the shadow recorded.
		ShadowWindowManagerImpl oWm = Shadow.extract(oDetail.getWindowManager());
		List<View> lViews = oWm.getViews();
		// The newest window is taken to be the sheet; any window added after it would be picked
		// instead.
		return (GridView) lViews.get(lViews.size() - 1).findViewById(R.id.product_detail_share_grid_view);
	}

	@Test
	public void detailShowsTheProductsNameAndPrice() {
		ProductDetailActivity oDetail = openDetail("P001");
		assertEquals("红富士苹果", name(oDetail));
		// The price text is the currency icon string followed directly by the price.
		assertEquals(oDetail.getString(R.string.inventlist_price_icon) + "12.80",
				((TextView) oDetail.findViewById(R.id.product_detail_price)).getText().toString());
	}

	@Test
	public void addingToANewListPutsItThereAndUploadsIt() {
		ProductDetailActivity oDetail = openDetail("P002");
		oDetail.findViewById(R.id.product_detail_add_shoppinglist).performClick();
		ShadowActivity oShadow = shadowOf(oDetail);
		// The click starts AddShoppingPopActivity for a result instead of adding the product
		// directly.
		Intent oStarted = oShadow.getNextStartedActivity();
		assertEquals(AddShoppingPopActivity.class.getName(), oStarted.getComponent().getClassName());
		assertEquals("P002", oStarted.getStringExtra("productId"));

		AddShoppingPopActivity oPop = Robolectric.buildActivity(AddShoppingPopActivity.class, oStarted).setup().get();
		((EditText) oPop.findViewById(R.id.add_edt_shopping_name)).setText("周末采购");
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertTrue(oPop.isFinishing());
		// Robolectric does not hand results back by itself; receiveResult passes the popup's
		// result intent to the detail, which then adds the product to the new list.
		oShadow.receiveResult(oStarted, Activity.RESULT_OK, shadowOf(oPop).getResultIntent());

		assertEquals(oDetail.getString(R.string.product_detail_tips_add_shoppinglist, "周末采购"),
				ShadowToast.getTextOfLatestToast());
		// Index 0 is the new list, because setUp left no lists.
		ShoppingListEntity oList = ShoppingData.Instance().getShoppingListsDataFromLocal().get(0);
		assertEquals("周末采购", oList.name);
		assertEquals("P002", oList.productList.get(0).productId);
		// a new list's upload is held back 4 s (syncStatus 31), then sent
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After the delay the upload still finishes asynchronously, so the test waits for the
		// server to record it.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.admin("lists", "mac", MAC).contains("product=P002,");
			}
		}));
		// The same server record also carries the list's name.
		assertTrue(StubServer.admin("lists", "mac", MAC).contains("周末采购"));
	}

	@Test
	public void sharingByWeChatHandsItTheProductsLink() {
		// Cleared first, so the single sent request counted below comes from this test.
		WXAPIFactory.clear();
		WXAPIFactory.setInstalled(0x21020001);
		ProductDetailActivity oDetail = openDetail("P001");
		GridView oGrid = openShareSheet(oDetail);
		assertEquals(oDetail.getString(R.string.shopping_list_share_weixin),
				((TextView) oGrid.getAdapter().getView(1, null, oGrid).findViewById(R.id.share_name)).getText().toString());
		// performItemClick with a null view still reaches the grid's item click listener for
		// position 1.
		oGrid.performItemClick(null, 1, 1);

		List<BaseReq> lSent = WXAPIFactory.getSentRequests();
		assertEquals(1, lSent.size());
		SendMessageToWX.Req oReq = (SendMessageToWX.Req) lSent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, oReq.scene);
		assertEquals(StubServer.start().getShareAddress() + "/store/interface/productURL.do?id=P001",
				((WXWebpageObject) oReq.message.mediaObject).webpageUrl);
		// The description starts with the product name and a space; what follows is not fixed by
		// this test.
		assertTrue(oReq.message.description.startsWith("红富士苹果 "));
	}

	/** Push (24, message content) and ad (26) entries load through their own requests; a failure says so. */
	@Test
	public void pushAndAdEntriesLoadTheirProductAndAFailureShowsTheErrorLayout() {
		Intent oIntent = new Intent(mContext, ProductDetailActivity.class);
		// Both entries resolve to the same product name in StubServer's data, so each check shows
		// that its own request succeeded.
		oIntent.putExtra("PushType", 41);
		oIntent.putExtra("PushAdvId", "MC2");
		oIntent.putExtra("StartActivityType", 24);
		oIntent.putExtra("PushMsgId", "M2");
		assertEquals("电水壶", name(open(oIntent)));

		oIntent = new Intent(mContext, ProductDetailActivity.class);
		oIntent.putExtra("StartActivityType", 26);
		oIntent.putExtra("advId", "AD2");
		assertEquals("电水壶", name(open(oIntent)));

		// P999 has no product in StubServer, so open returns on the failure layout instead of a
		// name.
		ProductDetailActivity oDetail = openDetail("P999");
		assertNotNull(oDetail.findViewById(R.id.product_no_network_title_view));
		assertEquals(oDetail.getString(R.string.request_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingByWeiboBindsAnAccountFirstThenPostsNamePriceAndLink() {
		final SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With the token empty, the share has to obtain one before it can post; the non-empty
		// token afterwards shows that it did.
		oPrefs.edit().putString("ACCESS_TOKEN", "").commit();
		// Posts may remain from earlier tests, so only the growth in count is checked and the new
		// post is read at the old size.
		final int iPosts = Weibo.getInstance().getPosts().size();
		final ProductDetailActivity oDetail = openDetail("P001");
		// Position 2 of the share sheet is the Weibo entry.
		openShareSheet(oDetail).performItemClick(null, 2, 2);

		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oDetail.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		String sToken = oPrefs.getString("ACCESS_TOKEN", "");
		assertFalse(sToken.isEmpty());
		List<WeiboParameters> lPosts = Weibo.getInstance().getPosts();
		assertEquals(iPosts + 1, lPosts.size());
		WeiboParameters oPost = lPosts.get(iPosts);
		// The post carries the token that was saved, which ties the bind step to the post.
		assertEquals(sToken, oPost.getValue("access_token"));
		// The status is the name, the price with the yuan sign and the product link, separated by
		// single spaces.
		assertEquals("红富士苹果 ¥12.80 " + StubServer.start().getShareAddress() + "/store/interface/productURL.do?id=P001",
				oPost.getValue("status"));
	}
}
