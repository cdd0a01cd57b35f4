/*
 * Carries the page id about to be verified; run() casts the owner's listener to OnVerifyListener
 * and calls onStartVerify with it.
 */
package com.elbelix.finger.print;

final class StartVerifyRunnable implements Runnable {

    final Device.VerifyForwarder owner;
    final int pageId;

    StartVerifyRunnable(Device.VerifyForwarder owner, int pageId) {
        this.owner = owner;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        ((Device.OnVerifyListener) owner.listener).onStartVerify(pageId);
    }
}
