// Stand-in for the database driver's dequeue options: a small working replacement for this
// project's tests and example.
package oracle.jdbc.aq;

/**
 * The options of a connection's dequeue. The stand-in database reads each enum as its number:
 * ordinal() + 1.
 */
public class AQDequeueOptions
{
  public enum DequeueMode { BROWSE, LOCKED, REMOVE, REMOVE_NODATA }

  public enum NavigationOption { FIRST_MESSAGE, NEXT_MESSAGE, NEXT_TRANSACTION }

  public enum VisibilityOption { IMMEDIATE, ON_COMMIT }

  public enum DeliveryFilter { PERSISTENT, BUFFERED, PERSISTENT_OR_BUFFERED }

  private boolean retrieveMessageId;
  private String consumerName;
  private byte[] messageId;
  private String correlation;
  private String condition;
  private DequeueMode mode = DequeueMode.REMOVE;
  private NavigationOption navigation = NavigationOption.NEXT_MESSAGE;
  private VisibilityOption visibility = VisibilityOption.ON_COMMIT;
  private DeliveryFilter deliveryFilter = DeliveryFilter.PERSISTENT;
  private String transformation;
  private int wait = -1;

  public void setRetrieveMessageId(boolean b)
  {
    retrieveMessageId = b;
  }

  public boolean getRetrieveMessageId()
  {
    return retrieveMessageId;
  }

  public void setConsumerName(String s)
  {
    consumerName = s;
  }

  public String getConsumerName()
  {
    return consumerName;
  }

  public void setDequeueMessageId(byte[] id)
  {
    messageId = id;
  }

  public byte[] getDequeueMessageId()
  {
    return messageId;
  }

  public void setCorrelation(String s)
  {
    correlation = s;
  }

  public String getCorrelation()
  {
    return correlation;
  }

  public void setCondition(String s)
  {
    condition = s;
  }

  public String getCondition()
  {
    return condition;
  }

  public void setDequeueMode(DequeueMode m)
  {
    mode = m;
  }

  public DequeueMode getDequeueMode()
  {
    return mode;
  }

  public void setNavigation(NavigationOption n)
  {
    navigation = n;
  }

  public NavigationOption getNavigation()
  {
    return navigation;
  }

  public void setVisibility(VisibilityOption v)
  {
    visibility = v;
  }

  public VisibilityOption getVisibility()
  {
    return visibility;
  }

  public void setDeliveryFilter(DeliveryFilter f)
  {
    deliveryFilter = f;
  }

  public DeliveryFilter getDeliveryFilter()
  {
    return deliveryFilter;
  }

  public void setTransformation(String s)
  {
    transformation = s;
  }

  public String getTransformation()
  {
    return transformation;
  }

  /** Seconds: 0 no wait, -1 forever. */
  public void setWait(int seconds)
  {
    wait = seconds;
  }

  public int getWait()
  {
    return wait;
  }
}
