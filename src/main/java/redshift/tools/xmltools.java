package redshift.tools;

import android.content.Context;
import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class xmltools {
	// Récupère la valeur d'un noeud dans le XML donné.
	public static String getStrFromXML(String Path, String xmlStr) {
		String retour = "";

		// Charge la variable avec le XML reçu
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			dbf.setCoalescing(true);
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			dbf.setIgnoringElementContentWhitespace(true);

			DocumentBuilder db;
			db = dbf.newDocumentBuilder();

			doc = db.parse(new InputSource(new StringReader(xmlStr)));
		} catch (IOException | ParserConfigurationException | SAXException e) {
		}

		// XML illisible : pas de valeur
		if (doc == null) {
			return retour;
		}

		// Récupère la racine
		Element root = doc.getDocumentElement();

		NodeList nodes;
		if (Path.contains("/")) {
			String[] name = Path.split("/");
			nodes = doc.getChildNodes();
			for (String n : name) {
				nodes = ((Element) nodes.item(0)).getElementsByTagName(n);
			}
		} else {
			nodes = root.getElementsByTagName(Path);
		}

		if (nodes.getLength() > 0) {
			if (nodes.item(0).getChildNodes().getLength() > 0 && nodes.item(0).getChildNodes().item(0).getNodeType() == Node.CDATA_SECTION_NODE) {
				CDATASection cdata = (CDATASection) nodes.item(0).getChildNodes().item(0);
				retour = cdata.getData();
			} else if (nodes.item(0).getChildNodes().getLength() > 0) {
				retour = nodes.item(0).getChildNodes().item(0).getNodeValue();
			}
		}

		return retour;
	}

	// Pour la conf
	public static HashMap<String, String> parseConfig(String xmlStr) {
		HashMap<String, String> retour = new HashMap<String, String>();

		if (xmlStr != null && !xmlStr.isEmpty()) {

			// Charge la variable avec le XML reçu
			Document doc = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setIgnoringComments(true);
				dbf.setCoalescing(true);
				dbf.setNamespaceAware(false);
				dbf.setValidating(false);
				dbf.setIgnoringElementContentWhitespace(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(new InputSource(new StringReader(xmlStr)));
			} catch (IOException e) {
			} catch (ParserConfigurationException e1) {
			} catch (SAXException e) {
				e.printStackTrace();
			}

			// Conf illisible (ex : téléchargement tronqué) : conf vide
			if (doc == null) {
				return retour;
			}

			// Récupère la racine et la date de la conf
			Element root = doc.getDocumentElement();
			retour.put("date_config", root.getAttribute("date"));

			// Récupère la liste des noeuds avec le nom <var>
			NodeList nodes = root.getElementsByTagName("var");
			for (int i = 0; i < nodes.getLength(); i++) {
				String name = ((Element) nodes.item(i)).getAttribute("name");
				String data = "";

				NodeList nl = nodes.item(i).getChildNodes();
				for (int j = 0; j < nl.getLength(); j++) {
					// Si c'est une CDATA
					if (nl.item(j).getNodeType() == Node.CDATA_SECTION_NODE) {
						CDATASection cdata = (CDATASection) nl.item(j);
						data = cdata.getData();
						data = data.replace("'", "'");
					} // Si c'est un simple texte
					else if (nl.getLength() == 1 && nl.item(j).getNodeType() == Node.TEXT_NODE) {
						data = nl.item(j).getNodeValue().trim();
					}
				}
				retour.put(name, data);
			}
		} else {
			// Par défaut, si le fichier de conf n'existe pas
			retour.put("date_config", Cam.formater.format(new Date(0)));
		}

		return retour;
	}

	// ------------------------------------------------------------------------------------------
	// Récupère une liste d'objet en parsant un fichier XML (wrapper)
	/**
	 * @param FileName Le nom du fichier XML (ex: echeances.xml) 
	 * @param mContext Contexte Application/Activité
	 * @param nodesName Le nom du noeud des objets recherchés (ex "reseau/bus/bus")
	 * @param objectClass La classe de l'objet à récupérer/parser. (ex Bus.class)
	 */
	public static List<? extends ParsableObject> getObjectFromXML(String FileName, Context mContext, String nodesName, Class objectClass) {
		List<ParsableObject> objects = new ArrayList<ParsableObject>();

		// Si le fichier n'existe pas, on le crée (avec les données d'origine)
		if ((!(new File(mContext.getFilesDir() + "/" + FileName)).exists()) && xmltools.ReadFile(FileName, mContext) != null) {
			xmltools.WriteFile(FileName, xmltools.ReadFile(FileName, mContext), mContext);
		}

		if (new File(mContext.getFilesDir() + "/" + FileName).exists()) {
			// Charge la variable avec le XML reçu
			Document doc = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setIgnoringComments(true);
				dbf.setCoalescing(true);
				dbf.setNamespaceAware(false);
				dbf.setValidating(false);
				dbf.setIgnoringElementContentWhitespace(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = mContext.openFileInput(FileName);
				doc = db.parse(is);
				is.close();
			} catch (IOException | ParserConfigurationException | SAXException e) {
			}

			if (doc != null) {
				// Récupère la racine
				Element root = doc.getDocumentElement();

				try {
					// Si on veut naviguer dans les noeuds
					NodeList nodes;
					if (nodesName.contains("/")) {
						String[] names = nodesName.split("/");

						// Le premier noeud à cliquer est la racine
						Node node = root;

						// Pour chaque noeud (de la position 1 au moins profond)...
						for (int i = 1; i < names.length - 1; i++) {
							// Clique dans le noeud tel qu'indiqué dans la
							// formule
							node = ((Element) node).getElementsByTagName(names[i]).item(0);
						}

						// On récupère le nom du noeud le plus profond
						nodes = ((Element) node).getElementsByTagName(names[names.length - 1]);
					} else {
						// Le noeud est donc à la racine
						nodes = doc.getElementsByTagName(nodesName);
					}

					// Récupère la liste des objets (représentés par des Element)
					for (int i = 0; i < nodes.getLength(); i++) {
						try {
							ParsableObject object = (ParsableObject) objectClass.newInstance();

							// Remplit l'objet en parsant chaque attribut
							object.parse(nodes.item(i));

							// Ajoute l'objet à la liste
							objects.add(object);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return objects;
	}

	// Récupère des informations en parsant un fichier XML (wrapper)
	public static String getInnerText(String FileName, Context mContext, String nodesName) {
		String retour = "";

		// Si le fichier n'existe pas, on le crée (avec les données d'origine)
		if ((!(new File(mContext.getFilesDir() + "/" + FileName)).exists()) && xmltools.ReadFile(FileName, mContext) != null) {
			xmltools.WriteFile(FileName, xmltools.ReadFile(FileName, mContext), mContext);
		}

		if (new File(mContext.getFilesDir() + "/" + FileName).exists()) {
			// Charge la variable avec le XML reçu
			Document doc = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setIgnoringComments(true);
				dbf.setCoalescing(true);
				dbf.setNamespaceAware(false);
				dbf.setValidating(false);
				dbf.setIgnoringElementContentWhitespace(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = mContext.openFileInput(FileName);
				doc = db.parse(is);
				is.close();
			} catch (IOException | ParserConfigurationException | SAXException e) {
			}

			if (doc != null) {
				// Récupère la racine
				Element root = doc.getDocumentElement();

				try {
					// Si on veut naviguer dans les noeuds
					NodeList nodes;
					if (nodesName.contains("/")) {
						String[] names = nodesName.split("/");

						// Le premier noeud à cliquer est la racine
						Node node = root;

						// Pour chaque noeud (de la position 1 au moins
						// profond). Le dernier est traité à part
						for (int i = 1; i < names.length - 1; i++) {
							// Clique dans le noeud tel qu'indiqué dans la
							// formule
							node = ((Element) node).getElementsByTagName(names[i]).item(0);
						}

						// On récupère le nom du noeud le plus profond
						nodes = ((Element) node).getElementsByTagName(names[names.length - 1]);
					} else {
						// Le noeud est donc à la racine
						nodes = doc.getElementsByTagName(nodesName);
					}

					// Concatène le texte de chaque noeud trouvé
					int stop = nodes.getLength();
					for (int i = 0; i < stop; i++) {
						try {
							retour += nodes.item(i).getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return retour;
	}

	// ------------------------------------------------------------------------------------------
	// Remplit les champs publics de l'objet à partir de données XML
	public static Object parse(Object o, Node n) {
		Element e = (Element) n;

		Field[] f = o.getClass().getFields();
		for (Field fi : f) {
			String value = "";

			if (e.getAttribute(fi.getName()) != "") {
				value = e.getAttribute(fi.getName());
			} else {
				try {
					NodeList nl2 = e.getElementsByTagName(fi.getName());
					if (nl2.item(0).getChildNodes().getLength() > 0 && nl2.item(0).getChildNodes().item(0).getNodeType() == Node.CDATA_SECTION_NODE) {
						CDATASection cdata = (CDATASection) nl2.item(0).getChildNodes().item(0);
						value = cdata.getData();
					} else {
						value = e.getElementsByTagName(fi.getName()).item(0).getChildNodes().item(0).getNodeValue();
					}
				} catch (Exception e1) {
				}
			}

			String typeName = fi.getType().getSimpleName();
			try {
				if (typeName.equals("String")) {
					// Le contenu n'a pas de balise html mais contient des
					// caractères html
					if (!value.toString().contains("<") && value.toString().contains("&")) {
						fi.set(o, Html.fromHtml(value).toString());
					} else {
						fi.set(o, value.toString());
					}
				} else if (typeName.equals("Integer")) {
					fi.set(o, Integer.parseInt(value));
				} else if (typeName.equals("int")) {
					fi.set(o, Integer.parseInt(value));
				} else {
					fi.set(o, value);
				}
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}

		return o;
	}

	// Ecrit les données passées en paramètre dans le fichier donné
	public static void WriteFile(String fileName, String datas, Context mContext) {
		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;

		try {
			// Efface le fichier si besoin
			if ((new File(mContext.getFilesDir() + "/" + fileName)).exists()) {
				(new File(mContext.getFilesDir() + "/" + fileName)).delete();
			}

			// Ecrit les données dans le fichier
			fOut = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.write(datas);
			myOutWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (myOutWriter != null) {
					myOutWriter.close();
				}
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Ecrit les données binaires passées en paramètre dans le fichier donné
	public static void WriteFile(String fileName, byte[] binary) {
		try {
			// Crée un nouveau FileOutputStream pour "append"
			FileOutputStream f = new FileOutputStream(new File(fileName), true);

			// Ecrit les informations
			f.write(binary);

			// Vide le buffer
			f.flush();
			f.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Ecrit les données binaires passées en paramètre dans le fichier donné
	public static void WriteFile(String fileName, byte[] binary, boolean append) {
		try {
			// Crée un nouveau FileOutputStream, en "append" ou non
			FileOutputStream f = new FileOutputStream(new File(fileName), append);

			// Ecrit les informations dans le fichier
			f.write(binary);

			// Vide le buffer
			f.flush();
			f.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Lis le contenu du fichier donné (wrapper)
	public static String ReadFile(String fileName, Context mContext) {
		return ReadFile(fileName, null, mContext);
	}

	// Lis le contenu du fichier donné. Si il n'existe pas, récupère le contenu de la ressource portant le même nom.
	public static String ReadFile(String fileName, String AssetDirectory, Context mContext) {
		String data = null;

		// Récupère le contenu du fichier donné, si il existe !
		File file = new File(mContext.getFilesDir() + "/" + fileName);
		if (!file.exists()) {
			InputStreamReader isr = null;
			char[] inputBuffer = new char[8192];

			try {
				if (AssetDirectory != null) {
					try {
						isr = new InputStreamReader(mContext.getAssets().open(AssetDirectory + "/" + fileName));
					} catch (Exception e) {
					}
				}
				if (isr == null) {
					isr = new InputStreamReader(mContext.getAssets().open(fileName));
				}

				data = "";

				int i = 0;
				while ((i = isr.read(inputBuffer)) > 0) {
					data += new String(inputBuffer).substring(0, i);
				} ;
			} catch (Exception e) {
			} finally {
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Sinon, on récupère celui du cache
		else {
			FileInputStream fIn = null;

			try {
				int intSize = (int) file.length();
				byte[] inputBuffer = new byte[intSize];
				fIn = mContext.openFileInput(fileName);
				int count = 0;
				while (count < inputBuffer.length) {
					int read = fIn.read(inputBuffer, count, inputBuffer.length - count);
					if (read < 0) {
						break;
					} else {
						count += read;
					}
				}

				// Lecture du fichier en String
				data = new String(inputBuffer);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return data;
	}

	// Get binary from a file
	public static byte[] getBytesFromFile(String fileName) throws IOException {
		if (fileName == null) {
			return null;
		}

		File file = new File(fileName);
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		is.read(bytes);

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	// Récupère la date du fichier donné
	public static Date GetDateFromFile(String fileName, Context mContext) {
		Date date = null;

		// Récupère le fichier donné, si il existe !
		File file = new File(mContext.getFilesDir() + "/" + fileName);
		if (file.exists()) {
			date = new Date(file.lastModified());
		}

		return date;
	}

	// Modifie la date du fichier donné
	public static void SetDateFromFile(String fileName, Context mContext, Date d0) {
		// Récupère le fichier donné, si il existe !
		File file = new File(mContext.getFilesDir() + "/" + fileName);
		if (file.exists()) {
			file.setLastModified(d0.getTime());
		}
	}
}
