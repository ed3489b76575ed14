package host;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's default SAX parser processes namespaces, so handlers receive localName;
 * the JDK's default factory does not. Named by the javax.xml.parsers.SAXParserFactory system
 * property, this factory hands out the JDK's parser with namespaces on by default.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
	private final Map<String, Boolean> features = new HashMap<String, Boolean>();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();
		jdk.setNamespaceAware(isNamespaceAware());
		jdk.setValidating(isValidating());
		for (Map.Entry<String, Boolean> f : features.entrySet()) {
			jdk.setFeature(f.getKey(), f.getValue());
		}
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
		features.put(name, value);
	}

	@Override
	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		Boolean value = features.get(name);
		return value != null && value;
	}
}
