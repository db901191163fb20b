/*
 * Reads an AQ$_JMS_TEXT_MESSAGE STRUCT into the header and text that the text message constructors
 * take.
 */
package oracle.jms;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** The payload AQ$_JMS_TEXT_MESSAGE(header, text_len, text_vc, text_lob). */
public class AQjmsTextMessage_C implements ORAData
{
  final AQjmsMessageHeaderExt header;
  final String text;

  private AQjmsTextMessage_C(Object[] a)
  {
    header = new AQjmsMessageHeaderExt(a[0]);
    // The length attribute is not used; text_vc wins when non-null, otherwise text_lob is taken.
    text = (String) (a[2] != null ? a[2] : a[3]);
  }

  /** Reads the payload STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsTextMessage_C(((STRUCT) d).getAttributes());
  }
}
