/*
 * Defers the start-of-receive notice: run() casts the owner's listener to OnRecvBitmapListener and
 * calls onStartRecv.
 */
package com.elbelix.finger.print;

final class StartRecvRunnable implements Runnable {

    final Device.RecvBitmapForwarder owner;

    StartRecvRunnable(Device.RecvBitmapForwarder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((Device.OnRecvBitmapListener) owner.listener).onStartRecv();
    }
}
