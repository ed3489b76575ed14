/*
 * Serializable record of one reported exception that renders itself as an XML exception element,
 * with the message and stack trace in CDATA sections.
 */
package redshift.tools.objects;

import java.io.Serializable;
import java.util.Date;

public class CamException implements Serializable {
	private static final long serialVersionUID = -4800515486295819197L;
	//Contains the data from a exception
	protected String id;
	protected int level;
	protected Date time;
	protected String message;
	protected String stacktrace;
	protected String ApplicationVersion;
	protected String idSession;
	
	public CamException(String id, int level, Date d, String message, String stacktrace, String ApplicationVersion, String idSession) {
		this.id=id;
		this.level=level;
		// A null date stamps the record with its construction time.
		if(d==null){
			time=new Date();
		}else{
			time=d;
		}
		this.message=message;
		this.stacktrace=stacktrace;
		this.ApplicationVersion=ApplicationVersion;
		this.idSession=idSession;
	}
	
	public String getExceptionStr() {
		String XML="<exception id=\""+id+"\" ";
		XML+="level=\""+level+"\" ";
		// time is the record's age in whole seconds at render time, e.g. a record made 90.5 s
		// earlier gives 90.
		XML+="time=\""+((new Date()).getTime()-time.getTime())/1000+"\" ";
		// idsession is written only when it is non-null and non-empty.
		if(!((idSession==null)||idSession.isEmpty())){XML+="idsession=\""+idSession+"\" ";}
		XML+="version=\""+ApplicationVersion+"\" ";
		XML+=">";
		XML+="	<message><![CDATA["+message+"]]></message>";
		XML+="	<stacktrace><![CDATA["+stacktrace+"]]></stacktrace>";
		XML+="</exception>";
		return XML;
	}
}
