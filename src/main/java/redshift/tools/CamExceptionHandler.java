/*
 * Saves each uncaught exception as a serialized CamException in a file, then hands it to the
 * handler that was the default when this one was built. purge reads all saved records on a
 * background thread and sends them through Cam.fireExceptions, deleting the file once that call
 * succeeds.
 */
package redshift.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redshift.tools.objects.AppendableObjectOutputStream;
import redshift.tools.objects.CamException;

public class CamExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Captured at construction, so it holds whichever handler was the default at that moment.
	 */
	private Thread.UncaughtExceptionHandler UEH = Thread.getDefaultUncaughtExceptionHandler();
	private Cam cam;
	private String version ;
	String fileName;
	
	public CamExceptionHandler(Cam cam, String fileName){
		this.cam = cam;
		this.version = cam.get_version();
		this.fileName = fileName;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try{
			String stackTraceStr = "";
			StackTraceElement [] stacktrace = e.getStackTrace();
	        for(StackTraceElement s:stacktrace)
	        	stackTraceStr += s.toString() + "\r\n";
	        
	        String idSession = cam.get_sessionId();
			String message = e.getClass().toString() + ": " + e.getMessage();
			String s = e.getCause() == null?"":e.getCause().toString();
			
			CamException exception = new CamException(s, 0, new Date(), message, stackTraceStr, version, idSession);
			
			writeException(exception, fileName);
			purge();
			
			UEH.uncaughtException(t, e);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void purge(){
		new Thread(new Runnable() {
	         public void run() {
	           
	     		if(new File(fileName).exists()){
	     			try{ 
	     				// The file is deleted only when fireExceptions returns true, so unsent
	     				// records wait for the next purge; an OutOfMemoryError drops the file
	     				// instead.
	     				if (cam.fireExceptions(deserialize(fileName)))
	     					new File(fileName).delete();
	     			}catch(OutOfMemoryError ex){
	     				new File(fileName).delete();
	     			}
	     		}
	         }
	       }).start();
	}
	
	protected static void writeException(CamException c, String fileName){
		// A stream header is written only when the file does not exist yet. deserialize reads the
		// whole file through one ObjectInputStream, which expects a single header at the start.
		xmltools.WriteFile(fileName, serialize(c, ! new File(fileName).exists()));
	}
		
	protected static byte[] serialize(CamException c, boolean writeHeaders) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			if(writeHeaders)
			    out = new ObjectOutputStream(bos);
			else
				out = new AppendableObjectOutputStream(bos);
			out.writeObject(c);
			out.close();
			return bos.toByteArray();
		} catch (IOException ioe) {
			Log.e("serialize CamException", "error", ioe);
		}
		return null;
	}

	protected static List<CamException> deserialize(String FileName){
		List<CamException> exceptions = new ArrayList<CamException>(); 
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream (new FileInputStream (FileName));
			boolean read = true;
			// Ends on a null object or on the IOException at end of file; records read before a
			// failure are still returned.
			while(read){
				Object object;
				object = in.readObject();
				if (object != null)
					exceptions.add((CamException) object);
				else
					read = false;
			}
		} catch(ClassNotFoundException cnfe) {
			Log.e("deserialize CamException", "class not found error", cnfe);
		} catch (IOException e) {
			// end of file reached
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
		}
		return exceptions;
	}
}
