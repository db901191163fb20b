/*
 * Converts a recipient ARRAY into AQjmsAgent objects, in order, one per element, each through
 * AQjmsAgent.from. A null datum gives null, and an empty ARRAY gives an empty agent array.
 */
package oracle.jms;

import oracle.sql.ARRAY;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** A recipient list, AQ$_RECIPIENTS: a collection of AQ$_AGENT values. */
public class AQjmsRecipients implements ORAData
{
  private final AQjmsAgent[] agents;

  private AQjmsRecipients(Object[] s)
  {
    agents = new AQjmsAgent[s.length];
    for (int i = 0; i < s.length; i++)
      agents[i] = AQjmsAgent.from(s[i]);
  }

  /** Reads an ARRAY of AQ$_AGENT STRUCTs (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsRecipients((Object[]) ((ARRAY) d).getArray());
  }

  public AQjmsAgent[] getArray()
  {
    return agents;
  }
}
