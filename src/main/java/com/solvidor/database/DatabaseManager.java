/*
 * Wraps one writable SQLite connection and gives the rest of the app the reads and writes it needs
 * on the four tables defined in DatabaseHelper. Categories and locations are inserted once per
 * CategoryId and ParentId pair, then filled in by updates keyed on CategoryId and read back as
 * Category objects for a given parent. Addons are stored with a text state and a serialized
 * parameter map, and the cart keeps one quantity row per product. Every method uses the same db
 * handle opened in the constructor, so dropping tables or closing the handle affects all later
 * calls.
 */
package com.solvidor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.solvidor.utils.Category;
import com.solvidor.utils.GeneralUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {
    /**
     * Cached instance handed out by getInstance; it keeps one open connection for the life of the
     * process.
     */
    private static DatabaseManager INSTANCE;
    private SQLiteDatabase db;

    /**
     * getWritableDatabase opens or creates the file, running DatabaseHelper.onCreate or onUpgrade
     * on first open, and the handle is kept for every method.
     */
    public DatabaseManager(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Only the context passed on the first call is used; later calls return the cached instance
     * and ignore their context.
     */
    public static DatabaseManager getInstance(Context context) {
        if(INSTANCE == null){INSTANCE = new DatabaseManager(context);}
        return INSTANCE;
    }

    /**
     * Recreates the tables after deleteAllTables; for tables that still exist the IF NOT EXISTS
     * clauses make each statement do nothing.
     */
    public void createTables(){
        db.execSQL(DatabaseHelper.CREATE_CATEGORY_TABLE);
        db.execSQL(DatabaseHelper.CREATE_LOCATION_TABLE);
        db.execSQL(DatabaseHelper.CREATE_ADDON_TABLE);
        db.execSQL(DatabaseHelper.CREATE_CART_TABLE);
    }


    /**
     * The state is stored as text, and isAddonEnabled and getAddonState match it against the text
     * true, so only the exact string "true" counts as enabled. No duplicate check is made, so each
     * call adds another row.
     */
    public void  storeAddonValue(String addonId,String addonName,String addonState,byte[] addonParams){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.ADDON_ID, addonId);
        cv.put(DatabaseHelper.ADDON_NAME, addonName);
        cv.put(DatabaseHelper.ADDON_STATE, addonState);
        cv.put(DatabaseHelper.ADDON_PARAMS, addonParams);
        db.insert(DatabaseHelper.ADDONS_TABLE_NAME, null, cv);
    }



    /**
     * An existing product gets its quantity raised by one and the passed quantity is ignored; a
     * new product is inserted with the passed quantity. Example: calling twice with pid "7" and
     * quantity "3" leaves one row with quantity 4.
     */
    public void storeAddToCartValue(String productId,String quantity) {
        // increment the quantity if the product is already in the cart
        String query = "SELECT COUNT(*) FROM tbl_cart where pid=?";
        SQLiteStatement statement = db.compileStatement(query);
        DatabaseUtils.bindObjectToProgram(statement, 1, productId);
        long count = statement.simpleQueryForLong();
        statement.close();
        if(count>0) {
            String sql = "update tbl_cart set quantity=quantity+1 where pid=?";
            db.execSQL(sql, new Object[]{productId});
        }
        else{

            ContentValues cv = new ContentValues();
            cv.put("pid", productId);
            cv.put("quantity", quantity);
            db.insert(DatabaseHelper.CART_TABLE, null, cv);

        }

    }


    /**
     * Deletes every row for the product whatever its quantity, rather than lowering the count.
     */
    public void removeFromCart(String productId) {
        String sql = "Delete from tbl_cart where pid=?";
        db.execSQL(sql, new Object[]{productId});
    }

    /**
     * The where clause matches the row key _id, not the CategoryId text column that the other
     * update methods use.
     */
    public void storeCategoryImage(int categoryId,byte[] categoryImagebyteArray){
            ContentValues cv = new ContentValues();
            cv.put(DatabaseHelper.CATEGORY_IMAGE, categoryImagebyteArray);
            db.update(DatabaseHelper.CATEGORY_TABLE_NAME, cv, "_id=" + categoryId, null);

    }

    /**
     * Updates every row with this CategoryId, whichever parent it sits under; a missing id changes
     * nothing.
     */
    public void updateCategoryCount(String categoryId,String totalAdsCount){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.CATEGORY_TOTAL_ITEMS, totalAdsCount);
        db.update(DatabaseHelper.CATEGORY_TABLE_NAME, cv, "CategoryId=?", new String[]{categoryId});
    }

    public void updateHasNextValue(String categoryId,Boolean hasNext){
        ContentValues cv = new ContentValues();
        String [] whereArgs = {categoryId};
        cv.put(DatabaseHelper.CATEGORY_HAS_NEXT, hasNext);
        db.update(DatabaseHelper.CATEGORY_TABLE_NAME, cv, "CategoryId=?", whereArgs);
    }

    /**
     * Inserts a new row holding only CategoryId and CategoryFields, with every other column NULL,
     * and without the duplicate check that storeCategoryItem makes.
     */
    public void storeCoreFieldArrayList(String coreFieldId,byte[] fieldByteArray){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.CATEGORY_ID,coreFieldId);
        cv.put(DatabaseHelper.CATEGORY_FIELDS, fieldByteArray);
        db.insert(DatabaseHelper.CATEGORY_TABLE_NAME, null, cv);
    }

    /**
     * Updates existing rows only; if no row has this CategoryId yet, the bytes are not stored.
     */
    public void storeExtraFieldsArrayList(String categoryId,byte[] fieldByteArray){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.CATEGORY_EXTRA_FIELDS, fieldByteArray);
        db.update(DatabaseHelper.CATEGORY_TABLE_NAME,cv,"CategoryId=?",new String[]{categoryId});
    }

    /**
     * The table name is joined into the SQL because identifiers cannot be bound as parameters, so
     * the caller must pass an existing table name; it works for any table, not only categories.
     */
    public long getCategoryTableRowCount(String tableName){
        String query = "SELECT COUNT(*) FROM "+tableName;
        SQLiteStatement statement = db.compileStatement(query);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }



    /**
     * Returns true when at least one addon row with this name has its state stored as the text
     * true.
     */
    public boolean isAddonEnabled(String addonName){
        String query = "SELECT COUNT(*) FROM "+DatabaseHelper.ADDONS_TABLE_NAME+" where "+DatabaseHelper.ADDON_NAME+
                "=? and  "+DatabaseHelper.ADDON_STATE+"='true'";
        SQLiteStatement statement = db.compileStatement(query);
        DatabaseUtils.bindObjectToProgram(statement, 1, addonName);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count>0;
    }

    /**
     * simpleQueryForLong reads the first column of the first row and throws SQLiteDoneException
     * when no row has this CategoryId; the finally block closes the statement in that case too.
     */
    public int getCategoryTotalCount(String categoryId){
        int totalads;
        String query = "SELECT "+DatabaseHelper.CATEGORY_TOTAL_ITEMS+" from "+DatabaseHelper.CATEGORY_TABLE_NAME+" where CategoryId=?";
        SQLiteStatement statement = db.compileStatement(query);
        DatabaseUtils.bindObjectToProgram(statement, 1, categoryId);
        try {
            totalads = (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
        return  totalads;
    }

    /**
     * Adds up Total over the top-level rows, those with ParentId 0; example: two top-level rows
     * with totals 5 and 7 give 12. The long result is narrowed to int.
     */
    public int getCategoryHomeCount(){
        int totalads;
        String query = "select sum(Total) from "+DatabaseHelper.CATEGORY_TABLE_NAME+" where ParentId=0";
        SQLiteStatement statement = db.compileStatement(query);
        totalads = (int) statement.simpleQueryForLong();
        statement.close();
        return  totalads;
    }

    /**
     * Counts rows whose name matches and whose state compares equal to true in quotes, then
     * returns whether any matched.
     */
    public boolean getAddonState(String addonName){
        String query = "Select COUNT(*) from "+DatabaseHelper.ADDONS_TABLE_NAME+" where " +
                " "+DatabaseHelper.ADDON_NAME+" =? and "+DatabaseHelper.ADDON_STATE+"=\"true\"";
        SQLiteStatement statement = db.compileStatement(query);
        DatabaseUtils.bindObjectToProgram(statement, 1, addonName);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count>0;
    }

    /**
     * A row counts only when both CategoryId and ParentId match, so the same id under two parents
     * is treated as two entries. The table name is joined into the SQL, so it must be a real table
     * with those columns.
     */
    public boolean isLocationAlreadyInserted(String locationId,String tableName,String parentId){
        String query = "Select COUNT(*) from "+tableName+" where " +
                " "+DatabaseHelper.CATEGORY_ID+" =? and "+DatabaseHelper.PARENT_ID+" =?";
        SQLiteStatement statement = db.compileStatement(query);
        DatabaseUtils.bindObjectToProgram(statement, 1, locationId);
        DatabaseUtils.bindObjectToProgram(statement, 2, parentId);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count>0;
    }

    /**
     * Skips the insert when this id and parent pair is already stored, so repeated loads of the
     * same location list add no duplicates. Boolean values are stored by ContentValues as 1 or 0.
     */
    public void storeLocationItem(Category category){
        if(!isLocationAlreadyInserted(category.id,DatabaseHelper.LOCATION_TABLE_NAME,category.parentId)){
            ContentValues cv = new ContentValues();
                cv.put(DatabaseHelper.CATEGORY_ID,category.id);
                cv.put(DatabaseHelper.CATEGORY_NAME,category.name);
                cv.put(DatabaseHelper.PARENT_ID,category.parentId);
                cv.put(DatabaseHelper.COUNTRY_CODE,category.countryCode);
                cv.put(DatabaseHelper.CATEGORY_TOTAL_ITEMS,category.totalItems);
                cv.put(DatabaseHelper.CATEGORY_IS_LAST_CHILD,category.isLastChild);
                db.insert(DatabaseHelper.LOCATION_TABLE_NAME, null, cv);
        }
    }

    /**
     * Uses the same id and parent check against the category table; the image, extra fields and
     * field BLOBs are left NULL here and filled in later by the update methods.
     */
    public void storeCategoryItem(Category category){
        if(!isLocationAlreadyInserted(category.id,DatabaseHelper.CATEGORY_TABLE_NAME,category.parentId)){
            ContentValues cv = new ContentValues();
            cv.put(DatabaseHelper.CATEGORY_ID,category.id);
            cv.put(DatabaseHelper.CATEGORY_NAME,category.name);
            cv.put(DatabaseHelper.PARENT_ID,category.parentId);
            if(category.categoryImageName!=null) {
                cv.put(DatabaseHelper.CATEGORY_IMAGE_NAME, category.categoryImageName);
            }
            cv.put(DatabaseHelper.CATEGORY_TOTAL_ITEMS,category.totalItems);
            cv.put(DatabaseHelper.CATEGORY_HAS_NEXT, category.hasNext);
            cv.put(DatabaseHelper.CATEGORY_HAS_PRICE, category.hasPrice);
            cv.put(DatabaseHelper.CATEGORY_IS_LAST_CHILD,category.isLastChild);
            cv.put(DatabaseHelper.CATEGORY_ACCESS,category.accessLevel);
            db.insert(DatabaseHelper.CATEGORY_TABLE_NAME, null, cv);
        }
    }


    /**
     * Picks the rows by parentId and countryCode, both of which must be non-null. Parent "-1" with
     * an empty country code returns rows stored with ParentId -1; parent "-1" with a code returns
     * the top-level rows (ParentId 0) of that country; any other parent returns rows whose
     * ParentId equals id, not parentId, within that country.
     */
    public  ArrayList<Category> fetchChildrenOfLocation(String id,String parentId,String countryCode,Boolean fromSearch){
        String tableName = DatabaseHelper.LOCATION_TABLE_NAME;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        Cursor cursor;
        String query;
        String[] args;
        if(parentId.equals("-1")&&countryCode.equals("")) {
            query="select * FROM "+tableName+" WHERE "+DatabaseHelper.PARENT_ID+"=?";
            args = new String[]{parentId};
        }else if(parentId.equals("-1")&&!countryCode.equals("")){
            query="select * FROM "+tableName+" WHERE "+DatabaseHelper.PARENT_ID+"=0"
                    +" AND "+DatabaseHelper.COUNTRY_CODE+"=?";
            args = new String[]{countryCode};
        }else{
            query="select * FROM "+tableName+" WHERE "+DatabaseHelper.PARENT_ID+"=?"
                    +" AND "+DatabaseHelper.COUNTRY_CODE+"=?";
            args = new String[]{String.valueOf(id), countryCode};
        }
        cursor = db.rawQuery(query, args);

        ArrayList<Category> locationArrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.id = cursor.getString(cursor.getColumnIndex(DatabaseHelper.CATEGORY_ID));
            category.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.CATEGORY_NAME));
            category.parentId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.PARENT_ID));
            // Booleans were stored as 1 or 0, so comparing with 1 rebuilds them, and a NULL column
            // reads as 0 and gives false.
            category.isLastChild = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_IS_LAST_CHILD))==1;
            category.totalItems = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_TOTAL_ITEMS));
            category.countryCode = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COUNTRY_CODE));
            locationArrayList.add(category);
        }
        cursor.close();
        return locationArrayList;
    }

    /**
     * Builds one JSON object per cart row with pid and quantity, both read as strings; if a put
     * fails the object is still added with whatever keys it holds.
     */
    public JSONArray   getAddToCartItem() {
        JSONArray jsarray = new JSONArray();
        String query="Select * from tbl_cart";
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("pid"));
            String quantity = cursor.getString(cursor.getColumnIndex("quantity"));
            JSONObject obj = new JSONObject();
            try {
                obj.put("pid",id);
                obj.put("quantity",quantity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsarray.put(obj);
        }
        cursor.close();
        return jsarray;
    }


    /**
     * Returns every category row stored under the given ParentId, in whatever order SQLite reads
     * them, with no filter on CategoryId.
     */
    public  ArrayList<Category> fetchChildrenOfCategory(String parentId){
        String tableName = DatabaseHelper.CATEGORY_TABLE_NAME;
        Cursor cursor;
        String query;

            query="select * FROM "+tableName+" WHERE "+DatabaseHelper.PARENT_ID+"=?";
        cursor = db.rawQuery(query, new String[]{String.valueOf(parentId)});

        ArrayList<Category> categoryArrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.id = cursor.getString(cursor.getColumnIndex(DatabaseHelper.CATEGORY_ID));
            category.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.CATEGORY_NAME));
            category.parentId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.PARENT_ID));
            category.isLastChild = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_IS_LAST_CHILD))==1;
            category.hasNext = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_HAS_NEXT))==1;
            category.hasPrice = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_HAS_PRICE))==1;
            category.accessLevel = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_ACCESS));
            category.totalItems = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.CATEGORY_TOTAL_ITEMS));
            // The extra fields BLOB is only set by storeExtraFieldsArrayList, so rows never
            // updated that way come back with a null map.
            byte[] extrafield = cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.CATEGORY_EXTRA_FIELDS));
            if(extrafield!=null){
                category.extraFieldsMap =  GeneralUtil.convertByteArrayToHashMap(extrafield);
            }  else {
                category.extraFieldsMap = null;
            }
            categoryArrayList.add(category);
        }
        cursor.close();
        return categoryArrayList;
    }



    /**
     * Returns an empty map when no addon has this name. When decoding fails, the error is printed
     * and the map from an earlier row, or the empty map, is kept.
     */
    public HashMap<String,Object> getAddonParams(String addonName){
        HashMap<String,Object> addonParams = new HashMap<>();
        String tableName = DatabaseHelper.ADDONS_TABLE_NAME;
        Cursor cursor;
        String query="select * FROM "+tableName+" WHERE "+DatabaseHelper.ADDON_NAME+"=?";
        cursor = db.rawQuery(query, new String[]{String.valueOf(addonName)});
        byte[] params;
        // Each matching row replaces the map, so with duplicate names the last row read wins.
        while (cursor.moveToNext()) {
            params = cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.ADDON_PARAMS));
            try {
                addonParams = GeneralUtil.convertHashMapObjectFromByteArray(params);
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return addonParams;
    }



    /**
     * The create SQL must build the same table that was dropped, for example
     * DatabaseHelper.CREATE_CART_TABLE with CART_TABLE, or the dropped table stays missing.
     */
    public void deleteAndCreateTable(String tableName,String createTableQuery){
        String rawQuery = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(rawQuery);
        db.execSQL(createTableQuery);
    }

    /**
     * Drops the schema as well as the rows, so createTables must run before any other method
     * touches these tables.
     */
    public void deleteAllTables(){
        db.execSQL("DROP TABLE IF EXISTS "+DatabaseHelper.LOCATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+DatabaseHelper.ADDONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+DatabaseHelper.CATEGORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ DatabaseHelper.CART_TABLE);
    }

    /**
     * Removes all category rows but keeps the table, unlike deleteAndCreateTable and
     * deleteAllTables.
     */
    public void deleteCategoryTable(){
        String rawQuery = "Delete from "+ DatabaseHelper.CATEGORY_TABLE_NAME;
        db.execSQL(rawQuery);
    }

    /**
     * Empties the cart while keeping the table and its columns.
     */
    public void deleteCartTable(){
        String rawQuery = "Delete from "+ DatabaseHelper.CART_TABLE;
        db.execSQL(rawQuery);
    }

    /**
     * Closes the one connection this instance holds; later calls on this instance, including one
     * returned by getInstance, would use the closed handle.
     */
    public void closeDatabase(){
        db.close();
    }

}
