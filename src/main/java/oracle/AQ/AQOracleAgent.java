/*
 * Wraps an AQ$_AGENT STRUCT as an AQjmsAgent that is also an ORAData, so JDBC can build it through
 * getFactory, the only way to reach the private constructor.
 */
package oracle.AQ;

import oracle.jms.AQjmsAgent;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** The Java class of the database type AQ$_AGENT(name, address, protocol). */
public class AQOracleAgent extends AQjmsAgent implements ORAData
{
  private AQOracleAgent(STRUCT s)
  {
    super(s);
  }

  /** Reads an AQ$_AGENT STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQOracleAgent((STRUCT) d);
  }
}
