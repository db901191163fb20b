/*
 * Loads the DICOM resources once into a lazily built singleton and serves lookups from them. The
 * constructor reads uids.txt into a DicomUidDoc, dict.txt into a map keyed by attribute tag, and
 * prefs.properties into DicomPref. getContext creates the singleton under a lock and wraps any
 * load failure in a DicomRuntimeException. DicomAttrTag asks getDictAttr for its datatype, and
 * other code reads the UID document and the preferences.
 */
package oracle.ord.dicom.repos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * The shared context: the UID document, the data dictionary and the runtime preferences, loaded
 * once from the resources beside this class (uids.txt, dict.txt, prefs.properties).
 */
public class DicomContext
{
	/**
	 * Set only by the synchronized getContext, so only one thread builds it; a failed load leaves
	 * it null and the next call tries again.
	 */
	private static DicomContext s_context = null;

	private final DicomUidDoc m_uid_doc;
	private final Map<DicomAttrTag, DicomDictAttr> m_dict = new HashMap<DicomAttrTag, DicomDictAttr>();
	private final DicomPref m_pref;

	private DicomContext() throws Exception
	{
		Map<String, DicomUidDef> defs = new HashMap<String, DicomUidDef>();
		for (String[] f : readLines("uids.txt"))
			defs.put(f[0], new DicomUidDef(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
				"1".equals(f[3]), "1".equals(f[4]), "1".equals(f[5])));
		m_uid_doc = new DicomUidDoc(defs);
		for (String[] f : readLines("dict.txt"))
			m_dict.put(new DicomAttrTag(f[0]), new DicomDictAttr(Integer.parseInt(f[2]), DicomDictAttr.VRS.indexOf(f[1])));
		Properties p = new Properties();
		// A missing resource gives a null stream, which fails the load.
		try (InputStream in = DicomContext.class.getResourceAsStream("prefs.properties"))
		{
			p.load(in);
		}
		// A missing IGNORE_EXPS key gives the empty string, which ignores no group.
		m_pref = new DicomPref(p.getProperty("IGNORE_EXPS", ""));
	}

	/** Returns the shared context, loading it on first use. */
	public static synchronized DicomContext getContext()
	{
		if (s_context == null)
		{
			try
			{
				s_context = new DicomContext();
			}
			catch (Exception e)
			{
				// Any Exception, a bad number in a resource included, becomes unchecked, so
				// callers need declare nothing.
				throw new DicomRuntimeException("loading the DICOM resources failed", e, DicomException.DICOM_EX_REPOS_LOAD);
			}
		}
		return s_context;
	}

	/** Returns the UID document. */
	public DicomUidDoc getUidDocument()
	{
		return m_uid_doc;
	}

	/** Returns the runtime preferences. */
	public DicomPref getRuntimePref()
	{
		return m_pref;
	}

	/** Returns the dictionary attribute of a tag (its item number aside), or null if the dictionary lacks it. */
	public DicomDictAttr getDictAttr(DicomAttrTag tag)
	{
		// The tag is copied so that clearing the item number leaves the caller's tag alone;
		// 0040A730[1] finds the entry of 0040A730.
		DicomAttrTag key = new DicomAttrTag(tag);
		key.setItemNum(0);
		return m_dict.get(key);
	}

	/** Reads a resource's lines, blank and '#' lines left out, each split at white space. */
	private static List<String[]> readLines(String name) throws Exception
	{
		List<String[]> lines = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
			DicomContext.class.getResourceAsStream(name), StandardCharsets.US_ASCII)))
		{
			for (String s = r.readLine(); s != null; s = r.readLine())
				if (s.trim().length() > 0 && !s.startsWith("#"))
					lines.add(s.trim().split("\\s+"));
		}
		return lines;
	}
}
