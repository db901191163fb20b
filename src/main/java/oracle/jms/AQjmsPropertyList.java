/*
 * Holds the elements of a header's user-property ARRAY as an unconverted Object array.
 */
package oracle.jms;

import oracle.sql.ARRAY;

/** The user properties of a message header: its AQ$_JMS_USERPROPERTY values. */
public class AQjmsPropertyList
{
  final Object[] items;

  AQjmsPropertyList(ARRAY a)
  {
    items = (Object[]) a.getArray();
  }
}
