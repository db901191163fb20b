/*
 * Reads a map-message payload STRUCT into a header and the serialized map bytes, taking bytes_raw
 * when set and bytes_lob otherwise; bytes_len is not read.
 */
package oracle.jms;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** The payload AQ$_JMS_MAP_MESSAGE(header, bytes_len, bytes_raw, bytes_lob). */
public class AQjmsMapMessage_C implements ORAData
{
  final AQjmsMessageHeaderExt header;
  final byte[] bytes;

  private AQjmsMapMessage_C(Object[] a)
  {
    header = new AQjmsMessageHeaderExt(a[0]);
    bytes = (byte[]) (a[2] != null ? a[2] : a[3]);
  }

  /** Reads the payload STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsMapMessage_C(((STRUCT) d).getAttributes());
  }
}
