/*
 * Tests parsing of DicomLocatorPath strings: dotted chains of eight-digit hex tags, each
 * optionally followed by a creator in parentheses, an item index in brackets and a #-suffix. It
 * checks the accessors, equality, macro paths with ${name} placeholders, and the error code for
 * each malformed form. The assertCode helper runs either the constructor or the macro factory and
 * requires a DicomException with the given code.
 */
package oracle.ord.dicom.obj;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath.DicomMacroTag;

public class DicomLocatorPathTest
{
	@Test
	public void testLocatorPaths() throws Exception
	{
		// The #abc suffix is parsed but is not part of toString or equality.
		DicomLocatorPath simple = new DicomLocatorPath("00100010#abc");
		assertTrue(simple.isSimpleTag());
		assertEquals("00100010", simple.toString());
		assertSame(simple.getFirstAttrTag(), simple.getTailAttrTag());
		assertEquals(simple.getFirstAttrTag(), simple.convertToAttrTag());
		assertEquals(Arrays.asList(10), simple.getDaIds());
		assertNull(simple.getTrailingPath());

		// Lower-case hex is accepted, and toString gives it in upper case.
		DicomLocatorPath p = new DicomLocatorPath("0040a730[1].0040A730[2].0040A160");
		assertFalse(p.isSimpleTag());
		assertNull(p.convertToAttrTag());
		assertEquals("0040A730[1].0040A730[2].0040A160", p.toString());
		assertEquals("0040A160", p.getTailAttrTag().toString());
		assertEquals(3, p.convertToAttrTags().size());
		assertEquals(Arrays.asList(13, 13, 14), p.getDaIds());
		// getTrailingPath drops the first component and leaves p itself unchanged, as the next
		// assertion checks.
		assertEquals("0040A730[2].0040A160", p.getTrailingPath().toString());
		assertEquals("0040A730[1].0040A730[2].0040A160", p.toString());
		DicomLocatorPath same = new DicomLocatorPath(p.toString());
		assertTrue(p.equals(same) && p.hashCode() == same.hashCode());
		assertFalse(p.equals(p.getTrailingPath()));
		assertFalse(p.equals(new DicomLocatorPath("0040A730[1].0040A730[3].0040A160")));

		// A quoted creator may hold #, ) and . without ending the tag; toString keeps the quotes.
		DicomLocatorPath priv = new DicomLocatorPath("00091010(\"AC#)M.E\")[3]");
		assertEquals("00091010(\"AC#)M.E\")[3]", priv.toString());
		// The test expects the unquoted spelling with the same characters to parse to an equal
		// path.
		assertEquals(priv, new DicomLocatorPath("00091010(AC#)M.E)[3]"));
		assertEquals(Arrays.asList(0), priv.getDaIds());
	}

	@Test
	public void testMacros() throws Exception
	{
		// Macros may stand for a whole tag or for the creator, index and #-suffix; getMacroNames
		// lists each tag's names in order of appearance.
		DicomLocatorPath p = DicomLocatorPath.getLocatorPathMacro("${seq}.00081150(${d})[${n}]#${inv}");
		assertEquals(Arrays.asList("seq"), ((DicomMacroTag)p.getFirstAttrTag()).getMacroNames());
		assertEquals(Arrays.asList("d", "n", "inv"), ((DicomMacroTag)p.getTailAttrTag()).getMacroNames());
		assertEquals(0, DicomLocatorPath.getLocatorPathMacroType("00081140.${s}"));
		// The test expects 0 when the macro comes after a tag and 23 when the path starts with
		// one.
		assertEquals(23, DicomLocatorPath.getLocatorPathMacroType("${s}.00081150"));
		// The macro after # ends at the dot, so the first tag has only "i" and ${t} becomes the
		// next component.
		assertEquals(Arrays.asList("i"), ((DicomMacroTag)DicomLocatorPath.getLocatorPathMacro("00100010#${i}.${t}")
			.getFirstAttrTag()).getMacroNames());
	}

	/**
	 * fail sits inside the try, but AssertionError is not a DicomException, so a path that parses
	 * still fails the test.
	 */
	private static void assertCode(int code, String path, boolean macroMode)
	{
		try
		{
			if (macroMode)
				DicomLocatorPath.getLocatorPathMacro(path);
			else
				new DicomLocatorPath(path);
			fail(path);
		}
		catch (DicomException e)
		{
			assertEquals(path, code, e.getErrorCode());
		}
	}

	@Test
	public void testParserErrors() throws Exception
	{
		// A blank path and a null macro path share code 53016.
		assertCode(53016, " ", false);
		assertCode(53016, null, true);
		assertCode(53822, "0010", false);
		assertCode(53406, "0010001G", false);
		assertCode(53820, "00100010(ACME", false);
		assertCode(53820, "00100010(\"ACME)", false);
		assertCode(53820, "00100010[2", false);
		// Index 0 is rejected like a non-number, so the test expects indexes to start at 1.
		assertCode(53824, "00100010[0]", false);
		assertCode(53824, "00100010[x]", false);
		assertCode(53820, "00100010x", false);
		// Two tags without an index between them are rejected, also when the first has a creator.
		assertCode(53826, "00100010.00100020", false);
		assertCode(53826, "00091010(A).00100020", false);
		// The two-argument constructor with false is expected to accept the path rejected above.
		new DicomLocatorPath("00100010.00100020", false);
		assertCode(53406, "${abc", true);
		assertCode(53406, "$abc}.00100010", true);
	}
}
