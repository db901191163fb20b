/*
 * Pairs a dictionary attribute id with its datatype; the datatype is the index of its VR name in
 * VRS.
 */
package oracle.ord.dicom.repos;

import java.util.Arrays;
import java.util.List;

/**
 * An attribute of the data dictionary: its id and datatype.
 */
public class DicomDictAttr
{
	/** The datatypes (VRs) in the order of the standard's VR table; a datatype is its index here. */
	static final List<String> VRS = Arrays.asList("AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL", "FD",
		"IS", "LO", "LT", "OB", "OD", "OF", "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "TM", "UI", "UL",
		"UN", "US", "UT");
	/** The datatype of a sequence, the one container type. */
	public static final int DT_SQ = VRS.indexOf("SQ");

	/**
	 * The id from the third column of dict.txt.
	 */
	private final int m_da_id;
	/**
	 * An index into VRS, so SQ is 19; -1 when dict.txt names a VR outside the list.
	 */
	private final int m_data_type;

	DicomDictAttr(int daId, int dataType)
	{
		m_da_id = daId;
		m_data_type = dataType;
	}

	/** Returns the dictionary attribute id. */
	public int getDaId()
	{
		return m_da_id;
	}

	/** Returns the datatype. */
	public int getDataType()
	{
		return m_data_type;
	}
}
