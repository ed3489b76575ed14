/*
 * Turns Content objects into Java-serialized bytes written to files, reads them back, and builds a
 * JSON string from an object's fields by reflection. The write methods serialize in memory first
 * and open the file only when that succeeded. The read methods open the file, deserialize until
 * the stream ends, swallow every error and return whatever was read so far. toJSONString is
 * independent of the file methods and works on any object.
 */
package com.zenrevan.mobileyes.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serializer {
	
	/**
	 * Writes every element into one ObjectOutputStream, one object after another, which is the
	 * layout readContents loops over. Returns null when any write fails, because the catch leaves
	 * out unset; an empty list still yields the stream header bytes.
	 */
	private static <T extends Content> byte[] serialize(List<T> contents) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] out = null;
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			for (T content: contents) {
				oos.writeObject(content);
			}
			// Closing before toByteArray flushes the object stream's buffered block data into bos,
			// so the returned bytes hold the complete stream.
			oos.close();
			out =  bos.toByteArray();
		} catch (IOException e) {
		}
		
		return out;
	}
	
	/**
	 * Single-object form of the list version above, producing the layout readContent expects.
	 */
	private static <T extends Content> byte[] serialize(T content) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] out = null;
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(content);
			oos.close();
			out =  bos.toByteArray();
		} catch (IOException e) {
		}
		
		return out;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Content> List<T> readContents(String FileName) {
		ArrayList<T> contents = new ArrayList<T>();	
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(FileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			boolean reading = true;
			Object object;
			
			//read the objects
			while (reading) {
				object = ois.readObject();
			    // A stored null ends the loop early, so any objects written after it are never
			    // returned.
			    if (object==null) 
		    		reading = false;
			    else
		    		contents.add((T) object);
			 }
			 ois.close();
		} catch(ClassNotFoundException | IOException ex) {
		} finally {
			// the normal end is the EOFException above, which skips ois.close()
			if (fis != null)
				try {
					fis.close();
				} catch (IOException ex) {
				}
		}
		
		return contents;
	}
	
	/**
	* read a single object
	*/
	@SuppressWarnings("unchecked")
	public static <T extends Content> T readContent(String FileName) {
		// Only the first object of the stream is read; a missing file, a failed read or a stored
		// null all give null.
		T content =  null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(FileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object object;
			
			//read the object
			object = ois.readObject();
			if (object != null)
				content = (T) object;
			ois.close();
		} catch(ClassNotFoundException | IOException ex) {
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException ex) {
				}
		}
		
		return content;
	}
	
	/**
	 * Replaces any existing file content, because append is false. When serializing fails the
	 * file is left as it was.
	 */
	public static <T extends Content> void writeContents(List<T> contents, String filePath) {	
		byte[] data = serialize(contents);
		if (data != null)
			WriteFile(filePath, data, false);
	}
	
	/**
	 * Same replace-only-on-success behaviour as writeContents, for one object.
	 */
	public static <T extends Content> void writeContent(T content, String filePath) {
		byte[] data = serialize(content);
		if (data != null)
			WriteFile(filePath, data, false);
	}
	
	/**
	 * With append false the file is truncated before writing. The inner finally closes the stream
	 * even when write fails, and any error is only printed, so callers cannot tell whether the
	 * file was written.
	 */
	private static void WriteFile(String fileName, byte[] binary, boolean append) {
		try {
			FileOutputStream f = new FileOutputStream(new File(fileName), append);
	
			try {
				f.write(binary);
				f.flush();
			} finally {
				f.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only fields declared on the object's own class are read, not inherited ones. _properties is
	 * a comma-separated allow-list matched exactly, without trimming: "titre,url" keeps titre and
	 * url, while "titre, url" keeps titre and " url". Null keeps every field.
	 */
	public static String toJSONString(Object object, String _properties) {
		Field[] fields = object.getClass().getDeclaredFields();
		JSONObject jsonObj;
		
		Set<String> properties = null;  
		
		if(_properties != null)
			properties = new HashSet<String>(Arrays.asList(_properties.split(",")));
		
		jsonObj = new JSONObject();
		for(Field field : fields) {
			int modifiers = field.getModifiers();
			if(Modifier.isStatic(modifiers))
				continue;
			 
			try {
				// These four names are always left out, even when listed in _properties.
				if(field.getName().equals("id") || field.getName().equals("date_create") || field.getName().equals("date_update") || field.getName().equals("idx")) 
					continue;
				
				// True for fields declared as List or a supertype such as Collection or Object; a
				// field declared as ArrayList fails this test and is written by the else branch as
				// a plain value.
				if(field.getType().isAssignableFrom(List.class)) {
					// lists are only written when their element type is not a Content
					Type type = field.getGenericType();
					if (type instanceof ParameterizedType) {
		                ParameterizedType pt = (ParameterizedType) type;
		                for (Type t : pt.getActualTypeArguments()) {
		                	// Type arguments that are not plain classes, such as wildcards or type
		                	// variables, cause the list to be skipped.
		                	if(t instanceof Class) {
		                		if(!Content.class.isAssignableFrom((Class<?>)t)) {
		                			field.setAccessible(true);
		                			if(properties == null || properties.contains(field.getName()))
		                				jsonObj.put(field.getName(), field.get(object) != null ? new JSONArray((Collection<?>) field.get(object)) : null);
		                		}
		                	}
		                }
					}
				} else {
					// setAccessible lets private fields be read through field.get.
					field.setAccessible(true);
					if(properties != null) {
						if(properties.contains(field.getName()))
							jsonObj.put(field.getName(), field.get(object));
					} else {
						jsonObj.put(field.getName(), field.get(object));
					}
				}
				} catch (IllegalArgumentException e) {
					// A failing field is logged and skipped; the loop goes on with the remaining
					// fields.
					Log.e("JSONOutputStream", String.format("Failed serializing field [%s] %s", field.getName(), e.toString())); 
				} catch (JSONException e) {
					Log.e("JSONOutputStream", String.format("Failed serializing field [%s] %s", field.getName(), e.toString())); 
				} catch (IllegalAccessException e) {
					Log.e("JSONOutputStream", String.format("Failed serializing field [%s] %s", field.getName(), e.toString())); 
				}
		}
		
		return jsonObj.toString();
	}
}
