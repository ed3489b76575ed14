/*
 * Holds one web request action (numeric id, name, parameters) and turns it into an XML action
 * element, an MD5 key over the id and sorted parameters, or a Java-serialized record in a file.
 * Only content and date survive serialization; every other instance field is transient, so a
 * request read back from a file has id 0, null name and params, and default flags. Writing checks
 * whether the file exists to choose between a stream header and a headerless record. Reading walks
 * the stream and keeps the last object found.
 */
package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import redshift.tools.Cam;
import redshift.tools.xmltools;

/**
 * WebRequest objet
 */
public class WebRequest implements Serializable {
	private static final long serialVersionUID = 6267076384922043902L;
	private transient int id;
	private transient String name;
	private transient Hashtable<String, String> params;
	public String content;
	public Date date;
	public transient Cam.Status status;
	public transient boolean keepInCache = false;
	private transient boolean checkupdate = false;

	/**
	 * The id string must parse as an int, or Integer.parseInt throws NumberFormatException. Here
	 * params stays null, so the XML has no param elements and the hash covers the id alone.
	 */
	public WebRequest(String id, String name){
		this.id = Integer.parseInt(id);
		this.name = name;
	}
	
	public WebRequest(String id, String name, Hashtable<String, String> params){
		this.id = Integer.parseInt(id);
		this.name = name;
		this.params = params;
	}
	
	public WebRequest(String id, String name, Hashtable<String, String> params, boolean keepInCache){
		this.id = Integer.parseInt(id);
		this.name = name;
		this.params = params;
		this.keepInCache = keepInCache;
	}
	
	public void setDate(Date newDate){
		this.date = newDate;
	}
	
	public void setParams(Hashtable<String, String> params){
		this.params = params;
	}
	
	/**
	 * Nothing in this class clears the flag once it is set; it adds checkupdate="1" to the XML.
	 */
	public void setCheckOnly(){
		checkupdate = true;
	}
	
	public boolean getCheckupdate(){
		return checkupdate;
	}

	/**
	 * The last attribute appears only when a date is set, formatted with Cam.formater. Names and
	 * attribute values are inserted as they are. Parameter values go inside CDATA in the
	 * Hashtable's enumeration order, so two equal requests may list their params in different
	 * orders.
	 */
	public String getWebRequestStr(String delimiter, String userstate){
		String XML = "";
		XML = XML + "<action name=\"WEBREQUEST\" id=\""+id+"\" " +
		           (date==null?"":"last=\""+Cam.formater.format(date)+"\" ")+"" +
				   "delimiter=\""+delimiter+"\" " +
				   "userstate=\""+userstate+"\" " +
				   (this.checkupdate?"checkupdate=\"1\" ":"")+
				   ">";
		if (params!=null && params.size() > 0){
			Enumeration<String> key = params.keys();
			while (key.hasMoreElements()){
				String cle = key.nextElement();
				if (params.get(cle)!=null)
					XML = XML + "<param name=\""+(cle)+"\"><![CDATA["+(params.get(cle))+"]]></param>";
				else
					XML = XML + "<param name=\""+(cle)+"\"><![CDATA[]]></param>";
			}
		}
		XML = XML + "</action>";

		return XML;
	}
	
	/**
	 * Existence is checked before writing so that a new file starts with the stream header that
	 * the ObjectInputStream in readWebRequests reads first.
	 */
	public static void writeWebRequest(WebRequest w, String fileName){
		boolean firstrun = false;
		if (!(new File(fileName).exists()))
			firstrun = true;

		byte[] serializedObject = serialize(w, firstrun);
		xmltools.WriteFile(fileName, serializedObject);
	}
	
	// A new file gets a stream header; an existing one is appended to without a header
	private static byte[] serialize(WebRequest request, boolean newFile){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = null;
		try {
			ObjectOutputStream out;
			if (newFile)
				out = new ObjectOutputStream(bos);   
			else
				out = new AppendableObjectOutputStream(bos);
			out.writeObject(request);
			out.close();
			// If writeObject or close throws, the exception is swallowed, bs stays null, and null
			// is returned.
			bs = bos.toByteArray();
		} catch (IOException e) {
		}
		return bs;
	}
	
	
	public static WebRequest readWebRequests(String FileName){
		ObjectInputStream in = null;
		WebRequest webRequest = null;
		try {
			in = new ObjectInputStream(new FileInputStream(FileName));
			boolean read = true;
			// Each record read replaces the previous one. readObject throws EOFException at the
			// end of the file and the catch absorbs it, so the result is the last record, or null
			// when the file is missing or unreadable.
			while (read){
				Object object = in.readObject();
				if (object != null){
					webRequest = (WebRequest) object;
				}
				else
					read = false;
			}
		} catch (ClassNotFoundException | IOException e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return webRequest;
	}
	
	
	/**
	 * Example: id 5 with params {b=2, a=1} gives "5a=1b=2" before hashing. Sorting the keys makes
	 * the hash independent of Hashtable order.
	 */
	public String getHash(){
		String str = ""+this.id;
		if (this.params != null){
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Vector names = new Vector(this.params.keySet());
			Collections.sort(names);

			Iterator it = names.iterator();

			while (it.hasNext()) {
				String element = (String) it.next();
				str = str + element + "=" + this.params.get(element);
			}
		}
			
		return md5(str);
	}
	
	private String md5(String s) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF turns each signed byte into 0..255. toHexString emits one digit
            // for values under 16, so 0x0a gives "a".
            for (int i = 0; i < messageDigest.length; i++)
            	hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            s = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the stack trace is printed and the unhashed input string is
            // returned.
            e.printStackTrace();
        }
        return s;
    }
}
