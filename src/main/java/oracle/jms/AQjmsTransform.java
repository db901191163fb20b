/*
 * Holds the target type of a transformation, as AQjmsUtil.getTransType reads it from the database.
 */
package oracle.jms;

/** A transformation as the database reports it: its target type. */
public class AQjmsTransform
{
  private final String destType;

  AQjmsTransform(String destType)
  {
    this.destType = destType;
  }

  public String getDestType()
  {
    return destType;
  }
}
