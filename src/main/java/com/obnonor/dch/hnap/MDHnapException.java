/*
 * Checked exception for HNAP call failures; it carries an interactive flag, false by default, that
 * can be set after construction.
 */
package com.obnonor.dch.hnap;

@SuppressWarnings("serial")
public class MDHnapException extends Exception {
    private boolean mInteractive = false;

    public MDHnapException() {
    }

    public MDHnapException(String detailMessage) {
        super(detailMessage);
    }

    public MDHnapException(Throwable throwable) {
        super(throwable);
    }

    public MDHnapException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public void setInteractive(boolean interactive) {
        mInteractive = interactive;
    }

    public boolean isInteractive() {
        return mInteractive;
    }
}
