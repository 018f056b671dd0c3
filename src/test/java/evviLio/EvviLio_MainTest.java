/*
 * Runs EvviLio_Main.run end to end and checks what it writes. Each test puts a source map in a
 * temporary directory, either as a plain XML file or zipped into an .mmap archive by mmap. It then
 * calls run with command-line style arguments, reads the output back with parse, and checks single
 * elements through describe. The shared MAP fixture covers notes, hyperlinks, colours, a collapsed
 * topic and one relationship.
 */
package evviLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EvviLio_MainTest {
	/**
	 * JUnit injects this directory, and every file the tests write or read is resolved inside it.
	 */
	@TempDir
	Path dir;

	/**
	 * Topic c holds a and b, and b is collapsed and holds d. Relationship r joins a (connection
	 * index 0) to d (index 1). The three hyperlinks are a web URL, a mail address and a relative
	 * path.
	 */
	static final String MAP = """
		<ap:Map xmlns:ap="http://schemas.mindjet.com/MindManager/Application/2003"><ap:OneTopic>
		<ap:Topic OId="c"><ap:Text PlainText="Center"/><ap:Color FillColor="ffff0000"/><ap:SubTopics>
			<ap:Topic OId="a"><ap:Text PlainText="Alpha"/><ap:Hyperlink Url="http://example.org"/>
				<ap:NotesGroup><ap:NotesXhtmlData PreviewPlainText="Alpha note"/></ap:NotesGroup></ap:Topic>
			<ap:Topic OId="b"><ap:Text PlainText="Beta"/><ap:Hyperlink Url="someone@example.org"/>
				<ap:TopicViewGroup><ap:Collapsed Collapsed="true"/></ap:TopicViewGroup><ap:SubTopics>
				<ap:Topic OId="d"><ap:Text PlainText="Delta"/><ap:Hyperlink Url="docs/plan.txt"/><ap:Color LineColor="ff00ff00"/></ap:Topic>
			</ap:SubTopics></ap:Topic>
		</ap:SubTopics></ap:Topic></ap:OneTopic>
		<ap:Relationships><ap:Relationship OId="r">
			<ap:ConnectionGroup Index="0"><ap:Connection><ap:ObjectReference OIdRef="a"/></ap:Connection></ap:ConnectionGroup>
			<ap:ConnectionGroup Index="1"><ap:Connection><ap:ObjectReference OIdRef="d"/></ap:Connection></ap:ConnectionGroup>
		</ap:Relationship></ap:Relationships></ap:Map>
		""";

	static Document parse(Path file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	/**
	 * Each call rewrites the same map.mmap with a single entry of the given name. Closing the zip
	 * stream before returning finishes the archive so it can be read.
	 */
	Path mmap(String entry, String content) throws Exception {
		Path file = dir.resolve("map.mmap");
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/** the element with this id, as "name|description|from|to|type|background_color|parent's id" */
	static String describe(Document doc, String id) {
		// "*" matches every element in document order, so the first element with a matching id
		// wins. getAttribute gives "" for an absent attribute, so missing fields show as empty
		// segments.
		NodeList all = doc.getElementsByTagName("*");
		for (int i=0; i<all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.getAttribute("id").equals(id)) {
				return String.join("|", e.getAttribute("name"), e.getAttribute("description"), e.getAttribute("from"),
					e.getAttribute("to"), e.getAttribute("type"), e.getAttribute("background_color"),
					((Element) e.getParentNode()).getAttribute("id"));
			}
		}
		return null;
	}

	@Test
	void importsMmap() throws Exception {
		Path destination = dir.resolve("out.xml");
		assertTrue(new EvviLio_Main().run(new String[] {mmap("Document.xml", MAP).toString(), destination.toString()}));
		Document result = parse(destination);
		assertEquals(0, result.getElementsByTagName("error").getLength());
		// FillColor ffff0000 comes out as background_color #ff0000, with the leading ff dropped,
		// and the parent id is f.
		assertEquals("Center|||||#ff0000|f", describe(result, "f_c"));
		assertEquals("Alpha|Alpha note <link>http://example.org</link>|||||f", describe(result, "f_a"));
		// The collapsed topic b gets an extra element s_b, which is then the parent of both f_b
		// and f_d.
		assertEquals("Beta||||||f", describe(result, "s_b"));
		assertEquals("Beta|<mail>someone@example.org</mail>|||||s_b", describe(result, "f_b"));
		assertEquals("Delta|< file>docs/plan.txt< /file>|||||s_b", describe(result, "f_d"));
		// Each topic gets an i_ element with type 3 that links its f_ element (from) to its parent
		// topic's f_ element (to).
		assertEquals("Alpha||f_a|f_c|3||i", describe(result, "i_a"));
		assertEquals("Beta||f_b|f_c|3||i", describe(result, "i_b"));
		// Delta's LineColor ff00ff00 appears as background_color #00ff00 on its link element.
		assertEquals("Delta||f_d|f_b|3|#00ff00|i", describe(result, "i_d"));
		assertEquals("r||f_a|f_d|3||i", describe(result, "i_r"));
	}

	@Test
	void importsXmlWithGeneratedIds() throws Exception {
		// The regex strips every OId attribute, so run has to generate the factor ids itself.
		Path source = Files.writeString(dir.resolve("my map.xml"), MAP.replaceAll(" OId=\"\\w\"", ""));
		// The space in the path is passed as "#+#". With no destination given, the output is
		// written beside the source with ".Modelkit.xml" appended.
		assertTrue(new EvviLio_Main().run(new String[] {source.toString().replace(" ", "#+#")}));
		Document result = parse(dir.resolve("my map.xml.Modelkit.xml"));
		NodeList factors = result.getElementsByTagName("factor");
		assertEquals(4, factors.getLength());
		for (int i=0; i<factors.getLength(); i++) {
			assertTrue(((Element) factors.item(i)).getAttribute("id").startsWith("f_auto_"));
		}
		// topics with an OId keep it as their ID
		source = Files.writeString(dir.resolve("ids.xml"), MAP);
		assertTrue(new EvviLio_Main().run(new String[] {source.toString()}));
		result = parse(dir.resolve("ids.xml.Modelkit.xml"));
		assertEquals("Delta||f_d|f_b|3|#00ff00|i", describe(result, "i_d"));
		assertEquals("r||f_a|f_d|3||i", describe(result, "i_r"));
	}

	@Test
	void mmapWithoutDocumentXmlIsEmpty() throws Exception {
		Path destination = dir.resolve("out.xml");
		// The archive has no Document.xml entry. Only the error text is checked, not the return
		// value.
		new EvviLio_Main().run(new String[] {mmap("Other.xml", MAP).toString(), destination.toString()});
		String error = parse(destination).getElementsByTagName("error").item(0).getTextContent();
		assertTrue(error.contains("Importing mindmap file...\nTransforming content..."), error);
		assertTrue(error.contains("Document is empty!"), error);
	}

	@Test
	void exportWritesTheMessageLog() throws Exception {
		Path source = Files.writeString(dir.resolve("model.xml"), "<model/>");
		Path destination = dir.resolve("out");
		// The destination has no extension, and the message log is then read from out.xml.
		assertTrue(new EvviLio_Main().run(new String[] {source.toString(), destination.toString(), "export"}));
		String log = Files.readString(dir.resolve("out.xml"));
		assertTrue(log.contains("Ein Export der Modelkit-Daten ist noch nicht vorgesehen."), log);
		assertTrue(log.contains("An Export of Modelkit-Data not planned yet."), log);
	}

	@Test
	void missingSourceWritesTheErrorDocument() throws Exception {
		Path destination = dir.resolve("out.xml");
		// run returns false, yet it still writes an error document whose root id is "model".
		assertFalse(new EvviLio_Main().run(new String[] {dir.resolve("missing.mmap").toString(), destination.toString()}));
		Document result = parse(destination);
		assertEquals("model", result.getDocumentElement().getAttribute("id"));
		assertTrue(result.getElementsByTagName("error").item(0).getTextContent().contains("Source not found at given location!"));
	}

	@Test
	void wrongNumberOfArgumentsFails() {
		assertFalse(new EvviLio_Main().run(new String[0]));
	}
}
