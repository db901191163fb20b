/*
 * Represents a DICOM attribute tag as a 32-bit number plus an optional definer name and item
 * number, and links it to the data dictionary. parseTag checks and converts the hex text for both
 * string constructors. getDataType and isContainerType look the tag up through the shared
 * DicomContext and fall back to the unknown attribute's entry. toString writes the locator path
 * form, and equals and hashCode compare all three parts, which is why DicomContext builds its
 * lookup key from a copy with the item number cleared.
 */
package oracle.ord.dicom.attr;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;

/**
 * An attribute tag: eight hexadecimal digits (group and element), optionally with a definer name
 * (for private attributes) and an item number (0 for none).
 */
public class DicomAttrTag
{
	/** The tag the dictionary uses for the unknown attribute. */
	public static final DicomAttrTag UNKNOWN_ATTR_TAG = new DicomAttrTag("FFFFFFFF", null);

	/**
	 * The tag's 32 bits; tags from 80000000 up are stored as negative ints.
	 */
	private int m_tag;
	private String m_definer = null;
	private int m_item_num = 0;

	/**
	 * Creates a tag from eight hexadecimal digits.
	 *
	 * @throws DicomException DICOM_EXCEPTION_INVALID_VALUE if it is not eight hexadecimal digits
	 */
	public DicomAttrTag(String tag) throws DicomException
	{
		m_tag = parseTag(tag);
	}

	/**
	 * Creates a tag with a definer name (null for none); a tag that is not eight hexadecimal digits
	 * throws DicomRuntimeException DICOM_EXCEPTION_INVALID_VALUE.
	 */
	public DicomAttrTag(String tag, String definer)
	{
		try
		{
			m_tag = parseTag(tag);
		}
		catch (DicomException e)
		{
			// Rethrows unchecked with the same code, so static field initializers such as
			// UNKNOWN_ATTR_TAG can call this constructor.
			throw new DicomRuntimeException(e.getMessage(), e, e.getErrorCode());
		}
		m_definer = definer;
	}

	/** Creates a copy of a tag. */
	public DicomAttrTag(DicomAttrTag tag)
	{
		// Copies all three parts; DicomContext relies on this to clear a key's item number without
		// touching the caller's tag.
		m_tag = tag.m_tag;
		m_definer = tag.m_definer;
		m_item_num = tag.m_item_num;
	}

	private static int parseTag(String tag) throws DicomException
	{
		// The text must be exactly eight characters, each accepted by Character.digit in base 16;
		// a null tag throws NullPointerException.
		boolean ok = tag.length() == 8;
		for (int i = 0; ok && i < 8; i++)
			ok = Character.digit(tag.charAt(i), 16) >= 0;
		if (!ok)
			throw new DicomException("invalid attribute tag: " + tag, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
		// Parsed as a long because values above 7FFFFFFF overflow Integer.parseInt; the cast keeps
		// the low 32 bits, so FFFFFFFF becomes -1.
		return (int)Long.parseLong(tag, 16);
	}

	/** Sets the item number (0 for none). */
	public void setItemNum(int itemNum)
	{
		m_item_num = itemNum;
	}

	/** Returns the datatype the dictionary gives this attribute (the unknown attribute's if it lacks it). */
	public int getDataType()
	{
		// Each call looks the tag up again through DicomContext, which loads the resources on
		// first use.
		return getDictAttr().getDataType();
	}

	/** Returns true if the attribute can hold items (a sequence). */
	public boolean isContainerType()
	{
		return getDataType() == DicomDictAttr.DT_SQ;
	}

	private DicomDictAttr getDictAttr()
	{
		DicomDictAttr a = DicomContext.getContext().getDictAttr(this);
		// Tags the dictionary lacks get the unknown attribute's entry; this includes every tag
		// with a definer, since the dictionary keys carry none.
		return (a != null) ? a : DicomContext.getContext().getDictAttr(UNKNOWN_ATTR_TAG);
	}

	/** Returns the definer name, or null. */
	protected String getDefiner()
	{
		return m_definer;
	}

	/** Returns the definer name escaped as a locator path writes it, or null. */
	protected String getEscapedDefiner()
	{
		return (m_definer == null) ? null : DicomLocatorPath.EscapedString.escape(m_definer);
	}

	/** Returns the tag as a locator path writes it: 8 hex digits, then ("definer") and [item] if set. */
	@Override
	public String toString()
	{
		// %08X writes the int as unsigned hex, so -1 prints as FFFFFFFF; tag 0040A730 with item 1
		// gives 0040A730[1].
		String s = String.format("%08X", m_tag);
		if (m_definer != null)
			s += "(\"" + getEscapedDefiner() + "\")";
		// An item number of 0 or below is left out.
		return (m_item_num > 0) ? s + "[" + m_item_num + "]" : s;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DicomAttrTag))
			return false;
		DicomAttrTag t = (DicomAttrTag)o;
		// The item number takes part, so 0040A730[1] and 0040A730[2] are different keys.
		return m_tag == t.m_tag && m_item_num == t.m_item_num
			&& (m_definer == null ? t.m_definer == null : m_definer.equals(t.m_definer));
	}

	@Override
	public int hashCode()
	{
		// Uses the same three parts as equals, so equal tags hash alike.
		return m_tag * 31 + m_item_num + (m_definer == null ? 0 : m_definer.hashCode());
	}
}
