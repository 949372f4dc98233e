/*
 * A task for the gateway executor: running it calls execute, and onComplete fires once a counter,
 * decremented through countDown or an attached CountdownCallback's signalTask, reaches zero.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card;

import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

public abstract class CountdownTask implements TaskRunnableBasic {
  private int remaining;

  public CountdownTask(int remaining) {
    this.remaining = remaining;
  }

  protected abstract void onComplete();

  protected abstract void execute();

  @Override
  public void run() {
    execute();
  }

  public synchronized void countDown() {
    remaining--;
    // Fires only on the exact step to zero; later calls go negative and never fire again, and a
    // start value of zero never fires.
    if (remaining == 0) {
      onComplete();
    }
  }

  public static abstract class CountdownCallback {

    CountdownTask task;

    public void attach(CountdownTask task) {
      this.task = task;
      onReady();
    }

    public abstract void onReady();

    protected void signalTask() {
      if (task != null)
        task.countDown();
    }
  }
}
