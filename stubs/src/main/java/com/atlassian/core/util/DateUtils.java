// Stand-in for a date utility library that no registry here serves: the duration units that
// settings are given in.
package com.atlassian.core.util;

import java.util.concurrent.TimeUnit;

public final class DateUtils {
  private DateUtils() {}

  public enum Duration {
    HOUR(TimeUnit.HOURS.toMillis(1));

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
