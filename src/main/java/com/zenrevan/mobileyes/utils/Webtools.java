/*
 * Static HTTP helpers built on URLConnection fetch a URL as text, bytes, a Bitmap or a private
 * file, or send form data, multipart files or Base64 bodies and return the reply. Most
 * String-returning methods never throw: failures come back as text beginning with "Exception", so
 * callers must check that prefix. The overloads that take a method name pass exactly "GET" to
 * their query-string counterparts and send anything else as a form body. The only shared state is
 * the static sortie array, written under the class lock by the synchronized single-argument
 * getBytesFromUrl.
 */
package com.zenrevan.mobileyes.utils;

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

import org.apache.http.util.ByteArrayBuffer;

import redshift.tools.Base64Coder;

/**
 * All members are static, so the class carries no per-instance state.
 */
public class Webtools {
	
	// last payload fetched by getBytesFromUrl(String)
	static byte[] sortie;
	
    /**
     * Fetches the URL with 10-second connect and read timeouts and returns the whole body. Nothing
     * is thrown: a null URL or any IOException, including a malformed URL, comes back as a string
     * starting with "Exception:".
     */
    public static String Download(String strURL) {
            BufferedInputStream bis=null;
            InputStream is=null;
            ByteArrayBuffer baf=null;
            String volData;
            if (strURL == null){
                    volData = "Exception: Argument strURL = null";
            }else{
	            try{
	                    URL url = new URL(strURL);
	                    URLConnection urlConn = url.openConnection();
	                    urlConn.setConnectTimeout(10000);
	                    urlConn.setReadTimeout(10000);
	                    is = urlConn.getInputStream();
	                    bis = new BufferedInputStream(is);
	                    // 255 is only the starting capacity; the buffer grows as bytes are
	                    // appended one at a time, and the BufferedInputStream keeps those
	                    // single-byte reads from hitting the socket each time.
	                    baf = new ByteArrayBuffer(255);
	                    int current = 0;
	                    while ((current = bis.read()) != -1){
	                            baf.append((byte)current);
	                    }
	                    // Decoded with the platform default charset, whatever charset the server
	                    // declares.
	                    volData = new String(baf.toByteArray());
	            }catch(IOException ioe){
	                    volData = "Exception: " + ioe.getMessage();
	            }
	        }
        return volData;
    }    
    
    /**
     * Same read loop as Download(String), but with no timeouts and with HTTP Basic credentials. An
     * empty user sends no Authorization header. Otherwise the header carries the Base64 of
     * "user:password" built from default-charset bytes; for example, user "u" with password "p"
     * encodes "u:p".
     */
    public static String DownloadWithAuthentication(String strURL, String user, String password) {
        BufferedInputStream bis=null;
        InputStream is=null;
        ByteArrayBuffer baf=null;
        String volData;
        try{
            URL url = new URL(strURL);
            URLConnection urlConn = url.openConnection();
            if (!user.equals("")){
            	urlConn.setRequestProperty("Authorization", "Basic " + new String(Base64Coder.encode((user + ":" + password).getBytes())));            		

            }
            is = urlConn.getInputStream();
            bis = new BufferedInputStream(is);
            baf = new ByteArrayBuffer(255);
            int current = 0;
            while ((current = bis.read()) != -1){
                    baf.append((byte)current);
            }
            volData = new String(baf.toByteArray());
        }catch(IOException ioe){
                volData = "Exception: " + ioe.getMessage();
        }
        return volData;
    }
    

	/**
	 * Reads the reply as text lines in the given charset, using UTF-8 when Encoding is null, and
	 * joins them. readLine strips line terminators, so a body of "a\nb" comes back as "ab".
	 */
	public static String DownloadWithUA (String strURL, String sUserAgent, String Encoding) {
		String result = null;
	    BufferedReader reader = null;
	    if (strURL == null) {
	            result = "Exception: Argument strURL = null";
	    } else {
	    	StringBuilder datas = new StringBuilder("");
	            InputStream is=null;
	            URLConnection urlConn;
	            try{
	                    URL url = new URL(strURL);
	                    urlConn = url.openConnection();
	                    
	                    urlConn.setConnectTimeout(10000);
	                    urlConn.setReadTimeout(8000);
	                    
	                    urlConn.setRequestProperty("USER-AGENT",sUserAgent);
	                    urlConn.setRequestProperty("ACCEPT_CHARSET", "utf-8");
	                    urlConn.setRequestProperty("CONTENT-TYPE", "application/x-www-form-urlencoded;charset=ISO-8859-1");
	            }catch(IOException ioe){
	            	return "Exception : " + ioe.getMessage();
	            }
	            try{
	                    is = urlConn.getInputStream();
	                    String charset=Encoding==null ? "UTF-8" : Encoding;
	                    reader = new BufferedReader(new InputStreamReader(is , charset));                
					String line = null;
					while ((line = reader.readLine()) != null) {
						datas.append(line);
					}
	            }catch(IOException ioe){
	            	// A read failure discards any lines already read and replaces them with the
	            	// error text.
	            	datas = new StringBuilder("Exception: " +ioe.getMessage());
	            } finally {
	            	// Closing the reader also closes the connection stream beneath it. A failure
	            	// while closing is ignored, so the result is still returned.
	            	if (reader!=null)
	            		try {
	            			reader.close();	            		 
	            		} catch (IOException ex) {
						}
	            }
	       result = datas.toString();
	    }
	    return result;
	}
	
	
	/**
	 * This GET variant appends the table to the URL as a query string. Keys and values go in
	 * exactly as given, with no URL encoding, so callers must pass them already encoded. A null
	 * value yields "key=" with nothing after it.
	 */
	public static String DownloadWithUA(String strURL, Hashtable<String,String> parametres, String sUserAgent) {
            BufferedInputStream bis=null;
            InputStream is=null;
            ByteArrayBuffer baf=null;
            String volData;
            URL url;
            URLConnection urlConn = null;
	        try{
	                
		        String params = "";
		        String cle;
		        // Pairs follow the Hashtable's enumeration order, which need not match insertion
		        // order. The & is added only between pairs, so there is no trailing separator.
		        for (Enumeration<String> key = parametres.keys(); key.hasMoreElements();) {
		        	cle = key.nextElement();
	        		params += cle + "=";
	        		if (parametres.get(cle)!=null) {
	        			params += parametres.get(cle);
	        		}
	        		if (key.hasMoreElements()) {
	        			params += "&";
	        		}
		        }			

		        String s = strURL + (strURL.contains("?") ? ("&" + params) : ("?" + params));
	
		        url = new URL(s);
		        urlConn = url.openConnection();
	            // A null user agent leaves the connection's default in place.
	            if (sUserAgent!=null) {
	            	urlConn.setRequestProperty("USER-AGENT", sUserAgent);
	            }

	            urlConn.setConnectTimeout(10000);
                urlConn.setReadTimeout(8000);
	        }catch(IOException ioe){
	                return "Exception : " + ioe.getMessage();
	        }
	        try{
	            is = urlConn.getInputStream();
	            bis = new BufferedInputStream(is);
	            baf = new ByteArrayBuffer(255);
	            int current = 0;
	            while ((current = bis.read()) != -1){
	                    baf.append((byte)current);
	            }
	            volData = new String(baf.toByteArray());
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	        }
        return volData;
    }
	    
	/**
	 * Only the exact, case-sensitive string "GET" delegates to the query-string overload. Any
	 * other value, including null or "get", writes the pairs as a request body, which makes the
	 * HTTP connection send a POST.
	 */
	public static String DownloadWithUA(String strURL, String method, Hashtable<String,String> params, String sUserAgent) {
		
		if ("GET".equals(method)) {
			return DownloadWithUA(strURL, params, sUserAgent);
		} else {

	        URL url;
	        URLConnection urlConn;
	        BufferedInputStream bis=null;
	        InputStream is=null;
	        ByteArrayBuffer baf=null;
	        OutputStreamWriter wr;
	        String volData;
	        try{
		        String cle;
		        String datas = "";
				// Keys and values are both URL-encoded as UTF-8, and every pair gets a trailing &,
				// so {a:1} becomes "a=1&".
				for (Enumeration<String> key = params.keys(); key.hasMoreElements();) {
					cle = key.nextElement();
	        		datas += URLEncoder.encode(cle, "UTF-8") + "=";
	        		if (params.get(cle)!=null) {
	        			datas += URLEncoder.encode(params.get(cle), "UTF-8");
	        		}
	        		datas += "&";
		        }			
    
	                url = new URL(strURL);
	                urlConn = url.openConnection();
		            if (sUserAgent!=null) {
		            	urlConn.setRequestProperty("USER-AGENT", sUserAgent);
		            }
	                // Send data
	                urlConn.setDoOutput(true);
	                wr = new OutputStreamWriter(urlConn.getOutputStream());
	                // A CRLF pair follows the last &. The writer is closed before getInputStream
	                // so the whole body has gone out before the reply is awaited.
	                datas+="\r\n\r\n";
	                wr.write(datas);
	                wr.flush();
	                wr.close();
	        }catch(IOException ioe){
	                return "Exception : " + ioe.getMessage();
	        }
	        // The reply is read in a second try, so setup failures ("Exception : ") and read
	        // failures ("Exception: ") return different prefixes.
	        try{
	                is = urlConn.getInputStream();
	                bis = new BufferedInputStream(is);
	                baf = new ByteArrayBuffer(255);
	                int current = 0;
	                while ((current = bis.read()) != -1){
	                        baf.append((byte)current);
	                }
	                volData = new String(baf.toByteArray());
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	        }
	        return volData;
		}            		
    }
	
	
    /**
     * Works like the GET overload of DownloadWithUA, but sets 10-second timeouts, sends no user
     * agent, and URL-encodes values as UTF-8 while leaving keys as given. A single try covers the
     * whole request, so every failure, even while building the URL, returns one "Exception: "
     * string.
     */
    public static String Download(String strURL, Hashtable<String, String> parametres) {
            BufferedInputStream bis=null;
            InputStream is=null;
            ByteArrayBuffer baf=null;
            String volData;
            URL url;
            URLConnection urlConn = null;
	        try{
	                
		        String params = "";
		        String cle;
		        for (Enumeration<String> key = parametres.keys(); key.hasMoreElements();) {
		        	cle = key.nextElement();
	        		params += cle + "=";
	        		if (parametres.get(cle)!=null) {
	        			// URLEncoder uses form encoding, so a value "a b" becomes "a+b" and "é"
	        			// becomes "%C3%A9".
	        			params += URLEncoder.encode(parametres.get(cle), "UTF-8");
	        		}
	        		if (key.hasMoreElements()) {
	        			params += "&";
	        		}
		        }			

		        String s = strURL + (strURL.contains("?") ? ("&" + params) : ("?" + params));
	
		        url = new URL(s);
		        urlConn = url.openConnection();

		        urlConn.setConnectTimeout(10000);
	            urlConn.setReadTimeout(10000);

	            is = urlConn.getInputStream();
	            bis = new BufferedInputStream(is);
	            baf = new ByteArrayBuffer(255);
	            int current = 0;
	            while ((current = bis.read()) != -1){
	                    baf.append((byte)current);
	            }
	            volData = new String(baf.toByteArray());
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	        }
        return volData;
    }
    
    
    /**
     * Uses the same dispatch as the four-argument DownloadWithUA: only "GET" goes to the
     * query-string overload, and other methods send the encoded pairs as a body. The body path
     * sets no timeouts.
     */
    public static String Download(String strURL, String method, Hashtable<String,String> params) {
		
		if ("GET".equals(method)) {
			return Download(strURL, params);
		} else {

	        URL url;
	        URLConnection urlConn;
	        BufferedInputStream bis=null;
	        InputStream is=null;
	        ByteArrayBuffer baf=null;
	        OutputStreamWriter wr;
	        String volData;
	        try{
		        String cle;
		        String datas = "";
				for (Enumeration<String> key = params.keys(); key.hasMoreElements();) {
					cle = key.nextElement();
	        		datas += URLEncoder.encode(cle, "UTF-8") + "=";
	        		if (params.get(cle)!=null) {
	        			datas += URLEncoder.encode(params.get(cle), "UTF-8");
	        		}
	        		datas += "&";
		        }			
    
	                url = new URL(strURL);
	                urlConn = url.openConnection();
	                // Send data
	                urlConn.setDoOutput(true);
	                wr = new OutputStreamWriter(urlConn.getOutputStream());
	                datas+="\r\n\r\n";
	                wr.write(datas);
	                wr.flush();
	                wr.close();
	
	                is = urlConn.getInputStream();
	                bis = new BufferedInputStream(is);
	                baf = new ByteArrayBuffer(255);
	                int current = 0;
	                while ((current = bis.read()) != -1){
	                        baf.append((byte)current);
	                }
	                volData = new String(baf.toByteArray());
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	        }
	        return volData;
		}            		
    }
    
    
    /**
     * Sends a request on a new background thread and returns at once. The caller gets no result,
     * and IOExceptions are swallowed. params is an already-joined "k=v&k2=v2" string that is split
     * and re-encoded before sending.
     */
    public static void Fire(final String strURL, final String params) {
	
		Thread thread = new Thread(new Runnable(){    
	          public void run() {
	        		
	        		try {

				        String datas = "";
						if ((params != null)&&(!params.equals(""))) {
					        for (String s : params.split("&")) {
					        	// Only the first two pieces of each pair survive: "a=b=c" sends
					        	// "a=b", and a bare "a" sends "a=". Each key and value is
					        	// URL-encoded as UTF-8, and each pair is followed by &.
					        	String[] items = s.split("=");
								if (items.length > 0) {
									datas += URLEncoder.encode(items[0], "UTF-8") + "=";
								}
								if (items.length > 1) {
									datas += URLEncoder.encode(items[1], "UTF-8");
								}
								datas += "&";					
					        }
						}
				
						URL url;
				        URLConnection urlConn;
				        InputStream is=null;
				        OutputStreamWriter wr;
	        	
						url = new URL(strURL);
						urlConn = url.openConnection();
						
						// When params is null or empty, datas is still the empty literal assigned
						// above, so no body is written and the request goes out without output.
						if (datas!="") {	
							urlConn.setDoOutput(true);
							wr = new OutputStreamWriter(urlConn.getOutputStream());
						    datas+="\r\n\r\n";
							wr.write(datas);
						    wr.flush();
						    wr.close();
						}
						// Opening the input stream makes the connection send the request and wait
						// for a response. The body is then closed unread.
						is=urlConn.getInputStream(); 
						is.close();
			        }catch(IOException ioe){
			        	
			        }	        		
	          }
		});
		thread.start();          

    }
    
    
	    /**
	     * Fetches raw bytes with a fixed browser-style user agent and a keep-alive header. It
	     * returns null if the connection cannot be set up or any read fails, because data is set
	     * only after the whole body has been read. Being synchronized on the class, concurrent
	     * calls run one at a time, so sortie is set by one download at a time.
	     */
	    public static synchronized byte[] getBytesFromUrl(String strUrl){
        
	    BufferedInputStream bis=null;
        InputStream is=null;
        ByteArrayBuffer baf=null;
        byte[] data = null;
        URL url;
        URLConnection urlConn = null;
		try{                
                url = new URL(strUrl);
                urlConn = url.openConnection();
                
                // Keep-Alive
                urlConn.addRequestProperty("connection", "Keep-Alive");
                
                urlConn.setRequestProperty("USER-AGENT","Mozilla/5.0 (Linux; U; Android 1.1; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
                
        }catch(Exception e){
                e.printStackTrace();
                return null;
	    }
		try {	               
                is = urlConn.getInputStream();
                // 8192-byte read buffer; the loop still appends one byte at a time.
                bis = new BufferedInputStream(is,8192);
                // getContentLength() is -1 when the server sends no length; the buffer then starts
                // empty and grows.
                baf = new ByteArrayBuffer(Math.max(0, urlConn.getContentLength()));
                int current = 0;
                while ((current = bis.read()) != -1){                		
                	baf.append((byte)current);
                }
                sortie = baf.toByteArray();
                data = sortie;
	    } catch(Exception e){
            // The exception is otherwise discarded, and data stays null unless the read loop
            // finished.
            e.setStackTrace(e.getStackTrace());
        } finally {
        	// The finally releases the streams on both success and failure; close errors are only
        	// printed.
        	try {
        		if(is!= null)
                    is.close();
                
                if(bis != null)
                    bis.close();
                
                if(baf != null)
                    baf.clear();
                
 	    	} catch (Exception e) {
            	e.printStackTrace();
            }
        } 
		return data;
	}
	    
	    
	    /**
	     * Does the same download as getBytesFromUrl(String), but it is not synchronized, leaves
	     * sortie untouched, uses octetSize as the read buffer size and puts the device's Android
	     * release in the user agent. A non-positive octetSize makes the BufferedInputStream
	     * constructor throw IllegalArgumentException, which the catch turns into a null result.
	     */
	    public static byte[] getBytesFromUrl(String strUrl, int octetSize){		       
	        
	        URL url;
	        URLConnection urlConn = null;
	        BufferedInputStream bis=null;
	        InputStream is=null;
	        ByteArrayBuffer baf=null;
	        byte[] data = null;
	        try{                
                url = new URL(strUrl);
                urlConn = url.openConnection();
                
                // Keep-Alive
                urlConn.addRequestProperty("connection", "Keep-Alive");
                
                urlConn.setRequestProperty("USER-AGENT","Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
                
	        }catch(Exception e){
                e.printStackTrace();
                return null;
        }
			try {	               
                is = urlConn.getInputStream();
                bis = new BufferedInputStream(is,octetSize);
                // A missing content length (-1) starts an empty buffer that grows.
                baf = new ByteArrayBuffer(Math.max(0, urlConn.getContentLength()));
                int current = 0;
                // The interrupt flag is checked once per byte. The early return inside the try
                // still runs the finally, so the streams are closed on cancellation too.
                while ((current = bis.read()) != -1){                		
                	// an interrupted download yields nothing
                	if (Thread.currentThread().isInterrupted()) return null;
                	baf.append((byte)current);
                }
                data = baf.toByteArray();
	        } catch(Exception e){
	            e.setStackTrace(e.getStackTrace());
	        } finally {
	        	try {
	        		if(is!= null)
	                    is.close();

	                if(bis != null)
	                    bis.close();

	                if(baf != null)
	                    baf.clear();

	 	    	} catch (Exception e) {
	            	e.printStackTrace();
	            }
	        } 
			return data;
		}  
	    
	    /**
	     * Receives progress values from the progress-reporting post overload, which calls it
	     * synchronously on the thread running the upload.
	     */
	    public interface ProgressListener {
	    	void onProgress(int progress);
	    }	    	
	    
	    /**
	     * Decodes an image straight from the reply stream. URLs beginning with one specific host
	     * prefix get a short user agent, and all others get the fixed browser-style one. If
	     * opening fails, urlConn stays null and the second try catches the resulting
	     * NullPointerException, so the method returns null. BitmapFactory also returns null for
	     * data it cannot decode.
	     */
	    public static Bitmap getImageFromUrl(String strUrl) {    
            
            URL url;
            URLConnection urlConn = null;
            Bitmap bitmap = null;
			try{                    
                    url = new URL(strUrl);
                    urlConn = url.openConnection();
                    
                    if (strUrl.startsWith("http://www.closermag.fr/")) {
	                    urlConn.setRequestProperty("USER-AGENT","Mozilla/5.0");
                    } else {
                    	urlConn.setRequestProperty("USER-AGENT","Mozilla/5.0 (Linux; U; Android 1.1; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
                    }

	            	urlConn.setRequestProperty("ACCEPT","image/jpg, image/jpeg, image/gif, */*");


                    
            }catch(Exception e){
                    e.printStackTrace();
            }
			try{
                bitmap = BitmapFactory.decodeStream(urlConn.getInputStream());
            }catch(Exception e){
                e.setStackTrace(e.getStackTrace());
        	}
            return bitmap;
	    }
	    
		/**
		 * Convenience overload that dismisses the progress dialog on success.
		 */
		public static Boolean downloadCacheFile(String strUrl, String FileName, Context mContext, ProgressDialog pd) throws IOException{
			return downloadCacheFile(strUrl,FileName,mContext,pd,true);
		}
		
		/**
		 * Streams the URL into a file of the given name in the app's private files directory,
		 * replacing any existing file. It shows percent progress on the dialog when the dialog is
		 * showing, and returns true only when at least one byte arrived. Unlike the Download
		 * methods, connection and I/O failures propagate as IOException.
		 */
		public static Boolean downloadCacheFile(String strUrl, String FileName, Context mContext, ProgressDialog pd, boolean ClosePD) throws IOException{
			URL url = new URL(strUrl);
			URLConnection cn = url.openConnection();
			cn.setRequestProperty("USER-AGENT","Java Application");
			cn.setRequestProperty("ACCEPT","image/jpg, image/jpeg, video/mp4, */*");
			cn.connect();
			// Content length from the response headers; -1 when the server sends none.
			int totalBytes = cn.getContentLength();
			if (totalBytes == 807) return false; // a response of exactly 807 bytes counts as a failure

			InputStream stream = cn.getInputStream();
			File downloadingMediaFile = new File(mContext.getFilesDir(), FileName);
			FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		    byte buf[] = new byte[16384];
		    int totalBytesRead = 0, incrementalBytesRead = 0;
		    try {
			    do {
			        int numread = stream.read(buf);

			        // read(buf) on a non-empty buffer blocks until it gets at least one byte or
			        // returns -1 at end of stream, so this check ends the loop at end of stream.
			        if (numread <= 0)	break;
			        out.write(buf, 0, numread);
			        totalBytesRead += numread;
			        incrementalBytesRead += numread;
			        // The percentage is computed in float before truncating: 8192 of 20000 bytes
			        // gives 819200/20000 = 40.96, shown as 40.
			        if ((pd!=null)&&(pd.isShowing()))	pd.setProgress((int) ((totalBytesRead * 100F) / totalBytes));
			    } while (true);
		    } finally {
			    stream.close();
			    out.close();
		    }
		    // An empty reply leaves an empty file behind and returns false. The dialog is
		    // dismissed only on success, and only when ClosePD is set.
		    if (totalBytesRead>0) {
		        if ((pd!=null)&&(pd.isShowing())&&(ClosePD))	pd.dismiss(); 
		        return true;
		    }
		    return false;
		}
		
		public static String getFileName (String path) {
			String fileName ="";
			try {
				// The test is > 0, so a path that begins with "url=" takes the plain split below
				// instead.
				if (path.indexOf("url=")>0) {
					fileName = path.split("url=")[1];
					fileName = fileName.split("&")[0];
					fileName = fileName.split("/")[fileName.split("/").length-1];
				} else {
					// String.split drops trailing empty strings, so "a/b/" returns "b" rather than
					// an empty name.
					fileName = path.split("/")[path.split("/").length-1];
				}
			} catch (Exception ex) {
			}
			return fileName;
		}
		
 		
		
		/**
		 * Form-encodes every pair as UTF-8 with a trailing & after each one, then posts the string
		 * with Basic credentials. A null value makes URLEncoder throw, and this overload passes
		 * that out to the caller.
		 */
		public static HttpData post(String sUrl, Hashtable<String, String> ht,String user,String password) throws Exception
		{
			StringBuffer data = new StringBuffer();
			
			Enumeration<String> keys = ht.keys();		
			String key;
			while(keys.hasMoreElements()) 
			{
				key = keys.nextElement();
				data.append(URLEncoder.encode(key, "UTF-8"));
				data.append("=");
				data.append(URLEncoder.encode(ht.get(key), "UTF-8"));
				data.append("&");
			}
			return post ( sUrl, data.toString(),user,password);
		}
		
		
		/**
		 * Uses the same encoding, posted with an empty user so no Authorization header is sent.
		 */
		public static HttpData post(String sUrl, Hashtable<String, String> ht) throws Exception
		{
			StringBuffer data = new StringBuffer();
			
			Enumeration<String> keys = ht.keys();		
			String key;
			while(keys.hasMoreElements()) 
			{
				key = keys.nextElement();
				data.append(URLEncoder.encode(key, "UTF-8"));
				data.append("=");
				data.append(URLEncoder.encode(ht.get(key), "UTF-8"));
				data.append("&");
			}
			return post ( sUrl, data.toString(),"","" );
		}
				
		
		
		/**
		 * Holds the result of the post overloads: the response body text plus the response
		 * headers. Each header value is the List.toString of its values, so a single value x is
		 * stored as "[x]". cookies holds only the entry whose key is exactly "set-cookie".
		 */
		public static class HttpData
		{
		    public String content;
		    public Hashtable<String, String> headers = new Hashtable<String, String>();
		    public Hashtable<String, String> cookies = new Hashtable<String, String>();
		}
		
		/**
		 * Writes data as the request body, with optional Basic credentials, then collects headers
		 * and body. Every exception is swallowed: on failure the returned HttpData holds whatever
		 * was gathered, at worst an empty content string and empty maps. Response lines are joined
		 * without terminators.
		 */
		public static HttpData post(String sUrl, String data,String user,String password) 
		{
			StringBuffer ret = new StringBuffer();
			
			HttpData dat = new HttpData();
			
			try
			{
				URL url = new URL(sUrl);
				URLConnection conn = url.openConnection();
		
				if (!user.equals("")){
						conn.setRequestProperty("Authorization", "Basic " + new String(Base64Coder.encode((user + ":" + password).getBytes())));
				} 
				
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();
	
				// Reading the header fields completes the request, so data must be fully written
				// and flushed before this point.
				Map<String, List<String>> headers = conn.getHeaderFields();			
				Set<Map.Entry<String, List<String>>> hKeys = headers.entrySet();
				Iterator<Map.Entry<String, List<String>>> i = hKeys.iterator();
				Map.Entry<String, List<String>> m;
				while (i.hasNext()) 
				{ 
				  m = i.next();
				  dat.headers.put(m.getKey(), m.getValue().toString());
				  // The key comparison is case-sensitive, so a header reported as "Set-Cookie"
				  // does not land in cookies.
				  if ( m.getKey().equals("set-cookie") )
				  {
					  dat.cookies.put(m.getKey(), m.getValue().toString());
				  }
				}
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					ret.append(line);
				}
				wr.close();
				rd.close();
			}
			catch (Exception e) {}
			dat.content = ret.toString();
			return dat;
		}	
		
		
		/**
		 * Uploads the files with no extra form fields.
		 */
		public static HttpData post(String sUrl,  ArrayList<File> files ) {
			Hashtable<String, String> ht = new Hashtable<String, String>()  ;
			
			return post ( sUrl, ht , files );
		}			
		
		/**
		 * Builds a multipart/form-data body by hand: one part per file, named file_0, file_1 and
		 * so on in list order, then one part per parameter, then the closing delimiter. The
		 * response body keeps a CRLF after every line. All exceptions are swallowed, so a failure
		 * before the reply is read returns an HttpData with null content and empty maps.
		 */
		public static HttpData post(String sUrl, Hashtable<String, String> params, ArrayList<File> files )
		{
			HttpData ret = new HttpData();
			
			try
			{
				// Nothing escapes this boundary, so it must not occur inside any file or value.
				String boundary =  "*****************************************";
				String newLine = "\r\n";
				int maxBufferSize = 4096;
				
				HttpURLConnection con = (HttpURLConnection) new URL(sUrl).openConnection();		
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				
				for ( int i= 0; i < files.size(); i++ )
				{
					FileInputStream fis = new FileInputStream(files.get(i));
								
					dos.writeBytes("--" + boundary + newLine);
					// filename carries the file's full local path, not just its name.
					dos.writeBytes("Content-Disposition: form-data; name=\"file_" + i + "\";filename=\"" + files.get(i).getPath() + "\"" + newLine + newLine );
					
		
					// Chunk size follows available(), capped at 4096. A file with 10000 bytes
					// available is copied as 4096, 4096 and 1808 bytes; then available() is 0, and
					// the zero-length read returns 0 and ends the loop.
					int bytesAvailable = fis.available();
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					
					
					int bytesRead = fis.read(buffer, 0, bufferSize);
					
					// An empty file reads 0 at once, so its part has headers but no content.
					while (bytesRead > 0)
					{
					   dos.write(buffer, 0, bytesRead);
					   bytesAvailable = fis.available();
					   bufferSize = Math.min(bytesAvailable, maxBufferSize);   
	
					   bytesRead = fis.read(buffer, 0, bufferSize);
					}
											
	
					dos.writeBytes( newLine );
					
					fis.close();
				}
				
				Enumeration<String> keys = params.keys();
				String key;
				String val;
				
				while ( keys.hasMoreElements() )
				{
					key = keys.nextElement().toString();
					val = params.get(key);
					
					dos.writeBytes( "--" + boundary + newLine );
					// writeBytes keeps only the low byte of each char, so parameter names and
					// values pass intact only when every char is below 256.
					dos.writeBytes( "Content-Disposition: form-data;name=\"" + key + "\"" + newLine + newLine + val );
					dos.writeBytes( newLine );
				}
				// the closing delimiter ends the body, after the last part
				dos.writeBytes("--" + boundary + "--" + newLine );
				
				dos.flush();
	
				// Getting the input stream sends the buffered body and waits. Headers are
				// collected after the body has been read here.
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				ret.content = "";
				while ((line = rd.readLine()) != null) 
				{
					ret.content += line + "\r\n";
				}
	
				 
				Map<String, List<String>> headers = con.getHeaderFields();			
				Set<Map.Entry<String, List<String>>> hKeys = headers.entrySet();
				Iterator<Map.Entry<String, List<String>>> i = hKeys.iterator();
				Map.Entry<String, List<String>> m;
				while (i.hasNext()) 
				{ 
				  m = i.next();
				  ret.headers.put(m.getKey(), m.getValue().toString());
				  if ( m.getKey().equals("set-cookie") )
				  {
					  ret.cookies.put(m.getKey(), m.getValue().toString());
				  }
				}
				
				dos.close();
				rd.close();
			}
			catch (MalformedURLException ex)
			{
			}
			catch (IOException ioe)
			{
			
			}
			catch (Exception e) 
			{
			
			}
	
			return ret;
		}	
		
		
		/**
		 * Posts content as a text/plain body, with params URL-encoded into a query appended
		 * directly to strURL. The query starts with "?" only when there is at least one pair:
		 * {a:1,b:2} gives "?a=1&b=2" in enumeration order, and an empty table appends nothing.
		 */
		public static String post(String strURL, Hashtable<String,String> params, String content ) {
	
		        URL url;
		        URLConnection urlConn;
		        BufferedInputStream bis;
		        InputStream is;
		        ByteArrayBuffer baf;
		        OutputStreamWriter wr;
		        String volData;
		        try{
			        String cle;
			        String datas = "";
			        for (Enumeration<String> key = params.keys(); key.hasMoreElements();) {
			        	if (datas.equals(""))
			        		datas="?";
			        	cle = key.nextElement();
		        		datas += URLEncoder.encode(cle, "UTF-8") + "=";
		        		if (params.get(cle)!=null) {
		        			datas += URLEncoder.encode(params.get(cle), "UTF-8");
		        		}
		        		if (key.hasMoreElements()) {
		        			datas += "&";
		        		}
			        }		

	                url = new URL(strURL+datas);
		     
		                urlConn = url.openConnection();
		                
		                urlConn.addRequestProperty("Content-Type", "text/plain");
		                // This length counts the bytes of content in the default charset, the one the
		                // writer below encodes with.
		                urlConn.addRequestProperty("Content-Length", ""+  content.getBytes().length );
	               
		                // Send data
		                urlConn.setDoOutput(true);
		                wr = new OutputStreamWriter(urlConn.getOutputStream());
		      
		                wr.write(content);
		                
		                wr.flush();
		                
		                wr.close();
		
		                is = urlConn.getInputStream();
		                bis = new BufferedInputStream(is);
		                baf = new ByteArrayBuffer(255);
		                int current = 0;
		                while ((current = bis.read()) != -1){
		                        baf.append((byte)current);
		                }
		                volData = new String(baf.toByteArray());
		        }catch(IOException ioe){
		                volData = "Exception: " + ioe.getMessage();
		        }
		        return volData;
				}
		
		
		/**
		 * Sends the same request as the String overload, but the body is the Base64 text of
		 * content. Base64 output is ASCII, so in an ASCII-compatible default charset the char
		 * count equals the number of bytes written, which is what Content-Length declares.
		 */
		public static String post(String strURL, Hashtable<String,String> params, byte[] content ) {
                  
	        URL url;
	        URLConnection urlConn;
	        BufferedInputStream bis;
	        InputStream is;
	        ByteArrayBuffer baf;
	        OutputStreamWriter wr;
	        String volData;
	        try{
		        String cle;
		        String datas = "";
		        for (Enumeration<String> key = params.keys(); key.hasMoreElements();) {
		        	if (datas.equals(""))
		        		datas="?";
		        	cle = key.nextElement();
	        		datas += URLEncoder.encode(cle, "UTF-8") + "=";
	        		if (params.get(cle)!=null) {
	        			datas += URLEncoder.encode(params.get(cle), "UTF-8");
	        		}
	        		if (key.hasMoreElements()) {
	        			datas += "&";
	        		}
		        }		

            	char[] encoded = Base64Coder.encode(content);
                url = new URL(strURL+datas);
	     
	                urlConn = url.openConnection();
	                
	                urlConn.addRequestProperty("Content-Type", "text/plain");
	                urlConn.addRequestProperty("Content-Length", ""+  encoded.length );
               
	                // Send data
	                urlConn.setDoOutput(true);
	                wr = new OutputStreamWriter(urlConn.getOutputStream());
	      
	                wr.write(encoded,0,encoded.length);
	                
	                wr.flush();
	                
	                wr.close();
	
	                is = urlConn.getInputStream();
	                bis = new BufferedInputStream(is);
	                baf = new ByteArrayBuffer(255);
	                int current = 0;
	                while ((current = bis.read()) != -1){
	                        baf.append((byte)current);
	                }
	                volData = new String(baf.toByteArray());
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	        }
	        return volData;
			}
		
		/**
		 * start and end bound the progress values reported while the body is uploaded.
		 */
		public static String post(String strURL, Hashtable<String,String> params, byte[] content , ProgressListener listener,int start, int end) {
			
	        	// Uploads like the byte[] overload but writes the Base64 text in chunks and
	        	// reports progress. Fixed-length streaming mode sends the body without buffering
	        	// it whole, so the chars written must total exactly encoded.length.
	        	HttpURLConnection urlConn;
	        	
	        	String volData;
 	        try{
		        String cle;
		        String datas = "";
		        for (Enumeration<String> key = params.keys(); key.hasMoreElements();) {
		        	if (datas.equals(""))
		        		datas="?";
		        	cle = key.nextElement();
	        		datas += URLEncoder.encode(cle, "UTF-8") + "=";
	        		if (params.get(cle)!=null) {
	        			datas += URLEncoder.encode(params.get(cle), "UTF-8");
	        		}
	        		if (key.hasMoreElements()) {
	        			datas += "&";
	        		}
		        }		
            	char[] encoded = Base64Coder.encode(content);
	                urlConn = (HttpURLConnection) new URL(strURL+datas).openConnection();
	     
	                urlConn.setFixedLengthStreamingMode(encoded.length);
	                
	                urlConn.addRequestProperty("Content-Type", "text/plain");
	                urlConn.addRequestProperty("Content-Length", ""+  encoded.length );
	                
		                // Send data
		                urlConn.setDoOutput(true);
	                OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
	                // written in about 100 chunks so progress can be reported between start and end
	                int decoup = Math.max(1, encoded.length / 100); 
	                // For short bodies each chunk is one char: 50 chars give 50/100 = 0, raised to
	                // 1, so there are up to 50 writes.
	                int c = 0;
	                int diffProgress = end - start;
	                int update = 0;
	                int lastUpdate = start;
	                if (listener!=null){
	                	// start is reported once before any data is written, so a listener sees
	                	// the lower bound even for an empty body.
	                	listener.onProgress(start);
	                }
	                while (c < encoded.length) {
	                	wr.write(encoded , c, Math.min(decoup, encoded.length - c));
	                	wr.flush();
	                	c += decoup ;
	                	// Integer division keeps the value on whole steps. For example, with start
	                	// 20, end 80 and 1000 chars, each chunk is 10 chars. After 10 chars
	                	// this gives 20 + 600/1000 = 20, so no callback fires; after 20 chars it
	                	// gives 21.
	                	update = start + ((diffProgress  * c)/encoded.length );
	                	// The listener is called only when the whole-number progress changes,
	                	// never twice with the same value in a row.
	                	if( listener!=null && lastUpdate != update  ){
	                		listener.onProgress(update);
	                		lastUpdate = update;
	                	}
	                }
	                
	                wr.close();
	        }catch(IOException ioe){
	                volData = "Exception: " + ioe.getMessage();
	                return volData;
	        }
	                // The reply is read in a separate try, so a failed read still returns
	                // "Exception: " text after the upload has finished.
	                InputStream is;
	                try {
	                	is = urlConn.getInputStream();
	                	BufferedInputStream bis;
		                bis = new BufferedInputStream(is);
		                ByteArrayBuffer baf = new ByteArrayBuffer(255);
		                int current = 0;
		                while ((current = bis.read()) != -1){
		                        baf.append((byte)current);
		                }
		                volData = new String(baf.toByteArray());
	                
	                } catch(IOException ioe){
		                volData = "Exception: " + ioe.getMessage();
		            }
	        return volData;
			}
}
