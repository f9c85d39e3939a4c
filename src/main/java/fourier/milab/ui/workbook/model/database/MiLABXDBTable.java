/*
 * Wraps one SQLite table for subclasses. A subclass supplies the table name and its CREATE
 * statement, and it attaches a database handle through SET_DB. Callers can then create or upgrade
 * the table, read and write single cells by key, fetch cursors, or dump rows as JSON. Nearly every
 * method is synchronized on the table object, so calls on one table run one at a time.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvatra.utils.ParseManager;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MiLABXDBTable {

	protected SQLiteDatabase db;
	/**
	 * Nothing here assigns these two fields, so they must be set before CREATE_TABLE,
	 * UPGRADE_TABLE or any query is called.
	 */
	protected String TABLE_NAME, TABLE_CREATE;

	public static final String COLUMN_ID = "_id"; 

	/**
	 * Any exception is swallowed, so a table that already exists or a bad CREATE statement fails
	 * without a sign to the caller.
	 */
	synchronized void CREATE_TABLE(SQLiteDatabase DB) {
		try{
			DB.execSQL(TABLE_CREATE);
		}
		catch(Exception e){

		}
	}

	/**
	 * The steps add up rather than excluding each other. For example, with oldVersion 17 the table
	 * gains _CREATION_DATE_LONG; if it is BRANCHES it also gains the four pressure columns; and
	 * every table then gains _START_INDEX and _END_INDEX. With oldVersion 21, BRANCHES is dropped
	 * and rebuilt, and the index columns are then added.
	 */
	synchronized void UPGRADE_TABLE(SQLiteDatabase DB, int oldVersion, int newVersion) {

		if(oldVersion == 17){
			String alt = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_CREATION_DATE_LONG LONG DEFAULT 0";        	 
			DB.execSQL(alt);
		}
		else if(oldVersion < 17){
			DB.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			CREATE_TABLE(DB);
		}

		if(oldVersion <= 20){
			if(TABLE_NAME != null && TABLE_NAME.equals("BRANCHES")){
				DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_SYSTOLIC_VALUE INT DEFAULT -1");
				DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_DIASTOLIC_VALUE INT DEFAULT -1");
				DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_MAP_VALUE INT DEFAULT -1");
				DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_BPM_VALUE INT DEFAULT -1");
			}
		}

		if (oldVersion == 21) {

			if(TABLE_NAME != null && TABLE_NAME.equals("BRANCHES")){
				DB.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				CREATE_TABLE(DB);
			}
		}

		if(oldVersion < 23){
			DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_START_INDEX INT DEFAULT 0");
			DB.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_END_INDEX INT DEFAULT 1000000");
		}
	}	

	synchronized SQLiteDatabase GET_DB() {
		return db;
	}

	synchronized public void SET_DB(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * The handle is set to null after closing, so a second call does nothing.
	 */
	synchronized void CLOSE_DB() {
		if(db != null){
			db.close();
			db = null;
		}
	}

	/**
	 * Returns -1 when no table name is set; otherwise the null where clause removes every row, and
	 * the method returns how many were deleted.
	 */
	synchronized int DELETE_TABLE(){
		int numRowsDeleted = -1;
		if(TABLE_NAME != null){
			numRowsDeleted  = db.delete(TABLE_NAME, null, null);
		}
		return numRowsDeleted;
	}

	/**
	 * Reads with moveToNext from the cursor's current position, so a fresh cursor, which starts
	 * before the first row, yields all of its rows. Each value is stored as a string under its
	 * column name. A column whose put throws is left out of its row object. The cursor is closed
	 * here, so callers must not use it afterwards.
	 */
	public String convertCursorToJSON(Cursor cursor){
		//Create a JSON from the curser
		JSONArray resultSet     = new JSONArray();
		int totalColumn = cursor.getColumnCount();

		while (cursor.moveToNext()) 
		{
			JSONObject rowObject = new JSONObject();
			for( int i=0 ;  i< totalColumn ; i++ )
			{
				try { 
					rowObject.put( cursor.getColumnName(i) ,
							cursor.getString(i) );
				} catch( Exception e ) {

				}
			}
			resultSet.put(rowObject);
		}
		cursor.close();
		return ParseManager.getInstance().toJSON(resultSet); 
	}

	/**
	 * The text built in the loop below is not returned; the result is the JSON of all rows.
	 */
	public String DUMP() {
		String dump = String.format("\nTable: %s:\n", TABLE_NAME);	
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);		
		if (c.moveToFirst()) {
			String[] columnNames = c.getColumnNames();
			do {
				for (String name: columnNames) {
					dump += String.format("%s: %s\n", name, 
							c.getString(c.getColumnIndex(name)));
				}
				dump += "\n";
			} while (c.moveToNext());
		}
		// Rewind so the JSON conversion sees every row
		c.moveToPosition(-1);
		return  convertCursorToJSON(c);
	}

	/**
	 * Only the first matching row is read. The method returns 0 when nothing matches, so a missing
	 * row looks the same as a stored 0.
	 */
	synchronized int INT_CELL_VALUE(String column, String whereCol, int val){

		String[] args = new String[1];
		args[0] = String.valueOf(val);

		String[] columns = new String[1];
		columns[0] = column;

		Cursor c = db.query(	TABLE_NAME, columns, whereCol + " = ?", args, null, null, null);

		if(c == null){
			return 0;
		}
		c.moveToFirst();

		Integer value = null;
		if ( !c.isAfterLast() ){
			value = c.getInt(0);
		}
		c.close();			

		if(value == null){
			return 0;
		}
		return value;
	}

	/**
	 * Both conditions are joined with AND and bound as strings. As with the one-key version, the
	 * method returns 0 when no row matches.
	 */
	synchronized int INT_CELL_VALUE(String column, String whereCol1, String val1, String whereCol2, String val2){

		String[] args = new String[2];
		args[0] = val1;
		args[1] = val2;

		String[] columns = new String[1];
		columns[0] = column;

		Cursor c = db.query(	TABLE_NAME, columns, whereCol1 + " = ? AND " + whereCol2 + " = ?", args, null, null, null);

		if(c == null){
			return 0;
		}
		c.moveToFirst();

		Integer value = null;
		if ( !c.isAfterLast() ){
			value = c.getInt(0);
		}
		c.close();			

		if(value == null){
			return 0;
		}
		return value;
	}

	/**
	 * Returns -1 when nothing matches, unlike the overload keyed by _id, which returns 0.
	 */
	synchronized long LONG_CELL_VALUE(String column, String whereCol, int val){
		long value = -1;
		String[] args = new String[1];
		args[0] = String.valueOf(val);

		String[] columns = new String[1];
		columns[0] = column;

		Cursor c = db.query(TABLE_NAME, columns, whereCol + " = ?", args, null, null, null);
		if(c == null){
			return -1;
		}

		c.moveToFirst();
		if ( !c.isAfterLast() ){
			value = c.getLong(0);
		}
		c.close();
		return value;
	}

	/**
	 * Any query error is printed and "" is returned, so a failure looks like an empty value or a
	 * missing row.
	 */
	synchronized String STRING_CELL_VALUE(String column, String whereCol, int val){

		String value = "";

		try{

			String[] args = new String[1];
			args[0] = String.valueOf(val);

			String[] columns = new String[1];
			columns[0] = column;

			Cursor c = db.query(	TABLE_NAME, columns, whereCol + " = ?", args, null, null, null);

			if(c == null){
				return "";
			}

			c.moveToFirst();
			if ( !c.isAfterLast() ){
				value = c.getString(0);
			}
			c.close();						
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Looks up the row by _id and returns -1 when no row matches.
	 */
	synchronized float FLOAT_CELL_VALUE(int ID, String column){
		float value = -1;
		String[] args = new String[1];
		args[0] = String.valueOf(ID);

		String[] columns = new String[1];
		columns[0] = column;

		Cursor c = db.query(TABLE_NAME, columns, COLUMN_ID + " = ?", args, null, null, null);
		if(c == null){
			return -1;
		}
		c.moveToFirst();
		if ( !c.isAfterLast() ){
			value = c.getFloat(0);
		}
		c.close();
		return value;
	}

	/**
	 * Looks up by _id; returns 0 when no row matches.
	 */
	synchronized long LONG_CELL_VALUE(int ID, String column){
		long value = 0;
		String[] args = new String[1];
		args[0] = String.valueOf(ID);

		String[] columns = new String[1];
		columns[0] = column;

		Cursor c = db.query(TABLE_NAME, columns, COLUMN_ID + " = ?", args, null, null, null);
		if(c == null){
			return 0;
		}
		c.moveToFirst();
		if ( !c.isAfterLast() ){
			value = c.getLong(0);
		}
		c.close();
		return value;
	}

	/**
	 * Updates only the row whose _id equals ID. The affected-row count is discarded, so a missing
	 * ID changes nothing and raises no error. The three setters below follow the same pattern.
	 */
	synchronized void SET_STRING_CELL_VALUE(String column, int ID, String value){
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		String[] args = new String[1];
		args[0] = Integer.toString(ID);

		db.update(TABLE_NAME, cv, COLUMN_ID +" = ?", args);	
	}

	synchronized void SET_INT_CELL_VALUE(String column, int ID, int value){
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		String[] args = new String[1];
		args[0] = Integer.toString(ID);

		db.update(TABLE_NAME, cv, COLUMN_ID +" = ?", args);	
	}

	synchronized void SET_FLOAT_CELL_VALUE(String column, int ID, float value){
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		String[] args = new String[1];
		args[0] = Integer.toString(ID);

		db.update(TABLE_NAME, cv, COLUMN_ID +" = ?", args);	
	}

	synchronized void SET_LONG_CELL_VALUE(String column, int ID, long value){
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		String[] args = new String[1];
		args[0] = Integer.toString(ID);

		db.update(TABLE_NAME, cv, COLUMN_ID +" = ?", args);	
	}

	/**
	 * Returns null if the query throws. Otherwise the caller owns the cursor and must close it.
	 */
	synchronized Cursor ALL_RECORDS(){
		Cursor c = null;
		try{
			c =  db.query(TABLE_NAME, null, null, null, null, null, null);
		}
		catch(Exception e){

		}
		return c;
	}

	/**
	 * The cursor holds zero or one row, depending on whether the _id exists, and the caller must
	 * close it.
	 */
	synchronized Cursor GET_RECORD(int ID){
		String[] args = new String[1];
		args[0] = String.valueOf(ID);
		return db.query(	TABLE_NAME, null, COLUMN_ID + " = ?", args, null, null, null);
	}
}
