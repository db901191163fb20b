/*
 * Holds one or more DICOM unique identifier strings and answers questions about the first one.
 * Values come either from a binary stream or from a single string that is trimmed and, when the
 * runtime preferences do not allow invalid values to be ignored, checked against the syntax in
 * isValidUID. The lookup methods find the first value in the UID document taken from the shared
 * DicomContext at construction. getCompressionCodec works from the string alone. The lookup and
 * codec methods all call assertValid first, so a value must be read before they are used.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomUidDef;
import oracle.ord.dicom.repos.DicomUidDoc;

public class DicomDtUI
extends DicomDtString {
	private final String UI_DELIMITER = ".";

	private DicomUidDoc m_uidDoc;
	/**
	 * Static, so this setting is shared by every instance and is refreshed whenever any instance
	 * is constructed; checkValue reads it.
	 */
	private static boolean s_check_invalid_value = false;

	public DicomDtUI()
	{
		super(23, 64);
		m_uidDoc = DicomContext.getContext().getUidDocument();
		// Through the DicomException mapping, DT_INVALID_VALUE is looked up as the parse-error
		// group code, so checking is on only when that group cannot be ignored.
		s_check_invalid_value = !DicomException.canIgnoreException(DicomException.DT_INVALID_VALUE);
	}

	/**
	 * Accepts 1 to 64 characters made of digit components joined by single dots, with at least one
	 * dot and no empty component. A component may start with 0 only if it is exactly "0". Traces:
	 * "1.2.840" passes, "1.02" fails on the 2 after the leading 0, "0.1" passes, "123" fails for
	 * lack of a dot, and "1." and "1..2" both fail. Null raises DicomAssertion instead of
	 * returning false.
	 */
	public static boolean isValidUID(String uid)
	{
		if(uid==null)
			throw new DicomAssertion(new NullPointerException(), DicomException.DT_ASSERTION_ERROR);
		int uid_len = uid.length();
		if(uid_len<=0 || uid_len>64)
			return false;

		boolean valid = true;
		boolean hasDot = false;
		// Starting prev and curr at '.' makes the first character count as the start of a
		// component, so it must be a digit.
		char prev = '.';
		char curr = '.';
		boolean beginZero = false;

		for(int ix=0; valid && ix<uid_len; ix++)
		{
			prev = curr;
			curr = uid.charAt(ix);
			if(prev=='.')
			{
				if(!Character.isDigit(curr))
					valid = false;
				else
					beginZero = (curr=='0');
			}
			else
			{
				// A component that began with 0 may continue only with the dot that ends it.
				if(beginZero && curr!='.')
					valid = false;
				else 
				{
					valid = (Character.isDigit(curr) || (curr=='.'));
					if(!hasDot)
						hasDot = (curr=='.');
				} 
			}
		}
		// end must be digit
		return(valid && hasDot && (curr!='.'));
	}

	/** 
	 *  Trims and validates a UID value.
	 */
	@Override
	String checkValue(String uidValue)
	throws DicomException
	{
		assertNotNull(uidValue);
		String value = uidValue.trim();
		// Trimming happens before validation, so surrounding spaces never cause a rejection; when
		// checking is off, any trimmed string is returned as is.
		if(s_check_invalid_value && !isValidUID(value))
			throw new DicomException("invalid UID value", DicomException.DT_INVALID_VALUE);
		return value;
	}

	/**
	 * Read from BDS.
	 *  
	 * @param bds
	 * @param length
	 * @throws DicomException
	 */
	void read(
			DicomInputStream bds, 
			int length
	) throws DicomException
	{
		// The entry count follows however many strings the stream read produced.
		m_data = readStringsDefault(bds, length);
		m_count = m_data.length;
		m_valid = true;
	}

	/**
	 * Read UID string value.
	 * 
	 * @param uid
	 * @throws DicomException
	 */
	public void read(String uid)
	throws DicomException
	{
		// Invalidating first means a failed check leaves the object invalid rather than still
		// holding the earlier value.
		invalidate();
		assertNotNull(uid);
		String value = checkValue(uid.trim());
		m_data = new String[]{value};
		m_count = 1;
		m_valid = true;
	}


	/**
	 * Returns true if the UID document has a DicomUidDef for this UID.
	 * 
	 * @return
	 */
	public boolean knownSop()
	{
		assertValid("knownSop");
		// Only the first value is consulted; any further values from a multi-valued read are not
		// used by this or the other queries.
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		return (null!=dicomUidDef);
	}

	/**
	 * Returns true if the UID is classified as an image.
	 * 
	 * @return
	 */
	public boolean isImage()
	{
		assertValid("isImage");
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		// Unlike knownSop, an unknown UID here is an error rather than a false result.
		if(null==dicomUidDef)
			throw new DicomRuntimeException("UIDDef not found", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return (1==dicomUidDef.getContentType());
	}

	/**
	 * Determines a transfer syntax UID.
	 * 
	 * @return
	 */
	public boolean isTransferSyntaxUID()
	{
		assertValid("isTransferSyntaxUID");
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		if(null==dicomUidDef)
			throw new DicomRuntimeException("UIDDef not found", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return (1==dicomUidDef.getClassification());
	}

	/**
	 * Determines a compressed image.
	 * 
	 * @return
	 */
	public boolean isCompressed()
	{
		assertValid("isCompressed");
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		if(null==dicomUidDef)
			throw new DicomRuntimeException("UIDDef not found", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return dicomUidDef.isCompressed();
	}

	/**
	 * Returns the byte order: 0 for little endian, 1 for big endian.
	 * 
	 * @return byte order
	 */
	public int getByteOrder()
	{
		assertValid("getByteOrder");
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		if(null==dicomUidDef)
			throw new DicomRuntimeException("UIDDef not found", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return (dicomUidDef.isLE()? 0 : 1);
	}

	/**
	 * Determines if the data set is encoded explicit VR (1) or implicit VR (0).
	 * 
	 * @return
	 */
	public int getVrType()
	{
		assertValid("getVrType");
		String uid = (String)(getAsString(0));
		DicomUidDef dicomUidDef = m_uidDoc.getDicomUidDef(uid);
		if(null==dicomUidDef)
			throw new DicomRuntimeException("UIDDef not found", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return (dicomUidDef.isEVR()? 1 : 0);
	}

	/**
	 * Infers codec type using UID pattern.
	 * 
	 * @return codec
	 */
	public int getCompressionCodec()
	{
		try
		{
			assertValid("getCompressionCodec");
			int codec = 3000;
			String uid = (String)(getAsString(0));
			// The string length picks the group to test; any length other than 19, 22 or 23 yields
			// 3000. Example: "1.2.840.10008.1.2.4.50" has length 22, its suffix parses to 50, and
			// the result is 3001.
			switch(uid.length())
			{
			case 23: // MPEG2
				if(!uid.equals("1.2.840.10008.1.2.4.100"))
					codec = 3000;
				else
					codec = 3100;
				break;

			case 19: // RLE
				if(uid.equals("1.2.840.10008.1.2.5"))
					codec = 3200;
				else if(uid.equals("1.2.840.10008.1.2.1"))
					codec = 3201;
				else if(uid.equals("1.2.840.10008.1.2.2"))
					codec = 3202;
				else
					codec = 3000;
				break;

			case 22: // JPEG (Part 1)
				// For length 22 the 20-character prefix leaves exactly two characters to parse. A
				// matching prefix with an unlisted number gives 3999, while a different prefix
				// gives 3000.
				if(!uid.substring(0, "1.2.840.10008.1.2.4.".length()).equals("1.2.840.10008.1.2.4."))
					codec = 3000;
				else 
				{
					int yy = Integer.parseInt(uid.substring("1.2.840.10008.1.2.4.".length()));
					switch(yy)
					{
					case 50:
						codec = 3001;
						break;
					case 51:
						codec = 3002;
						break;
					case 57:
						codec = 3003;
						break;
					case 70:
						codec = 3004;
						break;
					case 80:
						codec = 3005;
						break;
					case 81:
						codec = 3006;
						break;
					case 90:
						codec = 3007;
						break;
					case 91:
						codec = 3008;
						break;
					default:
						codec = 3999;
					}
				}
				break;

			default:
				codec = 3000;
			}

			return codec;
		}
		catch(NumberFormatException nfe)
		{
			// Reached when the two-character suffix is not a number; failures from assertValid are
			// not caught here and propagate.
			return 3000;
		}
	}

	/**
	 * Retrieves default transfer syntax UID. 
	 * 
	 * @return default transfer syntax
	 */
	public static DicomDtUI getDefaultTSUid()
	{
		try
		{
			DicomDtUI dt = new DicomDtUI();
			// read throws a checked exception only when the syntax check fails, and this literal
			// passes it, so any such failure is turned into an assertion.
			dt.read("1.2.840.10008.1.2");
			return dt;
		}
		catch(DicomException e)
		{
			throw new DicomAssertion("reading default transfer syntax failed", DicomException.DT_ASSERTION_ERROR);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Object another) 
	{
		assertNotNull(another);
		DicomDtUI dtSecond = (DicomDtUI)another;
		// Only single-valued objects can be compared. The result is 0 for equal strings and 1
		// otherwise, whatever the order. An argument that is not a DicomDtUI fails the cast with
		// ClassCastException.
		if(getNumEntry()==1 && dtSecond.getNumEntry()==1)
		{
			String thisValue = (String)(getAsString(0));
			String anotherValue = (String)(dtSecond.getAsString(0));
			return (thisValue.equals(anotherValue)? 0 : 1);
		}
		else
			throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
	} 
}
