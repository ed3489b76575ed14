/*
 * Parses an XML string into notification objects with a SAX handler. Each outermost notification
 * element starts a Notification whose level, format and date come from its attributes. The
 * handler's depth counter decides which child elements are captured, and character data is
 * buffered between their start and end tags. At each end tag the buffer is URL-decoded into title,
 * message, button, command, a parameter or, for the custom format, content. The list is returned
 * after the whole document is parsed, or null if parsing fails.
 */
package redshift.tools.objects;

import java.io.CharArrayReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Notification {

	public enum Format {
		custom,
		popup,
		command
	}
	
	//Contains the data from a notification
	public int level;
	public Format format;
	public String date;
	public String title;
	public String message;
	public String button;
	public String command;
	// params contient une liste des paramètres de notification
	public List<String[]> params;
	public String content;
	
	public static List<Notification> getStringXMLtoNotification(String datas) {
		List<Notification> result;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// external entities are not resolved when the parser supports turning them off
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			class userHandler extends DefaultHandler  {
				/**
				 * Notification nesting depth: -1 outside, 0 inside an outermost notification; only
				 * children at depth 0 are captured.
				 */
				private int inNotification=-1;
				Notification notification;
				List<Notification> notifications= new ArrayList<Notification>();
				private StringBuffer characters;
				private String[] param;
				private boolean rememberCharacters;

				public List<Notification> getNotifications() {
					return notifications;
				}
				
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					try {
						if(localName.equals("notification")) {
							if(inNotification < 0) {
								// start a new notification
								notification= new Notification();
								notification.level= Integer.parseInt(atts.getValue("level"));
								// Any format other than custom or popup becomes command.
								notification.format=atts.getValue("format").equals("custom") ? Format.custom : (atts.getValue("format").equals("popup") ? Format.popup : Format.command);
								notification.date=atts.getValue("date");
								rememberCharacters=true;
							}
							inNotification++;
						} else if(inNotification==0 && notification.format.equals(Format.custom)) {
							characters=null;
							rememberCharacters=true;
						} else if(inNotification==0 && (localName.equals("title") || localName.equals("message") || localName.equals("button") || localName.equals("command"))) {
							characters=null;
							rememberCharacters=true;
						} else if(inNotification==0 && localName.equals("parameter")) {
							characters=null;
							rememberCharacters=true;
							// The parameter name is read now; its value is filled in at the end
							// tag.
							param= new String[] { atts.getValue("name"), null };
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if(localName.equals("notification")) {
						inNotification--;
						if(inNotification<0) {
							if(notification.format.equals(Format.custom) && characters != null) {
								// The single-argument URLDecoder.decode uses the platform default
								// charset and turns '+' into a space.
								notification.content=URLDecoder.decode(characters.toString());
								characters=null;
							}
							notifications.add(notification);
						}
					} else if(inNotification==0 && localName.equals("title")) {
						if(characters != null) {
							notification.title=URLDecoder.decode(characters.toString());
							characters=null;
						}
						rememberCharacters=false;
					} else if(inNotification==0 && localName.equals("message")) {
						if(characters != null) {
							notification.message=URLDecoder.decode(characters.toString());
							characters=null;
						}
						rememberCharacters=false;
					} else if(inNotification==0 && localName.equals("button")) {
						if(characters != null) {
							notification.button=URLDecoder.decode(characters.toString());
							characters=null;
						}
						rememberCharacters=false;
					} else if(inNotification==0 && localName.equals("command")) {
						if(characters != null) {
							notification.command=URLDecoder.decode(characters.toString());
							characters=null;
						}
						rememberCharacters=false;
					} else if(inNotification==0 && localName.equals("parameter")) {
						// A parameter with no text is not added to params.
						if(characters != null) {
							if(notification.params==null) {
								notification.params= new ArrayList<String[]>();
							}
							param[1]=URLDecoder.decode(characters.toString());
							notification.params.add(param);
							characters=null;
						}
						rememberCharacters=false;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// SAX may deliver one text node across several calls, so the chunks are
					// appended into one buffer.
					if(rememberCharacters) {
						if(characters==null) {
							characters=new StringBuffer(new String(ch, start, length));
						} else {
							characters.append(new String(ch, start, length));
						}
					}
				}
			}
			userHandler gestionnaire =new userHandler();
			xr.setContentHandler(gestionnaire);
			Reader in=new CharArrayReader(datas.toCharArray());
			xr.parse(new InputSource(in));
			result = gestionnaire.getNotifications();
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
}
