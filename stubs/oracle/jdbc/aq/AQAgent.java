// Stand-in for the database driver's queue agent (a message's sender): a small working
// replacement for this project's tests and example.
package oracle.jdbc.aq;

/** An agent: name, address and protocol. */
public class AQAgent
{
  private final String name;
  private final String address;
  private final int protocol;

  public AQAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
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
