/*
 * Exposes the tables of the app's SQLite database, opened through DBHelper, as a content provider.
 * A URI's first path segment names a table and an optional numeric second segment names a row id.
 * A static initializer registers every table in DBConstants.CBH21DB.TABLES_STRINGS with the URI
 * matcher and the MIME type maps before any instance exists. Every query, insert, update and
 * delete runs inside a block on _writeLock, the same monitor HeadPicListDAO locks, so provider
 * calls and DAO writes on the database never overlap.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBContentProvider extends ContentProvider {
	
	/**
	 * Zero-length array used only as a monitor; it is public so other classes in the package can
	 * lock on it too.
	 */
	public static final byte[] _writeLock=new byte[0];
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static Map<Uri, String> vndDirs = null;
    private static Map<Uri, String> vndItems = null;
  
    private DBHelper dbHelper;
   
    
    
    /**
     * Codes count up from 1, two per table: the first table gets 1 for its table URI and 2 for
     * table/#, the second gets 3 and 4, and so on. Any exception is swallowed, leaving the maps
     * filled only up to the table that failed.
     */
    private static void init() {
        try {
            vndDirs = new HashMap<Uri, String>();
            vndItems = new HashMap<Uri, String>();
           
            String ctx = "com.galvirel.cbh21mobile";
            int id = 1;

            String CONTENT_URI_BASE = "content://"+ctx;
            String CONTENT_TYPE_DIR_BASE = "vnd.android.cursor.dir/vnd.ot.";
            String CONTENT_TYPE_ITEM_BASE = "vnd.android.cursor.item/vnd.ot.";

            // odd codes match a whole table, even codes a single row
            for (String tbl : DBConstants.CBH21DB.TABLES_STRINGS) {
                Uri URI_TABLE = Uri.parse(CONTENT_URI_BASE + "/" + tbl);
                vndDirs.put(URI_TABLE, CONTENT_TYPE_DIR_BASE + tbl);
                vndItems.put(URI_TABLE, CONTENT_TYPE_ITEM_BASE + tbl);
                uriMatcher.addURI(ctx, tbl, id++);
                uriMatcher.addURI(ctx, tbl + "/#", id++);
            }

        } catch (Exception ex) {
            
        }
    }

    static {
        // Runs once when the class loads, so the matcher is ready before onCreate or any request.
        init();
    }
    /**
     * The table comes from the first path segment only, and a row id in the URI is not applied, so
     * callers must put the id into where themselves. Observers of uri are notified even when
     * nothing was deleted.
     */
    @Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		synchronized(_writeLock){
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			String tableName=getTableName(uri);
			int rowCount=db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowCount;
		}
	}
    /**
     * Even match codes are row URIs and odd ones are table URIs. An unmatched URI gives NO_MATCH
     * (-1), and -1 % 2 is -1 in Java, so it takes the table branch. Both lookups use the whole
     * incoming URI as the key.
     */
    @Override
    public synchronized String getType(Uri uri) {
        int idx = uriMatcher.match(uri);
        return idx % 2 == 0 ? vndItems.get(uri) : vndDirs.get(uri);
    }
    /**
     * SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces an
     * id-appended URI and a change notification; otherwise the input URI comes back unchanged.
     */
    @Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized(_writeLock){
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			String tableName=getTableName(uri);
			long rowID=db.insert(tableName, null, values);
			Uri _uri = uri;
			if(rowID>0){
				_uri= ContentUris.withAppendedId(uri, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			return _uri;
		}
	}
    @Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper=new DBHelper(getContext());
		return true;
	}
    @Override
	public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
    	// Reads take the same lock as writes, so a query never runs while another call on this
    	// lock is writing.
    	synchronized(_writeLock){
    		SQLiteDatabase db=dbHelper.getReadableDatabase();
    		// a selection starting with "sql://" is run as a raw query
    		String prefix = "sql://";
    		Cursor cur=null;
    		if(selection!=null&&selection.startsWith(prefix)){
    			String sql=selection.substring(selection.indexOf(prefix)+prefix.length());
    			cur=db.rawQuery(sql, null);
    		}else{
    			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
    			String tableName=getTableName(uri);
    			sqb.setTables(tableName);
    			Long id=getQueryId(uri);
    			String _selectId=selection;
    			if(id!=null)
    				_selectId="id="+id +(TextUtils.isEmpty(selection)?"":" and ("+selection+")");
    			cur=sqb.query(db, projection, _selectId, selectionArgs, null, null, sortOrder);
    		}
    		// The cursor is returned open; closing it is the caller's job.
    		return cur;
    	}
	}
    @Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
    	synchronized(_writeLock){
    		SQLiteDatabase db=dbHelper.getWritableDatabase();
    		String tableName=getTableName(uri);
    		Long id=getQueryId(uri);
    		int rowCount=0;
    		if(id!=null){
    			String _selectId="id="+id +(TextUtils.isEmpty(selection)?"":" and ("+selection+")");
    			rowCount=db.update(tableName, values, _selectId, selectionArgs);
    		}else{
    			rowCount=db.update(tableName, values, selection, selectionArgs);
    		}
    		// Observers are notified only when at least one row changed, unlike in delete.
    		if(rowCount>0){
    			getContext().getContentResolver().notifyChange(uri, null);
    		}
    		return rowCount;
    	}
	}
    
    private String getTableName(Uri uri) {
        if (uri == null) return null;
        String tableName = null;
        List<String> uriFragements = uri.getPathSegments();
        if (uriFragements.size() > 0) {
            tableName = uriFragements.get(0);
        }
        return tableName;
    }
    
    /**
     * A non-numeric second segment yields null, which makes query and update fall back to the
     * caller's selection over the whole table.
     */
    private Long getQueryId(Uri uri){
    	if(uri==null) return null;
    	Long id=null;
    	List<String> uriFragements = uri.getPathSegments();
    	if (uriFragements.size() > 1) {
    		String strId=uriFragements.get(1);
    		try{
    			id=Long.parseLong(strId);
    		}catch(NumberFormatException e){
    			id=null;
    		}
    	}
    	return id;
    }
}
