/*
 * Provides a Runnable whose run method does nothing at all.
 */
package com.miririx.patternlockview;

/**
 * 空Runnable
 */
class NoOpRunnable implements Runnable {
    @Override
    public void run() {
    }
}
