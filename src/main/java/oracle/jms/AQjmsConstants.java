/*
 * Reads process-wide settings from system properties and maps the integer dequeue options onto the
 * JDBC AQDequeueOptions enums; an unknown integer falls to a default value rather than an error.
 */
package oracle.jms;

import oracle.jdbc.aq.AQDequeueOptions.DeliveryFilter;
import oracle.jdbc.aq.AQDequeueOptions.DequeueMode;
import oracle.jdbc.aq.AQDequeueOptions.NavigationOption;
import oracle.jdbc.aq.AQDequeueOptions.VisibilityOption;

/** Process-wide defaults (system properties) and the dequeue option conversions. */
public class AQjmsConstants
{
  public static boolean useJdbcAQ()
  {
    // True only when the property is set to "true", ignoring case.
    return Boolean.getBoolean("oracle.jms.useJdbcAQ");
  }

  public static int getNavigationMode()
  {
    // 2 when the property is unset or not a number; toNavigationEnum maps 2 to NEXT_MESSAGE.
    return Integer.getInteger("oracle.jms.navigationMode", 2);
  }

  static DequeueMode toDequeueModeEnum(int mode)
  {
    // 3 and any other unlisted value give REMOVE.
    return mode == 1 ? DequeueMode.BROWSE : mode == 2 ? DequeueMode.LOCKED
      : mode == 4 ? DequeueMode.REMOVE_NODATA : DequeueMode.REMOVE;
  }

  static NavigationOption toNavigationEnum(int navig)
  {
    return navig == 1 ? NavigationOption.FIRST_MESSAGE
      : navig == 3 ? NavigationOption.NEXT_TRANSACTION : NavigationOption.NEXT_MESSAGE;
  }

  static VisibilityOption toDequeueVisibilityEnum(int visibility)
  {
    return visibility == 1 ? VisibilityOption.IMMEDIATE : VisibilityOption.ON_COMMIT;
  }

  static DeliveryFilter toDeliveryFilterEnum(int delivery)
  {
    return delivery == 2 ? DeliveryFilter.BUFFERED
      : delivery == 3 ? DeliveryFilter.PERSISTENT_OR_BUFFERED : DeliveryFilter.PERSISTENT;
  }
}
