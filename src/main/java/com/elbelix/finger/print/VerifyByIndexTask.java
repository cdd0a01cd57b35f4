/*
 * Verifies one capture against a single stored template. It checks that slot index is occupied,
 * switches the sled on and captures an image, optionally uploading and rendering it. It then
 * generates features into buffer 0 and compares them with template index. Failures before the
 * compare switch the sled off and go to onFailed.
 */
package com.elbelix.finger.print;

import android.os.SystemClock;

final
class VerifyByIndexTask extends Device.SyncTask {
    final Device device;
    final Device.OnVerifyListener listener;
    final int index;
    final boolean withBitmap;

    VerifyByIndexTask(Device device, Device.OnVerifyListener listener, int index, boolean withBitmap) {
        device.super();
        this.device = device;
        this.listener = listener;
        this.index = index;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        final Device.VerifyForwarder forwarder = device.new VerifyForwarder(listener);
        int ret;
        int[] statusBuf = new int[1];
        ret = device.commands.getStatus2(index, statusBuf);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        }
        // Status 0 means slot index is empty; that case is reported with ERR_ALL_TMPL_EMPTY.
        if (statusBuf[0] == 0) {
            forwarder.onFailed(ErrorCode.ERR_ALL_TMPL_EMPTY);
            return;
        }

        device.commands.sledCtrl2(1);
        // Round number 0 is passed because this task captures only once.
        forwarder.onStartVerify(0);
        ret = Device.captureImage(device);
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }
        forwarder.onEndVerify(0);

        if (withBitmap) {
            int[] imgWidth = new int[1];
            int[] imgHeight = new int[1];
            ret = device.commands.upLoadBitmap2(0,
                    device.dataBuffer, imgWidth, imgHeight,
                    new VerifyByIndexProgressCallback(this, forwarder));
            if (ret != 0) {
                device.commands.sledCtrl2(0);
                forwarder.onFailed(ret);
                return;
            }
            forwarder.onBitmap(ImageUtils.toBitmap(device.dataBuffer, device.scratchBuffer, imgWidth[0], imgHeight[0]));
        }
        // The clock starts after capture and any bitmap upload, so the reported milliseconds cover
        // only feature generation and the compare.
        long startTime = SystemClock.uptimeMillis();

        ret = device.commands.generate2(0);
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }

        final int[] score = new int[1];
        ret = device.commands.verify2(index, 0, score);
        // The sled is switched off before the result is reported, whatever the compare returned.
        device.commands.sledCtrl2(0);
        // A compare status other than 0 is reported through onVerifySuccess with index -1 and
        // false, not through onFailed. On success, the match flag is score > 0.
        if (ret == 0) {
            forwarder.onVerifySuccess(index, score[0] > 0, (int) (SystemClock.uptimeMillis() - startTime));
        } else {
            forwarder.onVerifySuccess(-1, false, (int) (SystemClock.uptimeMillis() - startTime));
        }
    }
}
