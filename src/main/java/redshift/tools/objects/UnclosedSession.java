/*
 * Serializable record of a session id and its creation time, appended to a file and later turned
 * into a CLOSE action for that session. writeUnclosedSession writes the stream header only for a
 * new file and uses AppendableObjectOutputStream for later records. readUnclosedSession reads all
 * records back in order.
 */
package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redshift.tools.Cam;
import redshift.tools.xmltools;

public class UnclosedSession implements Serializable {
	private static final long serialVersionUID = -9198043113740573236L;
	//Contains the data from an unclosed session

	private String sessionId;
	private Date date;
	
	public UnclosedSession(String sessionId){
		this.sessionId=sessionId;
		date=new Date();
	}


	public String getUnclosedSessionStr(){
		// Age in whole seconds since construction, truncated to int.
		int time=(int) ((new Date().getTime()-date.getTime())/1000);
		// Records at least Cam.delayConserv seconds old render as an empty string; e.g. if that
		// value were 60, a record 40 s old gives a CLOSE action with time="40" and one 60 s old
		// gives nothing.
		return time<Cam.delayConserv ? "<action name=\"CLOSE\" sessionid=\""+sessionId+"\" time=\""+time+"\" />" : "";
	}
	
	public static void writeUnclosedSession(UnclosedSession u,String fileName){
		xmltools.WriteFile(fileName, serialize(u,(new File(fileName)).exists()? false: true));
	}

	private static byte[] serialize(UnclosedSession unclosedSession, boolean newFile) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream stream;
	    byte[] bs=null;
		try {
			if(newFile){
				stream = new ObjectOutputStream(bos);
			}else{
				stream = new AppendableObjectOutputStream(bos);
			}
			stream.writeObject(unclosedSession);
			stream.close();
			// On IOException bs stays null and null is returned.
			bs=bos.toByteArray();
		} catch (IOException ex) {
		}
		return bs;
	}

	public static List<UnclosedSession> readUnclosedSession(String FileName) { 
		List<UnclosedSession> unclosedSessions= new ArrayList<>();
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(FileName));
			boolean read=true;
			while(read){
				// Reading ends at the end-of-file exception, which is caught, so records read so
				// far are returned; a missing or unreadable file yields an empty list.
				Object object = in.readObject();
				if(object!=null){
					unclosedSessions.add((UnclosedSession) object);
				}else{
					read=false;	
				}
			}
		}catch (ClassNotFoundException | IOException e) {
		}finally{
			try{
				if(in!=null) in.close();
			}catch (IOException e) {
			}
		}
		return unclosedSessions;
	}
			

}
