/*
 * Wraps a message signature read from a database STRUCT. getFactory hands out a factory whose
 * create call ignores the type and goes through from, which takes the STRUCT's first two
 * attributes as signature bytes and algorithm name.
 */
package oracle.jms;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** A message signature, AQ$_SIG_PROP(signature, algorithm). */
public class AQjmsSignature implements ORAData
{
  private final byte[] signature;
  private final String algorithm;

  public AQjmsSignature(byte[] signature, String algorithm)
  {
    this.signature = signature;
    this.algorithm = algorithm;
  }

  /** Reads an AQ$_SIG_PROP STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> from(d);
  }

  static AQjmsSignature from(Object s)
  {
    if (s == null)
      return null;
    // Attribute 0 is the signature and attribute 1 the algorithm; any other shape fails in the
    // casts.
    Object[] a = ((STRUCT) s).getAttributes();
    return new AQjmsSignature((byte[]) a[0], (String) a[1]);
  }

  public byte[] getSignature()
  {
    // Returns the array the constructor got, not a copy.
    return signature;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }
}
