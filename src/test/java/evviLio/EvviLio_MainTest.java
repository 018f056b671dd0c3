package evviLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class EvviLio_MainTest {
	@TempDir
	Path dir;

	static Document parse(Path file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	@Test
	void exportWritesTheMessageLog() throws Exception {
		Path source = Files.writeString(dir.resolve("model.xml"), "<model/>");
		Path destination = dir.resolve("out");
		assertTrue(new EvviLio_Main().run(new String[] {source.toString(), destination.toString(), "export"}));
		String log = Files.readString(dir.resolve("out.xml"));
		assertTrue(log.contains("Ein Export der Modelkit-Daten ist noch nicht vorgesehen."), log);
		assertTrue(log.contains("An Export of Modelkit-Data not planned yet."), log);
	}

	@Test
	void missingSourceWritesTheErrorDocument() throws Exception {
		Path destination = dir.resolve("out.xml");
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
