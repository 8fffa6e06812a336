package com.neusoft.carrefour.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.util.AddressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Lists kept in the file across a restart, and the dates a new list carries. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingDataTest {

	/** A new process: the singleton and its read-once flag start over, so lists come from the file. */
	private static void restart() throws Exception {
		// Both statics go back to their first-run values: a null mSelf makes Instance() build a
		// new object, and a false flag makes that object read the lists file again.
		for (String sName : new String[] { "mSelf", "isNeedReadFromLocalFile" }) {
			Field f = ShoppingData.class.getDeclaredField(sName);
			f.setAccessible(true);
			f.set(null, "mSelf".equals(sName) ? null : Boolean.FALSE);
		}
	}

	@Test
	public void deletedListKeepsItsModeAfterRestart() throws Exception {
		DeviceInfo.setMacAddress("aa:bb:cc:00:07:01");
		// Removes the lists file for this MAC (colons dropped in the name) so that lists from
		// earlier runs are not read back.
		new File(AddressUtil.getShoppingListsDirectoryPath(), "shoppinglists_mac=aabbcc000701").delete();
		restart();
		ShoppingData oData = ShoppingData.Instance();
		ShoppingListEntity oMilk = oData.createShoppingData("Milk");
		ShoppingListEntity oBread = oData.createShoppingData("Bread");
		oData.getShoppingListsDataFromLocal().add(oMilk);
		oData.getShoppingListsDataFromLocal().add(oBread);
		// deleted in the edit screen while offline: the server delete is still pending
		oBread.status = 25;
		oBread.listMode = "delete";
		oData.saveShoppingListsDataToFile();

		restart();
		ArrayList<ShoppingListEntity> oShown = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
		// The deleted list is still stored, so the pending server delete survives the restart, but
		// it is left out of the shown lists.
		assertEquals(2, ShoppingData.Instance().getShoppingListsDataFromLocal().size());
		assertEquals(1, oShown.size());
		assertEquals("Milk", oShown.get(0).rename);
		// a shared list named like the deleted one keeps its name
		assertFalse(ShoppingData.Instance().checkToNameDuplicate("Bread", "shared-1"));
		// A name held by a list that is still shown counts as a duplicate.
		assertTrue(ShoppingData.Instance().checkToNameDuplicate("Milk", "shared-1"));
	}

	@Test
	public void createDateIsInTwentyFourHourForm() throws Exception {
		TimeZone oDefault = TimeZone.getDefault();
		try {
			// a zone where it is now 15:xx, an afternoon hour
			int iOffset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// Keeps the offset within −12..+14. At UTC hour 0 the 15 becomes −9, which still reads
			// 15:xx, one day earlier.
			iOffset = iOffset > 14 ? iOffset - 24 : (iOffset < -12 ? iOffset + 24 : iOffset);
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", iOffset)));

			long lBefore = System.currentTimeMillis();
			String sCreateDate = ShoppingData.Instance().createShoppingData("Milk").createDate;
			// Parsed with HH in the same default zone. A 12-hour "03" would land 12 hours off and
			// fail the 5 s bound.
			long lCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sCreateDate).getTime();
			assertTrue(sCreateDate, Math.abs(lCreated - lBefore) < 5000);
		} finally {
			// Restores the default zone so later tests keep the zone they started with.
			TimeZone.setDefault(oDefault);
		}
	}
}
