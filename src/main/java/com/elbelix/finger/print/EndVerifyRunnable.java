/*
 * Carries a verification result code until run(), which casts the owner's listener to
 * OnVerifyListener and passes it to onEndVerify.
 */
package com.elbelix.finger.print;

final class EndVerifyRunnable implements Runnable {

    final Device.VerifyForwarder owner;
    final int result;

    EndVerifyRunnable(Device.VerifyForwarder owner, int result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ((Device.OnVerifyListener) owner.listener).onEndVerify(result);
    }
}
