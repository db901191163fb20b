/*
 * Unpacks the generic payload STRUCT by attribute position into header, message type number, text
 * and bytes, ignoring senderid and the two length attributes.
 */
package oracle.jms;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The generic payload AQ$_JMS_MESSAGE(header, senderid, message_type, text_len, bytes_len,
 * text_vc, bytes_raw, text_lob, bytes_lob); message_type 0 text, 1 bytes, 2 stream, 3 map,
 * 4 object.
 */
public class AQjmsGenMessage_C implements ORAData
{
  final AQjmsMessageHeaderExt header;
  final int messageType;
  final String text;
  final byte[] bytes;

  private AQjmsGenMessage_C(Object[] a)
  {
    header = new AQjmsMessageHeaderExt(a[0]);
    // message_type is unboxed, so it must not be null; each body part takes the inline attribute
    // when set and the LOB one otherwise.
    messageType = ((Number) a[2]).intValue();
    text = (String) (a[5] != null ? a[5] : a[7]);
    bytes = (byte[]) (a[6] != null ? a[6] : a[8]);
  }

  /** Reads the payload STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsGenMessage_C(((STRUCT) d).getAttributes());
  }

  int getMessageType()
  {
    return messageType;
  }
}
