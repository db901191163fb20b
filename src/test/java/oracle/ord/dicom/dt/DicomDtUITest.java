/*
 * Tests UID checking, dictionary lookups and stream reading in DicomDtUI, and the error-code
 * handling in DicomException. Helper ui builds a value through read(String), and code turns a
 * thrown DicomRuntimeException into its error code. Several tests change the ignored-exceptions
 * list of the runtime DicomPref, and resetPrefs clears it after each test so no test depends on
 * run order.
 */
package oracle.ord.dicom.dt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomPref;

public class DicomDtUITest
{
	/**
	 * Fetched once for the class; resetPrefs clears any ignored-exceptions setting made through it
	 * after every test.
	 */
	private static final DicomPref PREF = DicomContext.getContext().getRuntimePref();
	/**
	 * Passed to the handle* calls; parent handlers are switched off below so their log records are
	 * not printed during the run.
	 */
	private static final Logger LOG = Logger.getAnonymousLogger();
	static { LOG.setUseParentHandlers(false); }

	/**
	 * Without this reset, a test that ignores PARSE_ERR would let invalid UIDs pass in every later
	 * test.
	 */
	@After
	public void resetPrefs()
	{
		PREF.setIgnoredExceptions("");
	}

	/**
	 * Any DicomException from read reaches the caller, which is how the tests check that a string
	 * is rejected.
	 */
	private static DicomDtUI ui(String uid) throws DicomException
	{
		DicomDtUI dt = new DicomDtUI();
		dt.read(uid);
		return dt;
	}

	/**
	 * Gives the error code of a DicomRuntimeException thrown by r, or -1 when r finishes normally;
	 * other exceptions propagate and fail the test. Runnable cannot throw checked exceptions, so
	 * lambdas that call ui must catch DicomException themselves.
	 */
	private static int code(Runnable r)
	{
		try { r.run(); } catch (DicomRuntimeException e) { return e.getErrorCode(); }
		return -1;
	}

	@Test
	public void testUidValues() throws Exception
	{
		// A component that is exactly 0 is accepted, while "02" below is not.
		assertTrue(DicomDtUI.isValidUID("1.0.23"));
		// Expected rejects: a leading zero, an empty component, a single component, trailing or
		// leading dots, a letter, the empty string, and "1." plus 63 digits, which is 65
		// characters, over the DICOM 64-character limit.
		for (String bad : new String[] {"1.02", "1..2", "12", "1.2.", ".1.2", "1.2a", "", "1." + new String(new char[63]).replace('\0', '2')})
			assertFalse(bad, DicomDtUI.isValidUID(bad));
		// read is expected to drop the leading space and the trailing NUL padding.
		assertEquals("1.2.3", ui(" 1.2.3\0").getAsString(0));
		try { ui("1.02"); fail(); } catch (DicomException e) { assertEquals(53472, e.getErrorCode()); }
		assertEquals(DicomException.DT_ASSERTION_ERROR, code(() -> DicomDtUI.isValidUID(null)));
		// read(null) throws the unchecked DicomRuntimeException with DT_NULL_VALUE, so the catch
		// of DicomException, there only to compile, must never run.
		assertEquals(DicomException.DT_NULL_VALUE, code(() -> { try { ui(null); } catch (DicomException e) { fail(); } }));
	}

	@Test
	public void testPreferenceLetsInvalidUidPass() throws Exception
	{
		// With PARSE_ERR in the list, read is expected to keep "1.02" unchanged instead of
		// throwing.
		PREF.setIgnoredExceptions("XML, PARSE_ERR");
		assertEquals("1.02", ui("1.02").getAsString(0));
		PREF.setIgnoredExceptions("");
		try { ui("1.02"); fail(); } catch (DicomException e) { assertEquals(53472, e.getErrorCode()); }
	}

	@Test
	public void testRejectedReadLeavesNoValue() throws Exception
	{
		DicomDtUI dt = ui("1.2.3");
		// The failed read must not leave the earlier "1.2.3" in place: the value becomes invalid,
		// and knownSop then throws DT_INVALID_OBJECT.
		try { dt.read("x"); fail(); } catch (DicomException e) { }
		assertEquals(DicomException.DT_INVALID_OBJECT, code(dt::knownSop));
	}

	@Test
	public void testUidLookups() throws Exception
	{
		// The default is the DICOM Implicit VR Little Endian transfer syntax.
		DicomDtUI ts = DicomDtUI.getDefaultTSUid();
		assertEquals("1.2.840.10008.1.2", ts.getAsString(0));
		assertTrue(ts.knownSop() && ts.isTransferSyntaxUID() && !ts.isCompressed() && !ts.isImage());
		assertEquals(0, ts.getByteOrder());
		assertEquals(0, ts.getVrType());
		// The Explicit VR Big Endian syntax gives a byte order different from the default.
		assertEquals(1, ui("1.2.840.10008.1.2.2").getByteOrder());
		DicomDtUI jpeg = ui("1.2.840.10008.1.2.4.50");
		assertTrue(jpeg.isCompressed());
		assertEquals(1, jpeg.getVrType());
		DicomDtUI ct = ui("1.2.840.10008.5.1.4.1.1.2");
		assertTrue(ct.isImage() && !ct.isTransferSyntaxUID());
		// Encapsulated PDF Storage is a known SOP class but is not an image.
		assertFalse(ui("1.2.840.10008.5.1.4.1.1.104.1").isImage());
		assertEquals(0, ts.compareTo(ui("1.2.840.10008.1.2")));
		// Unequal UIDs give 1 even though "1.2.840.10008.1.2" sorts before
		// "1.2.840.10008.1.2.4.50" as a string, so compareTo is not String ordering.
		assertEquals(1, ts.compareTo(jpeg));
		String[] uids = {"1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.91", "1.2.840.10008.1.2.4.99",
			"1.2.840.10008.1.2.4.100", "1.2.840.10008.1.2.5", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2"};
		// Paired by index with uids; the UID is used as the assertion message, so a mismatch names
		// the syntax.
		int[] codecs = {3001, 3008, 3999, 3100, 3200, 3201, 3000};
		for (int i = 0; i < uids.length; i++)
			assertEquals(uids[i], codecs[i], ui(uids[i]).getCompressionCodec());
	}

	@Test
	public void testUnknownUid() throws Exception
	{
		DicomDtUI u = ui("1.2.3.4");
		assertFalse(u.knownSop());
		for (Runnable r : new Runnable[] {u::isImage, u::isTransferSyntaxUID, u::isCompressed, u::getByteOrder, u::getVrType})
			assertEquals(53013, code(r));
	}

	@Test
	public void testReadFromStream() throws Exception
	{
		// Two values separated by the DICOM backslash delimiter, 25 bytes in total; the second
		// one's leading space and trailing NUL are expected to be stripped.
		byte[] v = "1.2.840.10008.1.2\\ 1.2.3\0".getBytes("ISO-8859-1");
		DicomDtUI dt = new DicomDtUI();
		dt.read(new DicomInputStream(new ByteArrayInputStream(v)), v.length);
		assertEquals(2, dt.getNumEntry());
		assertEquals("1.2.3", dt.getAsString(1));
		// compareTo on a value holding two entries is expected to fail with an assertion error.
		assertEquals(DicomException.DT_ASSERTION_ERROR, code(() -> dt.compareTo(DicomDtUI.getDefaultTSUid())));
		// Asking for 30 bytes from the 25-byte stream fails with DT_IO_READ.
		try { dt.read(new DicomInputStream(new ByteArrayInputStream(v)), 30); fail(); }
		catch (DicomException e) { assertEquals(DicomException.DT_IO_READ, e.getErrorCode()); }
		// Stream reads validate each UID as string reads do and give the same code.
		try { dt.read(new DicomInputStream(new ByteArrayInputStream("1.02".getBytes())), 4); fail(); }
		catch (DicomException e) { assertEquals(53472, e.getErrorCode()); }
	}

	@Test
	public void testErrorCodes() throws Exception
	{
		// getMappedVal maps 53452 to 53408 and leaves 53406 unchanged.
		assertEquals(53408, DicomException.getMappedVal(53452));
		assertEquals(53406, DicomException.getMappedVal(53406));
		assertFalse(DicomException.canIgnoreException(53472));
		// With only PARSE_ERR ignored, the four handle* calls below are expected to return without
		// throwing, while 53013 stays non-ignorable.
		PREF.setIgnoredExceptions("PARSE_ERR");
		assertTrue(DicomException.canIgnoreException(53472));
		assertFalse(DicomException.canIgnoreException(53013));
		DicomException.handleException("m", 53472, LOG);
		DicomException.handleException("m", new Exception(), 53470, LOG);
		DicomException.handleRuntimeException("m", 53476, LOG);
		DicomException.handleRuntimeException("m", new Exception(), 53478, LOG);
		// Setting INTERNAL replaces the list, so 53472 is no longer ignored and throws again.
		PREF.setIgnoredExceptions("INTERNAL");
		assertTrue(DicomException.canIgnoreException(53013));
		try { DicomException.handleException("m", 53472, LOG); fail(); }
		catch (DicomException e) { assertEquals(53472, e.getErrorCode()); }
		Exception cause = new Exception();
		// The cause passed in must come back as the exception's cause, with its code unchanged.
		try { DicomException.handleException("m", cause, 53452, LOG); fail(); }
		catch (DicomException e) { assertSame(cause, e.getCause()); assertEquals(53452, e.getErrorCode()); }
		assertEquals(53472, code(() -> DicomException.handleRuntimeException("m", 53472, LOG)));
		assertEquals(53822, code(() -> DicomException.handleRuntimeException("m", cause, 53822, LOG)));
	}
}
