package com.zenrevo.coltellinosvizzero.library;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SqliteDataManager extends SQLiteOpenHelper {
	private static String DB_NAME = "coltellino.sqlite";
 
    private String MASK_DB_PATH = "%s/databases/%s/";
    private String RESOURCE_NAME = "";
    private String DB_PATH = "";
	private final Context context;
	private SQLiteDatabase database = null;
	private AppDelegate app;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public SqliteDataManager(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
        // The context must be the AppDelegate application object, or this cast throws
        // ClassCastException.
        app = (AppDelegate)context;
        // Each language has its own database folder in the app's data folder, e.g. language "en"
        // gives "<dataDir>/databases/en/".
        DB_PATH = String.format(MASK_DB_PATH, context.getApplicationInfo().dataDir, app.getLanguage());
        // The asset is read from a folder named after the language, e.g. "en/coltellino.sqlite".
        RESOURCE_NAME = String.format("%s/%s", app.getLanguage(), DB_NAME);
    }	
 
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException {
    	Logger.LogMessage("SqliteDataManager", "createDataBase start");
    	// The database counts as present only if it opens read-only, so an unreadable or corrupt
    	// file at that path is copied over again.
    	boolean dbExist = checkDataBase();
    	if(!dbExist){
    		//By calling this method and empty database will be created into the default system path
    		//of your application so we are gonna be able to overwrite that database with our database.
    		this.getReadableDatabase().close();
        	try {
    			copyDataBase();
    		} catch (IOException e) {
    			// A failed copy is only logged, so this method still returns normally and the next
    			// open fails instead.
    			Logger.LogException("SqliteDataManager", "Error copying database");
        	}
        }
        Logger.LogMessage("SqliteDataManager", "createDataBase end");
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	Logger.LogMessage("SqliteDataManager", "checkDataBase start");
    	 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		// NO_LOCALIZED_COLLATORS lets the open succeed on a copied file that has no
    		// android_metadata table.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}
    	catch(SQLiteException e){
    		// A missing file lands here too; it is logged and reported as false, not thrown.
    		Logger.LogException("SqliteDataManager", e.getMessage());
    	}finally{
    		if(checkDB != null){
    			checkDB.close();
    		}
    	}
    	Logger.LogMessage("SqliteDataManager", "checkDataBase end");
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{
    	Logger.LogMessage("SqliteDataManager", "copyDataBase start");
    	InputStream myInput = context.getAssets().open(RESOURCE_NAME);
 
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        // Creates the language's database folder, e.g. "<dataDir>/databases/en/".
        File localDb = new File(DB_PATH);
        localDb.mkdirs();
 
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
 
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read() returns -1 at end of stream, so any value above zero is data to copy.
        while ((length = myInput.read(buffer))>0){
        	myOutput.write(buffer, 0, length);
        }
 
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
        Logger.LogMessage("SqliteDataManager", "copyDataBase end");
    }
 
    public void openDataBase() throws SQLException{
    	Logger.LogMessage("SqliteDataManager", "openDataBase start");
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// The connection is read-only, so all writes to this database fail. It must be opened
    	// before listQuery or getSqliteDatabase is used.
    	database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	Logger.LogMessage("SqliteDataManager", "openDataBase end");
    }
 
    @Override
	public synchronized void close() {
    	Logger.LogMessage("SqliteDataManager", "close start");
    	// Our own connection is closed before the helper's, because the two are opened separately.
    	if(database != null)
    		database.close();
    	super.close();
    	Logger.LogMessage("SqliteDataManager", "close end");
	}
 
	/**
	 * Left empty because the schema and data arrive with the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
 
	/**
	 * Left empty because a version change does not migrate anything here; the schema comes only
	 * from the asset copy.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public SQLiteDatabase getSqliteDatabase() {
		return database;
	}
 
    /**
     * Each row becomes a map from column name to that column's value, always read as a String. A
     * query that throws gives an empty list, not an exception.
     */
    public ArrayList<Object> listQuery(String query, String[] selectionArgs) {
    	ArrayList<Object> res = new ArrayList<Object>();
    	Cursor c = null;
    	try {
    		c = database.rawQuery(query, selectionArgs);
    	} catch (Exception e) {
    		Logger.LogException("SqliteDataManager", String.format("listQuery exception: %s", e.getMessage()));
    	}
    	if (c == null)
    		return res;
    	String[] colnames = c.getColumnNames();
    	
    	// On an empty result moveToFirst lands after the last row, so the loop does not run.
    	c.moveToFirst();
    	while(!c.isAfterLast()){
    		HashMap<String, Object> obj = new HashMap<String, Object>(colnames.length);
    		for (String name: colnames){
    			obj.put(name, c.getString(c.getColumnIndex(name)));
    		}
    		res.add(obj);
    		c.moveToNext();
    	}
    	c.close();
    	return res;
    }
}
