/*
 * Holds an error code; run() hands it to the owner's listener through onFailed, with no cast
 * needed.
 */
package com.elbelix.finger.print;

final class FailedRunnable implements Runnable {

    final Device.FailedForwarder owner;
    final int errorCode;

    FailedRunnable(Device.FailedForwarder owner, int errorCode) {
        this.owner = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        owner.listener.onFailed(errorCode);
    }
}
