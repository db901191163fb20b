/*
 * Unchecked error for failed internal checks, such as DicomDtString's assertions, carrying an
 * error code like its parent.
 */
package oracle.ord.dicom.engine;

/**
 * An internal check that failed: a wrong code path or an argument that must not be null.
 */
public class DicomAssertion extends DicomRuntimeException
{
	/** Creates the assertion with a message and an error code. */
	public DicomAssertion(String err_msg, int err_code)
	{
		super(err_msg, err_code);
	}

	/** Creates the assertion from its cause and an error code. */
	public DicomAssertion(Throwable e, int err_code)
	{
		// The message is the cause's toString, or "null" when the cause is null.
		super(String.valueOf(e), e, err_code);
	}
}
