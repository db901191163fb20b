/*
 * Keeps the IGNORE_EXPS preference as a set of group names and answers whether a group's errors
 * may be ignored. The static IgnoreExps maps DicomException group codes to the names the
 * preference uses. A caller looks up a code with IGNORE_EXPS.lookup and passes the name to
 * canIgnoreException; an unknown code gives null, which never counts as ignored.
 */
package oracle.ord.dicom.repos;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ord.dicom.engine.DicomException;

/**
 * Runtime preferences. IGNORE_EXPS names the exception groups whose errors may be ignored (a
 * warning instead of an error); it can be changed at run time and is read on every check.
 */
public class DicomPref
{
	/** The IGNORE_EXPS preference: maps a group error code to the group name the preference uses. */
	public static final IgnoreExps IGNORE_EXPS = new IgnoreExps();

	/**
	 * Replaced whole by a new unmodifiable set, and volatile, so a reader on another thread sees
	 * either the old set or the new one, never one being filled.
	 */
	private volatile Set<String> m_ignored;

	DicomPref(String ignoredGroups)
	{
		setIgnoredExceptions(ignoredGroups);
	}

	/**
	 * Sets the IGNORE_EXPS preference: group names (PARSE_ERR, INVALID_VR, LOCATOR_PATH, IO, XML,
	 * XSLT, INTERNAL) separated by commas; an empty string ignores nothing.
	 */
	public void setIgnoredExceptions(String groups)
	{
		Set<String> s = new HashSet<String>();
		// Names are trimmed but not upper-cased, so "io" names no group; "IO, XML" gives IO and
		// XML. The empty string gives a set holding only the empty name, which lookup never
		// returns.
		for (String g : groups.split(","))
			s.add(g.trim());
		m_ignored = Collections.unmodifiableSet(s);
	}

	/** Returns true if the preferences let errors of this group (a name from IGNORE_EXPS) pass. */
	public boolean canIgnoreException(String group)
	{
		return group != null && m_ignored.contains(group);
	}

	/** The exception groups of the IGNORE_EXPS preference. */
	public static final class IgnoreExps
	{
		private final Map<Integer, String> m_names = new HashMap<Integer, String>();

		private IgnoreExps()
		{
			// Codes and names pair by position, so both arrays must keep the same order and
			// length.
			int[] codes = {DicomException.DICOM_EXCEPTION_PARSE_ERR, DicomException.DICOM_EXCEPTION_INVALID_VR,
				DicomException.DICOM_EXCEPTION_LOCATOR_PATH, DicomException.DICOM_EXCEPTION_IO,
				DicomException.DICOM_EXCEPTION_XML, DicomException.DICOM_EXCEPTION_XSLT,
				DicomException.DICOM_EXCEPTION_INTERNAL};
			String[] names = {"PARSE_ERR", "INVALID_VR", "LOCATOR_PATH", "IO", "XML", "XSLT", "INTERNAL"};
			for (int i = 0; i < codes.length; i++)
				m_names.put(codes[i], names[i]);
		}

		/** Returns the name of the group with this code, or null if the code is no group. */
		public String lookup(int groupCode)
		{
			return m_names.get(groupCode);
		}
	}
}
