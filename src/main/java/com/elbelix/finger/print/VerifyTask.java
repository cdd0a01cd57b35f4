/*
 * Runs repeated identification rounds with the sled on. Each round captures an image, optionally
 * uploads and renders it, generates features into buffer 0 and searches templates 1 through
 * getMaxCount, reporting the result. There is no round limit. The loop ends only when capture or
 * bitmap upload fails, which returns after switching the sled off, or when feature generation
 * returns ERR_CONNECTION, which breaks to the final sled-off.
 */
package com.elbelix.finger.print;

import android.os.SystemClock;

final
class VerifyTask extends Device.SyncTask {
    final Device device;
    final Device.OnVerifyListener listener;
    final boolean withBitmap;

    VerifyTask(Device device, Device.OnVerifyListener listener, boolean withBitmap) {
        device.super();
        this.device = device;
        this.listener = listener;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        final Device.VerifyForwarder forwarder = device.new VerifyForwarder(listener);
        long startTime;
        int ret;
        device.commands.sledCtrl2(1);
        // i only numbers the rounds for onStartVerify and onEndVerify; the condition is always
        // true.
        for (int i = 0; true; i++) {
            forwarder.onStartVerify(i);
            ret = Device.captureImage(device);
            if (ret != 0) {
                device.commands.sledCtrl2(0);
                forwarder.onFailed(ret);
                return;
            }
            forwarder.onEndVerify(i);

            if (withBitmap) {
                int[] imgWidth = new int[1];
                int[] imgHeight = new int[1];
                ret = device.commands.upLoadBitmap2(0,
                        device.dataBuffer, imgWidth, imgHeight,
                        new VerifyProgressCallback(this, forwarder));
                if (ret != 0) {
                    device.commands.sledCtrl2(0);
                    forwarder.onFailed(ret);
                    return;
                }
                forwarder.onBitmap(ImageUtils.toBitmap(device.dataBuffer, device.scratchBuffer, imgWidth[0], imgHeight[0]));
            }
            // The clock starts after capture and any upload, so the reported time covers
            // generation and search only.
            startTime = SystemClock.uptimeMillis();

            ret = device.commands.generate2(0);
            if (ret == 0) {
                final int[] bestId = new int[1];
                final int[] score = new int[1];
                ret = device.commands.search2(0, 1, device.getMaxCount(), bestId, score);
                if (ret == 0) {
                    // A successful search reports bestId with match flag score > 0. A failed
                    // search reports -1 and false, and the next round starts at once.
                    forwarder.onVerifySuccess(bestId[0], score[0] > 0, (int) (SystemClock.uptimeMillis() - startTime));
                } else {
                    forwarder.onVerifySuccess(-1, false, (int) (SystemClock.uptimeMillis() - startTime));
                }
            } else {
                // A generation failure is reported every round. Unless it is ERR_CONNECTION, the
                // loop waits 1000 ms before the next capture, and an exception from the sleep is
                // swallowed.
                forwarder.onFailed(ret);

                if (ret == ErrorCode.ERR_CONNECTION) {
                    break;
                }
                else {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                }
            }
        }

        // Reached only through the ERR_CONNECTION break; every other exit returns from inside the
        // loop.
        device.commands.sledCtrl2(0);
    }
}
