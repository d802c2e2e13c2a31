/*
 * Keeps the app's favorites, scheduled backups and saved LAN connections in one SQLite file that
 * is opened directly by path instead of through the helper's onCreate. A caller must call
 * openDataBase first. It makes sure the file exists, opens it read-write into the shared database
 * field, and tries to create the three tables, logging the error when a table already exists. The
 * other methods then insert, update, delete or query through that field. ReadFavorites and
 * getScheduledBackups fill public list fields, while getLanConnections returns a new list and
 * EditLanClient opens its own connection by name.
 */
package com.welneren.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welneren.pro.classes.BackupInformationClass;
import com.welneren.pro.classes.Objects.LanClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class DatabaseHandler. A class to handle database operations.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	/** The database path. */
	private static String databasePath = "/data/data/com.welneren.pro/databases/";
	
	/** The database name. */
	private static String databaseName = "DBFavroites";
	
	/** The database. */
	private SQLiteDatabase database;
	
	/** The context. */
	private final Context context;
	
	/** The favorites list. */
	public List<String> lstFavorites;
	
	/** The path favorites list. */
	public List<String> lstFavoritesPath;
	
	/** The favorites id. */
	public List<String> lstFavoritesID;
	
	/** The backups list. */
	public List<BackupInformationClass> lstBackups = null;

	/**
	 * Instantiates a new database handler.
	 *
	 * @param context the context to instantiate from
	 */
	public DatabaseHandler(Context context) {
		// Version 1 with empty onCreate and onUpgrade means the helper never builds or migrates
		// the schema; openDataBase does that instead.
		super(context, databaseName, null, 1);
		this.context = context;
		// ReadFavorites fills these three lists together, so the same index refers to the same row
		// in each.
		lstFavorites = new ArrayList<String>();
		lstFavoritesPath = new ArrayList<String>();
		lstFavoritesID = new ArrayList<String>();
		
		/**
		 * Get database path
		 */
		databasePath = this.context.getApplicationInfo().dataDir
				+ File.separator + "databases" + File.separator;

	}

	/**
	 * Creates the data base. Creates a database if one does not exist.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			// Calling this method creates an empty database in the
			// default system path of the application.
			this.getReadableDatabase();

			try {

				copyDataBase();

			} catch (IOException e) {

				// The IOException becomes an unchecked Error, which openDataBase's catch of
				// Exception does not intercept.
				throw new Error("Error copying database");

			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		boolean result = true;
		try {
			// The read-only open is the existence test: a missing or unopenable file throws
			// SQLiteException and leaves checkDB null.
			checkDB = SQLiteDatabase.openDatabase(databasePath + databaseName,
					null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}

		if (checkDB != null) {

			checkDB.close();

		}

		// result stays true, so this returns true exactly when the open above succeeded.
		return checkDB == null ? false : result;
	}

	/**
	 * Placeholder for copying a prepackaged database into the system folder;
	 * currently does nothing.
	 * */
	private void copyDataBase() throws IOException {
	}

	/** 
	 * Opens the database for reading and writing and creates the tables.
	 *
	 * @throws SQLException the sQL exception
	 */
	public void openDataBase() throws SQLException {
		String myPath = databasePath + databaseName;

		try {
			// Only when the file cannot be opened does it go through createDataBase, whose
			// getReadableDatabase call has the helper create an empty file under the same name.
			if (!checkDataBase()) {
				this.createDataBase();
			}
		} catch (Exception error) {
			// Failures are printed and ignored here; if the file still does not exist, the open
			// below throws.
			error.printStackTrace();
		}

		// Create tables if they do not exist.
		System.out.println(myPath);
		// Without a create flag the file must already exist. This handle is reused by every data
		// method until close.
		database = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
		
		
		try {
			// The statement has no "if not exists", so on every open after the first it fails
			// because the table exists; the catch logs that and continues, which is how each table
			// is created only once.
			database.execSQL("create table tbFavorites ("
					+ "_id integer primary key AUTOINCREMENT,"
					+ "title text,"
					+ "path text" + ");");
		}catch(Exception ex){
			Log.e("Create Favorites Table", ex.toString());
		}
		try {
			// This column order sets the cursor indexes in getScheduledBackups: 0 _id, 1 title, 2
			// ScheduleDate, 3 path, 4 LastBackup, 5 Status, 6 Message, 7 BackupFolder.
			database.execSQL("create table tbBackup ("
					+ "_id integer primary key AUTOINCREMENT,"
					+ "title text, "
					+ "ScheduleDate text,"
					+ "path text, "
					+ "LastBackup text, "
					+ "Status integer, "
					+ "Message text, "
					+ "BackupFolder text" + ");");
		}catch(Exception ex){
			Log.e("Create Backup Table", ex.toString());
		}
		
		try{
			// Indexes 0 through 5 of these columns are the ones getLanConnections reads.
			database.execSQL("create table tbLANConnections ("
					+ "_id integer primary key AUTOINCREMENT,"
					+ "domain text, "
					+ "ip text, "
					+ "username text, "
					+ "password text, "
					+ "display_name text" + ");");
		}catch(Exception ex){
			Log.e("Create LAN Table", ex.toString());
		}
	}

	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#close()
	 */
	@Override
	public synchronized void close() {

		// Closes the directly opened handle, then lets the helper close any handle it opened in
		// createDataBase.
		if (database != null)
			database.close();

		super.close();

	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Nothing makes title and path unique, so repeated calls add duplicate rows.
	 */
	public void AddFavorite(String Title, String FavPath) {
		ContentValues values = new ContentValues();
		values.put("title", Title);
		values.put("path", FavPath);
		database.insert("tbFavorites", null, values);

	}

	public void UpdateFavorit(String Title, String FavPath) {
		ContentValues values = new ContentValues();
		values.put("title", Title);
		values.put("path", FavPath);
		database.update("tbFavorites", values, "title = ? and path = ?",
				new String[] { Title, FavPath });
	}

	public void DeleteFavorit(String Title, String FavPath) {

		// Removes every row matching both title and path, so duplicates are deleted together.
		database.delete("tbFavorites", "title = ? and path = ?", new String[] {
				Title, FavPath });

	}

	public void ReadFavorites() {
		// Null columns return the whole row in table order, so index 0 is _id, 1 is title and 2 is
		// path.
		Cursor cursor = database.query("tbFavorites", null, null, null, null,
				null, null);
		cursor.moveToFirst();
		// The lists are cleared first so they hold only the current rows. On an empty table
		// moveToFirst fails, isAfterLast is true and the lists stay empty.
		lstFavorites.clear();
		lstFavoritesID.clear();
		lstFavoritesPath.clear();
		while (!cursor.isAfterLast()) {
			lstFavorites.add(cursor.getString(1));
			lstFavoritesID.add(String.valueOf(cursor.getInt(0)));
			lstFavoritesPath.add(cursor.getString(2));
			cursor.moveToNext();

		}
		cursor.close();
	}

	public void ScheduleBackup(String Title, String strPath,
			String BackupFolder) {
		ContentValues values = new ContentValues();
		values.put("title", Title);
		values.put("path", strPath);
		values.put("BackupFolder", BackupFolder);
		// New entries start at status "0", the value getScheduledBackups selects. The schedule
		// date is always the same fixed literal, not a caller value.
		values.put("Status", "0");
		values.put("ScheduleDate", "5/2/1");
		database.insert("tbBackup", null, values);
	}

	public void getScheduledBackups() {
		// Only rows with status 0 are read, so rows that updateScheduledBackup sets to another
		// status drop out.
		Cursor cursor = database.query("tbBackup", null, "Status = '0'",
				null, null, null, null);
		cursor.moveToFirst();
		BackupInformationClass bic;
		// The list is created once and never cleared, so each call appends, and a second call
		// lists the same pending backups again.
		if (lstBackups == null) {
			lstBackups = new ArrayList<BackupInformationClass>();
		}
		while (!cursor.isAfterLast()) {
			bic = new BackupInformationClass();
			bic.setBackupId(cursor.getInt(0));
			bic.setBackupTitle(cursor.getString(1));
			bic.setScheduleDate(cursor.getString(2));
			bic.setSourcePath(cursor.getString(3));
			bic.setLastBackup(cursor.getString(4));
			bic.setStatus(cursor.getInt(5));
			bic.setMessage(cursor.getString(6));
			bic.setDestination(cursor.getString(7));
			lstBackups.add(bic);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public void updateScheduledBackup(int BackupId, String Message,
			String Status) {
		ContentValues values = new ContentValues();
		// LastBackup gets the same fixed literal on every update. A numeric Status string is
		// stored as an integer through the column's integer affinity.
		values.put("LastBackup", "5/2/1");
		values.put("Status", Status);
		values.put("Message", Message);
		database.update("tbBackup", values, "_id = ?",
				new String[] { String.valueOf(BackupId) });
	}

	public void CancelBackup(int BackupId) {
		// Deletes by primary key; an unknown id deletes nothing.
		database.delete("tbBackup", "_id = ?",
				new String[] { String.valueOf(BackupId) });
	}

	public void ConfigureDefaultDestination(String MimeType,
			String DestinationFolder) {

	}

	
	public void addLanConnection(LanClient lanClient) {
		ContentValues values = new ContentValues();
		values.put("domain", lanClient.getDomainName());
		values.put("ip", lanClient.getHostAddress());
		values.put("username", lanClient.getUsername());
		values.put("password", lanClient.getPassword());
		values.put("display_name", lanClient.getDisplayName());
		// _id is assigned by AUTOINCREMENT, and getLanClientID can read it back afterwards.
		database.insert("tbLANConnections", null, values);
	}

	public void updateLanConnection(LanClient lanClient) {
		ContentValues values = new ContentValues();
		values.put("domain", lanClient.getDomainName());
		values.put("ip", lanClient.getHostAddress());
		values.put("username", lanClient.getUsername());
		values.put("password", lanClient.getPassword());
		values.put("display_name", lanClient.getDisplayName());
		// The client's id must be set, because toString is called on it to bind the key.
		database.update("tbLANConnections", values, "_id = ?",
				new String[] { lanClient.getClientID().toString() });
	}

	public void deleteLanConnection(LanClient lanClient) {
		database.delete("tbLANConnections", "_id = ?",
				new String[] { lanClient.getClientID().toString() });
	}

	/**
	 * Returns the largest _id still in the table, or -1 when the table is empty or the read
	 * throws.
	 */
	public int getLanClientID() {
		int cursorID = -1;
		Cursor cursor = database.rawQuery(
				"select _id from tbLANConnections order by _id desc limit 1",
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					cursorID = cursor.getInt(0);
				}
			} catch (Exception ex) {

			} finally {
				cursor.close();
			}
		}
		return cursorID;
	}

	/**
	 * Errors are printed and the clients read so far are returned, so the result is never null.
	 */
	public ArrayList<LanClient> getLanConnections() {

		Cursor cursor = null;
		ArrayList<LanClient> listClients = new ArrayList<LanClient>();
		try {
			cursor = database.query("tbLANConnections", null, null, null, null,
					null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				LanClient newClient = new LanClient("", "");
				// These indexes follow the tbLANConnections column order from openDataBase.
				newClient.setClientID(cursor.getInt(0));
				newClient.setDomainName(cursor.getString(1));
				newClient.setHostaddress(cursor.getString(2));
				newClient.setUsername(cursor.getString(3));
				newClient.setPassword(cursor.getString(4));
				newClient.setDisplayName(cursor.getString(5));
				listClients.add(newClient);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listClients;
	}

	public void EditLanClient(LanClient lanClient) {
		ContentValues values = new ContentValues();

		values.put("domain", lanClient.getDomainName());
		values.put("username", lanClient.getUsername());
		values.put("password", lanClient.getPassword());
		values.put("display_name", lanClient.getDisplayName());
		values.put("ip", lanClient.getHostAddress());
		System.out.println("CLIENT ID IS: " + lanClient.getClientID());
		// Opens a second connection by bare name in the app's database directory, separate from
		// the shared field.
		SQLiteDatabase db = context.openOrCreateDatabase(databaseName,
				SQLiteDatabase.OPEN_READWRITE, null);
		db.beginTransaction();
		// The id is concatenated into the where clause, so no selection arguments are passed.
		db.update("tbLANConnections", values,
				"_id =" + lanClient.getClientID(), null);
		// Marking success before endTransaction makes it commit; without it the update would be
		// rolled back.
		db.setTransactionSuccessful();
		System.out.println("Records Updated: " + lanClient.toString());
		db.endTransaction();
		// Closes only this extra connection; the shared handle stays open.
		db.close();
	}
}
