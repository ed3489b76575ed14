/*
 * Serializable event record with a start time, optional stop time, hit counter and optional key,
 * rendered as an XML event element. Events are stored by appending serialized objects to one file.
 * writeEvent uses a header-writing stream for a new file and AppendableObjectOutputStream, which
 * writes no header, for an existing one. The file therefore holds a single stream header followed
 * by object records, which readEvents reads back in write order.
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

public class Event implements Serializable {
	private static final long serialVersionUID = 2120213674362121142L;
	//Contains the data from a event
	public Cam.Status status; 
	private Date dateStart=new Date(0); 
	private Date dateStop=null; 
	private String cle="";
	protected int comteurHit=1; 
	protected int id;
	
	public Event(int id) {
		this.id=id;
		this.dateStart=new Date();
	}
	
	public Event(int id,String cle) {
		this.id=id;
		this.dateStart=new Date();
		this.cle=cle;
	}

	public Event(int id,Date dateStart,Date dateStop,String cle,int comteurHit) {
		this.id=id;
		this.dateStart=dateStart;
		this.dateStop=dateStop;
		this.cle=cle;
		this.comteurHit=comteurHit;
	}
	
	public void start() {
		this.dateStart=new Date();
	}
	
	public void stop() {
		// Only the first stop is recorded; later calls keep the original stop time.
		if(dateStop==null){
			this.dateStop=new Date();
		}
	}

	public void hit() {
		comteurHit++;
	}

	public void setKey(String key) {
		this.cle=key;
	}
	
	public void setHit(int hit) {
		this.comteurHit=hit;
	}
	public int getId() {
		return id;
	}
	
	public String getEventStr() {
		String XML="<event id=\""+id+"\" ";
		// time is seconds since start at render time; delai is seconds from start to stop and
		// appears only after stop().
		XML+="time=\""+((new Date()).getTime()-dateStart.getTime())/1000+"\" ";
		if(dateStop!=null){XML+="delai=\""+((dateStop.getTime()-dateStart.getTime())/1000)+"\" ";}
		XML+="hit=\""+comteurHit+"\" ";
		XML+=">";
		if(cle!=null && !cle.isEmpty()){XML+="<cle><![CDATA["+cle+"]]></cle>";}
		XML+="</event>";
		return XML;
	}
	
	public static void writeEvent(Event e,String fileName){
		// The file's existence is checked before writing, so only the first record gets a stream
		// header.
		xmltools.WriteFile(fileName, serialize(e,(new File(fileName)).exists()? false: true));
	}

	private static byte[] serialize(Event e, boolean newFile) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream stream;
	    byte[] bs=null;
		try {
			if(newFile){
				stream = new ObjectOutputStream(bos);
			}else{
				stream = new AppendableObjectOutputStream(bos);
			}
			stream.writeObject(e);
			stream.close();
			// On IOException bs stays null and null is returned.
			bs=bos.toByteArray();
		} catch (IOException ex) {
		}
		return bs;				
	}
	
	public static List<Event> readEvents(String FileName) { 
		List<Event> events= new ArrayList<>();
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(FileName));
			boolean read=true;
			// The loop ends when readObject throws at end of file, which is caught, so the events
			// read so far are returned; a file that cannot be opened yields an empty list.
			while(read){
				Object object = in.readObject();
				if(object!=null){
					events.add((Event) object);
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
		return events;
	}
}
