/*
 * Classifies a selector string once, at construction, by matching the whole string against two
 * patterns, and extracts what the dequeue needs: the message-id bytes for type 30 and the
 * correlation text for type 20. Anything else stays type 50, with the string itself used as the
 * rule. The remaining constructor arguments are not used.
 */
package oracle.jms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JMS message selector: "JMSMessageID = 'ID:hex'" is type 30, "JMSCorrelationID = '...'" type
 * 20, anything else a rule (type 50) that the database evaluates.
 */
public class AQjmsSelector
{
  private static final Pattern MSGID =
    Pattern.compile("\\s*JMSMessageID\\s*=\\s*'ID:((?:[0-9A-Fa-f]{2})+)'\\s*");
  private static final Pattern CORRID =
    Pattern.compile("\\s*JMSCorrelationID\\s*=\\s*'([^']*)'\\s*");

  private final String selector;
  private int type = 50;
  private byte[] msgId;
  private String corrId;

  AQjmsSelector(String selector, int destType, int option, boolean is82, boolean compliant)
  {
    this.selector = selector;
    Matcher m = MSGID.matcher(selector);
    if (m.matches())
    {
      type = 30;
      String hex = m.group(1);
      // The pattern accepts only whole pairs of hex digits, so each pair converts exactly:
      // 'ID:0aFF' gives the bytes 0x0A and 0xFF, the second stored as -1.
      msgId = new byte[hex.length() / 2];
      for (int i = 0; i < msgId.length; i++)
        msgId[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    else if ((m = CORRID.matcher(selector)).matches())
    {
      type = 20;
      corrId = m.group(1);
    }
  }

  String getSelectorString()
  {
    return selector;
  }

  int getSelectorType()
  {
    return type;
  }

  byte[] getSelectorMessageId()
  {
    return msgId;
  }

  String getSelectorCorrelationId()
  {
    return corrId;
  }

  String getRule()
  {
    return selector;
  }

  @Override
  public String toString()
  {
    return selector;
  }
}
