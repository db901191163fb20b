package oracle.jms;

import java.util.HashSet;
import java.util.Set;

/** The durable subscribers active in this process, per client id. */
public class AQjmsClientSubscriberMap
{
  private static final Set<String> active = new HashSet<String>();

  private static String key(String clientId, String name)
  {
    return clientId + "\u0000" + name.toUpperCase();
  }

  static synchronized void activateClientSubscriber(String clientId, String name)
    throws javax.jms.JMSException
  {
    if (!active.add(key(clientId, name)))
      AQjmsError.throwEx(234, name);
  }

  static synchronized boolean deactivateClientSubscriber(String clientId, String name)
  {
    return active.remove(key(clientId, name));
  }
}
