package oracle.AQ;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** The Java class of the database type AQ$_AGENT(name, address, protocol). */
public class AQOracleAgent implements ORAData
{
  private final String name;
  private final String address;
  private final int protocol;

  private AQOracleAgent(Object[] a)
  {
    name = (String) a[0];
    address = (String) a[1];
    protocol = a[2] == null ? 0 : ((Number) a[2]).intValue();
  }

  /** Reads an AQ$_AGENT STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQOracleAgent(((STRUCT) d).getAttributes());
  }

  public String getName()
  {
    return name;
  }

  public String getAddress()
  {
    return address;
  }

  public int getProtocol()
  {
    return protocol;
  }
}
