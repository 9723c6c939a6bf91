// Stand-in for the host platform's folder cleanup task: the host runs each enabled one on its
// timer every getCleanupPeriodMs() ms.
package com.torneno.content;

import java.util.TimerTask;

public abstract class CleanupFolderTimerTask extends TimerTask {

  public abstract long getCleanupPeriodMs();

  public abstract boolean enabled();
}
