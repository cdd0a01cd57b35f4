/*
 * Pairs a page id with characteristic bytes; run() casts the owner's listener to
 * OnRecvCharListener and passes both, the array by reference, to onRecvChar.
 */
package com.elbelix.finger.print;

final class RecvCharRunnable implements Runnable {

    final Device.RecvCharForwarder owner;
    final int pageId;
    final byte[] characteristic;

    RecvCharRunnable(Device.RecvCharForwarder owner, int pageId, byte[] characteristic) {
        this.owner = owner;
        this.pageId = pageId;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        ((Device.OnRecvCharListener) owner.listener).onRecvChar(pageId, characteristic);
    }
}
