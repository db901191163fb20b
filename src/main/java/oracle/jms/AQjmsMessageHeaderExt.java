/*
 * Turns the attribute array of a JMS header STRUCT into plain fields, by position: the reply-to
 * agent, type, user, application and group ids, group sequence and user property list. A null
 * header leaves every field null.
 */
package oracle.jms;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * The header of a JMS payload, AQ$_JMS_HEADER(replyto, type, userid, appid, groupid, groupseq,
 * properties).
 */
public class AQjmsMessageHeaderExt
{
  AQjmsAgent replyTo;
  String type;
  String userId;
  String appId;
  String groupId;
  Integer groupSeq;
  AQjmsPropertyList properties;

  /** From the header STRUCT; a null header gives an empty one. */
  AQjmsMessageHeaderExt(Object header)
  {
    if (header == null)
      return;
    Object[] a = ((STRUCT) header).getAttributes();
    replyTo = AQjmsAgent.from(a[0]);
    type = (String) a[1];
    userId = (String) a[2];
    appId = (String) a[3];
    groupId = (String) a[4];
    // Any Number type is narrowed with intValue, and a null sequence stays null rather than
    // becoming zero.
    groupSeq = a[5] == null ? null : ((Number) a[5]).intValue();
    properties = a[6] == null ? null : new AQjmsPropertyList((ARRAY) a[6]);
  }

  AQjmsPropertyList getProperties()
  {
    return properties;
  }
}
