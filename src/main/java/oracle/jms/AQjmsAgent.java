/*
 * Keeps an agent's name, address and protocol, filled either by setters or from an AQ$_AGENT
 * STRUCT read by attribute position; being a Destination, it can stand as a message's reply-to.
 */
package oracle.jms;

import javax.jms.Destination;

import oracle.sql.STRUCT;

/** An agent (AQ$_AGENT): a name, an address and a protocol; usable as a reply-to destination. */
public class AQjmsAgent implements Destination
{
  private String name;
  private String address;
  private int protocol;

  public AQjmsAgent()
  {
  }

  public AQjmsAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  /** The agent of an AQ$_AGENT(name, address, protocol) STRUCT. */
  protected AQjmsAgent(STRUCT s)
  {
    Object[] a = s.getAttributes();
    name = (String) a[0];
    address = (String) a[1];
    // A null protocol attribute becomes 0, since an int cannot hold null; any Number is accepted
    // and cut to int.
    protocol = a[2] == null ? 0 : ((Number) a[2]).intValue();
  }

  /** The agent of an AQ$_AGENT STRUCT, null for null. */
  static AQjmsAgent from(Object s)
  {
    return s == null ? null : new AQjmsAgent((STRUCT) s);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getAddress()
  {
    return address;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public int getProtocol()
  {
    return protocol;
  }

  public void setProtocol(int protocol)
  {
    this.protocol = protocol;
  }

  public String toString()
  {
    // Null fields print as "null", e.g. "[Q_AGENT, null, 0]".
    return "[" + name + ", " + address + ", " + protocol + "]";
  }
}
