/*
 * Carries a numeric error code next to a message and an optional cause, so a checked
 * DicomException can be rethrown unchecked without losing its code, as DicomAttrTag does.
 */
package oracle.ord.dicom.engine;

/**
 * Unchecked exception carrying a numeric error code, for callers that declare no exceptions.
 */
public class DicomRuntimeException extends RuntimeException
{
	/**
	 * Fixed at construction; getErrorCode is the only way to read it.
	 */
	private final int m_err_code;

	/** Creates the exception with a message and an error code. */
	public DicomRuntimeException(String err_msg, int err_code)
	{
		super(err_msg);
		m_err_code = err_code;
	}

	/** Creates the exception with a message, its cause and an error code. */
	public DicomRuntimeException(String err_msg, Throwable e, int err_code)
	{
		super(err_msg, e);
		m_err_code = err_code;
	}

	/** Returns the error code. */
	public int getErrorCode()
	{
		return m_err_code;
	}
}
