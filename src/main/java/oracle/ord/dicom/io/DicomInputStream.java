/*
 * Lets the datatypes read DICOM values with DataInputStream methods; readFully throws EOFException
 * when the stream ends early.
 */
package oracle.ord.dicom.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Input stream of DICOM data, read by the datatypes.
 */
public class DicomInputStream extends DataInputStream
{
	/** Creates a stream reading from in. */
	public DicomInputStream(InputStream in)
	{
		super(in);
	}
}
