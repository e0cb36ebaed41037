/*
 * Creates and opens the local SQLite database that stores the list of tags, one table with one row
 * per tag. SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ariTagDbHelper extends SQLiteOpenHelper 
{

	/**
	 * Table and column names are public so other code can build queries on the same names used in
	 * onCreate.
	 */
	public static final String TABLE = "ariTags";
	public static final String ID_FIELD="Id";
	public static final String ACTIVE_FIELD ="Active";
	public static final String DESRIPTION_FIELD = "Description";
	public static final String UID_FIELD ="Uid";
	public static final String ALERTLOSS_FIELD ="AlertLoss";
	public static final String LOSSLEVEL_FIELD = "LossLevel";
	public static final String DATABASE_NAME = "ariTagDb";
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file and calls onUpgrade
	 * when it is higher.
	 */
	public static final int DATABASE_VERSION = 1;

	
	public ariTagDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE ").append(TABLE).append(" (");
		// In SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert that leaves Id out
		// gets a new key assigned.
		sql.append(ID_FIELD).append(" INTEGER PRIMARY KEY,");
		sql.append(ACTIVE_FIELD).append(" INTEGER,");
		sql.append(DESRIPTION_FIELD).append(" TEXT,");
		sql.append(UID_FIELD).append(" TEXT,");
		sql.append(ALERTLOSS_FIELD).append(" INTEGER,");
		sql.append(LOSSLEVEL_FIELD).append(" INTEGER);");

		// Produces "CREATE TABLE ariTags (Id INTEGER PRIMARY KEY,Active INTEGER,Description
		// TEXT,Uid TEXT,AlertLoss INTEGER,LossLevel INTEGER);".
		db.execSQL(sql.toString());
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) 
	{
	}

}
