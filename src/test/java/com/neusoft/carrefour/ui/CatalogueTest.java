/*
 * Drives the catalogue screens end to end under Robolectric against StubServer. It covers flyer
 * categories, flyer product lists with their sort tabs and slide gesture, the all-products tree,
 * name search with paging, image downloads and a pushed product list. Each test builds the intent
 * the launching screen would send and opens the activity with open. It then waits with
 * TaskRunner.idleUntil for adapters to fill, reads rows through row and text, and checks the
 * started intent through next. setUp gives every test a reset server, an available network and a
 * logged-in user, so screens fetch online from their first frame.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersAdapterWrapper;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersListView;
import com.neusoft.carrefour.util.AddressUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Flyer categories, product lists, all products and search, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// start comes before reset and pointApp, so the server is running before its state is
		// cleared and the app's addresses are aimed at it.
		StubServer.start();
		StubServer.reset();
		StubServer.pointApp(mContext);
		// With the network flagged available the screens request fresh data; the stale-page check
		// in allProductsByCategory depends on such an online fetch.
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress("aa:bb:cc:dd:ee:01");
		// the user (home shop 10) logs in as LoadingActivity does
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(mContext);
		// TaskRunner.run finishes the login before returning, so every test begins with a session
		// and the home shop that appears as shop_id=10 in cache file names.
		TaskRunner.run(oLogin);
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views exist and
	 * its first requests are under way on return.
	 */
	private static <T extends Activity> T open(Class<T> oClass, Intent oIntent) {
		return Robolectric.buildActivity(oClass, oIntent).setup().get();
	}

	/** Idles until the list's adapter holds iCount rows. */
	private static ListAdapter waitRows(final ListView oList, final int iCount) {
		// The count must match exactly; a list that only ever holds more rows than iCount also
		// fails, with the expected count in the message.
		assertTrue("rows: " + iCount, TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oList.getAdapter() != null && oList.getAdapter().getCount() == iCount;
			}
		}));
		return oList.getAdapter();
	}

	private static View row(ListView oList, int iPosition) {
		// Builds a fresh row with no convertView, so it works for rows that are not laid out.
		// Clicks on such a row reach listeners the adapter set inside it, but never the ListView's
		// item click.
		return oList.getAdapter().getView(iPosition, null, oList);
	}

	private static String text(View oRow, int iId) {
		return ((TextView) oRow.findViewById(iId)).getText().toString();
	}

	private static Intent next(Activity oActivity, Class<?> oExpected) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next start
		// and a second call for the same start finds nothing.
		Intent oNext = shadowOf(oActivity).getNextStartedActivity();
		assertNotNull(oNext);
		assertEquals(oExpected.getName(), oNext.getComponent().getClassName());
		return oNext;
	}

	@Test
	public void flyerCategoriesLeadToTheirProducts() {
		// DMBrowserFragment's flyer row sends dmId, title and position
		Intent oIntent = new Intent(mContext, ProductCategoryActivity.class);
		// dmId picks the flyer; title and position are the other extras the flyer row sends.
		oIntent.putExtra("dmId", "D1");
		oIntent.putExtra("title", "周末特惠");
		oIntent.putExtra("position", 0);
		ProductCategoryActivity oCategories = open(ProductCategoryActivity.class, oIntent);

		// sale tab: the flyer's sale categories with their product counts
		ListView oSale = (ListView) oCategories.findViewById(R.id.product_category_list_right);
		// Flyer D1 has two sale categories; the first shows its name and a product count of 3.
		waitRows(oSale, 2);
		View oRow = row(oSale, 0);
		assertEquals("特价生鲜", text(oRow, R.id.groupName));
		assertEquals("3", text(oRow, R.id.productNum));
		// The tap goes to the row's inner layout, which carries the handler that starts
		// DMProductListActivity with dmId and dmCategoryId.
		oRow.findViewById(R.id.category_linearlayout).performClick();
		Intent oProducts = next(oCategories, DMProductListActivity.class);
		assertEquals("D1", oProducts.getStringExtra("dmId"));
		assertEquals("DC1", oProducts.getStringExtra("dmCategoryId"));

		// product category tab: 食品 and 饮料, then a second level, then the products
		final ListView oProductCategories = (ListView) oCategories.findViewById(R.id.product_category_list_left);
		// The result of this wait is not asserted, so a timeout surfaces in the visibility and
		// count checks that follow.
		TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oProductCategories.getAdapter() != null;
			}
		});
		// The right-hand tab shows the product-category list and hides the sale list as INVISIBLE
		// rather than GONE.
		oCategories.findViewById(R.id.product_category_btn_right).performClick();
		assertEquals(View.VISIBLE, oProductCategories.getVisibility());
		assertEquals(View.INVISIBLE, oSale.getVisibility());
		// The adapter reports one row beyond the two categories.
		assertEquals(2 + 1, oProductCategories.getAdapter().getCount());
		oRow = row(oProductCategories, 0);
		assertEquals("食品", text(oRow, R.id.all_product_category_name));
		oRow.performClick();
		Intent oSecond = next(oCategories, ProductSecondLevelCategoryActivity.class);

		// Robolectric records a start but does not launch it, so the next screen is built from the
		// captured intent. Its list is read without waiting, so its rows must be present right
		// after setup.
		ProductSecondLevelCategoryActivity oSecondLevel = open(ProductSecondLevelCategoryActivity.class, oSecond);
		ListView oSecondList = (ListView) oSecondLevel.findViewById(R.id.product_second_level_category_list);
		oRow = row(oSecondList, 0);
		assertEquals("水果", text(oRow, R.id.second_level_item_name));
		assertEquals("2", text(oRow, R.id.second_level_item_num));
		oRow.performClick();
		Intent oClass = next(oSecondLevel, DMClassListActivity.class);
		assertEquals("C11", oClass.getStringExtra("productCategoryId"));

		DMClassListActivity oClassList = open(DMClassListActivity.class, oClass);
		// Id 3 is the name-ascending list the product-list screens create in code; ids 0, 1 and 5
		// below are the other sort lists.
		ListView oNames = (ListView) oClassList.findViewById(3);
		waitRows(oNames, 2);
		assertEquals("红富士苹果", text(row(oNames, 0), R.id.dm_list_item_name));
		// Prices show the currency sign and two decimals.
		assertEquals("¥6.50", text(row(oNames, 1), R.id.dm_list_item_price));
	}

	private static void click(Activity oActivity, int iId) {
		oActivity.findViewById(iId).performClick();
		// Idling after the tap runs posted work such as tab switches and list refreshes before the
		// caller reads any view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown row of the item at iIndex (list laid out). */
	private static View shownRow(ListView oList, int iIndex) {
		// The idle lets the list lay out first. Child 0 is the first visible position and headers
		// count as positions: with one header and position 0 at the top, item 2 is child 3.
		// getChildAt gives null when that row is not on screen.
		shadowOf(Looper.getMainLooper()).idle();
		return oList.getChildAt(oList.getHeaderViewsCount() + iIndex - oList.getFirstVisiblePosition());
	}

	private static void touch(View oView, int iAction, float x, float y) {
		// Down and event times are zero and meta state is zero; the event comes from a pool, hence
		// the recycle after dispatch.
		MotionEvent oEvent = MotionEvent.obtain(0, 0, iAction, x, y, 0);
		oView.dispatchTouchEvent(oEvent);
		oEvent.recycle();
	}

	@Test
	public void flyerProductsSortByTabAndSlideIntoAList() {
		// ProductListViewAdapter's sale category row sends these
		Intent oIntent = new Intent(mContext, DMProductListActivity.class);
		oIntent.putExtra("dmId", "D1");
		oIntent.putExtra("dmCategoryId", "DC1");
		oIntent.putExtra("StartActivityTitle", "特价生鲜");
		DMProductListActivity oProducts = open(DMProductListActivity.class, oIntent);

		// name ascending first, prices with the currency sign
		final ListView oNameAsc = (ListView) oProducts.findViewById(3);
		// Category DC1 of D1 holds three products, sorted here by name ascending.
		waitRows(oNameAsc, 3);
		assertEquals("冷鲜猪里脊", text(row(oNameAsc, 0), R.id.dm_list_item_name));
		assertEquals("¥32.00", text(row(oNameAsc, 0), R.id.dm_list_item_price));
		assertEquals("香蕉", text(row(oNameAsc, 2), R.id.dm_list_item_name));

		// the row's image comes from the stand-in's HTTP port into the list
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				View oRow = shownRow(oNameAsc, 0);
				return oRow != null && ((ImageView) oRow.findViewById(R.id.dm_list_item_image)).getDrawable() != null;
			}
		}));

		// price tab: descending, then ascending on a second tap
		click(oProducts, R.id.dm_tab_price_layout);
		// The first tap on the price tab shows list id 0, price descending, and hides the name
		// list as GONE.
		ListView oPriceDesc = (ListView) oProducts.findViewById(0);
		waitRows(oPriceDesc, 3);
		assertEquals(View.VISIBLE, oPriceDesc.getVisibility());
		assertEquals(View.GONE, oNameAsc.getVisibility());
		assertEquals("¥32.00", text(row(oPriceDesc, 0), R.id.dm_list_item_price));
		assertEquals("¥6.50", text(row(oPriceDesc, 2), R.id.dm_list_item_price));
		click(oProducts, R.id.dm_tab_price_layout);
		// A second tap on the same tab switches to list id 1, price ascending.
		ListView oPriceAsc = (ListView) oProducts.findViewById(1);
		waitRows(oPriceAsc, 3);
		assertEquals("香蕉", text(row(oPriceAsc, 0), R.id.dm_list_item_name));

		// category tab: products grouped under their category names
		click(oProducts, R.id.dm_tab_class_layout);
		// The category tab shows list id 5, which interleaves group headers with products.
		StickyListHeadersListView oClasses = (StickyListHeadersListView) oProducts.findViewById(5);
		// Five rows are two group headers plus three products: header at 0, two fruit products at
		// 1 and 2, header at 3, the meat product at 4.
		waitRows(oClasses, 5);
		assertEquals("水果", text(row(oClasses, 0), R.id.text));
		assertEquals("红富士苹果", text(row(oClasses, 1), R.id.dm_list_item_name));
		assertEquals("肉类", text(row(oClasses, 3), R.id.text));
		// getItemsCount counts only the three products and leaves out the group headers.
		assertEquals(3, ((StickyListHeadersAdapterWrapper) oClasses.getAdapter()).getItemsCount());
		// a tap on a grouped row opens that product (header rows are not counted)
		oClasses.performItemClick(row(oClasses, 4), oClasses.getHeaderViewsCount() + 4, 0);
		assertEquals("P003", next(oProducts, ProductDetailActivity.class).getStringExtra("productId"));

		// back to names: a tap opens the detail, a leftward slide opens "add to list" for that product
		click(oProducts, R.id.dm_tab_name_layout);
		View oRow = shownRow(oNameAsc, 0);
		// With the list at the top, the first item's position is the header count.
		int iPosition = oNameAsc.getHeaderViewsCount();
		oNameAsc.performItemClick(oRow, iPosition, 0);
		Intent oDetail = next(oProducts, ProductDetailActivity.class);
		assertEquals("P003", oDetail.getStringExtra("productId"));
		// Flyer products open the detail with dmType "2"; the pushed list below sends "3".
		assertEquals("2", oDetail.getStringExtra("dmType"));

		// The gesture starts at the row's vertical middle, 90% across the list.
		float y = oRow.getTop() + oRow.getHeight() / 2f;
		float x = oNameAsc.getWidth() * 0.9f;
		touch(oNameAsc, MotionEvent.ACTION_DOWN, x, y);
		// A short first step of 30 pixels, then a move to 30% of the width, then release there: a
		// leftward slide of 60% of the width.
		touch(oNameAsc, MotionEvent.ACTION_MOVE, x - 30, y);
		touch(oNameAsc, MotionEvent.ACTION_MOVE, x - oNameAsc.getWidth() * 0.6f, y);
		touch(oNameAsc, MotionEvent.ACTION_UP, x - oNameAsc.getWidth() * 0.6f, y);
		ShadowActivity.IntentForResult oPop = shadowOf(oProducts).getNextStartedActivityForResult();
		assertNotNull(oPop);
		assertEquals(AddShoppingPopActivity.class.getName(), oPop.intent.getComponent().getClassName());
		// The slide starts AddShoppingPopActivity for a result with request code 1, for the
		// product in that row.
		assertEquals(1, oPop.requestCode);
		assertEquals("P003", oPop.intent.getStringExtra("productId"));
	}

	@Test
	public void allProductsByCategory() {
		// the home page's "all products" entry starts this screen without extras
		AllProductCategoryAvtivity oAll = open(AllProductCategoryAvtivity.class, new Intent(mContext, AllProductCategoryAvtivity.class));
		final ListView oCategories = (ListView) oAll.findViewById(R.id.all_product_category_listview);
		// Only some rows are needed here, not an exact count.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oCategories.getAdapter() != null && oCategories.getAdapter().getCount() > 0;
			}
		}));
		View oRow = row(oCategories, 0);
		assertEquals("食品", text(oRow, R.id.all_product_category_name));
		oRow.performClick();
		Intent oSecond = next(oAll, ProductSecondLevelCategoryActivity.class);
		// mIsAllProduct makes the second level lead to AllProductListActivity instead of the
		// DMClassListActivity reached from a flyer.
		assertTrue(oSecond.getBooleanExtra("mIsAllProduct", false));

		ProductSecondLevelCategoryActivity oSecondLevel = open(ProductSecondLevelCategoryActivity.class, oSecond);
		ListView oSecondList = (ListView) oSecondLevel.findViewById(R.id.product_second_level_category_list);
		oRow = row(oSecondList, 1);
		assertEquals("肉类", text(oRow, R.id.second_level_item_name));
		oRow.performClick();
		Intent oList = next(oSecondLevel, AllProductListActivity.class);
		assertEquals("C12", oList.getStringExtra("productCategoryId"));

		// a page 2 kept from an earlier visit is dropped when the list is fetched again online
		File oStalePage = new File(AddressUtil.getCacheDocDirectoryPath(),
				"ALL_PRODUCT_LIST_shop_id=10_categoryId=C12_order_by=p.NAME_ASC_2");
		try {
			assertTrue(oStalePage.exists() || oStalePage.createNewFile());
		} catch (IOException e) {
			// An IOException becomes an AssertionError, so the test fails without declaring a
			// checked exception.
			throw new AssertionError(e);
		}
		AllProductListActivity oProducts = open(AllProductListActivity.class, oList);
		ListView oNames = (ListView) oProducts.findViewById(3);
		waitRows(oNames, 1);
		// The online fetch of page 1 removed the cached page 2.
		assertTrue(!oStalePage.exists());
		assertEquals("冷鲜猪里脊", text(row(oNames, 0), R.id.dm_list_item_name));
		assertEquals("¥32.00", text(row(oNames, 0), R.id.dm_list_item_price));
	}

	@Test
	public void searchByNameListsMatchesPagesAndSaysWhenNothingMatches() {
		// the home page's search box sends SearchText
		Intent oIntent = new Intent(mContext, SearchResultActivity.class);
		// SearchText is the search term the screen runs on opening.
		oIntent.putExtra("SearchText", "牛奶");
		SearchResultActivity oSearch = open(SearchResultActivity.class, oIntent);
		MyListViewAccess oList = new MyListViewAccess((MyListView) oSearch.findViewById(R.id.search_list));
		// Two products match the first term.
		waitRows(oList.list, 2);
		assertEquals("纯牛奶", text(row(oList.list, 0), R.id.search_list_item_name));
		assertEquals("¥65.00", text(row(oList.list, 1), R.id.search_list_item_price));

		// typing a new text searches 2 s later; 12 products carry "69" in their number, 8 a page
		final EditText oEdit = (EditText) oSearch.findViewById(R.id.search_result_edt);
		oEdit.setText("69");
		// The two-second wait moves the looper clock past the typing delay, and the first eight of
		// twelve matches arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitRows(oList.list, 8);
		// a tap on the load-more row under them opens nothing
		oList.list.setSelection(8);
		View oFooter = shownRow(oList.list, 8);
		// Starts made earlier are cleared, so only a start caused by the footer tap would be
		// found.
		shadowOf(oSearch).clearNextStartedActivities();
		touch(oList.list, MotionEvent.ACTION_DOWN, 10, oFooter.getTop() + oFooter.getHeight() / 2f);
		touch(oList.list, MotionEvent.ACTION_UP, 10, oFooter.getTop() + oFooter.getHeight() / 2f);
		// Idling for a second lets the tap finish as a click before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(oSearch).getNextStartedActivity());
		// Back at the top, so the scroll to the end is a real move.
		oList.list.setSelection(0);
		// scrolling to the end loads the next page
		oList.scrollToEnd();
		// The second page adds the remaining four: 8 + 4 = 12.
		waitRows(oList.list, 12);

		// A term with no match shows the empty view with no_search_result and leaves the adapter
		// with no rows.
		oEdit.setText("没有这种商品");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final TextView oEmpty = (TextView) oSearch.findViewById(R.id.dm_class_list_empty_view);
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oEmpty.getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals(oSearch.getString(R.string.no_search_result), oEmpty.getText().toString());
		assertEquals(0, oList.list.getAdapter().getCount());
	}

	/** A user's scroll of a MyListView: the scroll starts, the last row comes into view. */
	private static class MyListViewAccess {
		/**
		 * MyListView is both the scroll listener and the list, so its own onScrollStateChanged is
		 * called directly.
		 */
		final MyListView list;

		MyListViewAccess(MyListView oList) {
			list = oList;
		}

		void scrollToEnd() {
			// TOUCH_SCROLL reports a finger drag starting, as a real scroll would.
			list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			// Selects the last item, not the footer: eight results plus one footer give a count of
			// 9, and 9 - 1 - 1 = 8 - 1 = 7.
			list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
			// a frame lays the list out; the activity asks for the page 50 ms later
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Ending the scroll with IDLE after the last row is shown completes the sequence that
			// makes the list ask for its next page.
			list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	@Test
	public void failedImageDownloadLeavesNoFileAndTellsTheListener() throws Exception {
		final CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
		// Calling start again gives the running server, whose HTTP port serves the image paths;
		// this path has no image.
		oData.setUrl("http://127.0.0.1:" + StubServer.start().getHttpPort() + "/img/none.png");
		// nanoTime makes the file name unique, so no file from an earlier run can be found by the
		// final check.
		File oFile = new File(AddressUtil.getADVImagePath(), "none-" + System.nanoTime() + ".png");
		oData.setFile(oFile);
		// A one-element array lets the anonymous listener set a flag the test can read.
		final boolean[] bCalled = new boolean[1];
		CarrefourImageTask.execute(oData,
				new CarrefourImageTask.ICarrefourImageTaskListener() {
					public void OnImageDownloadStatusChanged(CarrefourImageTaskData o) {
						bCalled[0] = true;
					}
				});
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bCalled[0];
			}
		}));
		// The listener was called, and the result is a failure.
		assertTrue(!oData.isResultOk());
		// an empty file left behind would be taken for the image from then on
		assertTrue(!oFile.exists());
	}

	@Test
	public void imageAskedForAgainWhileItDownloadsComesWhole() {
		// Both requests below write to this one file.
		final File oFile = new File(AddressUtil.getADVImagePath(), "p001-" + System.nanoTime() + ".png");
		// -1 marks a callback that has not come yet; a failed download records 0, a success
		// records the file's length at callback time.
		final long[] lLengths = { -1, -1 };
		for (int i = 0; i < 2; i++) {
			// A final copy of i gives each lambda its own slot.
			final int k = i;
			CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
			oData.setUrl("http://127.0.0.1:" + StubServer.start().getHttpPort() + "/img/p001.png");
			oData.setFile(oFile);
			CarrefourImageTask.execute(oData, o -> lLengths[k] = o.isResultOk() ? oFile.length() : 0);
		}
		assertTrue(TaskRunner.idleUntil(() -> lLengths[0] != -1 && lLengths[1] != -1));
		// Both callbacks must see a non-empty file, the second request included, though it was
		// made while the first was still downloading.
		assertTrue(lLengths[0] > 0);
		assertTrue(lLengths[1] > 0);
	}

	@Test
	public void flyerWithoutCategoriesSaysSo() {
		Intent oIntent = new Intent(mContext, ProductCategoryActivity.class);
		// Flyer D9 has no categories.
		oIntent.putExtra("dmId", "D9");
		oIntent.putExtra("title", "过期海报");
		ProductCategoryActivity oCategories = open(ProductCategoryActivity.class, oIntent);
		final TextView oEmpty = (TextView) oCategories.findViewById(R.id.product_category_empty);
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oEmpty.getVisibility() == View.VISIBLE;
			}
		}));
		// The empty view shows no_category_list_data and the sale list is GONE.
		assertEquals(oCategories.getString(R.string.no_category_list_data), oEmpty.getText().toString());
		assertEquals(View.GONE, oCategories.findViewById(R.id.product_category_list_right).getVisibility());
	}

	@Test
	public void pushedProductListShowsTheMessageProducts() {
		// what PushMessageData sends for a pushed product list
		Intent oIntent = new Intent(mContext, DMProductListActivity.class);
		// The push extras replace dmId and dmCategoryId; the screen takes its products from the
		// push message M1.
		oIntent.putExtra("PushType", 42);
		oIntent.putExtra("PushAdvId", "MC1");
		oIntent.putExtra("StartActivityTitle", "牛奶推荐");
		oIntent.putExtra("StartActivityType", 24);
		oIntent.putExtra("PushMsgId", "M1");
		DMProductListActivity oProducts = open(DMProductListActivity.class, oIntent);
		ListView oNameAsc = (ListView) oProducts.findViewById(3);
		waitRows(oNameAsc, 3);
		assertEquals("原味酸奶", text(row(oNameAsc, 0), R.id.dm_list_item_name));
		oNameAsc.performItemClick(shownRow(oNameAsc, 0), oNameAsc.getHeaderViewsCount(), 0);
		Intent oDetail = next(oProducts, ProductDetailActivity.class);
		assertEquals("P005", oDetail.getStringExtra("productId"));
		// A pushed list opens the detail with dmType "3" and passes on PushMsgId and PushAdvId.
		assertEquals("3", oDetail.getStringExtra("dmType"));
		assertEquals("M1", oDetail.getStringExtra("PushMsgId"));
		assertEquals("MC1", oDetail.getStringExtra("PushAdvId"));
	}
}
