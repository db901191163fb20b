/*
 * Builds every exception of the package from an error number and a text table filled once when the
 * class loads; throwEx gives AQjmsException, while the two other helpers give the standard
 * InvalidDestination and IllegalState exceptions with the number as error code.
 */
package oracle.jms;

import java.util.HashMap;
import java.util.Map;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/** Error numbers and their texts; every error is thrown from here. */
public class AQjmsError
{
  private static final Map<Integer, String> texts = new HashMap<Integer, String>();

  static
  {
    // Pairs of number and text; the loop below steps by two, so the array must keep an even
    // length.
    String[] t = {
      "107", "Operation not allowed on",
      "108", "Unknown message type",
      "112", "Database connection is invalid",
      "113", "Connection is stopped",
      "116", "Subscriber name must be given",
      "120", "Database operation failed",
      "122", "Internal error",
      "124", "Invalid dequeue mode",
      "127", "Operation not allowed for this payload type",
      "128", "Invalid navigation mode",
      "129", "Invalid payload type",
      "131", "Already closed",
      "136", "A payload factory must not be given for a JMS payload type",
      "137", "A payload factory must be given for a user payload type",
      "146", "Failed to register the type map",
      "198", "Not allowed while the session has a message listener",
      "200", "Destination must be given",
      "202", "Queue or topic not found",
      "222", "Invalid payload factory",
      "223", "A payload factory must not be given for ANYDATA",
      "224", "Invalid ANYDATA payload",
      "231", "Temporary destination of another connection",
      "232", "Temporary destination still has consumers",
      "233", "Subscriber information not available",
      "234", "Durable subscriber already active for this client id",
      "235", "Transformation not found"};
    for (int i = 0; i < t.length; i += 2)
      texts.put(Integer.valueOf(t[i]), t[i + 1]);
  }

  static String getMessage(int code)
  {
    // An unknown number still yields a message: 999 gives "JMS-999: Error", while 131 gives
    // "JMS-131: Already closed".
    String s = texts.get(code);
    return "JMS-" + code + ": " + (s == null ? "Error" : s);
  }

  /**
   * Always throws; the return type is void, so the compiler does not know this and callers may
   * need code after the call to satisfy flow checks.
   */
  public static void throwEx(int code) throws JMSException
  {
    throw new AQjmsException(getMessage(code), code);
  }

  public static void throwEx(int code, String detail) throws JMSException
  {
    throw new AQjmsException(getMessage(code) + ": " + detail, code);
  }

  public static void throwEx(int code, Exception e) throws JMSException
  {
    // The cause's message is appended ("null" if it has none), and the cause is set both as the
    // JMS linked exception and as the Java cause.
    AQjmsException ex = new AQjmsException(getMessage(code) + ": " + e.getMessage(), code);
    ex.setLinkedException(e);
    ex.initCause(e);
    throw ex;
  }

  public static void throwInvalidDestEx(int code) throws JMSException
  {
    throw new InvalidDestinationException(getMessage(code), String.valueOf(code));
  }

  public static void throwIllegalStateEx(int code, String detail) throws JMSException
  {
    throw new IllegalStateException(getMessage(code) + ": " + detail, String.valueOf(code));
  }
}
