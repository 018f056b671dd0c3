package converter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <u><b>XmlDocumentConverter</b> ist die Basisklasse für XML-Importer und -Exporter.</u>
 * Sie liest die Argumente aus, erzeugt das Zieldokument und speichert das Ergebnis der Konvertierung.
 *
 */
public abstract class XmlDocumentConverter {
	//util fields
	private static Logger LOG = Logger.getLogger(XmlDocumentConverter.class.getName());
	/**
	 * Order matters: createElement writes attributeValues[i] under ATTRIBUTE_NAMES[i], so the
	 * positions used with AttributeKey indices must match this list. Reordering or inserting an
	 * entry changes which attribute every caller's array fills.
	 */
	static String[] ATTRIBUTE_NAMES = new String[] {
		"id",
		"name",
		"producer",		//Hier steht wer's generiert hat
		"resource",		//Ressource
		"value",
		"externalId",
		"from",			//ID von Quell-Konstrukt
		"to",			//ID von Ziel-Konstrukt
		"description",
		"label",
		"starttime",
		"endtime",
		"duration",
		"need",
		"type",
		"initialvalue",
		"begin",
		"end",
		"year",
		"month",
		"week",
		"day",
		"available",
		"background_color",
		"color"
	};
	//fields storing the data/report of this converters run
	private String message = "";
	/**
	 * Set by addMessage whenever an error is reported and never reset, so one error anywhere adds
	 * the error element to the output.
	 */
	private boolean hasErrors = false;
	/**
	 * Only a third argument equal to "export", ignoring case, switches to export mode.
	 */
	private boolean exporting = false;
	
	/**
	 * Lese die argumente aus, erstelle das Dokument und übergebe weiter an die Methode {@link #convert}, welche von der Subklasse implementiert wird.
	 * Speichern des Resultates, welches {@link #convert} zurückgegeben hat. Bei einem Export wird {@link #export} aufgerufen.
	 * 
	 * @param args - die Argumente des Aufrufers, z.B. wenn diese Klasse aus einer main()-Methode heraus aufgerufen wird
	 * @return false, wenn keine Quelle angegeben wurde oder das Ergebnis nicht geschrieben werden konnte, sonst true
	 */
	public final boolean run(String[] args) {
		// The document is created before the arguments are checked so that the bail-out branch can
		// still write its error element into it.
		String source = null;
		String destination = null;
		
		Document doc = createDocument("model");
		
		if (args!=null) {
			switch (args.length) {
				case 1:
					//nur source angegeben
					if (args[0]!=null) {
						// "#+#" stands for a space, so a path with spaces can be passed as a
						// single argument, e.g. "my#+#map.mmap" becomes "my map.mmap".
						source = args[0].replace("#+#", " ");
						File f = new File(source);
						// A missing source is set to null, which later leads to the bail-out
						// branch rather than a failure here.
						if (!f.exists()) {
							source = null;
							addMessage("Source not found at given location!", true);
						}
					}
					break;
				case 2:
					//argumente: source destination
					if (args[0]!=null) {
						source = args[0].replace("#+#", " ");
						File f = new File(source);
						if (!f.exists()) {
							source = null;
							addMessage("Source not found at given location!", true);
						}
					}
					if (args[1]!=null) {
						destination = args[1].replace("#+#", " ");
					}
					break;
				case 3:
					//argumente: source destination export
					if (args[2]!=null) {
						if (args[2].equalsIgnoreCase("export")) {
							exporting = true;
						} else {
							// Any other third value is only reported as an error; the run still
							// goes ahead as an import.
							addMessage("Too many arguments, assuming import...", true);
						}
					}
					if (args[1]!=null) {
						destination = args[1].replace("#+#", " ");
					}
					if (args[0]!=null) {
						source = args[0].replace("#+#", " ");
						File f = new File(source);
						if (!f.exists()) {
							source = null;
							addMessage("Source not found at given location!", true);
						}
					}
					break;
				// There is no return here: source stays null, so the bail-out branch below handles
				// this case.
				default:
					LOG.log(Level.INFO, "Wrong number of arguments");
					addMessage("Wrong number of arguments", true);
			}
		} else {
			LOG.info("No arguments defined - bailing out!");
			addMessage("No arguments defined - bailing out!", true);
			return false;
		}
		
		if (source!=null && !exporting) {
			LOG.info("\tSource: "+source+'\n'+"INFO:\tDestination: "+destination+'\n'+"INFO:\tImporting...");
			if (destination==null) {
				// Default target next to the source, e.g. "a.mmap" becomes "a.mmap.Modelkit.xml".
				destination = source+".Modelkit.xml";
			}
			addMessage("Source: "+source+'\n'+"Destination: "+destination+'\n'+"Creating document...", false);
			addMessage("Will import file and transform data:", false);
			doc = convert(source, doc);
			addMessage("Document complete!", false);
		} else if (source!=null && exporting && destination!=null) {
			LOG.info("\tSource: "+source+'\n'+"INFO:\tDestination: "+destination+'\n'+"INFO:\tExporting...");
			addMessage("Source: "+source+'\n'+"Destination: "+destination+'\n'+"Creating document...", false);
			// ".xml" is always appended, e.g. "out" becomes "out.xml".
			destination = destination+".xml";
			addMessage("Importing file...", false);
			loadXml(source);
			addMessage("Transforming data...", false);
			boolean result = export(destination);
			LOG.info("Done");
			// Export returns here, so only export decides what is written; saveDocument is not
			// called.
			return result;
		} else {
			LOG.info("No source defined - bailing out!");
			addMessage("No source defined - bailing out!", true);
			// The error element holds the whole message log collected so far.
			doc.getDocumentElement().appendChild(createElement(doc, "error", message, null));
			// The error document is written only when a non-empty destination was given.
			if (destination!=null && !destination.equals("")) {
				saveDocument(doc, destination);
			}
			return false;
		}
		
		//write the document
		addMessage("Writing data...", false);
		if (hasErrors) {
			// This is appended after convert, so the error element ends up as the last child of
			// the root.
			doc.getDocumentElement().appendChild(createElement(doc, "error", message, null));
		}
		boolean result = saveDocument(doc, destination);
		LOG.info("Done");
		return result;
	}
	
	/**
	 * Erstellt ein Document mit einem Wurzelelement namens rootName
	 * @param rootName - der Name für das Wurzelknoten, wird auch als ID-Attribut gesetzt
	 * @return das neue Document bzw. null, falls es nicht erstellt werden konnte
	 */
	private Document createDocument(String rootName) {
		// The root element gets an id attribute equal to its name. The result is null if the
		// parser cannot be configured.
		Document newDoc = null;
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			newDoc = db.newDocument();
			//now create the root
			newDoc.appendChild(createElement(newDoc, rootName, null, AttributeKey.ID.createAttributes(rootName) ));
		} catch (ParserConfigurationException e) {
			addMessage("Could not create XML-Document! "+e.toString(), true);
		}
		return newDoc;
	}
	
	/**
	 * Erstellt ein Element mit Namen name unter Berücksichtigung der Konventionen
	 * @param doc - die {@link Document}-Instanz, zu der das Element gehört
	 * @param name - Name des Elements, bei null wird null zurückgegeben
	 * @param textContent - Inhalt der Node, wird als Textinhalt gesetzt. optional!
	 * @param attributeValues - die Attribut-Werte, reihenfolge muss den Konventionen und dem konkatenierenden Enum entsprechen, optional!
	 * @return das erzeugte Element bzw. null, falls name null ist oder ein Fehler auftrat
	 */
	public final Element createElement(Document doc, String name, String textContent, String[] attributeValues) {
		try {
			if (name==null) {
				return null;
			}
			
			Element element = doc.createElement(name);
			// An empty string is treated like null and adds no text node.
			if (textContent!=null && !textContent.equals("")) {
				element.setTextContent(textContent);
			}
			
			if (attributeValues!=null) {
				// Each attributeValues entry is read up to ATTRIBUTE_NAMES.length. A shorter array
				// throws, and the catch below then returns null. Null and empty values add no
				// attribute.
				for (int i=0; i<ATTRIBUTE_NAMES.length; i++) {
					if (attributeValues[i]!=null && !attributeValues[i].equals("")) {
						element.setAttribute(ATTRIBUTE_NAMES[i], attributeValues[i]);
					}
				}
			}
			return element;
		} catch (Exception e) {
			addMessage("Could not create element! "+e.toString(), true);
		}
		return null;
	}
	
	/**
	 * Lese ein XML-Document aus einer Datei aus
	 * @param source - Pfad zur Quelle
	 * @return das gelesene Document bzw. null bei sämtlichen Fehlern
	 */
	private Document loadXml(String source) {
		File f = new File(source);
		if (f.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				//no external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				return builder.parse(f);
			} catch (Exception e) {
				addMessage("Could not import XML! "+e.toString(), true);
			}
		} else {
			addMessage("No source defined!", true);
		}
		return null;
	}
	
	/**
	 * Schreibt einen String in eine Datei
	 * @param content - der zu schreibenden String
	 * @param path - Pfad der zu schreibenden Datei
	 * @return falls dieser String geschrieben werden konnte true, sonst false
	 */
	public static boolean writeFile(String content, String path) {
		try {
			File f = new File(path);
			// Any existing file is deleted first, so the content replaces it rather than being
			// appended.
			f.delete();
			f.createNewFile();
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			writer.write(content);
			writer.flush();
			writer.close();
			return true;
		} catch (Exception e) {
			LOG.log(Level.INFO, "Could not create file!"+e.toString());
		}
		return false;
	}
	
	/**
	 * Speichert ein Dokument an einem Vorgegebenen File-Path.
	 * @param doc - das DOM-Dokument
	 * @param destination - Pfad der Zieldatei
	 * @return false im Fehlerfall, sonst true
	 */
	private static boolean saveDocument(Document doc, String destination) {
		// A null document returns false and the destination is not touched.
		if (doc!=null) {
		try
        {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            FileOutputStream fos = new FileOutputStream(new File(destination));
            StreamResult result = new StreamResult(fos);
            // The output is indented; whitespace text nodes in the DOM are written as they are.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            fos.close();
			return true;
        }
        catch (TransformerConfigurationException configError)
        {
            System.out.println("\n** Transformer Factory error");
            System.out.println("   " + configError.getMessage());

            //use the wrapped exception, if any
            Throwable  e = configError.getException();
            if (e == null){
                e = configError;
            }//if
            e.printStackTrace();
    		LOG.log(Level.INFO, "Could not create file!"+configError.toString());
        } catch (TransformerException transError)
        {
            System.out.println("\n** Transformation error");
            System.out.println("   " + transError.getMessage());

            //use the wrapped exception, if any
            Throwable  e = transError.getException();
            if (e == null){
                e = transError;
            }//if
    		LOG.log(Level.INFO, "Could not create file!"+transError.toString());
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
    		LOG.log(Level.INFO, "Could not create file!"+e.toString());
        }
		}
		return false;
	}
	
//-----------------------------
//		message handling
//-----------------------------
	
	public final String getMessage() {
		return message;
	}
	
	/**
	 * Errors are logged at WARNING and also mark the run as failed for good. Other messages are
	 * logged at INFO only.
	 */
	public final void addMessage(String message, boolean is_error) {
		if (is_error) {
			LOG.log(Level.WARNING, message);
		} else {
			LOG.log(Level.INFO, message);
		}
		// Each message is prefixed with a newline, so the log starts with an empty line.
		this.message += '\n'+message;
		if (is_error) {
			hasErrors = true;
		}
	}
	
//-----------------------------
//	BASE CLASS EXTENSION POINTS
//-----------------------------
	
	/**
	 * Mit diesem Event wird die Konvertierung bei einem Import gestartet
	 * @param source der Pfad zur Quelldatei
	 * @param doc das Ziel-Dokument mit dem Wurzelknoten
	 * @return das Ergebnis der Konvertierung
	 */
	public abstract Document convert(String source, Document doc);
	
	/**
	 * Mit diesem Event wird der Exportprozess gestartet
	 * @param destination Pfad der Zieldatei
	 * @return true, falls der Export erfolgreich war, sonst false
	 */
	public abstract boolean export(String destination);
}
