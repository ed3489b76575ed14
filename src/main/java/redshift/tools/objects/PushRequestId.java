/*
 * Serializable wrapper around the id of an opened push notification, rendered as a
 * PUSHNOTIFICATIONOPEN action. writePushRequestId appends it to a file and writes the stream
 * header only when the file does not yet exist, using AppendableObjectOutputStream otherwise.
 * readPushRequestIds reads the records back in write order.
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
import java.util.List;

import redshift.tools.xmltools;

public class PushRequestId implements Serializable {
	private static final long serialVersionUID = 5982303177194575438L;
	//Contains the id of an opened push notification

	private long id;
	
	public PushRequestId(long id) {
		this.id=id;
	}
	public long getId() {
		return id;
	}
	
	public String getPushRequestIdStr() {
		String XML="";
		XML+="<action name=\"PUSHNOTIFICATIONOPEN\">";
		XML+="<param name=\"push\">"+id+"</param>";
	    XML+="</action>";
	    return XML;
	}
	
	public static void writePushRequestId(PushRequestId p,String fileName){
		xmltools.WriteFile(fileName, serialize(p,(new File(fileName)).exists()? false: true));
	}

	private static byte[] serialize(PushRequestId p, boolean newFile) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream stream;
	    byte[] bs=null;
		try {
			// A new file needs the stream header; a second header in mid-stream would keep a
			// single ObjectInputStream from reading the later records.
			if(newFile){
				stream = new ObjectOutputStream(bos);
			}else{
				stream = new AppendableObjectOutputStream(bos);
			}
			stream.writeObject(p);
			stream.close();
			// On IOException bs stays null and null is returned.
			bs=bos.toByteArray();
		} catch (IOException ex) {
		}
		return bs;				
	}

	public static List<PushRequestId> readPushRequestIds(String FileName) { 
		List<PushRequestId> pushRequestIds= new ArrayList<>();
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(FileName));
			boolean read=true;
			while(read){
				// The loop ends only through the exception thrown at end of file, which is caught,
				// so all records read up to that point are returned.
				Object object = in.readObject();
				if(object!=null){
					pushRequestIds.add((PushRequestId) object);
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
		return pushRequestIds;
	}
}
