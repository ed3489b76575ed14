/*
 * Talks XML-RPC over HTTP to a login service. connect first fetches a CSRF token, then posts the
 * login call with that token and parses the reply into the given Compte, which holds the session
 * id, validity flag and cookies. Download sends each call, attaches the cookies stored in the
 * Compte and stores any Set-Cookie from the reply back into it, so all calls share session state
 * through that object. Network failures are not thrown but returned as text starting with
 * "Exception: ", which the SAX parsers reject, leaving their outputs unset. The service address is
 * read from CamHandlerService under url_connexion_v2, with a built-in default.
 */
package fr.sysato.utils;

import android.content.Context;

import fr.sysato.models.Compte;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import redshift.service.CamHandlerService;
import redshift.tools.webtools;

public class XmlRpc {

	private static final String XMLRPC_LOGOUT = "mobile_user.logout";
	private static final String XMLRPC_LOGIN = "mobile_user.mobile_custom_login";
	private static final String XMLRPC_TOKEN = "mobile_user.token";
	private static final String XMLRPC_DEFAULT_URL = "https://www.news.example/mobile_services/xmlrpc";

	/**
	 * Extracts a faultString member from a fault reply: group 2 is the text of the following
	 * string value, and the lazy .*? stops at the first closing string tag.
	 */
	private static Pattern error_patern = Pattern.compile("<name>faultString</name>([^<]*)<value><string>(.*?)</string></value>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * Returns null on success or when no fault text is found, otherwise the server's fault
	 * message. The token call must come first because its value is sent as X-CSRF-Token on the
	 * login call.
	 */
	public static String connect(Context context, Compte compte, String login, String password){
		String url = CamHandlerService.getCamInstance(context).get("url_connexion_v2",XMLRPC_DEFAULT_URL);

		String tokenReq = constructXml(XMLRPC_TOKEN);
		String tokenResult = Download(url, tokenReq, null, compte);
		String token = parseToken(tokenResult);

		String log = constructXml(XMLRPC_LOGIN, login, password);
		String loginResult = Download(url, log, token, compte);
		compte.clean(); //on efface le compte avant
		parse(compte, loginResult);
		// parse sets isLoginValid only from an abonnee member; credentials are copied and saved
		// only when that flag is true.
		if (compte.isLoginValid) { //si on valide la connexion on sauvegarde le user
			compte.email = login;
			compte.password = password;
			compte.save(context); 
		} 
		else { //sinon on verifie si une erreur est presente
			Matcher m = error_patern.matcher(loginResult);
			if (m.find()) {				
				return m.group(2);
			}
		}
		return null;
	}

	/**
	 * Sends the logout call without a CSRF token, lets parse update the Compte, and erases the
	 * stored account whether or not the server reports a fault, then returns any fault message.
	 */
	public static String disconnect(Context context, Compte compte){
		String url = CamHandlerService.getCamInstance(context).get("url_connexion_v2",XMLRPC_DEFAULT_URL);

		String log = constructXml(XMLRPC_LOGOUT, compte.sessionId);
		String loginResult = Download(url, log, null, compte);
		parse(compte, loginResult);
		compte.erase(context);

		Matcher m = error_patern.matcher(loginResult);
		if (m.find()) {				
			return m.group(2);
		}
		return null;
	}

	/**
	 * Wraps each parameter as a string value. & is escaped first so that the entities produced for
	 * < and > are not escaped again; for example "a<b" becomes a&lt;b. A null parameter is written
	 * as the literal text null.
	 */
	private static String constructXml(String method, String... params){
		String XML = "<?xml version=\"1.0\"?><methodCall>" +
				"  <methodName>"+method+"</methodName>" +
				"  <params>";
		for (String p : params) {
			// echappement des caracteres speciaux XML
			String escaped = p == null ? null : p.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			XML += "    <param>" +
					"        <value><string>"+escaped+"</string></value>" +
					"    </param>";
		}
		XML += "  </params>" +
				"</methodCall>";
		return XML;		
	}

	/**
	 * The English locale lets day and month names in expires attributes parse whatever the device
	 * language is.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	/**
	 * Builds the Cookie header from the Compte's stored cookies, joining each attribute pair
	 * except domain, path and expires as key=value with ';'. A stored cookie SESS=abc; path=/
	 * holds SESS→abc and path→/, which gives SESS=abc. An expires value in the past stops the scan
	 * of that cookie's remaining pairs, and expiry dates that cannot be parsed are ignored.
	 * HashMap order decides the pair order. Returns an empty string when there are no cookies.
	 */
	public static String getCookie(Compte compte){
		if(compte == null)				
			throw new java.lang.NullPointerException();			
		String cookie = "";
		HashMap<String, HashMap<String, String>> list = compte.getCookies();
		if (list != null) {
			Iterator<Map.Entry<String, HashMap<String, String>>> iterator = list.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, HashMap<String, String>> map = (Map.Entry<String, HashMap<String, String>>) iterator.next();
				Iterator<Map.Entry<String, String>> iter = map.getValue().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>)iter.next();
					if(pairs.getKey().toLowerCase().equals("expires")){
						try {
							if(sdf.parse(pairs.getValue()).compareTo(new Date())<0){									
								break;
							}
						} catch (ParseException e) {}
					} else if(!pairs.getKey().toLowerCase().equals("domain") && !pairs.getKey().toLowerCase().equals("path")){
						cookie += (cookie.equals("") ? "" : ";") +pairs.getKey()+"="+pairs.getValue();
					}			
				}
			}
		}
		return cookie;			
	}

	// Télécharger le contenu d'un flux  -- 
	public static String Download(	String strURL,	String params,
			String token,			Compte compte
			){
		// HttpURLConnection et flux
		HttpURLConnection urlConn = null;
		InputStream is = null; BufferedInputStream bis = null;
		// Posts params as the body and returns the full response body as a string; any IOException
		// is returned as "Exception: " plus its message instead of being thrown. Headers are read
		// before the body, so a Set-Cookie is stored even if the body read fails afterwards.
		try {
			urlConn = (HttpURLConnection) (new URL(strURL)).openConnection();
			// Envoyer un header 'Content-Type: text/xml' (XML-RPC)
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("Content-Type", "text/xml");

			// Asks the server to close the connection after this exchange instead of keeping it
			// alive.
			urlConn.setRequestProperty("Connection", "close");

			// Avant toute action, timeout de connexion
			// Timeout de lecture d'un flux une fois connecté
			urlConn.setConnectTimeout(5000);
			// Connecting and reading each time out after 5000 ms; a timeout surfaces as the
			// "Exception: " text.
			urlConn.setReadTimeout(5000);

			String daCookie = getCookie(compte);
			if (daCookie != null){
				// getCookie never returns null, so this header is sent even when its value is
				// empty.
				urlConn.setRequestProperty("COOKIE", daCookie); 
			}

			if (token != null){
				// Only the login call passes a token; the token and logout calls send none.
				urlConn.setRequestProperty("X-CSRF-Token", token);
			}


			// Flux d'envoi de données
			if (params != null && ! params.equals("")) {
				OutputStreamWriter wr1 = new OutputStreamWriter(urlConn.getOutputStream());

				// Written in the platform default charset, followed by two CRLFs.
				wr1.write(params + "\r\n\r\n");
				wr1.flush(); wr1.close();
			}
		} catch (IOException ioe) {
			return "Exception: " + ioe.getMessage();
		}

		try {
			// Renseigner le dataobject
			webtools.HttpData dat = new webtools.HttpData();

			// The status line comes back under a null key, which is stored below under the empty
			// string.
			Map<String, List<String>> headers = urlConn.getHeaderFields();
			if (headers != null) {
				Iterator<Map.Entry<String, List<String>>> i = headers.entrySet().iterator();
				for( ; i.hasNext(); ){
					Map.Entry<String, List<String>> m =
							(Map.Entry<String, List<String>>) i.next();
					dat.headers.put(m.getKey() != null ? m.getKey() : "", m.getValue().toString() );

					if(m.getKey() != null && m.getKey().toLowerCase().equals("set-cookie") && m.getValue().size() != 0){
						String cookie = m.getValue().get(0);
						// Only the first Set-Cookie value is used. Splitting on = and ; pairs
						// tokens by position, so SESS=abc; path=/ gives SESS, abc, path, / and the
						// map SESS→abc, path→/, with keys trimmed and values not. A lone trailing
						// flag such as Secure has no partner and is dropped.
						String[] items = cookie.split("[=;]");
						HashMap<String,String> hash = new HashMap<String,String>();
						for(int z = 0; z<items.length; z+=2 ){
							if(items.length > z+1){
								hash.put(items[z].trim(), items[z+1]);
							}
						}
						if(items.length >= 2){
							// The cookie is stored under its first token, its name, only when at
							// least one name/value pair was found.
							compte.addCookie(items[0], hash);
						}
						dat.cookies.put(m.getKey(), m.getValue().toString());
					}
				}
			}

			// Télécharger un flux de données
			is = urlConn.getInputStream();

			bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(255);
			int current = 0; // byte en tant qu'int
			// Reads one byte at a time through the buffer, growing the ByteArrayBuffer from 255
			// bytes until end of stream.
			while ((current = bis.read()) != -1) { baf.append((byte)current); }
			// Decodes with the platform default charset.
			String datas = new String(baf.toByteArray());

			return datas;
		} catch (IOException ioe) {
			return "Exception: " + ioe.getMessage();
		} finally {
			// is and bis are null if the connection or getInputStream failed; the resulting
			// exceptions are caught and printed here.
			try { is.close(); } catch (Exception e) { e.printStackTrace(); }
			try { bis.close(); } catch (Exception e) { e.printStackTrace(); }
			if (urlConn != null) { urlConn.disconnect(); }
		}
	}


	// Parseur d'une réponse XML-RPC avec SAX
	public static String parseToken(String datas) {
		// SAX handler that tracks nesting with flags: methodResponse, then param, then member. It
		// records the text of each name element, and when that name is token it captures the
		// member's string text. For
		// <member><name>token</name><value><string>xyz</string></value></member> inside a param,
		// the token is xyz.
		class XmlRpcHandler extends DefaultHandler {

			private boolean inmethodResponse = false;

			private boolean inparam = false;

			private boolean inmember = false;
			
			private boolean isToken = false;

			private boolean inname = false;

			private StringBuffer characters;

			private boolean rememberCharacters = false;

			private String token = null;

			public void startElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {

			try{
				if ( localName.equals("methodResponse") ) {
					inmethodResponse = true;
				} else if ( (inmethodResponse) && (localName.equals("param")) ) {
					inparam = true;
				} else if ( (inparam) && (localName.equals("member")) ) {
					inmember = true;
				} else if ( (inmember) && (localName.equals("name")) ) {
					inname = true;
					rememberCharacters = true;
					characters = null;
				} else if ( (inmember) && (localName.equals("string")) ) {
					rememberCharacters = true;
					characters = null;
				}
			} catch(Exception err) {
				err.printStackTrace();
			}
		}

		public void endElement(String uri, String localName, String qName)
		throws SAXException {
			if ( localName.equals("methodResponse") ) {
				inmethodResponse = false;
			} else if ( (inmethodResponse) && (localName.equals("param")) ) {
				inparam = false;
			} else if ( (inparam) && (localName.equals("member")) ) {
				inmember = false;
				// Leaving a member clears isToken, so a later member's string is not taken for the
				// token.
				isToken = false;
			} else if ( (inmember) && (localName.equals("name")) ) {
				inname = false;
				rememberCharacters = false;
				String name = characters.toString().trim();				
				if (name.equals("token")) {
					isToken = true;
				} 
			} else if ( (isToken) && (inmember) && (localName.equals("string")) ) {
				rememberCharacters = false;
				// If several members are named token, the last one wins.
				token = characters.toString().trim();
			}
		}

		public void characters(char[] ch, int start, int length) {
			// si rememberCharacters, on remplit le StringBuffer courant...
			if(rememberCharacters) {
				if ( characters == null ) {
					// SAX may deliver one text node in several chunks, so the chunks are appended.
					characters = new StringBuffer(new String(ch, start, length));
				} else {
					characters.append(new String(ch, start, length));
				}
			}
		}


		public String getToken() {
			return token;
		}
	}

	XmlRpcHandler handler = new XmlRpcHandler();


	try {
		// Préparation du parseur SAX
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Pas de resolution des entites externes
		try {
			// Turns off external entity expansion; if the parser rejects these features, the error
			// is printed and parsing goes on.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception err) {
			err.printStackTrace();
		}
		xr.setContentHandler(handler);

		// An "Exception: " text from Download is not XML, so parsing fails, the error is printed
		// and the token stays null.
		Reader reader = new CharArrayReader(datas.toCharArray());

			// Démarrer le parsing
			xr.parse(new InputSource(reader));
		} catch(Exception err) {
			err.printStackTrace();
		}

		// null when no token member was found or parsing failed.
		return handler.getToken();
	}
	
	// Parseur d'une réponse XML-RPC avec SAX
	public static void parse(Compte compte, String datas) {
		// Préparation du parseur SAX
		SAXParserFactory spf;
		SAXParser sp;
		XMLReader xr;

		// Same flag-based walk as in parseToken, but it watches two member names. The string of
		// sessid goes straight into compte.sessionId, and the string of abonnee sets
		// compte.isLoginValid. Because the Compte is updated while parsing, values seen before a
		// parse error are kept.
		class XmlRpcHandler extends DefaultHandler {

			private boolean inmethodResponse = false;

			private boolean inparam = false;

			private boolean inmember = false;
			
			private boolean issessid = false;
			
			private boolean isInValid = false;

			private boolean inname = false;

			private StringBuffer characters;

			private boolean rememberCharacters = false;

			private String sessionId = null;

			public void startElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {

			try{
				if ( localName.equals("methodResponse") ) {
					inmethodResponse = true;
				} else if ( (inmethodResponse) && (localName.equals("param")) ) {
					inparam = true;
				} else if ( (inparam) && (localName.equals("member")) ) {
					inmember = true;
				} else if ( (inmember) && (localName.equals("name")) ) {
					inname = true;
					rememberCharacters = true;
					characters = null;
				} else if ( (inmember) && (localName.equals("string")) ) {
					rememberCharacters = true;
					characters = null;
				}
			} catch(Exception err) {
				err.printStackTrace();
			}
		}

		public void endElement(String uri, String localName, String qName)
		throws SAXException {
			if ( localName.equals("methodResponse") ) {
				inmethodResponse = false;
			} else if ( (inmethodResponse) && (localName.equals("param")) ) {
				inparam = false;
			} else if ( (inparam) && (localName.equals("member")) ) {
				inmember = false;
				// Both flags are reset per member, so each string is matched only to its own
				// member's name.
				issessid = false;
				isInValid = false;
			} else if ( (inmember) && (localName.equals("name")) ) {
				inname = false;
				rememberCharacters = false;
				String name = characters.toString().trim();				
				if (name.equals("sessid")) {
					issessid = true;
				} else if (characters.toString().trim().toLowerCase().equals("abonnee")) {
					isInValid = true;						
				}
			} else if ( (issessid) && (inmember) && (localName.equals("string")) ) {
				rememberCharacters = false;
				compte.sessionId = characters.toString().trim();
			} else if ( (isInValid) && (inmember) && (localName.equals("string")) ) {
				rememberCharacters = false;
				String isvalid = characters.toString().trim();
				// Only oui, in any case, gives true; any other value such as non sets false.
				compte.isLoginValid = isvalid.equalsIgnoreCase("oui");
			}
		}

		public void characters(char[] ch, int start, int length) {
			// si rememberCharacters, on remplit le StringBuffer courant...
			if(rememberCharacters) {
				if ( characters == null ) {
					characters = new StringBuffer(new String(ch, start, length));
				} else {
					characters.append(new String(ch, start, length));
				}
			}
		}


		public String getSessionId() {
			return sessionId;
		}
	}

	XmlRpcHandler handler = new XmlRpcHandler();


	try {
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Pas de resolution des entites externes
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception err) {
			err.printStackTrace();
		}
		xr.setContentHandler(handler);

		Reader reader = new CharArrayReader(datas.toCharArray());

			// Démarrer le parsing
			xr.parse(new InputSource(reader));
		} catch(Exception err) {
			// A failed parse is only printed; the Compte keeps whatever was set before the
			// failure.
			err.printStackTrace();
		}
	}
}
