/*
 * Holds a Bitmap until run(), which casts the owner's listener to OnBaseListener and hands it that
 * same instance.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;

final class BitmapRunnable implements Runnable {

    final Device.BaseListenerForwarder owner;
    final Bitmap bitmap;

    BitmapRunnable(Device.BaseListenerForwarder owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ((Device.OnBaseListener) owner.listener).onBitmap(bitmap);
    }
}
