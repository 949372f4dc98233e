/*
 * Lets pooled tasks declare a priority whose numeric value orders ExecuteManager's pool queue,
 * with lower values running first.
 */
package com.mirilin.lib.internal.gateway.operation.execute;

public interface TaskRunnableBasic extends Runnable {

    TaskPriority getPriority();

    enum TaskPriority {
        URGENT(0),
        HIGH(10),
        MEDIUM(20),
        LOW(50),
        LOWEST(100);

        private final int priority;

        TaskPriority(int priority) {
            this.priority = priority;
        }

        public int getValue() {
            return this.priority;
        }
    }
}
