/*
 * Snapshots one enrollment step, the total and whether it is last, so run() can pass them to
 * onEnrollStep on the listener cast to OnEnrollListener.
 */
package com.elbelix.finger.print;

final class EnrollStepRunnable implements Runnable {

    final Device.EnrollForwarder owner;
    final int step, total;
    final boolean isLast;

    EnrollStepRunnable(Device.EnrollForwarder owner, int step, int total,
                       boolean isLast) {
        this.owner = owner;
        this.step = step;
        this.total = total;
        this.isLast = isLast;
    }

    @Override
    public void run() {
        ((Device.OnEnrollListener) owner.listener).onEnrollStep(step, total, isLast);
    }
}
