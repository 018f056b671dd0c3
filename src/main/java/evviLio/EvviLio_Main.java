/*
 * Imports a mind map, either a zipped .mmap archive or a plain .xml file, into the model document
 * that the base class run creates and later saves. convert extracts the XML (the Document.xml
 * entry for archives), runs it through the mindmanager2mm.xsl stylesheet from the classpath,
 * patches node ID attributes as text and parses the result. importNodes then walks the node tree
 * recursively, filling a factors container with factors and subsystems and an interactions
 * container with parent links, and arrowlinks are added afterwards as further interactions. Both
 * containers are attached to the root only if they received children, and failures are recorded
 * through addMessage rather than thrown.
 */
package evviLio;

import converter.AttributeKey;
import converter.XmlDocumentConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Importer der MindManager Dateien des Types .MMAP. Die Datei wird über ein XSLT in ein korrektes Format gebracht.
 * Anschließend wird die Struktur Importiert.
 *
 */
public class EvviLio_Main extends XmlDocumentConverter {
	/**
	 * Separate logger for this class; the base class logger is private and not reachable here.
	 */
	private static Logger LOG = Logger.getLogger(EvviLio_Main.class.getName());
	
	/**
	 * Arguments go straight to run, and when it reports failure the whole accumulated message log
	 * is logged at SEVERE level.
	 */
	public static void main(String[] args) {
		LOG.log(Level.INFO, "Converting...");
		EvviLio_Main converter = new EvviLio_Main();
		if (!converter.run(args)) {
			LOG.log(Level.SEVERE, converter.getMessage());
		}
	}

	@Override
	public final boolean export(String destination) {
		// Both messages are flagged as errors; the written file then holds the full message log,
		// including earlier run messages, at the destination run has already suffixed with .xml.
		addMessage("Ein Export der Modelkit-Daten ist noch nicht vorgesehen.", true);
		addMessage("An Export of Modelkit-Data not planned yet.", true);
		return writeFile(getMessage(), destination);
	}

	@Override
	public final Document convert(String source, Document doc) {
		addMessage("Importing mindmap file...", false);
		Document mindmap = null;
		try {
			File f = new File(source);
			// The extension check ignores case; a source ending in neither .mmap nor .xml leaves
			// mindmap null, so only empty containers follow and the document is reported empty.
			if (source.toLowerCase().endsWith(".mmap")) {
				ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
				ZipEntry zipentry;
				//look for Document.xml in the archive
				while ((zipentry = zis.getNextEntry())!=null) {
					// Only the first entry named exactly Document.xml is used; the zip stream,
					// positioned at that entry, is fed to the stylesheet, and the loop breaks
					// right after.
					if (zipentry.getName().equals("Document.xml")) {
						//get XSLT
						 InputStream transformerstream = getClass().getClassLoader().getResourceAsStream("evviLio/mindmanager2mm.xsl");
						 String str = null;
						 if ((str = transformToString(new StreamSource(zis), transformerstream))!=null) {
							 //remove empty ID attributes
							 int pos = str.indexOf("ID=\"\"");
							 // Each ID="" occurrence is five characters; cutting them out leaves
							 // those nodes without an ID attribute, so the next pass gives them
							 // one.
							 while (pos > -1) {
								 str = str.substring(0,pos)+str.substring(pos+5);
								 pos = str.indexOf("ID=\"\"");
							 }
							 //give every node without an ID attribute a generated one
							 String tmp = str.replaceAll("<node", "<N#D");
							 pos = 0;
							 int idpos = 0;
							 // Every <node was renamed to the marker <N#D, and replaceFirst
							 // rewrites the leftmost remaining marker, which is the one at pos
							 // because all earlier ones are already rewritten.
							 while ((pos = tmp.indexOf("N#D",pos)) < tmp.length() && pos > -1) {
								 idpos = tmp.indexOf("ID=\"",pos);
								 int nextMarker = tmp.indexOf("N#D",pos+3);
								 // Example: marker at 120, next marker at 200; an ID=" at 130
								 // keeps the node's own ID, while one at 250, or none at all,
								 // yields node ID="auto_120".
								 if (idpos>=nextMarker && nextMarker!=-1 || idpos<=-1) {
									 tmp = tmp.replaceFirst("N#D", "node ID=\"auto_"+pos+"\"");
								 } else {
									 tmp = tmp.replaceFirst("N#D", "node");
								 }
							 }
							 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							 DocumentBuilder docbuilder = factory.newDocumentBuilder();
							 mindmap = docbuilder.parse(new InputSource(new StringReader(tmp)));
						 }
						 break;
					}
				}
				zis.close();
			} else if (source.toLowerCase().endsWith(".xml")){
				//get XSLT
				 InputStream transformerstream = getClass().getClassLoader().getResourceAsStream("evviLio/mindmanager2mm.xsl");
				 String str = null;
				 if ((str = transformToString(new StreamSource(f), transformerstream))!=null) {
					 //give every node without an ID attribute a generated one
					 String tmp = str.replaceAll("<node", "<N#D");
					 int pos = 0;
					 while (pos < tmp.length() && pos > -1) {
						 // As in the .mmap branch: the node has an ID when an ID=" follows its marker
						 // before the next marker.
						 int marker = tmp.indexOf("N#D");
						 int idpos = tmp.indexOf("ID=\"",marker);
						 int nextMarker = tmp.indexOf("N#D",marker+3);
						 if (idpos>=nextMarker && nextMarker!=-1 || idpos<=-1) {
							 tmp = tmp.replaceFirst("N#D", "node ID=\"auto_"+pos+"\"");
						 } else {
							 tmp = tmp.replaceFirst("N#D", "node");
						 }
						 // pos becomes the offset of the next remaining marker, so generated IDs
						 // use that offset, except the first pass, which uses 0; the loop ends
						 // when indexOf returns -1.
						 pos = tmp.indexOf("N#D",pos);
					 }
					 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					 DocumentBuilder docbuilder = factory.newDocumentBuilder();
					 mindmap = docbuilder.parse(new InputSource(new StringReader(tmp)));
					 // The patched string is also written to Zwischenstand.txt in the temp
					 // directory; the write result is ignored.
					 writeFile(tmp, new File(System.getProperty("java.io.tmpdir"), "Zwischenstand.txt").getPath());
				 }
			}
		} catch (Exception e) {
			// A failure before parsing completes leaves mindmap null, and the conversion continues
			// with empty containers.
			LOG.log(Level.SEVERE, e.getMessage());
			addMessage(e.getMessage(),true);
		}
		//transform..
		addMessage("Transforming content...", false);
		Node root = doc.getDocumentElement();
		// Containers get ids f and i and are attached to the root only at the end, and only if
		// something was added.
		Node systemnode = createElement(doc, "factors", null, AttributeKey.ID.createAttributes("f"));
		Node varianznode = createElement(doc, "interactions", null, AttributeKey.ID.createAttributes("i"));
		//first child node is mindmap, start from map for correct parsing
		if (mindmap!=null) {
			NodeList list = mindmap.getElementsByTagName("map");
			Element arrowlink = null;
			// Traversal runs only if the result holds exactly one map element, starting at its
			// first child.
			if (list.getLength()==1) {
				// Arrowlinks are read only when the top-level importNodes call succeeded.
				if(importNodes(doc, list.item(0).getFirstChild(), systemnode, varianznode)) {
					list = mindmap.getElementsByTagName("arrowlink");
					List<String> ids = new ArrayList<String>(list.getLength());
					for (int i=0; i<list.getLength(); i++) {
						arrowlink = (Element)list.item(i);
						
						String[] attr = AttributeKey.ID.createAttributes("i_"+arrowlink.getAttribute("ID"));
						attr[AttributeKey.NAME.index()] = arrowlink.getAttribute("ID");
						if (!arrowlink.getAttribute("COLOR").equals("")) {
							attr[AttributeKey.BACKGROUND_COLOR.index()] = arrowlink.getAttribute("COLOR");
						}

						// From is the factor of the node containing the arrowlink, to is the
						// factor named by DESTINATION, matching the f_ prefix that importNodes
						// gives factor ids.
						attr[AttributeKey.FROM.index()] = "f_"+((Element)arrowlink.getParentNode()).getAttribute("ID");
						attr[AttributeKey.TO.index()] = "f_"+arrowlink.getAttribute("DESTINATION");
						
						attr[AttributeKey.TYPE.index()] = "3";
						// Duplicates are keyed on from+AL+to, e.g. f_3ALf_7; a second arrowlink
						// between the same nodes in the same direction is dropped.
						if (ids.contains(attr[AttributeKey.FROM.index()]+"AL"+attr[AttributeKey.TO.index()])) {
							continue;
						} else {
							ids.add(attr[AttributeKey.FROM.index()]+"AL"+attr[AttributeKey.TO.index()]);
							varianznode.appendChild(createElement(doc, "interaction", null, attr));
						}
					}
				}
			}
		}
		// normalize runs before the containers are appended, so it only touches what the root
		// already held.
		root.normalize();
		addMessage("Done!", false);
		if (systemnode.hasChildNodes()) {
			root.appendChild(systemnode);
		}
		if (varianznode.hasChildNodes()) {
			root.appendChild(varianznode);
		}
		// An empty root flags an error, which makes run add an error element before saving.
		if (!root.hasChildNodes()) {
			addMessage("Document is empty!", true);
		}
		return doc;
	}

	/**
	 * Walks current and all of its following siblings, writing into father. Only node elements with
	 * a non-empty TEXT produce output, and their subtrees are skipped along with them. Return
	 * values of the recursive calls are ignored, so a failing subtree only adds an error message.
	 */
	private boolean importNodes(Document doc, Node current, Node father, Node varianznode) {
		try {
				if(current!=null) {
					do {
						if (current.getNodeName().equals("node")) {
							Element node = (Element) current;
							// Factor id is f_ plus the node ID; the same value becomes FROM of
							// this node's interaction to its parent.
							String[] attr = AttributeKey.ID.createAttributes("f_"+node.getAttribute("ID"));
							if (!node.getAttribute("TEXT").equals("")) {
								//move TEXT to NAME
								attr[AttributeKey.NAME.index()] = node.getAttribute("TEXT");
								//set colors
								if (!node.getAttribute("BACKGROUND_COLOR").equals("")) {
									attr[AttributeKey.BACKGROUND_COLOR.index()] = node.getAttribute("BACKGROUND_COLOR");
								}
								if (!node.getAttribute("COLOR").equals("")) {
									attr[AttributeKey.COLOR.index()] = node.getAttribute("COLOR");
								}
								//look for notes and the edge color, the first matching child ends the search
								String color = "";
								// Children are scanned in order and the first richcontent, hook or
								// edge ends the scan, so a NOTE richcontent before an edge means
								// the edge color is never read.
								if (node.hasChildNodes()) {
									Node child = node.getFirstChild();
									do {
										if (child.getNodeName().equals("richcontent")) {
											//handle richcontent
											Element richcontent = ((Element)child);
											if (richcontent.getAttribute("TYPE").equals("NOTE")) {
												attr[AttributeKey.DESCRIPTION.index()] = child.getTextContent();
											}
											break;
										} else if (child.getNodeName().equals("hook")) {
											//handle hook
											Element hook = ((Element)child);
											if (hook.getAttribute("NAME").equals("accessories/plugins/NodeNote.properties")) {
												attr[AttributeKey.DESCRIPTION.index()] = child.getTextContent();
											}
											break;
										} else if (child.getNodeName().equals("edge")) {
											Element edge = ((Element)child);
											color = edge.getAttribute("COLOR");
											break;
										}
									} while ((child=child.getNextSibling())!=null);
								}
								
								//handle links
								String link = "";
								if (!(link = node.getAttribute("LINK")).equals("")) {
									String type;
									if (link.indexOf("http://")>-1
										|| link.indexOf("https://")>-1
										|| link.indexOf("ftp://")>-1) {
											type = "<link>"+link+"</link>";
									} else if (link.indexOf("@")>-1 && link.lastIndexOf(".")>link.indexOf("@")) {
										//handle mails
										type = "<mail>"+link+"</mail>";
									} else {
										type = "< file>"+link+"< /file>";
									}
									if (attr[AttributeKey.DESCRIPTION.index()]!=null) {
										attr[AttributeKey.DESCRIPTION.index()] += " "+type;
									} else {
										attr[AttributeKey.DESCRIPTION.index()] = type;
									}
								}
								//create subnode -> factors or varianz
								String[] interAttr;
								// A node not directly under map gets an interaction to its parent:
								// ID 7 under node 3 yields i_7 from f_7 to f_3, type 3, colored by
								// the edge color if found.
								if (node.getParentNode()!=null && !node.getParentNode().getNodeName().equals("map")) {
									//Varianz erzeugen
									interAttr = AttributeKey.ID.createAttributes("i_"+node.getAttribute("ID"));
									interAttr[AttributeKey.NAME.index()] = node.getAttribute("TEXT");
									//colors
									if (!color.equals("")) {
										interAttr[AttributeKey.BACKGROUND_COLOR.index()] = color;
									}
									//father
									interAttr[AttributeKey.TO.index()] = "f_"+((Element)node.getParentNode()).getAttribute("ID");
									interAttr[AttributeKey.FROM.index()] = attr[AttributeKey.ID.index()];
									interAttr[AttributeKey.TYPE.index()] = "3";
									varianznode.appendChild(createElement(doc, "interaction", null, interAttr));
								}
								// A folded node becomes a subsystem s_ID inside father holding its
								// own factor, and its children are imported into that subsystem
								// instead of father.
								if (node.getAttribute("FOLDED").equals("true")) {
									//handle folded
									interAttr = AttributeKey.ID.createAttributes("s_"+node.getAttribute("ID"));
									interAttr[AttributeKey.NAME.index()] = node.getAttribute("TEXT");
									if (!node.getAttribute("BACKGROUND_COLOR").equals("")) {
										interAttr[AttributeKey.BACKGROUND_COLOR.index()] = node.getAttribute("BACKGROUND_COLOR");
									}
									if (!node.getAttribute("COLOR").equals("")) {
										interAttr[AttributeKey.COLOR.index()] = node.getAttribute("COLOR");
									}
									Node subsystemnode = father.appendChild(createElement(doc, "subsystem", null, interAttr));
									subsystemnode.appendChild(createElement(doc, "factor", null, attr));
									importNodes(doc, current.getFirstChild(), subsystemnode, varianznode);
								} else {
									//handle factors
									//prepend
									if (father.hasChildNodes()) {
										father.insertBefore(createElement(doc, "factor", null, attr), father.getFirstChild());
									} else {
										father.appendChild(createElement(doc, "factor", null, attr));
									}
									importNodes(doc, current.getFirstChild(), father, varianznode);
								}
							}
						}
					} while ((current=current.getNextSibling())!=null);
				}
		} catch (Exception e) {
			// The exception message is recorded as an error and the rest of this sibling walk is
			// abandoned.
			addMessage(e.getMessage(),true);
			return false;
		}
		return true;
	}

	private String transformToString(Source source, InputStream transformerstream) {
		 StreamSource transformStream = new StreamSource(transformerstream);
		 StringWriter writer = new StringWriter();
		 StreamResult sr = new StreamResult(writer);
		 TransformerFactory tFactory;
		 Transformer transformer;
		 try {
			 // The stylesheet is compiled from the given stream on each call; the external DTD
			 // access attribute is set where the factory accepts it and skipped otherwise.
			 tFactory = TransformerFactory.newInstance();
			 //no external DTDs or entities
			 try {
				 tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			 } catch (IllegalArgumentException unsupported) {
				 //attribute not supported by this implementation
			 }
			 transformer = tFactory.newTransformer(transformStream);
			 transformer.transform(source, sr);
		 } catch (Exception e){
			 // Any compile or transform failure is recorded as an error and returned as null,
			 // which makes the caller skip parsing.
			 addMessage(e.getMessage(),true);
			 return null;
		 }
		 return writer.toString();
	}
}
