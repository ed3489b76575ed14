/*
 * Serializable list of visited pages plus phone, session and version identifiers, rendered as a
 * nav element containing page elements. writeNavigation stamps the identifiers onto the object and
 * appends it to a file, writing the stream header only once, and readNavigation reads the stored
 * objects back. getUnclosedNavigationStr renders them with the stored identifiers, while
 * getNavigationStr takes phone and version from its caller.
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

import redshift.tools.Cam;
import redshift.tools.xmltools;

public class Navigation implements Serializable {
	private static final long serialVersionUID = -3668681864835211121L;
	//Contains the data from a Navigation

	private List<Page> pages; 
	private String idPhone;
	private String sessionId;
	private String version;
	public Cam.Status status;
	
	public Navigation() {}
	
	public int size(){
		// The page list is created on the first addPage, so zero is returned before any page is
		// added.
		return pages == null ? 0 : pages.size();
	}
	
	public void addPage(Page p){
		if(pages == null)pages = new ArrayList<Page>();
		pages.add(p);
	}
	
	public String getNavigationStr(String idPhone, String version){
		String xml="";
		// With no pages the result is an empty string rather than an empty nav element.
		if(pages!=null && pages.size()>0){
			xml="<nav phone=\""+idPhone+"\" version=\""+version+"\">";
			for(Page p:pages){
				xml+=p.getPageStr();
			}
			xml+="</nav>";
		}
		return xml;
	}
	
	public String getUnclosedNavigationStr(){
		String xml="";
		if(pages!=null && pages.size()>0){
			xml="<nav id_session=\""+sessionId+"\" phone=\""+idPhone+"\" version=\""+version+"\">";
			for(Page p:pages){
				xml+=p.getPageStr();
			}
			xml+="</nav>";
		}
		return xml;
	}
	
	public static void writeNavigation(Navigation nav,String fileName, String sessionId, String idPhone, String version){
		// An empty navigation is not written, and its identifiers are left unchanged.
		if(nav.pages!=null && nav.pages.size()>0){
			nav.sessionId=sessionId;
			nav.version=version;
			nav.idPhone=idPhone;
			xmltools.WriteFile(fileName, serialize(nav,(new File(fileName)).exists()? false: true));
		}
	}

	private static byte[] serialize(Navigation navigation, boolean newFile) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream stream;
	    byte[] bs=null;
		try {
			if(newFile){
				stream = new ObjectOutputStream(bos);
			}else{
				stream = new AppendableObjectOutputStream(bos);
			}
			stream.writeObject(navigation);
			stream.close();
			bs=bos.toByteArray();
		} catch (IOException ex) {
		}
		return bs;				
	}
	
	public static List<Navigation> readNavigation(String FileName) { 
		List<Navigation> navigations= new ArrayList<>();
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(FileName));
			boolean read=true;
			while(read){
				// Reading stops at the exception raised at end of file, which is caught, so the
				// objects read before it are returned.
				Object object = in.readObject();
				if(object!=null){
					navigations.add((Navigation) object);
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
		return navigations;
	}
}
