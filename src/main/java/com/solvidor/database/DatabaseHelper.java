/*
 * Defines the SQLite schema for the app's category, location, addon and cart tables as shared name
 * constants and CREATE statements, and builds the database file from them. SQLiteOpenHelper calls
 * onCreate when the file is first opened and onUpgrade when the stored version differs from
 * DB_VERSION. DatabaseManager reads the same constants to build its queries and reruns the CREATE
 * strings after dropping tables.
 */
package com.solvidor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * deletes the data in every table.
     */
    public static final String DB_NAME = "db_listbingoo";
    public static final int DB_VERSION = 2;
    public static final String CATEGORY_TABLE_NAME = "tbl_category";
    public static final String ADDONS_TABLE_NAME = "tbl_addons";
    public static final String LOCATION_TABLE_NAME = "tbl_location";
    public static final String CART_TABLE = "tbl_cart";
    public static final String CATEGORY_ID = "CategoryId";
    public static final String CATEGORY_NAME = "CategoryName";
    public static final String ADDON_NAME = "AddonName";
    public static final String ADDON_STATE = "AddonState";
    public static final String CATEGORY_IMAGE = "CategoryIcon";
    public static final String CAT_IMAGE_DOWNLOADS = "DownloadedItemsCount";
    public static final String CATEGORY_TOTAL_ITEMS = "Total";
    public static final String CATEGORY_HAS_NEXT = "HasNext";
    public static final String CATEGORY_HAS_PRICE = "HasPrice";
    public static final String CATEGORY_IS_LAST_CHILD = "IsLastChild";
    public static final String CATEGORY_ACCESS = "CategoryAccessLevel";
    public static final String CATEGORY_IMAGE_NAME = "CategoryImageName";
    public static final String LOCATION_ID = "LocationId";
    public static final String PARENT_ID = "ParentId";
    public static final String COUNTRY_CODE = "CountryCode";
    public static final String LOCATION_NAME = "LocationName";
    public static final String ADDON_ID = "AddonId";
    public static final String ADDON_PARAMS = "AddonParams";
    public static final String CATEGORY_EXTRA_FIELDS = "extraFields";
    public static final String CATEGORY_FIELDS = "CategoryFields";
    /**
     * Category rows get a row key _id that is separate from the text CategoryId, so the same
     * CategoryId can appear in more than one row, for example under different parents. The three
     * BLOB columns hold serialized bytes written by later update calls, not at insert time.
     */
    public static final String CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS " +
            "" + CATEGORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + CATEGORY_ID + " TEXT NOT NULL, " + CATEGORY_NAME + " TEXT, " + PARENT_ID + " TEXT," +
            " " + CATEGORY_IMAGE_NAME + " TEXT , " + CATEGORY_TOTAL_ITEMS + " INTEGER, " +
            "" + CATEGORY_HAS_NEXT + " BOOLEAN, " + CATEGORY_HAS_PRICE + " BOOLEAN, " + CATEGORY_IS_LAST_CHILD + " BOOLEAN," +
            " " + CATEGORY_EXTRA_FIELDS + " BLOB, " + CATEGORY_ACCESS + " INTEGER, " + CATEGORY_FIELDS + " BLOB, " +
            "" + CATEGORY_IMAGE + " BLOB);";

    /**
     * Location rows reuse the CategoryId and CategoryName column names for the location's own id
     * and name, so isLocationAlreadyInserted can check either table with one query.
     */
    public static final String CREATE_LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + CATEGORY_ID + " TEXT NOT NULL, " + CATEGORY_NAME + " TEXT, " + PARENT_ID + " TEXT, " +
            "" + CATEGORY_TOTAL_ITEMS + " INTEGER, " + COUNTRY_CODE + " TEXT,"+ CATEGORY_IS_LAST_CHILD+" BOOLEAN);";


    public static final String CREATE_ADDON_TABLE = "CREATE TABLE IF NOT EXISTS " + ADDONS_TABLE_NAME + "" +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ADDON_ID + " INTEGER NOT NULL, " +
            ADDON_NAME + " TEXT NOT NULL, " + ADDON_PARAMS + " BLOB, " + ADDON_STATE + " BOOLEAN);";

    /**
     * The cart table has no key or unique constraint; one row per pid is kept only by
     * DatabaseManager.storeAddToCartValue checking before it inserts.
     */
    public static final String CREATE_CART_TABLE = "CREATE TABLE IF NOT EXISTS " + CART_TABLE + " (pid TEXT, quantity NUMERIC)";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so the same strings can be rerun safely from
        // DatabaseManager.createTables and deleteAndCreateTable.
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_ADDON_TABLE);
        db.execSQL(CREATE_CART_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down the chain, drops all four tables and recreates them
        // empty, including the cart.
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ADDONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CART_TABLE);
        onCreate(db);

    }

    /**
     * Drops all four tables without recreating them, so createTables or onCreate must run before
     * any later read or write.
     */
    public void cleasrDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ADDONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CART_TABLE);
    }
}
