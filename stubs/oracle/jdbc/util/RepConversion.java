// Stand-in for the database driver's byte/text conversion helper: a small working replacement
// for this project's tests and example.
package oracle.jdbc.util;

/** Byte conversions. */
public class RepConversion
{
  /** The bytes as upper-case hex, two digits each. */
  public static String bArray2String(byte[] b)
  {
    StringBuilder s = new StringBuilder();
    for (byte x : b)
      s.append(String.format("%02X", x));
    return s.toString();
  }
}
