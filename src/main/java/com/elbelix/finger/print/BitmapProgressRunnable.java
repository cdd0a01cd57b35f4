/*
 * Holds three bitmap progress counts so run() can pass them later, unchanged and in the same
 * order, to the owner's listener cast to OnBaseListener.
 */
package com.elbelix.finger.print;

final class BitmapProgressRunnable implements Runnable {

    final Device.BaseListenerForwarder owner;
    final int totalSize, dataSize, size;

    BitmapProgressRunnable(Device.BaseListenerForwarder owner,
                           int totalSize, int dataSize, int size) {
        this.owner = owner;
        this.totalSize = totalSize;
        this.dataSize = dataSize;
        this.size = size;
    }

    @Override
    public void run() {
        ((Device.OnBaseListener) owner.listener).onBitmapProgress(totalSize, dataSize, size);
    }
}
