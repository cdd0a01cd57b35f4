/*
 * Holds the final enrollment result code; run() casts the owner's listener to OnEnrollListener and
 * reports it through onEnrollFinished.
 */
package com.elbelix.finger.print;

final class EnrollFinishedRunnable implements Runnable {

    final Device.EnrollForwarder owner;
    final int result;

    EnrollFinishedRunnable(Device.EnrollForwarder owner, int result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ((Device.OnEnrollListener) owner.listener).onEnrollFinished(result);
    }
}
