/*
 * Encodes bytes with the JDK basic encoder, padding with '=', so 4 bytes give 8 chars.
 */
package oracle.ord.dicom.util;

import java.util.Base64;

/**
 * Base64 encoder (RFC 4648, no line breaks).
 */
public class DicomBase64Encoder
{
	/** Returns the base64 text of buf. */
	public String encodeBase64(byte[] buf)
	{
		return Base64.getEncoder().encodeToString(buf);
	}
}
