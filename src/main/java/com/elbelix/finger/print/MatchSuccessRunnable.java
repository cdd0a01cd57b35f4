/*
 * Keeps the matched page id until run(), which casts the owner's listener to OnMatchExListener and
 * reports it via onMatchSuccess.
 */
package com.elbelix.finger.print;

final class MatchSuccessRunnable implements Runnable {

    final Device.MatchExForwarder owner;
    final int pageId;

    MatchSuccessRunnable(Device.MatchExForwarder owner, int pageId) {
        this.owner = owner;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        ((Device.OnMatchExListener) owner.listener).onMatchSuccess(pageId);
    }
}
