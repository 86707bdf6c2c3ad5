package com.quatevio.android.udm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Arrays;

/** The in-app items: their prices and purchases (stored in Util.db()) and the free trial. */
public class AddOns {
	public static final String[] SKU_LIST = {"com.quatevio.android.udm.addons.license",
			"com.quatevio.android.udm.addons.facebook", "com.quatevio.android.udm.addons.whatsapp",
			"com.quatevio.android.udm.addons.hangouts", "com.quatevio.android.udm.addons.twitter"};
	// Same order as SKU_LIST. 0 means no text.
	private static final int[] TITLES = {R.string.app_name, R.string.fb_messenger,
			R.string.whatsapp_messaging, R.string.hangouts_messaging, R.string.twitter};
	private static final int[] SHORT_DESCRIPTIONS = {0, R.string.fb_messenger2,
			R.string.whatsapp_messaging2, R.string.hangouts_messaging2, R.string.twitter_messaging2};
	private static final int[] LONG_DESCRIPTIONS = {0, R.string.fb_messenger_how_to,
			R.string.whatsapp_messaging_how_to, R.string.hangouts_messaging_how_to,
			R.string.twitter_messaging_how_to};
	// The trial ends 14 days after install_date, the same clock FreeTrialNotifier uses.
	private static final long TRIAL_LENGTH = 14L * 24L * 60L * 60L * 1000L;
	private static SQLiteDatabase _tablesIn;	// the database the tables were made in

	public static void createDatabaseTables() {
		Util.db().execSQL("create table if not exists add_ons (sku text primary key, " +
				"price text, purchased integer not null default 0)");
		// Overrides are kept apart from the purchases and do not count as purchases.
		Util.db().execSQL("create table if not exists add_on_overrides (sku text primary key)");
		_tablesIn = Util.db();
	}

	private static SQLiteDatabase db() {
		if (_tablesIn != Util.db()) {
			createDatabaseTables();
		}
		return Util.db();
	}

	/** 1: trial running; 2: trial over and not licensed; 3: licensed. */
	public static int getLicenseState(Context ctx) {
		if (isPurchased(SKU_LIST[0])) {
			return 3;
		}
		long installDate = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("install_date", 0);
		return System.currentTimeMillis() < installDate + TRIAL_LENGTH ? 1 : 2;
	}

	public static boolean isAvailable(Context ctx, String sku) {
		return getLicenseState(ctx) == 1 || isPurchased(sku);
	}

	// Ads are shown until the license is bought.
	public static boolean showAds() {
		return !isPurchased(SKU_LIST[0]);
	}

	private static void setValue(String sku, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		if (db().update("add_ons", cv, "sku=?", new String[] {sku}) == 0) {
			cv.put("sku", sku);
			db().insert("add_ons", null, cv);
		}
	}

	private static String getValue(String sku, String column) {
		Cursor c = db().query("add_ons", new String[] {column}, "sku=?", new String[] {sku},
				null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static void setPrice(String sku, String price) {
		setValue(sku, "price", price);
	}

	public static String getPrice(String sku) {
		return getValue(sku, "price");
	}

	public static boolean isPurchased(String sku) {
		return "1".equals(getValue(sku, "purchased"));
	}

	public static void recordPurchaseInDb(String sku) {
		setValue(sku, "purchased", "1");
	}

	public static void removePurchaseFromDb(String sku) {
		setValue(sku, "purchased", "0");
	}

	public static void recordPurchaseOverride(String sku) {
		ContentValues cv = new ContentValues();
		cv.put("sku", sku);
		db().insertWithOnConflict("add_on_overrides", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Consumes every purchase at Google Play and clears the local purchase records. */
	public static void clearPurchases(Context ctx) {
		for (String sku : SKU_LIST) {
			GooglePlayInterface.consumePurchase(ctx, sku);
			removePurchaseFromDb(sku);
		}
		db().delete("add_on_overrides", null, null);
	}

	private static String getText(Context ctx, int[] ids, String sku) {
		int i = Arrays.asList(SKU_LIST).indexOf(sku);
		return (i < 0 || ids[i] == 0) ? "" : ctx.getString(ids[i]);
	}

	public static String getTitle(Context ctx, String sku) {
		return getText(ctx, TITLES, sku);
	}

	public static String getShortDescription(Context ctx, String sku) {
		return getText(ctx, SHORT_DESCRIPTIONS, sku);
	}

	public static String getLongDescription(Context ctx, String sku) {
		return getText(ctx, LONG_DESCRIPTIONS, sku);
	}
}
