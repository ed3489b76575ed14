package com.zenrevan.mobileyes;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.zenrevan.mobileyes.utils.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to facilitate the use of a sqlite database.
 * */
public class DBManager {
	/**
	 * This is static, so every DBManager in the process shares the values set by the most recently
	 * constructed instance.
	 */
	private static int DATABASE_VERSION; // database version
	private static String DATABASE_NAME; 

	/* the basic SQL statements for preferences table */
	private static final String PREFERENCES = "PREFERENCES";
	private static final String CREATE_TABLE_PREFERENCES = "CREATE TABLE " + PREFERENCES
			+ " (name VARCHAR(155) PRIMARY KEY" + ",value VARCHAR(500)" + ");";

	/**
	 * This constructor will create the database, if not found, at device or 
	 * open existing database at device.
	 * 
	 * @throws Exception if resource not found
	 * */
	public DBManager(Context context) throws Exception {
		int id_db_name = context.getResources().getIdentifier("mobileyes_db_name", "string",
				context.getPackageName());
		int id_db_version = context.getResources().getIdentifier("mobileyes_db_version",
				"integer", context.getPackageName());
		if (id_db_name == 0) {
			Log.e(context.getClass().getSimpleName(), "Exception :  No Resource mobileyes_db_name found");
		}
		if (id_db_version == 0) {
			Log.e(context.getClass().getSimpleName(), "Exception :  No Resource mobileyes_db_version found");
		}
		int id_contents = context.getResources().getIdentifier("contents", "array",
				context.getPackageName());
		if (id_contents == 0) {
			Log.e(context.getClass().getSimpleName(), "Exception :  No Resource contents found");
		}
		// Only the case where all three resources are missing throws; a single missing resource is
		// only logged here.
		if ((id_db_name == 0) && (id_db_version == 0) && (id_contents == 0)) {
			Log.e(context.getClass().getSimpleName(), "Please Provide file \"mobileyes.xml\" in res/values folder: ");
			Log.e(context.getClass().getSimpleName(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
					"<resources>\r\n" +
					"    <string name=\"mobileyes_db_name\"><!-- name of the database --></string>\r\n" +
					"    <integer name=\"mobileyes_db_version\"><!-- version of the database --></integer>\r\n" +
					"    <array name=\"contents\">\r\n" +
					"        <item>my.package.class1</item>\r\n" +
					"        <item>my.package.class2</item>\r\n"+	
					"\t</array>\r\n" +
					"</resources>");
			throw new Exception("Invalid database identifiers");
		}
		DATABASE_NAME = context.getResources().getString(id_db_name);
		DATABASE_VERSION = context.getResources().getInteger(id_db_version);

		TypedArray contents = context.getResources().obtainTypedArray(id_contents);
		objects = new Content[contents.length()];
		for (int i = 0; i < contents.length(); i++) {

			// A class that fails to load or instantiate is only logged, and its slot in objects
			// stays null.
			try {
				Class<Content> c = (Class<Content>) Class.forName(contents.getString(i));
				objects[i] = c.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The name, version and content classes are all set before open(), because the helper
		// reads DATABASE_NAME and DATABASE_VERSION in its constructor and onCreate iterates
		// objects.
		this.mContext = context;
		open();
	}
	
    private final Context mContext;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * This is static and shared by all instances. Its order follows the contents array, which is
     * also the order of table creation and dropping.
     */
    private static Content objects[];

    private static final String LOG_TAG=DBManager.class.getName();

    /**
     * Database helper class for creation and updating of database.
     * 
     * */
    private class DatabaseHelper extends SQLiteOpenHelper {

    	DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (Content c : objects) {
				createTable(db, c);
				createIndexs(db, c);
			}
			// PREFERENCES is created after the content tables and in every database, whatever the
			// contents array lists.
			db.execSQL(CREATE_TABLE_PREFERENCES);
			db.execSQL("CREATE UNIQUE INDEX index_preference ON " + PREFERENCES + " (name);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// An upgrade keeps no data: all content tables and PREFERENCES are dropped and rebuilt
			// from the current definitions.
			for (Content c : objects) {
				dropTable(db, c);
			}
			db.execSQL("DROP TABLE IF EXISTS " + PREFERENCES + ";");
			onCreate(db);
		}

		private <T extends Content> void createTable(SQLiteDatabase db, T object) {
			db.execSQL("CREATE TABLE " + object.getTableName() + " (" + object.getDb_create_fields()
					+ ");");
		}

		private <T extends Content> void createIndexs(SQLiteDatabase db, T object) {
			String indexs[] = object.getDb_indexs();
			if(indexs!=null){
				for (int i = 0; i < indexs.length; i++) {
					// Index names are the table name plus the entry's position, so table NEWS with
					// two entries gets NEWS0 and NEWS1. Each entry is the column list placed
					// inside the parentheses.
					db.execSQL("CREATE INDEX " + object.getTableName() + i + " ON "
							+ object.getTableName() + " (" + indexs[i] + ");");
				}
			}
		}

		private <T extends Content> void dropTable(SQLiteDatabase db, T object) {
			db.execSQL("DROP TABLE IF EXISTS " + object.getTableName() + ";");
		}
	}

    /**
     * Close the database
     */
    public void close() {
		mDbHelper.close();
    	mDb.close();
    	mDb = null;
        
    }

    /**
     * Open the database if it is not open yet, creating it
     * if it does not exist.
     * 
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException {
    	if(mDb==null){

    		mDbHelper = new DatabaseHelper(mContext);
    		// The first call creates the database file and runs onCreate. A higher
    		// mobileyes_db_version runs onUpgrade, which drops every table.
    		mDb = mDbHelper.getWritableDatabase();
    	}
    }
    /**
     * Get instance of opened sqliteDatabase.Use this method for custom efficient queries.
     */
    public SQLiteDatabase getSQLiteDatabaseInstance(){
    	return mDb;
    }
    /**
     * Update an existing row in any content table
     * 
     * @param WHAT values to update
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
     * @param _class class for table name
     * @return    the number of rows affected
     */
    public <T extends Content> int update(ContentValues WHAT, String WHERE,
            String args[], Class<T> _class) {
    	int res=0;
        try {
        	// Each Content class needs a public no-arg constructor; this instance is used only for
        	// its table name. If construction fails, nothing is run and 0 is returned.
        	T object = _class.getConstructor().newInstance();
        	try {

				mDb.beginTransaction();
				res=mDb.update(object.getTableName(), WHAT, WHERE, args);
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs even when the update threw. Without setTransactionSuccessful the change is
			// rolled back and res stays 0.
			mDb.endTransaction();
        } catch (Exception e) {
        }
        return res;
    }
    
    /**
     * <b>ATTENTION:</b> requires API level 8 or upper
     * 
     * Insert an object using the given SQLite conflict algorithm.
     * @param object inserted object
     * @param conflict_num the conflict algorithm to use
     * @return true if insert was successfull false otherwise
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public <T extends Content> boolean insertContent(T object, int conflict_num) {
        try {
			mDb.beginTransaction();
			// The conflict algorithm is one of SQLiteDatabase's CONFLICT_* constants.
			mDb.insertWithOnConflict(object.getTableName(), null , object.bind(),
					conflict_num);

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// The transaction is ended without being marked successful, so the insert is rolled
			// back before false is returned.
			mDb.endTransaction();
			return false;
		}
		mDb.endTransaction();
        return true;
    }
    /**
     * function to insert an object, replacing an existing row on conflict.
     * @param object inserted object
     * @return true if insert was successfull false otherwise
     */
    public <T extends Content> boolean insertContent(T object) {
        try {
			mDb.beginTransaction();
			DatabaseUtils.InsertHelper ih =new DatabaseUtils.InsertHelper(mDb, object.getTableName());
			int[] indexColumn=object.getBindIndexsForInsert(ih);
			// Replace semantics mean an existing row with the same key is overwritten.
			ih.prepareForReplace();
			object.bind(ih, indexColumn);
			ih.execute();
			ih.close();
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			mDb.endTransaction();
			return false;
		}
		mDb.endTransaction();
        return true;
    }
    /**
     * Insert a list of objects using the given SQLite conflict algorithm.
     * @param objects inserted objects list
     * @param conflict_num the conflict algorithm to use
     * @return true if the list was not empty, false otherwise
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public <T extends Content> boolean insertContents(List<T> objects, int conflict_num) {
        boolean res=false;
        if(objects!=null&&objects.size()>0){
        	try {

        		mDb.beginTransaction();
        		for (T object : objects) {
        			mDb.insertWithOnConflict(object.getTableName(), null,
							object.bind(), conflict_num);
				}
        		mDb.setTransactionSuccessful();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	finally {
        		mDb.endTransaction();
        	}
        	// res is set after the finally block, so true only means the list was non-empty. If
        	// any insert fails, the whole batch is rolled back and true is still returned.
        	res=true;
        }

        return res;
    }
    /**
     * Insert a list of objects.
     * If list contains objects from different tables use {@link #insertContent(Content) insertContent} individually.  
     * @param objects inserted objects list
     * @return true if the list was not empty, false otherwise
     */
    public <T extends Content> boolean insertContents(List<T> objects) {
        boolean res=false;
        if(objects!=null&&objects.size()>0){

			// The table name and bind indexes come from the first element and are reused for every
			// object, so all elements must map to the same table.
			DatabaseUtils.InsertHelper ih =new DatabaseUtils.InsertHelper(mDb, objects.get(0).getTableName());
			int[] indexColumn=objects.get(0).getBindIndexsForInsert(ih);
        	try {
        		mDb.beginTransaction();
        		for (T object : objects) {
        			// This is a plain insert, so a conflicting row throws. The exception is caught
        			// and the whole batch is rolled back.
        			ih.prepareForInsert();
					object.bind(ih, indexColumn);
					ih.execute();
				}
        		mDb.setTransactionSuccessful();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	finally {
        		mDb.endTransaction();
        		// The helper is closed in finally, so its compiled statement is released even
        		// after a failure.
        		ih.close();
        	}
        	res=true;
        }

        return res;
    }
    
    /**
     * Update list of objects of the same {@link Content}.
     * If list contains objects from different tables use {@link #insertContent(Content) insertContent} individually.    
     * @param objects object list to update
     * @return true if update was successful false otherwise
     */
    public <T extends Content> boolean updateContents(List<T> objects) {
        boolean res=false;
        if(objects!=null&&objects.size()>0){
			DatabaseUtils.InsertHelper ih =new DatabaseUtils.InsertHelper(mDb, objects.get(0).getTableName());
			int[] indexColumn=objects.get(0).getBindIndexsForInsert(ih);
        	try {
        		mDb.beginTransaction();
        		for (T object : objects) {
        			// Replace semantics mean a row with a matching key is deleted and reinserted,
        			// not updated in place.
        			ih.prepareForReplace();
					object.bind(ih, indexColumn);
					ih.execute();
				}
        		mDb.setTransactionSuccessful();
        		// This is reached only after every row is written, so false means either an empty
        		// list or a rolled-back batch.
        		res=true;
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	finally {
        		mDb.endTransaction();
        		ih.close();
        	}
        	
        }

        return res;
    }
    /**
     * Select one object from any content table.
     * 
     * @param WHERE where clause. if null then select all objects in the table
     * @param args arguments to replace '?' contained in WHERE
     * @param order order by clause
     * @param _class class for table name and cursor constructor
     * @return object found, an empty object if not found, or null on error
     */
    public <T extends Content> T selectContent(String WHERE, String[] args,
    		String order, Class<T> _class
            ) { 
    	try {
    		T object = _class.getConstructor().newInstance();

    		// WHERE, order and the select fields are inserted into the SQL text as given; only
    		// args are bound, one for each '?'.
    		Cursor c = mDb.rawQuery("SELECT " + object.getDb_select_fields() +
    				" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);

    		// Only the first row is read. With no row, the blank instance from the no-arg
    		// constructor is returned rather than null.
    		if (c.moveToFirst()) {
    			// Building from a row needs a public constructor taking a Cursor.
    			object = _class.getConstructor(Cursor.class).newInstance(c);
    		}
    		c.close();

    		return object;

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;

    }
    
    /**
     * Select all matching objects from any content table.
     * 
     * @return list of objects found or null on error
     */
    public <T extends Content> List<T> selectContents(String WHERE,
            String[] args,String order, Class<T> _class) {
    	try {
    		List<T> objects = new ArrayList<T>();
    		
    		T object = _class.getConstructor().newInstance();

    		Cursor c = mDb.rawQuery("SELECT " + object.getDb_select_fields() +
    				" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);

    		// Every matching row gets its own instance built from the cursor. An empty result
    		// gives an empty list, and only an error gives null.
    		if (c.moveToFirst()) {
    			do{
    				object = _class.getConstructor(Cursor.class).newInstance(c);
    				objects.add(object);
    			}while(c.moveToNext());
    		}
    		c.close();

    		return objects;

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;

    }
    /**
     * return the number of rows in a table
     * 
     * @param what the column to count
     * @param WHERE where clause. if null then select all objects in the table
     * @param args arguments to replace '?' contained in WHERE
     * @param classToQuery class in which table to perform the query
     * @return number of rows found or 0 if not found
     */

    public <T extends Content> int getCountContent(String what, String WHERE,
            String[] args, Class<T> classToQuery) {
        int count = 0;

        try {

            T object = classToQuery.getConstructor().newInstance();

            // what goes inside count(), so "*" counts all rows while a column name skips NULLs in
            // that column. A result of 0 can also mean an error.
            Cursor c = mDb.rawQuery("SELECT count(" + what 
                    + ")" + " FROM " + object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : ""), args );

            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;

    }
    /**
     * Delete from any table
     *
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
     * @param _class class object to delete
     * @return the number of rows affected
     */
    public <T extends Content> int deleteContents(String WHERE,
            String[] args, Class<T> _class
            ) {
    	int res=0;
        try {
        	T object = _class.getConstructor().newInstance();
        	try {

				mDb.beginTransaction();
				res=mDb.delete(object.getTableName(),WHERE, args);
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs even after a failed delete, which is then rolled back and leaves res at 0.
			// A null WHERE deletes every row.
			mDb.endTransaction();
        } catch (Exception e) {
        }
        return res;
    }
    /**
     * inserts a ByteArray to a column. Useful for BLOB columns that containt image bytes
     * @param image byte array to insert
     * @param what  the column to update
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
     */
	public <T extends Content> void insertImageForContent(byte[] image,
			String what, String WHERE, String[] args, Class<T> _class) {
        try {
        	// A null image is ignored. The update runs outside any transaction and its row count
        	// is discarded.
        	if(image!=null){
            	T object = _class.getConstructor().newInstance();
            	ContentValues values=new ContentValues();
            	values.put(what, image);
            	mDb.update(object.getTableName(), values, WHERE, args);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
    /**
     * loads a bitmap from blob column
     * @param what  the BLOB column to query
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
     * @param _class class in which table to perform the query
     * @param <T> object's type
     * @param opt bitmap options for low memory use, such as preferred config
     * @return Bitmap from BLOB column  or null if not found
     */
	public <T extends Content> Bitmap selectBitmap(String what, String WHERE,
			String[] args, String order, Class<T> _class, BitmapFactory.Options opt) { 
    	Bitmap res=null;
        try {
        	// bytes and c belong to this call, so a call that finds no row never returns or decodes
        	// the blob of another call.
        	byte[] bytes=null;
        	T object = _class.getConstructor().newInstance();

        	Cursor c = mDb.rawQuery("SELECT " + what +
        			" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
        	if (c.moveToFirst()) {
        			bytes=c.getBlob(0);
    		}
        	c.close();
        	if (bytes != null) {
        		// opt may be null. An undecodable blob yields null from decodeByteArray.
        		res = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opt);
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;    	
        
    }
	/**
     * loads a bitmap byte array from blob column
     * @param what  the BLOB column to query
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
     * @param _class class in which table to perform the query
     * @return bytes from BLOB column  or null if not found
     */
	public <T extends Content> byte[] selectBitmapBytes(String what, String WHERE,
			String[] args,  String order, Class<T> _class) { 
    	byte[] res=null;
        try {
        	byte[] bytes=null;
        	T object = _class.getConstructor().newInstance();

        	Cursor c = mDb.rawQuery("SELECT " + what +
        			" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
        	if (c.moveToFirst()) {
        			bytes=c.getBlob(0);
    		}
        	c.close();
        	if (bytes != null) {
        		res = bytes;
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;    	
        
    }
	
	/**
	 * Get a list of integer values from the specific column
     * @param what  the column to query
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
     * @param _class class in which table to perform the query
	 * @return list of Integers, empty if nothing was read
	 */
    public <T extends Content> List<Integer> selectIntegers(String what, String WHERE,
			String[] args, String order, Class<T> _class) {

    	List<Integer> res=new ArrayList<Integer>();
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				do{
					res.add(c.getInt(0));
				}while(c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
    /**
	 * Same as {@link #selectIntegers(String, String, String[], String, Class) selectIntegers} but allows to add a groupby clause
	 */
	public <T extends Content> List<Integer> selectIntegers(String what, String WHERE,
			String[] args, String groupby, String order,  Class<T> _class) {

    	List<Integer> res=new ArrayList<Integer>();
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")
					+(groupby!=null?(" GROUP BY "+groupby):"")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				do{
					res.add(c.getInt(0));
				}while(c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Get a list of String values from the specific column
     * @param what  the column to query
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
     * @param _class class in which table to perform the query
	 * @return list of Strings, empty if nothing was read
	 */
	public <T extends Content> List<String> selectStrings(String what, String WHERE,
			String[] args, String order, Class<T> _class) {

    	List<String> res=new ArrayList<String>();
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				do{
					res.add(c.getString(0));
				}while(c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Same as {@link #selectStrings(String, String, String[], String, Class) selectStrings} but allows to add a groupby clause
	 */
	public <T extends Content> List<String> selectStrings(String what, String WHERE,
			String[] args, String groupby, String order, Class<T> _class) {

		List<String> res=new ArrayList<String>();
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")
					+(groupby!=null?(" GROUP BY "+groupby):"")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				do{
					res.add(c.getString(0));
				}while(c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Get a list of boolean values from the specific column
     * @param what  the column to query
     * @param WHERE where clause
     * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
     * @param _class class in which table to perform the query
	 * @return list of Booleans, empty if nothing was read
	 */
    public <T extends Content> List<Boolean> selectBooleans(String what, String WHERE,
			String[] args, String order, Class<T> _class) {

    	List<Boolean> res=new ArrayList<Boolean>();
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				do{
					// Only a stored value of exactly 1 maps to true; 0, 2 or any other value gives
					// false.
					res.add(c.getInt(0)==1);
				}while(c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * selects an int value from the specific column
	 * @param what  the column to query
	 * @param WHERE where clause
	 * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
	 * @param _class class in which table to perform the query
	 * @return the integer value found or 0 if not
	 */
	public <T extends Content> int selectInt(String what, String WHERE,
			String[] args, String order, Class<T> _class) {
		int res=0;
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
			// No row and an error both yield 0, which cannot be told apart from a stored 0.
			if (c.moveToFirst()) {
				res=c.getInt(0);
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * selects a String value from the specific column
	 * @param what  the column to query
	 * @param WHERE where clause
	 * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
	 * @param _class class in which table to perform the query
	 * @return the String value found or null if not
	 */
	public <T extends Content> String selectString(String what, String WHERE,
			String[] args, String order, Class<T> _class) {
		String res = null;
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what + " FROM "
					+ object.getTableName()
					+ (WHERE != null ? (" WHERE " + WHERE) : "")
					+ (order != null ? (" ORDER BY " + order) : ""), args);
			if (c.moveToFirst()) {
				res = c.getString(0);
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * selects a String list from the specific columns
	 * @param size number of columns(String)
	 * @param what  the columns to query
	 * @param WHERE where clause
	 * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
	 * @param _class class in which table to perform the query
	 * @return the String values of the first row, null entries if not found
	 */
	public <T extends Content> String[] selectStrings(int size, String what, String WHERE,
			String[] args, String order, Class<T> _class) {
		// The array always has length size. Entries stay null when there is no row or when a read
		// fails partway.
		String[] res = new String[size];
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what + " FROM "
					+ object.getTableName()
					+ (WHERE != null ? (" WHERE " + WHERE) : "")
					+ (order != null ? (" ORDER BY " + order) : ""), args);
			if (c.moveToFirst()) {
				// size must not exceed the number of columns selected in what.
				for (int i = 0; i < size; i++) {
					res[i] = (c.getString(i));
				}
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
    /**
	 * selects a boolean value from the specific column
	 * @param what  the column to query
	 * @param WHERE where clause
	 * @param args arguments to replace '?' contained in {@code WHERE}
	 * @param order order by clause
	 * @param _class class in which table to perform the query
	 * @return the boolean value found or false if not
	 */
	public <T extends Content> Boolean selectBoolean(String what, String WHERE,
			String[] args, String order, Class<T> _class) {
		Boolean res=false;
		try {
			T object = _class.getConstructor().newInstance();

			Cursor c = mDb.rawQuery("SELECT " + what +
					" FROM "	+ object.getTableName() + (WHERE != null ? (" WHERE " + WHERE) : "")+(order!=null?(" ORDER BY " + order):""), args);
			if (c.moveToFirst()) {
				// As with selectBooleans, only 1 reads as true. No row or an error gives false.
				res=c.getInt(0)==1;
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * insert or replace a preference on preferences table
	 * 
	 * @param name
	 * @param value
	 */
	public void setPreference(String name, String value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		// A null value is stored as SQL NULL. The row still exists, so getPreference then returns
		// null rather than the default, and hasPreference returns true.
		if(value!=null)
			initialValues.put("value", value);
		else
			initialValues.putNull("value");

		try {
			// name is the primary key, so replace overwrites any earlier value for the same name.
			mDb.replace(PREFERENCES, null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get preference for key 
	 * 
	 * @param name
	 * @return value of preference if found defaultValue otherwise
	 */
	public String getPreference(String name, String defaultValue) {
		// Unlike the other readers, this has no try/catch, so database errors reach the caller.
		Cursor c = mDb.rawQuery("SELECT value from " + PREFERENCES
				+ " WHERE name = ?", new String[] { name });
		String ret = defaultValue;
		if (c.moveToFirst()) {
			ret = c.getString(0);
		}
		c.close();
		return ret;
	}
	/**
	 * Check if preference with that key exists in PREFERENCES 
	 * @param name preference key
	 * @return true if the preference exists
	 */
	public boolean hasPreference(String name){
		Cursor c = mDb.rawQuery("SELECT value from " + PREFERENCES
				+ " WHERE name = ?", new String[] { name });
		// This checks that the row exists, not that its value is non-null.
		boolean ret=c.moveToFirst();
		c.close();
		return ret;
	}
}
