/*
 * Provides the shared state and reading logic of the string datatypes. readStringsDefault reads
 * raw bytes, splits them into values at backslashes and runs each value through the subclass's
 * checkValue. The values, their count and a validity flag live in package fields, and invalidate
 * resets all three together. assertValid and assertNotNull throw unchecked DicomAssertion errors.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Base of the string datatypes: holds the values (the count of them) and whether they are valid.
 */
public abstract class DicomDtString implements Comparable
{
	/** The datatype and the longest value it allows. */
	final int m_type;
	final int m_max_len;

	/**
	 * m_count is the number of values held; m_valid is what assertValid checks.
	 */
	String[] m_data = null;
	int m_count = 0;
	boolean m_valid = false;

	DicomDtString(int type, int maxLen)
	{
		m_type = type;
		m_max_len = maxLen;
	}

	/** Checks one value and returns it as the datatype keeps it. */
	abstract String checkValue(String value) throws DicomException;

	/**
	 * Reads a value of length bytes: the values separated by backslashes, each passed through
	 * checkValue.
	 */
	String[] readStringsDefault(DicomInputStream in, int length) throws DicomException
	{
		byte[] buf = new byte[length];
		try
		{
			// readFully throws EOFException when fewer than length bytes remain, and that becomes
			// DT_IO_READ.
			in.readFully(buf);
		}
		catch (IOException e)
		{
			throw new DicomException("reading a string value failed", e, DicomException.DT_IO_READ);
		}
		// ISO-8859-1 maps each byte to one char. The -1 limit keeps trailing empty values, so A\B\
		// gives A, B and an empty value, and zero bytes give one empty value.
		String[] values = new String(buf, StandardCharsets.ISO_8859_1).split("\\\\", -1);
		for (int i = 0; i < values.length; i++)
			values[i] = checkValue(values[i]);
		return values;
	}

	/** Drops the values; the object is invalid until it is read again. */
	void invalidate()
	{
		m_data = null;
		m_count = 0;
		m_valid = false;
	}

	void assertNotNull(Object value)
	{
		if (value == null)
			throw new DicomAssertion("null value", DicomException.DT_NULL_VALUE);
	}

	void assertValid(String caller)
	{
		if (!m_valid)
			throw new DicomAssertion(caller + ": no valid value", DicomException.DT_INVALID_OBJECT);
	}

	/** Returns the number of values. */
	public int getNumEntry()
	{
		return m_count;
	}

	/** Returns the value at index i. */
	public Object getAsString(int i)
	{
		// Reads m_data directly: needs values present, since after invalidate it is null.
		return m_data[i];
	}
}
