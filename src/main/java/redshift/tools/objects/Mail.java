/*
 * Mail action with a numeric id, a name, optional string parameters and optional attachments,
 * rendered by getMailStr as an action element named MAIL. The parameter table and attachment list
 * are created on first add.
 */
package redshift.tools.objects;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import redshift.tools.Base64Coder;
import redshift.tools.Cam;

public class Mail {
	//Contains the data from a mail
	private int id;
	private String name;
	private Hashtable<String, String> params;
	private List<Attachment> attachments;
	public Cam.Status status;
	public Mail(String id,String name) {
		// Integer.parseInt throws NumberFormatException when id is not a decimal integer.
		this.id=Integer.parseInt(id);
		this.name=name;
	}
	public Mail(String id,String name,Hashtable<String, String> params) {
		this.id=Integer.parseInt(id);
		this.name=name;
		this.params=params;
	}
	
	public void addAttachement(Attachment attachment){
		if(attachments==null)attachments=new ArrayList<Attachment>();
		attachments.add(attachment);
	}
	
	public void addParams(String paramName, String paramValue){
		if(params==null){params=new Hashtable<String, String>();}
		params.put(paramName, paramValue);
	}
	
	public int getId() {
		return id;
	}
	
	public String getMailStr() {
		int size;
		String XML="";
	    XML+="<action name=\"MAIL\" id=\""+this.id+"\">";
		if(params!=null && !params.isEmpty()){
			// Hashtable key enumeration does not follow insertion order, so params may appear in
			// any order.
			Enumeration<String> key = params.keys();
	        while (key.hasMoreElements()) {
	            String cle = key.nextElement();
	            if(params.get(cle)!=null){
	            	XML+="<param name=\""+cle+"\"><![CDATA["+params.get(cle)+"]]></param>";
	            }else{
	            	XML+="<param name=\""+cle+"\"><![CDATA[]]></param>";
	            }
	        }
		}
		if(attachments!=null){
			size=attachments.size();
		    for (int i=0;i<size;i++){
		    	XML+="<boundary filename=\""+attachments.get(i).fileName+"\" contenttype=\""+attachments.get(i).contentType+"\">";
		    	// Each attachment's bytes are Base64-encoded into a CDATA section, one boundary
		    	// element per attachment in list order.
		    	XML+="<![CDATA["+new String(Base64Coder.encode(attachments.get(i).datas))+"]]>";
		    	XML+="</boundary>";
		    }
		}
	    XML+="</action>";
	    return XML;
	}
}
