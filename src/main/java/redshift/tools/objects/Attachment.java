/*
 * Holds one attachment's file name, MIME content type and raw bytes, which Mail later
 * Base64-encodes into its XML; the bytes are either read from a file path or taken from a caller's
 * array.
 */
package redshift.tools.objects;

import java.io.IOException;

import redshift.tools.xmltools;

public class Attachment {
	//Contains the attachement data
	protected String fileName; 
	protected String contentType;
	protected String completePath;
	protected byte[] datas;
	
	public Attachment(String fileName,String contentType,String completePath) throws IOException{
		this.fileName=fileName;
		this.contentType=contentType;
		this.completePath=completePath;
		this.datas=xmltools.getBytesFromFile(completePath);	
	}
	/**
	 * A null byte array is rejected with an IOException, so every attachment built here has data.
	 */
	public Attachment(String fileName,String contentType,byte[] datas) throws IOException{
		if(datas!=null){
			this.fileName=fileName;
			this.contentType=contentType;
			this.datas=datas;
		}else{throw new IOException("datas null");}	
	}
}
