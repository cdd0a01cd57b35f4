/*
 * Defers the end-of-receive notice: run() casts the owner's listener to OnRecvBitmapListener and
 * calls onEndRecv.
 */
package com.elbelix.finger.print;

final class EndRecvRunnable implements Runnable {

    final Device.RecvBitmapForwarder owner;

    EndRecvRunnable(Device.RecvBitmapForwarder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((Device.OnRecvBitmapListener) owner.listener).onEndRecv();
    }
}
