/*
 * Stores one account's email, password, name, session id, login flag and named cookie maps, and
 * persists them with Java serialization to a file called "cookies" in the app's files directory.
 * The constructor loads any saved copy and copies its fields into the new object. save writes the
 * whole object back and overwrites the file. erase clears the fields and deletes the file, so the
 * next constructor starts empty.
 */
package fr.sysato.models;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import redshift.tools.webtools;

public class Compte implements Serializable {
	private static final long serialVersionUID = -5358246834760347272L;
	private static final String FILENAME = "cookies";
	public String email;
	public String password;
	public String name;
	public String sessionId;
	public boolean isLoginValid = false;
	public HashMap<String,HashMap<String,String>> cookies;
	
	/**
	 * Transient, so it is not serialized: the copy read back in the constructor has it null, which
	 * is why the constructor keeps this freshly created instance instead of copying it.
	 */
	public transient webtools.HttpData data = new webtools.HttpData();
	
	public Compte(Context mContext) {
		super();

		// readContent returns null when the file is missing or cannot be read, for example on
		// first launch or after erase.
		Compte c = readContent(mContext.getFilesDir() + File.separator
				+ FILENAME);

		// Without a saved copy the fields keep their defaults: isLoginValid is false and cookies
		// is null.
		if (c != null) {		
			this.email = c.email;
			this.password = c.password;
			this.name = c.name;
			this.sessionId = c.sessionId;
			this.isLoginValid = c.isLoginValid;
			this.cookies = c.cookies;
		}
	}

	public void save(Context mContext) {
		writeContent(mContext.getFilesDir() + File.separator + FILENAME);
	}
	
	/**
	 * The map is created on first use; adding under an existing name replaces that cookie map.
	 */
	public void addCookie(String name, HashMap<String,String> cookie){
		if(this.cookies == null){
			this.cookies = new HashMap<String,HashMap<String,String>>();
		}
		this.cookies.put(name, cookie);
	}
	
	/**
	 * Returns the live map, not a copy, and may be null before any cookie is added or loaded.
	 */
	public HashMap<String,HashMap<String,String>> getCookies(){
		return this.cookies;
	}

	public void writeContent(String filePath) {
		WriteFile(filePath, serialize(), false);
	}

	private byte[] serialize() {
		ObjectOutputStream out;
		byte[] bs = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.close();
			bs = bos.toByteArray();
		} catch (IOException e) {

		}
		return bs;
	}

	/**
	 * Reads exactly one object from the file and casts it to Compte; I/O and class-lookup errors
	 * are swallowed and give null.
	 */
	public static Compte readContent(String fileName) {
		Compte content = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					fileName));

			boolean read = true;

			if (read) {
				Object object = in.readObject();
				if(object!= null)
				{
					content = (Compte) object;
				}
			}
			in.close();
		} catch (ClassNotFoundException cnf) {
			
		} catch (IOException e) {

		}
		return content;
	}

	/**
	 * writeContent passes append=false, so each save replaces the file rather than adding a second
	 * object after the first.
	 */
	private static void WriteFile(String fileName, byte[] binary, boolean append) {
		FileOutputStream f;
		try {
			f = new FileOutputStream(new File(fileName), append);
			f.write(binary);
			f.flush();
			f.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Ends the session but keeps credentials and cookies; the file is unchanged until save is
	 * called.
	 */
	public void clean(){		
		this.sessionId = null;
		this.isLoginValid = false;
	}
	
	public void erase(Context mContext){
		this.email = null;
		this.password = null;
		this.name = null;
		this.sessionId = null;
		this.isLoginValid = false;
		this.cookies = null;
		
		File file = new File(mContext.getFilesDir() + File.separator
				+ FILENAME);
		file.delete();
	}
}
