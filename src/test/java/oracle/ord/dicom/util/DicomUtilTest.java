/*
 * Tests the DicomUtil helpers for escaping, hex and null checks, Blob and file byte access, DOM
 * navigation and XML output on Oracle parser documents, class-name lookup, Base64 and long arrays,
 * along with EscapedString. Each test stands alone: documents are reparsed from XML, and temporary
 * files are deleted on exit. Helper code works as in the other tests, giving the
 * DicomRuntimeException code or -1.
 */
package oracle.ord.dicom.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath.EscapedString;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

public class DicomUtilTest
{
	/**
	 * The comment node comes first and <a> holds mixed text and an element, so the tests below can
	 * check skipping of non-element nodes and text joining.
	 */
	private static final String XML = "<r xmlns='urn:x'><!--c--><a>x<b>y</b>z</a><t>text</t></r>";

	private static int code(Runnable r)
	{
		try { r.run(); } catch (DicomRuntimeException e) { return e.getErrorCode(); }
		return -1;
	}

	@Test
	public void testEscaping()
	{
		// EscapedString marks (, ) and # with a preceding #.
		assertEquals("a#(b#)##", EscapedString.escape("a(b)#"));
		assertEquals("a(b)#", EscapedString.unescape("a#(b#)##"));
		// The escaped ")" at index 2 is skipped; the plain one at 4 is found.
		assertEquals(4, EscapedString.indexOf("a#)b)", ')'));
		assertEquals(4, EscapedString.indexOf("ab)c)", ')', 3));
		// A start index past the end gives -1 rather than an exception.
		assertEquals(-1, EscapedString.indexOf("ab)c)", ')', 9));
		Set<Character> set = new HashSet<Character>(Arrays.asList('\\', ','));
		// Each character in the set, including the escape character itself, gets the escape
		// character in front of it.
		assertEquals("a\\,b\\\\c", DicomUtil.escape("a,b\\c", '\\', set));
		// An escape before x, which is not in the set, is kept as it stands.
		assertEquals("a,b\\c\\x", DicomUtil.unescape("a\\,b\\\\c\\x", '\\', set));
		assertEquals(4, DicomUtil.indexOfUnescaped("a\\,b,c", ',', '\\', set));
		// A backslash before a character outside the set does not hide the comma at index 2.
		assertEquals(2, DicomUtil.indexOfUnescaped("\\x,", ',', '\\', set));
		// The test expects an empty set to be refused.
		try { DicomUtil.escape("a", '\\', new HashSet<Character>()); fail(); } catch (IllegalArgumentException e) { }
	}

	@Test
	public void testTextHelpers()
	{
		assertEquals("00FF", DicomUtil.toHex4(255));
		// Only the low 16 bits are kept: 0x12345 gives "2345" and -1 gives "FFFF".
		assertEquals("2345", DicomUtil.toHex4(0x12345));
		assertEquals("FFFF", DicomUtil.toHex4(-1));
		assertTrue(DicomUtil.nullOrEmpty("") && !DicomUtil.nullOrEmpty(" "));
		assertTrue(DicomUtil.isNullOrSpaces(" \t") && !DicomUtil.isNullOrSpaces(" a"));
		assertEquals("(00100020)", DicomUtil.delChar("(0010,0020)", ','));
		// These pass silently: assertNull is expected to fail only on null, not on "", and
		// assertNullOrSpaces to accept "a".
		DicomUtil.assertNull("", "v", 1);
		DicomUtil.assertNullOrSpaces("a", "v", 1);
		DicomUtil.assertZero(1, "v", 1);
		assertEquals(7, code(() -> DicomUtil.assertNull(null, "v", 7)));
		assertEquals(8, code(() -> DicomUtil.assertNullOrSpaces("  ", "v", 8)));
		assertEquals(9, code(() -> DicomUtil.assertZero(0, "v", 9)));
	}

	@Test
	public void testBytes() throws Exception
	{
		// 40000 bytes filled with the wrapping pattern 0 to 255, so any misplaced block changes
		// the comparison.
		byte[] big = new byte[40000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte)i;
		SerialBlob dest = new SerialBlob(new byte[big.length]);
		DicomUtil.copyBlob(new SerialBlob(big), dest);
		assertArrayEquals(big, dest.getBytes(1, big.length));
		byte[] ten = Arrays.copyOf(big, 10);
		// Blob positions start at 1, so position 4 yields bytes from index 3; length 100 is cut to
		// the 7 bytes left.
		assertArrayEquals(Arrays.copyOfRange(ten, 3, 10), DicomUtil.getAllBytes(new SerialBlob(ten), 4, 100));
		// Position 11 is past the end of the 10-byte Blob and yields null.
		assertNull(DicomUtil.getAllBytes(new SerialBlob(ten), 11, 100));
		File f = File.createTempFile("dicom", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), ten);
		// For files the offset starts at 0, so 4 yields bytes from index 4.
		assertArrayEquals(Arrays.copyOfRange(ten, 4, 10), DicomUtil.getAllBytes(f, 4, 100));
		assertArrayEquals(Arrays.copyOfRange(ten, 4, 7), DicomUtil.getAllBytes(f, 4, 3));
		try { DicomUtil.getAllBytes(new File(f.getPath() + ".none"), 0, 1); fail(); }
		catch (DicomException e) { assertEquals(DicomException.DICOM_EXCEPTION_IO_READ, e.getErrorCode()); }
	}

	@Test
	public void testDomHelpers() throws Exception
	{
		XMLDocument doc = XMLDocument.parse(XML);
		Element root = doc.getDocumentElement();
		assertEquals("urn:x", DicomUtil.getRootElemNS(doc));
		Element a = DicomUtil.getFirstElementChild(root);
		DicomUtil.checkNodeName(a, "a");
		try { DicomUtil.checkNodeName(a, "b"); fail(); }
		catch (DicomException e) { assertEquals(DicomException.DICOM_EXCEPTION_ASSERTION, e.getErrorCode()); }
		// Only the direct text children are joined, "x" and "z"; the "y" inside <b> is left out.
		assertEquals("xz", DicomUtil.getTextNodeValue(a));
		Element t = (Element)root.getLastChild();
		assertEquals("text", DicomUtil.textNodeToString(t));
		// <a> has an element child as well as text, so it is not accepted as a text node.
		try { DicomUtil.textNodeToString(a); fail(); } catch (DicomException e) { }
		assertTrue(DicomUtil.isTextNode(t));
		assertFalse(DicomUtil.isTextNode(a));
		assertEquals("b", DicomUtil.getOnlyChildElement(a).getNodeName());
		// The root has two element children, so there is no only child and an assertion code is
		// thrown.
		assertEquals(DicomException.DICOM_EXCEPTION_ASSERTION, code(() -> DicomUtil.getOnlyChildElement(root)));
	}

	@Test
	public void testXmlOutput() throws Exception
	{
		XMLDocument doc = XMLDocument.parse(XML);
		// getFirstChild is the comment, so its next sibling is <a>.
		XMLNode a = (XMLNode)doc.getDocumentElement().getFirstChild().getNextSibling();
		// getText includes the nested "y" and separates the pieces with spaces.
		assertEquals("x y z", DicomUtil.getText(a));
		// Serialising <b> by itself adds the namespace declaration it inherits from the root.
		assertEquals("<b xmlns=\"urn:x\">y</b>", DicomUtil.toString((XMLNode)a.getChildNodes().item(1)));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// All three writes append to one stream: both documents contain <t>text</t> once, and the
		// plain string comes out last unchanged.
		DicomUtil.write(XDBDocument.parse(XML), os);
		DicomUtil.write(doc, os);
		DicomUtil.write("<s/>", os);
		assertEquals(2, os.toString("UTF-8").split("<t>text</t>").length - 1);
		assertTrue(os.toString("UTF-8").endsWith("<s/>"));
		File f = File.createTempFile("dicom", ".xml");
		f.deleteOnExit();
		DicomUtil.write(new XMLType("<v>1</v>"), f.getPath());
		assertEquals("<v>1</v>", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		DicomUtil.write(doc, f.getPath());
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<b>y</b>"));
		// A path beneath a regular file cannot be created, which is reported with the XML write
		// code.
		try { DicomUtil.write(doc, f.getPath() + "/none"); fail(); }
		catch (DicomException e) { assertEquals(DicomException.DICOM_EXCEPTION_XML_WRITE, e.getErrorCode()); }
		// A JDK-built DOM document is expected to be refused with an unchecked assertion error,
		// not a checked DicomException.
		Document plain = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		assertEquals(DicomException.DICOM_EXCEPTION_ASSERTION, code(() -> {
			try { DicomUtil.write(plain, os); } catch (DicomException e) { fail(); } }));
		// checkNodes prints to System.out, so output is captured and the original stream is
		// restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try { DicomUtil.checkNodes(doc, "b"); } finally { System.setOut(out); }
		assertTrue(printed.toString("UTF-8").startsWith("Node 0\nname=b type=1"));
	}

	@Test
	public void testClassesBase64Longs() throws Exception
	{
		// Names are trimmed and matched case-sensitively, and String counts as well.
		assertEquals(int.class, DicomUtil.getPrimitiveClass(" int "));
		assertEquals(String.class, DicomUtil.getPrimitiveClass("String"));
		assertNull(DicomUtil.getPrimitiveClass("Int"));
		assertEquals(Character.class, DicomUtil.getWrapperClass("char"));
		assertNull(DicomUtil.getWrapperClass("x"));
		// The standard Base64 alphabet is used: 0x3F at the end encodes to "/".
		assertEquals("aGk/", DicomUtil.encodeBase64(new byte[] {'h', 'i', '?'}));
		assertArrayEquals("hi?".getBytes(), DicomUtil.decodeBase64("aGk/"));
		// The byte[] overload handles "=" padding.
		assertArrayEquals("hi".getBytes(), DicomUtil.decodeBase64("aGk=".getBytes()));
		try { DicomUtil.decodeBase64("a*"); fail(); }
		catch (DicomException e) { assertEquals(DicomException.DICOM_EXCEPTION_INVALID_VALUE, e.getErrorCode()); }
		long[] l = {1, -2, Long.MAX_VALUE};
		// A round trip through the vector form keeps negative values and Long.MAX_VALUE; null maps
		// to null in both directions.
		assertArrayEquals(l, DicomUtil.castToLongArray(DicomUtil.castToLongVector(l)));
		assertNull(DicomUtil.castToLongArray(null));
		assertNull(DicomUtil.castToLongVector(null));
	}
}
