/*
 * Sends a map of string fields as a multipart/form-data POST over a raw socket and returns the
 * response body, updating a ProgressDialog while the body is written. postSocket adds the URL path
 * to the map and builds the body with writeContent. It then writes header and body, and reads as
 * many characters as the response's Content-Length names. Failures are returned as a string
 * starting with "Exception : " instead of being thrown.
 */
package redshift.tools;

import android.app.ProgressDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

	private final static String boundary = "------klQs877854q--";
	private final static String newLine = "\r\n";
	
	private final static String header = "POST %s HTTP/1.1\n"+
	                               "Host: %s\n"+
	                               "Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5\n"+
	                               "Accept-Language: en-us,en;q=0.5\n"+
	                               "Accept-Encoding: identity\n"+
	                               "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\n"+
	                               "Keep-Alive: 300\n"+
	                               "Connection: keep-alive\n"+
	                               "Content-Type: multipart/form-data; boundary="+boundary+"\n"+	                               
	                               "Content-Length: %s\n"+ 
	                               "\n";
	
	@SuppressWarnings("resource")
	public static String postSocket(String sUrl, Map<String, String> params ,ProgressDialog task) {
		String result = "";
		Socket sock = null ;
		BufferedReader bufferedReader = null ;
		OutputStream os = null ;
		URL httpreq = null ;
		try{
			httpreq = new URL(sUrl);
		}catch(MalformedURLException e){
			e.printStackTrace();
			return "Exception : "+e.getMessage();
		}
		// The caller's own map gains this "Path" entry, which is then sent as a form field.
		params.put("Path", httpreq.getPath());
		try {
			task.setProgress(0);
			
			byte[] datas = (writeContent(params)+newLine+newLine).getBytes();
			int dataLength = datas.length;
			
			// Always port 80 on the URL's host, whatever port the URL gives.
			sock = new Socket(httpreq.getHost(), 80);
        	sock.setKeepAlive(false);
        	os = sock.getOutputStream();
			os.write(String.format(header, httpreq.getPath(),httpreq.getHost(),""+dataLength).getBytes());
	        // ISO-8859-1 gives one char per byte, so the body is read by its Content-Length in bytes
	        bufferedReader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
	                
	        // send the body in 100 chunks (plus the remainder) to report progress
	        int decoup = dataLength/100;
	        int borne = (dataLength % 100 == 0) ? 100 : 101 ;
	        
	        int tobeWritten = decoup ;
	        for(int i = 0 ; i < borne ; i++){
	        	// The last pass writes the remainder. For 250 bytes, decoup is 2 and borne is 101,
	        	// so passes 0 to 99 write 2 bytes each and pass 100 writes 50. Below 100 bytes,
	        	// only the last pass writes anything.
	        	if(i == borne-1) tobeWritten = dataLength - (i*decoup) ;
	        	os.write(datas, (i*decoup), tobeWritten) ;
	        	task.setProgress(i);
	        }
	        os.flush();
	        
	        int contentlength = 0 ;
	        do{
	        	String s = bufferedReader.readLine();
	        	if(s == null){
	        		break ;
	        	}
	        	if(s.toLowerCase().contains("content-length")){
	        		// Takes the token after the first space, so "Content-Length: 42" gives 42;
	        		// without that header the body read is empty.
	        		contentlength = Integer.parseInt(s.split(" ")[1]);
	        	}
	        	if(s.equals("")){
	        		break ;
	        	}
	        }while(true);
	        StringBuffer buff = new StringBuffer();
	        for(int i = 0 ; i < contentlength ; i++){
	        	int c = bufferedReader.read() ;
	        	if(c == -1){
	        		break ;
	        	}
	        	buff.append((char)c);
	        }
	        // Turns each char back into its byte, then decodes with the platform default charset.
	        result = new String(buff.toString().getBytes("ISO-8859-1"));
		}catch(Exception e){
			result = "Exception : "+e.getMessage();
		}finally {
			if(os != null)
			try {
				os.close();
			} catch (Exception ignore) {
			}
			if (bufferedReader != null){
				try{
					bufferedReader.close();
				}catch(Exception ignore){
				}
			}
			if(sock != null){
				try {
					sock.close();
				} catch (Exception ignore) {
				}
			}
			
	    }
		// Runs after success or a caught exception; only the malformed-URL return skips it.
		task.setProgress(100);
		task.dismiss();
		return result;
	}
	
	private static String writeContent(Map<String, String> params){
		StringBuffer buf = new StringBuffer();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String val = params.get(key);
			buf.append("--").append(boundary).append(newLine);
			buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(newLine).append(newLine).append(val).append(newLine);
			
		}
		buf.append("--").append(boundary).append("--").append(newLine);
		return buf.toString();
	}
}
