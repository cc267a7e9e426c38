package com.obnonor.lib.thread;

/**
 * A thread that can be asked to stop: stopThread interrupts it, which ends blocking waits and
 * interruptible I/O in the running work.
 */
public class StopableThread extends Thread {
    public StopableThread(Runnable runnable) {
        super(runnable);
    }

    public void stopThread() {
        interrupt();
    }
}
