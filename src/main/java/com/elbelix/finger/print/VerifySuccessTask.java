/*
 * A runnable that VerifyForwarder posts to the main looper to hand the matched id, the overwritten
 * flag and the score to the wrapped listener.
 */
package com.elbelix.finger.print;

final class VerifySuccessTask implements Runnable {
    VerifySuccessTask(final Device.VerifyForwarder forwarder, final int idTemp, final boolean overwritten, int score) {
        this.owner = forwarder;
        this.idTemp = idTemp;
        this.overwritten = overwritten;
        this.score = score;
    }
    /**
     * The cast works because VerifyForwarder's constructor takes only an OnVerifyListener.
     */
    @Override
    public final void run() {
        ((Device.OnVerifyListener)this.owner.listener).onVerifySuccess(this.idTemp, this.overwritten, score);
    }
    final Device.VerifyForwarder owner;
    final int idTemp;
    final boolean overwritten;
    final int score;
}
