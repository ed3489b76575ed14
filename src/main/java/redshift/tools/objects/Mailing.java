/*
 * Mailing action with a numeric id and optional key, rendered as a MAILING action element for a
 * given phone id.
 */
package redshift.tools.objects;

import redshift.tools.Cam;

public class Mailing {
	//Contains the data from a mailing
	private int id;
	private String name;
	private String key;
	public Cam.Status status;
	
	public Mailing(String id,String nameM) {
		this.id=Integer.parseInt(id);
		this.name=nameM;
	}
	
	public Mailing(String id, String nameM, String key) {
		this.id=Integer.parseInt(id);
		this.name=nameM;
		this.key=key;
	}

	public void setKey(String key){
		this.key=key;
	}

	public int getId() {
		return id;
	}
	
	public String getMailingStr(Cam.REGISTERING_TYPE registering_type, String phone_id) {
		String XML="";
		XML+="<action name=\"MAILING\" id=\""+this.id+"\" "+ " phoneid=\""+phone_id+"\">";
	    // An UNREGISTER registering type adds an unsubscribe parameter.
	    if(registering_type.equals(Cam.REGISTERING_TYPE.UNREGISTER)){
	    	XML+="<param name=\"unsubscribe\"/>";
	    }
		// The key is added as plain text rather than CDATA, and only when it is non-null.
		if(key!=null) XML+="<param name=\"key\">"+key+"</param>";
	    XML+="</action>";
	    return XML;
	}
}
