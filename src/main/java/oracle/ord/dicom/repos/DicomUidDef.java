/*
 * Holds the facts of one UID as DicomContext reads them from uids.txt: content type,
 * classification and three transfer syntax flags, all fixed at construction.
 */
package oracle.ord.dicom.repos;

/**
 * One UID of the UID document and its facts.
 */
public class DicomUidDef
{
	/**
	 * Taken from the second column of uids.txt.
	 */
	private final int m_content_type;
	/**
	 * Taken from the third column of uids.txt.
	 */
	private final int m_classification;
	/**
	 * These three come from the fourth to sixth columns; each is true only where its column is 1.
	 */
	private final boolean m_compressed;
	private final boolean m_le;
	private final boolean m_evr;

	DicomUidDef(int contentType, int classification, boolean compressed, boolean le, boolean evr)
	{
		m_content_type = contentType;
		m_classification = classification;
		m_compressed = compressed;
		m_le = le;
		m_evr = evr;
	}

	/** Returns the content type: 1 image, 0 anything else. */
	public int getContentType()
	{
		return m_content_type;
	}

	/** Returns the classification: 1 transfer syntax, 2 SOP class. */
	public int getClassification()
	{
		return m_classification;
	}

	/** Returns true for a transfer syntax that compresses the pixel data. */
	public boolean isCompressed()
	{
		return m_compressed;
	}

	/** Returns true for a little endian transfer syntax. */
	public boolean isLE()
	{
		return m_le;
	}

	/** Returns true for an explicit VR transfer syntax. */
	public boolean isEVR()
	{
		return m_evr;
	}
}
