/*
 * Wraps network and encoding helpers as static methods. It offers DES-CBC encryption paired with
 * Base64 for compact text tokens, several HTTP GET and POST fetchers that return the body as a
 * String, byte and Bitmap fetchers, a file download into the app's private storage with progress
 * reporting, and form and multipart POST helpers that return body, headers and cookies in an
 * HttpData. The Download* fetchers report I/O failures by returning text that starts with
 * "Exception" instead of throwing, so callers must test that prefix. Many overloads delegate: the
 * method-taking variants send "GET" to a query-string variant, and the Hashtable post variants
 * build a body and call the String post. The only shared state is the static byte field written by
 * the synchronized getBytesFromUrl.
 */
package redshift.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class webtools {

	/**
	 * Holds the last array fetched by the synchronized single-argument getBytesFromUrl; the locals
	 * named sortie in the other methods shadow it and never touch it.
	 */
	static byte[] sortie;
	
	/**
	 * Encrypts with DES in CBC mode with PKCS5 padding, using the ASCII bytes of the given strings
	 * as key and IV. CBC with DES needs an 8-byte IV, so another length makes init throw. Any
	 * exception, including one from a null key or IV, is printed and gives null instead of
	 * ciphertext. Padding always adds 1 to 8 bytes, so 5 input bytes give 8 output bytes and 8
	 * give 16.
	 */
	public static byte[] encrypte(byte[] encbuff, String KEY, String IV) {
		byte[] sortie = null;
		try {
			byte[] keyByte = KEY.getBytes("ASCII");
			byte[] ivByte = IV.getBytes("ASCII");
			SecretKey sKey = new SecretKeySpec(
					keyByte, "DES/CBC/PKCS5Padding");
			IvParameterSpec ips = new IvParameterSpec(ivByte);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sKey, ips);
			sortie = cipher.doFinal(encbuff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sortie;
	}
	
	/**
	 * Reverses encrypte with the same transformation, key and IV. Input whose length is not a
	 * multiple of 8, or whose padding does not check out after decryption, throws inside the try,
	 * and the result is null.
	 */
	public static byte[] decrypte(byte[] encbuff, String KEY, String IV) {
		byte[] sortie = null;
		try {
			byte[] keyByte = KEY.getBytes("ASCII");
			byte[] ivByte = IV.getBytes("ASCII");
			SecretKey sKey = new SecretKeySpec(
					keyByte, "DES/CBC/PKCS5Padding");
			IvParameterSpec ips = new IvParameterSpec(ivByte);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sKey, ips);
			sortie = cipher.doFinal(encbuff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sortie;
	}
	
	/**
	 * Defaults crypt to true, so the text is encrypted before encoding.
	 */
	public static String Base64encode(String text2encode, String KEY, String IV) {
		return Base64encode(text2encode, true, KEY, IV);
	}
	
	/**
	 * Encodes the UTF-8 bytes of the text in Base64, optionally DES-encrypting them first. When
	 * crypt is set, the output is shortened by dropping the '=' padding and turning '+' into '_';
	 * Base64decode with crypt set undoes both steps. Any exception from the encoder leaves the
	 * empty string as the result.
	 */
	public static String Base64encode(String text2encode, boolean crypt, String KEY, String IV) {
		byte[] encbuff = new byte[0];
		try {
			// UTF-8 support is required on every Java platform, so the empty catch only satisfies
			// the checked exception.
			encbuff = text2encode.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		if (crypt) encbuff = encrypte(encbuff, KEY, IV);
		String str_base64 = "";
		try {
			str_base64 = new String(Base64Coder.encode(encbuff));
		} catch(Exception e) {
        }
		if (crypt) {
			// Example: 8 bytes of ciphertext encode to 12 characters ending in one '=', which this
			// loop trims to 11.
			while (str_base64.endsWith("=")) {
				str_base64 = str_base64.substring(0,str_base64.length()-1);
			}
			str_base64 = str_base64.replace("+","_");
		}
		return str_base64;
	}
	
	public static String Base64decode(String text2decode, String KEY, String IV) {
		return Base64decode(text2decode, true, KEY, IV);
	}
	
	/**
	 * Reverses Base64encode. With crypt set, '_' goes back to '+' and '=' is re-added up to the
	 * next multiple of 4 before decoding and decrypting. Any failure is printed and returns the
	 * literal "ERROR". A null from decrypte counts as a failure, because new String rejects a null
	 * array.
	 */
	public static String Base64decode(String text2decode, boolean crypt, String KEY, String IV) {
		if (crypt) {
			text2decode = text2decode.replaceAll("_", "+");
			// Example: an 11-character token gives div = 3 and reste = 12 - 11 = 1, so one '=' is
			// appended; a 12-character token gets none.
			int div = (int) Math.ceil(text2decode.length() / 4.0);
			int reste = div * 4 - text2decode.length();
			for (int i = 0; i < reste; i++) {
				text2decode = text2decode + "=";
			}
		}
		try {
			// Restores a '+' that arrived as a space, which is what URL form decoding produces.
			// This step runs even when crypt is off.
			byte[] decbuff = Base64Coder.decode(text2decode.replace(" ","+"));
			if (crypt) decbuff = decrypte(decbuff, KEY, IV);
			return new String(decbuff, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
	
	
	/**
	 * Performs a GET with a 3 s connect timeout and a 5 s read timeout and decodes the body with
	 * the platform default charset. A null URL, a bad URL and I/O errors all come back as a string
	 * starting with "Exception: ", not as an exception.
	 */
	public static String Download(String strURL) {
		if (strURL == null) return("Exception: Argument strURL = null");
		URLConnection urlConn = null;
		try { 
		  URL url = new URL(strURL);  
		  urlConn = url.openConnection();
		  urlConn.setConnectTimeout(3000);
		  urlConn.setReadTimeout(5000);
		} catch (IOException ioe) {
		  return("Exception: " + ioe.getMessage());
		}
		try {
		  InputStream is = urlConn.getInputStream();
		  BufferedInputStream bis = new BufferedInputStream(is);
		  ByteArrayBuffer baf = new ByteArrayBuffer(255);
		  int current = 0;
		  // Reads one byte at a time. The BufferedInputStream keeps this from becoming one network
		  // read per byte, and the ByteArrayBuffer grows beyond its initial 255 bytes as needed.
		  while((current = bis.read()) != -1)
		      baf.append((byte)current);
		  return new String(baf.toByteArray());
		}catch (IOException ioe) {
		  return("Exception: " + ioe.getMessage());
		}  
	}
	
	/**
	 * Same GET as Download, but adds a Basic Authorization header built from user:password when
	 * user is not empty. user must not be null, because the NullPointerException from equals is
	 * not an IOException and escapes this method. No timeouts are set, so the connection's
	 * defaults apply.
	 */
	public static String DownloadWithAuthentication(String strURL, String user, String password) {
		String datas;
		URLConnection urlConn = null;
		try { 
		  URL url = new URL(strURL); 
		  urlConn = url.openConnection();
		  // The credentials become bytes in the platform default charset before Base64 encoding.
		  if (!user.equals("")) urlConn.setRequestProperty("Authorization", "Basic " + new String(Base64Coder.encode((user+":"+password).getBytes())));
		} catch (IOException ioe) {
		  datas = "Exception: " + ioe.getMessage();
		  return datas;
		}
		try {
		  InputStream is = urlConn.getInputStream();
		  BufferedInputStream bis = new BufferedInputStream(is);
		  ByteArrayBuffer baf = new ByteArrayBuffer(255);
		  int current = 0;
		  while((current = bis.read()) != -1)
		      baf.append((byte)current);
		  datas = new String(baf.toByteArray());
		}catch (IOException ioe) {
		  datas = "Exception: " + ioe.getMessage();
		}
		return datas;
	}
	
	/**
	 * Performs a GET with a custom user agent, a 5 s connect timeout and an 8 s read timeout,
	 * decoding the body with Encoding, or with UTF-8 when it is null. readLine drops line
	 * terminators, so "a\nb" comes back as "ab". An unknown encoding name throws
	 * UnsupportedEncodingException, which is an IOException, so it also ends up as an "Exception:
	 * " string.
	 */
	public static String DownloadWithUA(String strURL, String sUserAgent, String Encoding) {
		if (strURL == null) return("Exception: Argument strURL = null");
		URLConnection urlConn = null;
		StringBuilder datas = new StringBuilder("");
		try { 
			URL url = new URL(strURL);
			urlConn = url.openConnection();
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(8000);
			
			urlConn.setRequestProperty("USER-AGENT", sUserAgent);
			urlConn.setRequestProperty("ACCEPT_CHARSET", "utf-8");
			urlConn.setRequestProperty("CONTENT-TYPE", "application/x-www-form-urlencoded;charset=ISO-8859-1"); 
		} catch (IOException ioe) {
			// This early error text has a space before the colon ("Exception : "), unlike the
			// read-error text below, so a prefix test should look for "Exception" alone.
			return("Exception : " + ioe.getMessage());
		}
		try { 
			InputStream is = urlConn.getInputStream();
			BufferedReader reader = null;
			try { 
			  reader = new BufferedReader(new InputStreamReader(is, Encoding != null ? Encoding : "UTF-8"));
			   
			  String line;
			  while((line = reader.readLine()) != null) {
			    datas.append(line);
			  }
			} finally {
			  // Closing the reader also closes the connection stream beneath it. A failure to
			  // close is ignored, so the text already read is still returned.
			  if(reader != null) {
			    try { 
			    	reader.close();
			    } catch (IOException ioe) {
			    }
			  }
			}
		} catch (IOException ioe) {
			datas = new StringBuilder("Exception: " + ioe.getMessage());
		}
		return datas.toString();
	}
	
	/**
	 * Same as the first DownloadWithUA but without a user agent, and Encoding is also sent as the
	 * accept-charset request property. The body is still decoded with Encoding, or with UTF-8 when
	 * it is null.
	 */
	public static String DownloadWithEncoding(String strURL, String Encoding) {
		if (strURL == null) return("Exception: Argument strURL = null");
		URLConnection urlConn = null;
		StringBuilder datas = new StringBuilder("");
		try { 
			URL url = new URL(strURL);
			urlConn = url.openConnection();
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(8000);
			
			urlConn.setRequestProperty("ACCEPT_CHARSET", Encoding);
			urlConn.setRequestProperty("CONTENT-TYPE", "application/x-www-form-urlencoded;charset=ISO-8859-1"); 
		} catch (IOException ioe) {
			return("Exception : " + ioe.getMessage());
		}
		try { 
			InputStream is = urlConn.getInputStream();
			BufferedReader reader = null;
			try { 
			  reader = new BufferedReader(new InputStreamReader(is, Encoding != null ? Encoding : "UTF-8"));
			   
			  String line;
			  while((line = reader.readLine()) != null) {
			    datas.append(line);
			  }
			} finally {
			  if(reader != null) {
			    try { 
			    	reader.close();
			    } catch (IOException ioe) {
			    }
			  }
			}
		} catch (IOException ioe) {
			datas = new StringBuilder("Exception: " + ioe.getMessage());
		}
		return datas.toString();
	}
	
	
	/**
	 * Appends the table to strURL as a query string and GETs it, with an optional user agent and 5
	 * s / 8 s timeouts. Keys are inserted as they are, values are URL-encoded in UTF-8, and '&'
	 * goes only between pairs. Example: {q: "a b"} on base "h/s" gives "h/s?q=a+b", and on
	 * "h/s?x=1" gives "h/s?x=1&q=a+b". Pair order follows the Hashtable's enumeration, not the
	 * order of insertion. An empty table leaves a bare trailing '?' or '&'.
	 */
	public static String DownloadWithUA(String strURL, Hashtable<String,String> parametres, String sUserAgent) {
		String datas;
		URLConnection urlConn = null;
		try {
			String params = "";
	        Enumeration<String> key = parametres.keys();
	        while (key.hasMoreElements())
	        {
	            String cle = key.nextElement();

	            params+=(cle+"=");

	            if (parametres.get(cle) != null)
	                params+=URLEncoder.encode(parametres.get(cle), "UTF-8");

	            if (key.hasMoreElements())
	                params+="&";
	        }
			// contains looks for '?' anywhere in strURL to decide whether a query is already
			// present.
			String s = strURL + (strURL.contains("?") ? "&"+params : "?"+params);
			URL url = new URL(s);
			urlConn = url.openConnection();
			if (sUserAgent != null) urlConn.setRequestProperty("USER-AGENT", sUserAgent);
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(8000);
		} catch (IOException ioe) {
			datas = "Exception : " + ioe.getMessage();
			return datas;
		}
		try {
		  InputStream is = urlConn.getInputStream();
		  BufferedInputStream bis = new BufferedInputStream(is);
		  ByteArrayBuffer baf = new ByteArrayBuffer(255);
		  int current = 0;
		  while((current = bis.read()) != -1)
			  baf.append((byte)current);
		  datas = new String(baf.toByteArray());
		}catch (IOException ioe) {
		  datas = "Exception: " + ioe.getMessage();
		}
		return datas;
	}
	
	/**
	 * Dispatches on method. Exactly "GET" (case-sensitive) goes to the query-string variant; any
	 * other value, null included, sends params as a form body. In the body, keys and values are
	 * both UTF-8 URL-encoded, every pair including the last is followed by '&', and "\r\n\r\n" is
	 * appended at the end. No timeouts are set on this path.
	 */
	public static String DownloadWithUA(String strURL, String method, Hashtable<String,String> params, String sUserAgent) {
		String datas;
		URLConnection urlConn = null;
		if ("GET".equals(method)) return DownloadWithUA(strURL, params, sUserAgent);
		else {
			datas = "";
			try
			{
				Enumeration<String> key = params.keys();
				while (key.hasMoreElements()) {
					String cle = key.nextElement();
					datas+=(URLEncoder.encode(cle, "UTF-8")+"=");
					if (params.get(cle) != null)
						datas+=URLEncoder.encode(params.get(cle), "UTF-8");
					datas+="&";
				}
				URL url = new URL(strURL);
				urlConn = url.openConnection();
				if (sUserAgent != null) urlConn.setRequestProperty("USER-AGENT", sUserAgent);
				// Requesting output makes the HTTP connection send a POST, because no method is
				// set explicitly.
				urlConn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(datas+"\r\n\r\n");
				wr.flush();
				wr.close();
			} catch (IOException ioe) {
				return ("Exception : " + ioe.getMessage());
			}
			try {
				InputStream is = urlConn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(255);
				int current = 0;
				while((current = bis.read()) != -1)
					baf.append((byte)current);
				return new String(baf.toByteArray());
			}catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
		}  
	}
		
		/**
		 * GETs strURL with params parsed from a "k=v&k=v" string. Each item is split on '=', both
		 * halves are URL-encoded in UTF-8, and every pair is followed by '&'. Example: "a=1&b=x y"
		 * becomes "a=1&b=x+y&". Only the first two pieces of an item are kept, so "k=a=b" becomes
		 * "k=a&", and an empty params string becomes "=&". Timeouts are 3 s and 5 s, and params
		 * must not be null.
		 */
		public static String Download(String strURL, String params) {
		String datas;
		URLConnection urlConn = null;
		try { 
			String s = "";
			String items[] = params.split("&");
			for (String item : items) {
				String item2[] = item.split("=");
				if (item2.length>0) s+=(URLEncoder.encode(item2[0], "UTF-8")+"=");
				if (item2.length>1) s+=URLEncoder.encode(item2[1], "UTF-8");
				s+="&";
			}
			s = strURL + (strURL.contains("?") ? "&"+s : "?"+s);
			URL url = new URL(s);
			urlConn = url.openConnection();
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(5000);
		} catch (IOException ioe) {
			datas = "Exception: " + ioe.getMessage();
			return datas;
		}
		try {
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current = 0;
			while((current = bis.read()) != -1)
				baf.append((byte)current);
			datas = new String(baf.toByteArray());
		}catch (IOException ioe) {
			datas = "Exception: " + ioe.getMessage();
		}
		return datas;
	}
	
	
	/**
	 * Like the query variant of DownloadWithUA, but with no user agent and with 3 s / 5 s
	 * timeouts. Values are encoded with the one-argument URLEncoder.encode, which uses the
	 * platform default charset rather than UTF-8.
	 */
	public static String Download(String strURL, Hashtable<String,String> parametres) {
		String datas;
		URLConnection urlConn = null;
		try {
			String params = "";
	        Enumeration<String> key = parametres.keys();
	        while (key.hasMoreElements())
	        {
	            String cle = key.nextElement();

	            params+=(cle+"=");

	            if (parametres.get(cle) != null)
	                params+=URLEncoder.encode(parametres.get(cle));

	            if (key.hasMoreElements())
	                params+="&";
	        }
			String s = strURL + (strURL.contains("?") ? "&"+params : "?"+params);
			URL url = new URL(s);
			urlConn = url.openConnection();
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(5000);
		} catch (IOException ioe) {
			datas = "Exception: " + ioe.getMessage();
			return datas;
		}
		try {
		  InputStream is = urlConn.getInputStream();
		  BufferedInputStream bis = new BufferedInputStream(is);
		  ByteArrayBuffer baf = new ByteArrayBuffer(255);
		  int current = 0;
		  while((current = bis.read()) != -1)
			  baf.append((byte)current);
		  datas = new String(baf.toByteArray());
		}catch (IOException ioe) {
		  datas = "Exception: " + ioe.getMessage();
		}
		return datas;
	}
	
	
	/**
	 * "GET" builds a query through Download(String, Hashtable). Any other method POSTs the table
	 * as an encoded form body with a trailing '&' and "\r\n\r\n", with no user agent and no
	 * timeouts. The final return is reached only on the GET path, because the POST path returns
	 * from inside its own blocks.
	 */
	public static String Download(String strURL, String method, Hashtable<String, String> params) {
		String datas;
		URLConnection urlConn = null;
		if ("GET".equals(method)) datas = webtools.Download(strURL, params);
		else {
			datas = "";
			try
			{
				Enumeration<String> key = params.keys();
				while (key.hasMoreElements()) {
					String cle = key.nextElement();
					datas+=(URLEncoder.encode(cle, "UTF-8")+"=");
					if (params.get(cle) != null)
						datas+=URLEncoder.encode(params.get(cle), "UTF-8");
					datas+="&";
				}
				URL url = new URL(strURL);
				urlConn = url.openConnection();
				urlConn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(datas+"\r\n\r\n");
				wr.flush();
				wr.close();
			} catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
			try {
				InputStream is = urlConn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(255);
				int current = 0;
				while((current = bis.read()) != -1)
					baf.append((byte)current);
				return new String(baf.toByteArray());
			}catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
		}  
		return datas;
	}
	
	/**
	 * "GET" delegates to Download(String, String) and ignores compress. Any other method parses
	 * and encodes params as that method does and posts them. With compress set, the response is
	 * read through GZIPInputStream, so the server must send a gzip body. A plain body fails the
	 * gzip header check with an IOException and comes back as an "Exception: " string. No
	 * Accept-Encoding header is set here.
	 */
	public static String Download(String strURL, String method, String params, boolean compress) {
		String datas;
		URLConnection urlConn = null;
		if ("GET".equals(method)) datas = webtools.Download(strURL, params);
		else {
			datas = "";
			try
			{
				String items[] = params.split("&");
				for (String item : items) {
					String item2[] = item.split("=");
					if (item2.length>0) datas+=(URLEncoder.encode(item2[0], "UTF-8")+"=");
					if (item2.length>1) datas+=URLEncoder.encode(item2[1], "UTF-8");
					datas+="&";
				}
				URL url = new URL(strURL);
				urlConn = url.openConnection();
				urlConn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(datas+"\r\n\r\n");
				wr.flush();
				wr.close();
			} catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
			try {
				if (compress) {
				    InputStream is = urlConn.getInputStream();
				    BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(is));
				    ByteArrayBuffer baf = new ByteArrayBuffer(2048);
				    int current = 0;
				    while((current = bis.read()) != -1)
				      baf.append((byte)current);
				    return("" + new String(baf.toByteArray()));
				} else {
					InputStream is = urlConn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(2048);
					int current = 0;
					while((current = bis.read()) != -1)
						baf.append((byte)current);
					return("" + new String(baf.toByteArray()));
				}
			} catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
		}
		return datas;
	}
	
	/**
	 * Works like the uncompressed path above, but the POST has 5 s connect and read timeouts, and
	 * the finally block closes the response streams whether reading succeeded or not.
	 */
	public static String Download(String strURL, String method, String params) {
		String datas;
		URLConnection urlConn = null;
		if ("GET".equals(method)) datas = webtools.Download(strURL, params);
		else {
			datas = "";
			InputStream is = null;
			BufferedInputStream bis = null;
			try
			{
				String items[] = params.split("&");
				for (String item : items) {
					String item2[] = item.split("=");
					if (item2.length>0) datas+=(URLEncoder.encode(item2[0], "UTF-8")+"=");
					if (item2.length>1) datas+=URLEncoder.encode(item2[1], "UTF-8");
					datas+="&";
				}
				URL url = new URL(strURL);
				urlConn = url.openConnection();
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(5000);
				urlConn.setReadTimeout(5000);
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(datas+"\r\n\r\n");
				wr.flush();
				wr.close();
			} catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			}
			try {
				is = urlConn.getInputStream();
				bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(255);
				int current = 0;
				while((current = bis.read()) != -1)
					baf.append((byte)current);
				return new String(baf.toByteArray());
			}catch (IOException ioe) {
				return ("Exception: " + ioe.getMessage());
			} finally {
				// Each close is attempted separately with its own catch, so a failure closing one
				// stream does not skip the other.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}  
		return datas;
	}
	
	
	/**
	 * Sends a request on a new background thread and discards the response and every I/O error, so
	 * the caller gets neither a result nor a failure signal. With non-empty params, the string is
	 * parsed and encoded as in Download(String, String) and posted as a form body. With null or
	 * empty params, the request is a plain GET. No timeouts are set.
	 */
	public static void Fire(final String strURL, final String params) {
		new Thread(new Runnable() { 
		    public void run() { 
				String datas = "";
				try {
					if (params != null && !params.equals("")) {
						String items[] = params.split("&");
						for (String item : items)
						{
							String item2[] = item.split("=");
							if (item2.length > 0)
								datas=(datas+URLEncoder.encode(item2[0], "UTF-8")+"=");
							if (item2.length > 1)
								datas+=URLEncoder.encode(item2[1], "UTF-8");
							datas+="&";
						}
					}
					URL url = new URL(strURL);
					URLConnection urlConn = url.openConnection();
					// datas is still the initial literal when there is nothing to post
					if (datas != "")
					{
						urlConn.setDoOutput(true);
						
						OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
						wr.write(datas+"\r\n\r\n");
						wr.flush();
						wr.close();
					}
					// Opening the input stream completes the exchange and waits for the response;
					// the body is then closed unread.
					InputStream stream = urlConn.getInputStream();
					stream.close();
				} catch (IOException e) {
				}
		    } 
		}).start();
	}
	
	/**
	 * Runs a background GET with the table as query string. Values are UTF-8 encoded, keys are
	 * not, and '&' goes only between pairs. An empty table fetches strURL unchanged, and I/O
	 * errors are swallowed. Unlike Fire, this method never posts.
	 */
	public static void Fire_deprecated(final String strURL, final Hashtable<String,String> params) {		
		new Thread(new Runnable() {
			public void run() {
				try {
					String datas = "";
					Enumeration<String> keys = params.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement().toString();
						String val= params.get(key);
						datas+=(key+"="+URLEncoder.encode(val, "UTF-8"));
						if (keys.hasMoreElements()) datas+="&";
					}
					URL url = new URL(strURL + (datas.equals("") ? "" : "?" + datas));
					InputStream stream = url.openConnection().getInputStream();
					stream.close();
				} catch (IOException e) {
				}
			}
		}).start();
	}
	
	/**
	 * Downloads a URL fully into a byte array, sending keep-alive and a fixed mobile browser user
	 * agent. It is synchronized on the class, so only one call runs at a time, and each success
	 * also stores the array in the static field. Any failure before or during the read returns
	 * null, so a partly read body is never returned.
	 */
	public static synchronized byte[] getBytesFromUrl(String strUrl) {
	  byte[] sortie = null;
	  URLConnection urlConn = null;
	  
	  try { 
		URL url = new URL(strUrl);  
	    urlConn = url.openConnection();
	    urlConn.addRequestProperty("connection", "Keep-Alive");
	    urlConn.setRequestProperty("USER-AGENT", "Mozilla/5.0 (Linux; U; Android 1.1; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
	  } catch (Exception e1) {
	    e1.printStackTrace();
	    return sortie;
	  }
	  
	  InputStream is = null;
	  BufferedInputStream bis = null;
	  ByteArrayBuffer baf = null;
	  int current = 0;
	  
	  try {
	    is = urlConn.getInputStream();
	    // getContentLength gives -1 when the length is unknown, and the max with 0 turns that into
	    // an empty starting buffer that grows as bytes arrive.
	    bis = new BufferedInputStream(is, 8192);
	    //réservation d'un espace mémoire de la taille du fichier
	    baf = new ByteArrayBuffer(Math.max(urlConn.getContentLength(), 0));
	    
	    while((current = bis.read()) != -1) {
	      baf.append((byte)current);
	    }
	    sortie = baf.toByteArray();
	    webtools.sortie = sortie;
	
	  } catch (Exception e) {
	    // Resetting the trace to itself prints nothing, so a failure leaves no output and sortie
	    // stays null.
	    e.setStackTrace(e.getStackTrace());
	  } finally {
	    try { 
		  if (is != null) is.close();
		  if (bis != null) bis.close(); 
		  // The array returned below was already taken by toByteArray before this clear.
		  if (baf != null) baf.clear(); 
	    } catch (Exception e) {
		  e.printStackTrace();
	    }
	  }
	  
	  return sortie; 
	}
		
	/**
	 * Unsynchronized variant that takes the stream buffer size, puts the device's Android release
	 * into the user agent and leaves the static field alone. It checks for interruption after each
	 * byte read and returns null as soon as it sees one, once the finally block has closed the
	 * streams, so a caller can cancel it by interrupting its thread. A bufferSize of zero or less
	 * makes BufferedInputStream throw, which is caught and gives null.
	 */
	public static byte[] getBytesFromUrl(String strUrl, int bufferSize){
		byte[] sortie = null;
		URLConnection urlConn = null;
		
		try { 
			URL url = new URL(strUrl);  
		    urlConn = url.openConnection();
		    urlConn.addRequestProperty("connection", "Keep-Alive");
		    urlConn.setRequestProperty("USER-AGENT", "Mozilla/5.0 (Linux; U; Android "+Build.VERSION.RELEASE+"; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
		} catch (Exception e1) {
		    e1.printStackTrace();
		    return sortie;
		}
		
		InputStream is = null;
		BufferedInputStream bis = null;
		ByteArrayBuffer baf = null;
		int current = 0;
		
		try {
			is = urlConn.getInputStream();
			bis = new BufferedInputStream(is, bufferSize);
			//réservation d'un espace mémoire de la taille du fichier
			baf = new ByteArrayBuffer(Math.max(urlConn.getContentLength(), 0));
			
			while((current = bis.read()) != -1) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				baf.append((byte)current);
			}
			sortie = baf.toByteArray();
		
		} catch (Exception e) {
			e.setStackTrace(e.getStackTrace());
		} finally {
			try { 
				if (is != null) is.close();
				if (bis != null) bis.close(); 
				if (baf != null) baf.clear(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return sortie; 
	}
	
	/**
	 * Fetches an image and decodes it with BitmapFactory, returning null when the data cannot be
	 * decoded or any step fails. URLs under one fixed site prefix get a bare "Mozilla/5.0" user
	 * agent, and all others get the long mobile one. A malformed URL leaves urlConn null; the
	 * resulting NullPointerException in the decode step is caught, so the result is null rather
	 * than a crash.
	 */
	public static Bitmap getImageFromUrl(String strUrl){
	  Bitmap sortie = null;
	  URLConnection urlConn = null;
	  try {
		URL url = new URL(strUrl);
	    urlConn = url.openConnection();
	    if (strUrl.startsWith("http://www.press.example/")) {
	      urlConn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
	    } else {
	      urlConn.setRequestProperty("USER-AGENT", "Mozilla/5.0 (Linux; U; Android 1.1; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
	    }
	    
	    urlConn.setRequestProperty("ACCEPT","image/jpg, image/jpeg, image/gif, */*");
	  } catch (Exception e1) {
	    e1.printStackTrace();
	  }
	  
	  try {
	    sortie = BitmapFactory.decodeStream(urlConn.getInputStream());
	  } catch (Exception e) {
	    e.setStackTrace(e.getStackTrace());
	  }
	  return sortie;
	}

    /**
     * Receives download progress from downloadCacheFile as a percentage of the reported content
     * length.
     */
    public interface WebToolsListener {
        void onProgress(int progress);
    }
	
	/**
	 * Dismisses the dialog on success by default.
	 */
	public static Boolean downloadCacheFile(String strUrl, String fileName, Context context, ProgressDialog pd) throws IOException {
		return downloadCacheFile(strUrl, fileName, context, pd, true);
	}

	public static Boolean downloadCacheFile(String strUrl, String fileName, Context context, ProgressDialog pd, boolean closePD) throws IOException {
		return downloadCacheFile(strUrl, fileName, context, pd, closePD, null);
	}

    /**
     * Reports progress to a listener instead of a dialog.
     */
    public static Boolean downloadCacheFile(String strUrl, String fileName, Context context, WebToolsListener listener) throws IOException {
        return downloadCacheFile(strUrl, fileName, context, null, false, listener);
    }
	
	/**
	 * Streams strUrl into fileName under the app's private files directory in 16 KB chunks,
	 * replacing any existing file. Progress is reported as a percent to the dialog while it is
	 * showing and to the listener. Percent is totalBytesRead * 100 / content length, so 8192 of
	 * 32768 bytes gives 25. When the server sends no length, getContentLength returns -1 and the
	 * figure is negative. Returns true, and dismisses the dialog when closePD is set, if at least
	 * one byte arrived. Returns false for an empty body, and I/O errors propagate.
	 */
	public static Boolean downloadCacheFile(String strUrl, String fileName, Context context, ProgressDialog pd, boolean closePD, WebToolsListener listener) throws IOException {
        URL url = new URL(strUrl);

		URLConnection cn = url.openConnection();
		cn.setRequestProperty("USER-AGENT", "Android Application");
        cn.setRequestProperty("ACCEPT", "image/jpg, image/jpeg, video/mp4, */*");
	    cn.connect();
    	int totalBytes = cn.getContentLength();
	    InputStream stream = cn.getInputStream();
  		File downloadingMediaFile = new File(context.getFilesDir(), fileName);
		FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		byte buf[] = new byte[16384];
	 	int totalBytesRead = 0;
	  	do {
	  		int numread = stream.read(buf);
	  		// read with a non-empty buffer returns at least one byte or -1 at end of stream, so
	  		// this test is the end condition.
	  		if (numread <= 0)
	  			break;
	  		out.write(buf, 0, numread);
	  		totalBytesRead += numread;
	  		if(pd != null && pd.isShowing()) {
	  			pd.setProgress((int) (totalBytesRead * 100.0F / totalBytes));
	  		}
            if (listener != null)
                listener.onProgress((int) (totalBytesRead * 100.0F / totalBytes));
	  	} while (true);
	  	stream.close();
	   	out.close();
		if (totalBytesRead > 0) {
			if (pd != null && pd.isShowing() && closePD) pd.dismiss();
			return true;
		}
		return false;
	}
	
	/**
	 * Extracts a file name from a path or URL. When "url=" appears after the first character, the
	 * name is the last segment of that parameter's value, so "get?url=a/b/c.mp4&t=1" gives
	 * "c.mp4". Otherwise it is the last '/'-separated segment, so "dir/f.jpg" gives "f.jpg".
	 * Because split drops trailing empty strings, "dir/sub/" gives "sub". Errors such as a null
	 * path give the empty string.
	 */
	public static String getFileName(String path) {
		String fileName = "";
		try {
			if (path.indexOf("url=") > 0) {
				fileName = path.split("url=")[1];
				fileName = fileName.split("&")[0];
				fileName = fileName.split("/")[fileName.split("/").length - 1];
			} else {
				fileName = path.split("/")[path.split("/").length - 1];
			}
		} catch (Exception ex) {
		}
		return fileName;
	}
	
	/**
	 * Result of the post methods: the body text, plus each response header with its value list in
	 * List.toString form, such as "[a=1, b=2]". Cookies are keyed by the header name, so all
	 * Set-Cookie values share one entry instead of getting one entry per cookie.
	 */
	public static class HttpData {
		public String content;
		public Hashtable<String, String> cookies = new Hashtable<String, String>();
		public Hashtable<String, String> headers = new Hashtable<String, String>();
	}

	/**
	 * Encodes every key and value in UTF-8 as a form body, each pair followed by '&', and sends it
	 * through the String post, with Basic authentication when user is not empty. Exceptions from
	 * building the body reach the caller, while the String post itself never throws.
	 */
	public static HttpData post(String sUrl, Hashtable<String, String> ht, String user, String password) throws Exception {
		// Construct data
		StringBuffer data = new StringBuffer();
		Enumeration<String> keys = ht.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			data.append(URLEncoder.encode(key, "UTF-8"));
			data.append("=");
			data.append(URLEncoder.encode(ht.get(key), "UTF-8"));
			data.append("&");
		}
		return post(sUrl, data.toString(), user, password);
	}

	/**
	 * Builds the body as above but passes empty credentials, so no Authorization header is sent.
	 */
	public static HttpData post(String sUrl, Hashtable<String, String> ht) throws Exception {
		// Construct data
		StringBuffer data = new StringBuffer();
		Enumeration<String> keys = ht.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			data.append(URLEncoder.encode(key, "UTF-8"));
			data.append("=");
			data.append(URLEncoder.encode(ht.get(key), "UTF-8"));
			data.append("&");
		}
		return post(sUrl, data.toString(), "","");
	}

    /**
     * Write POST, with Basic authentication when user is not empty
     *
     * @param sUrl : String
     * @param data : String
     * @param user : String
     * @param password : String
     *
     * @return HttpData
     */
	public static HttpData post(String sUrl, String data, String user, String password) {
		// Send data
		URL url;
		StringBuffer ret = new StringBuffer();
        HttpData dat = new HttpData();
        // Sends data verbatim as the request body without setting a content type here, then
        // collects headers and body. Every exception is swallowed, so a bad URL, a null user or a
        // failed request all yield an HttpData whose content is whatever was read before the
        // failure, often the empty string.
        try {
            url = new URL(sUrl);
            URLConnection conn = url.openConnection();
            if (!user.equals("")) conn.setRequestProperty("Authorization", "Basic " + new String(Base64Coder.encode((user + ":" + password).getBytes())));
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // getHeaderFields makes the connection finish the request and read the response
            // headers, so it has to come after the body is written and flushed.
            Map<String, List<String>> headers = conn.getHeaderFields();
            Set<Map.Entry<String, List<String>>> hKeys = headers.entrySet();

            for (Iterator<Map.Entry<String, List<String>>> i = hKeys.iterator(); i.hasNext();) {
                Map.Entry<String, List<String>> m = i.next();
                // the status line is listed under a null key
                if (m.getKey() == null) continue;
                dat.headers.put(m.getKey(), m.getValue().toString());
                if (m.getKey().equalsIgnoreCase("set-cookie"))
                    dat.cookies.put(m.getKey(), m.getValue().toString());
            }

            // Get response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined without separators, so the content loses its line breaks.
            while ((line = rd.readLine()) != null)
                ret.append(line);
            wr.close();
            rd.close();
        } catch (Exception e) {}

        dat.content = ret.toString();

        return dat;
	}
	
	/**
	 * Multipart upload of files with no extra form fields.
	 */
	public static HttpData post(String sUrl, ArrayList<File> files) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		return post(sUrl, ht, files);
	}
    
    /**
     * Builds a multipart/form-data body by hand. Each file becomes a part named file_0, file_1 and
     * so on in list order, with its full path as filename. One part per parameter follows with the
     * value written raw, then the closing boundary. File data is copied in chunks of at most 4 KB
     * sized by available(). Each response line is followed by "\r\n", and content stays null when
     * the body has no lines. Any exception returns the HttpData filled so far instead of throwing.
     */
    public static HttpData post(String sUrl, Hashtable<String, String> params, ArrayList<File> files) {
		HttpData ret = new HttpData();
    	try {
    		// The fixed boundary must not occur inside any file or value, or the server will split
    		// the body at that point.
    		String boundary = "*****************************************";
    	    String newLine = "\r\n";
    	    int bufferSize;
    	    byte[] buffer;
    	    int maxBufferSize = 1024 * 4;
    	    
    	    HttpURLConnection con = (HttpURLConnection) new URL(sUrl).openConnection();
    	    con.setDoInput(true);
    	    con.setDoOutput(true);
    	    con.setUseCaches(false);
    	    con.setRequestMethod("POST"); 
    		con.setRequestProperty("Connection", "Keep-Alive");   
    		con.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
    		
    	    DataOutputStream dos = new DataOutputStream (con.getOutputStream());
    	    for (int i = 0; i < files.size(); i++) {
    	    	FileInputStream fis =  new FileInputStream(files.get(i));
    	    	dos.writeBytes("--"+boundary+newLine);
	    	    dos.writeBytes("Content-Disposition: form-data; name=\"file_"+i+"\";filename=\""+files.get(i).getPath()+"\""+newLine+newLine);
	    	    int bytesAvailable = fis.available();
	    	    bufferSize = Math.min(bytesAvailable, maxBufferSize);
	    	    buffer = new byte[bufferSize];
	    	    int bytesRead = fis.read(buffer, 0, bufferSize);
	    	    while (bytesRead > 0) {
		    	    dos.write(buffer, 0, bufferSize);
		    	    bytesAvailable = fis.available();
		    	    bufferSize = Math.min(bytesAvailable, maxBufferSize);
		    	    bytesRead = fis.read(buffer, 0, bufferSize);
	    	    }
	    	    dos.writeBytes(newLine);
	    	    fis.close();
    	    }

    		Enumeration<String> keys = params.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String val= params.get(key);
				dos.writeBytes("--"+boundary+newLine);
				// writeBytes keeps only the low byte of each char, so keys and values arrive
				// unchanged only when every char is at most 255.
				dos.writeBytes("Content-Disposition: form-data;name=\""+key+"\""+newLine+newLine+val);
				dos.writeBytes(newLine);
			}
			// The "--" after the final boundary marks the end of the multipart body.
			dos.writeBytes("--"+boundary+"--"+newLine);
    	    dos.flush();
    	    BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
    	    String line;
            while ((line = rd.readLine()) != null)
            	ret.content=(ret.content == null ? "" : ret.content)+line+"\r\n";
    	    
            // Headers are collected after the body has been read, with the same null-key skip and
            // cookie grouping as the String post.
            Iterator<Map.Entry<String, List<String>>> i = con.getHeaderFields().entrySet().iterator();
    	    while(i.hasNext()) {
    	    	Map.Entry<String, List<String>> m = i.next();
                // the status line is listed under a null key
                if (m.getKey() == null) continue;
                ret.headers.put(m.getKey(), m.getValue().toString());
                if (m.getKey().equalsIgnoreCase("set-cookie"))
                    ret.cookies.put(m.getKey(), m.getValue().toString());
    	    }
    	    dos.close();
    	    rd.close();
    	    return ret;
    	} catch (MalformedURLException e) {
    		return ret;
    	} catch (IOException e) {
    		return ret;
    	} catch (Exception e) {
    		return ret;
    	}
    	
    }
}
