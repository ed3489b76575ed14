/*
 * Describes one queued file download: source url, target filename and path, a priority and an
 * order value, plus a listener, a tag and status flags that callers set and read. compare and
 * compareTo share one sort rule: higher priority comes first, and equal priorities fall back to
 * ascending order.
 */
package com.zenrevan.mobileyes.objects;

import com.zenrevan.mobileyes.service.DownloaderService;

import java.util.Comparator;

public class Download implements Comparator<Download>, Comparable<Object> {

	public String url;
	public String filename;
	public String path;
	public int priority;
	/**
	 * Tie-breaker among downloads of equal priority; a lower value sorts earlier.
	 */
	public int order;
	public String http_accept;
	public String user_agent;
	/**
	 * The interrupt and finished flags only record state; nothing here acts on them.
	 */
	private boolean isInterrupted;
	public DownloaderService.DownloadListener downloadListener;
	private Object tag;
	private Exception exception;
	private boolean isFinished=false;

	/**
	 * Constructors without a priority argument leave it at 0.
	 */
	public Download(String url, String filename, String path) {
		this.url = url;
		this.filename = filename;
		this.path = path;
	}

	public Download(String url, String filename, String path, int priority) {
		this.url = url;
		this.filename = filename;
		this.path = path;
		this.priority = priority;
	}

	public Download(String url, String filename, String path, int priority, DownloaderService.DownloadListener downloadListener) {
		this.url = url;
		this.filename = filename;
		this.path = path;
		this.priority = priority;
		this.downloadListener = downloadListener;
	}

	public Download(String url, String filename, String path, DownloaderService.DownloadListener downloadListener) {
		this.url = url;
		this.filename = filename;
		this.path = path;
		this.downloadListener = downloadListener;
	}

	public void interrupt(){
		this.isInterrupted=true;
	}

	public boolean isInterrupted(){
		return isInterrupted;
	}
	
	public void setDownloadListener(DownloaderService.DownloadListener downloadListener){
		this.downloadListener=downloadListener;
	}
	
	public void setTag(Object tag){
		this.tag=tag;
	}
	
	public Object getTag(){
		return tag;
	}
	
	public void setException(Exception exception){
		this.exception=exception;
	}
	
	public Exception getException(){
		return exception;
	}
	
	public void setFinished(){
		isFinished=true;
	}
	
	public boolean isFinished(){
		return isFinished;
	}

	@Override
	public int compare(Download lhs, Download rhs) {
		// For example, lhs priority 2 and rhs priority 5 gives 5-2=3, so rhs sorts first. Equal
		// priorities with orders 3 and 7 give 3-7=-4, so lhs sorts first.
		if(rhs.priority-lhs.priority==0){
			return lhs.order-rhs.order;
		}else{
			return rhs.priority-lhs.priority;
		}
	}

	@Override
	public boolean equals(Object o){
		if(o instanceof Download){
			Download d=(Download)o;
			// Equality ignores priority, order and state, so two entries for the same file match
			// even with different priorities.
			return url.equals(d.url)&&filename.equals(d.filename)&&path.equals(d.path);
		}
		return false;
	}

	@Override
	public int compareTo(Object another) {
		// Passing anything other than a Download throws ClassCastException here.
		Download d=(Download)another;
		if(d.priority-priority==0){
			if(order>d.order){
				return 1;
			}else if(order<d.order){
				return -1;
			}else{
				return 0;
			}
		}else{
			if(d.priority>priority){
				return 1;
			}else if(d.priority<priority){
				return -1;
			}else{
				return 0;
			}
		}
	}
}
