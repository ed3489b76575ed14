/*
 * Serializable record of one visited page with name, parent and start and stop times, rendered as
 * a self-closing page element.
 */
package redshift.tools.objects;

import java.io.Serializable;
import java.util.Date;

public class Page implements Serializable {
	private static final long serialVersionUID = -3668681864835211121L;
	//Contains the data from a page

	private Date dateStart=new Date(0); 
	private Date dateStop=null;	
	private String name="";
	private String parent="";
	
	public Page(String name, String parent) {
		this.name=name;
		this.parent=parent;
		start();
	}

	/**
	 * Unlike the two-argument constructor, this one takes the start time from the caller.
	 */
	public Page(String name, String parent, Date dateStart) {
		this.name=name;
		this.parent=parent;
		this.dateStart=dateStart;
	}
	
	public Page(String name, String parent, Date dateStart, Date dateStop) {
		this.name=name;
		this.parent=parent;
		this.dateStart=dateStart;
		this.dateStop=dateStop;
	}
	
	public String getName() {
		return name;
	}
	
	public void start(){
		dateStart=new Date();
	}
	public void stop(){
		dateStop=new Date();
	}
	
	public String getPageStr(){
		// Rendering stops a running page, so later calls keep that stop time; e.g. a page started
		// 30 s ago and still open renders time="30" and delay="30".
		if(this.dateStop==null){this.stop();};
		long start=(new Date().getTime()-dateStart.getTime())/1000;
		long delay=(dateStop.getTime()-dateStart.getTime())/1000;
		String xml="<page name=\""+name+"\" parent=\""+parent+"\" time=\""+start+"\" delay=\""+delay+"\" />";
		return xml;
	}
}
