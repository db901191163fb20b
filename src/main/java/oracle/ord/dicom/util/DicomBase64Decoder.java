/*
 * Decodes base64 text or bytes with the JDK basic decoder and turns its IllegalArgumentException
 * into a DicomException.
 */
package oracle.ord.dicom.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.ord.dicom.engine.DicomException;

/**
 * Base64 decoder (RFC 4648).
 */
public class DicomBase64Decoder
{
	/** Decodes base64 text; invalid text is DicomException DICOM_EXCEPTION_INVALID_VALUE. */
	public byte[] decodeBase64(String encoded) throws DicomException
	{
		// ISO-8859-1 gives one byte per char; chars outside that set become '?', which the decoder
		// rejects.
		return decodeBase64(encoded.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Decodes base64 bytes; invalid input is DicomException DICOM_EXCEPTION_INVALID_VALUE. */
	public byte[] decodeBase64(byte[] encoded) throws DicomException
	{
		try
		{
			// The basic decoder rejects line breaks and any char outside the alphabet; four chars
			// give three bytes, one fewer for each '=' of padding.
			return Base64.getDecoder().decode(encoded);
		}
		catch (IllegalArgumentException e)
		{
			throw new DicomException("invalid base64 data", e, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
		}
	}
}
