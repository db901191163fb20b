/*
 * Maps UID strings to their definitions; a lookup matches the exact string.
 */
package oracle.ord.dicom.repos;

import java.util.Map;

/**
 * The UID document: the known UIDs and their definitions.
 */
public class DicomUidDoc
{
	private final Map<String, DicomUidDef> m_defs;

	DicomUidDoc(Map<String, DicomUidDef> defs)
	{
		// Holds the map given, not a copy.
		m_defs = defs;
	}

	/** Returns the definition of a UID, or null if the document lacks it. */
	public DicomUidDef getDicomUidDef(String uid)
	{
		return m_defs.get(uid);
	}
}
