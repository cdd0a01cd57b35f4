/*
 * Runs one match as a Device.SyncTask: it checks the slot at pageId holds a template, downloads
 * the caller's template, captures a scan, optionally delivers it as a Bitmap, then generates
 * features and matches. Each command returns 0 on success; the first nonzero code goes to onFailed
 * and ends the run, so each path ends in one onFailed or one onMatchSuccess.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;

// Scans a finger and matches it against the given template; the LED is switched off on every failure.
final class MatchTask extends Device.SyncTask {

    final Device device;
    final Device.OnMatchExListener listener;
    final int pageId;
    final byte[] template;
    final boolean withBitmap;

    MatchTask(Device device, Device.OnMatchExListener listener, int pageId, byte[] template, boolean withBitmap) {
        // SyncTask is an inner class of Device, so its constructor needs an enclosing instance;
        // device.super() supplies the same Device the task uses.
        device.super();
        this.device = device;
        this.listener = listener;
        this.pageId = pageId;
        this.template = template;
        this.withBitmap = withBitmap;
    }

    @Override
    public void execute() {
        Device.MatchExForwarder matchExForwarder = device.new MatchExForwarder(listener);
        int errorCode;

        // One-element arrays serve as out-parameters: the command writes its answer into index 0
        // and returns only the error code.
        int[] existTemplate = new int[1];
        errorCode = device.commands.getStatus2(pageId, existTemplate);
        if (errorCode != 0) {
            matchExForwarder.onFailed(errorCode);
            return;
        }
        if (existTemplate[0] == 0) {
            matchExForwarder.onFailed(ErrorCode.ERR_ALL_TMPL_EMPTY);
            return;
        }

        // The template goes in at index 1; generate2 below fills index 0 from the scan, and
        // match2(1, 0) compares those two indices.
        errorCode = device.commands.downChar2(1, template);
        if (errorCode != 0) {
            matchExForwarder.onFailed(errorCode);
            return;
        }

        // Every failing return after this calls sledCtrl2(0) to pair with this call; the returns
        // above happen before it is switched on.
        device.commands.sledCtrl2(1);
        matchExForwarder.onStartRecv();
        errorCode = Device.captureImage(device);
        if (errorCode != 0) {
            device.commands.sledCtrl2(0);
            matchExForwarder.onFailed(errorCode);
            return;
        }
        matchExForwarder.onEndRecv();

        if (withBitmap) {
            int[] width = new int[1];
            int[] height = new int[1];
            // The image lands in device.dataBuffer with its size in width[0] and height[0], and
            // upload progress is relayed through BitmapProgressForwarder.
            errorCode = device.commands.upLoadBitmap2(0, device.dataBuffer, width,
                    height, new BitmapProgressForwarder(this, matchExForwarder));
            if (errorCode != 0) {
                device.commands.sledCtrl2(0);
                matchExForwarder.onFailed(errorCode);
                return;
            }
            Bitmap bitmap = ImageUtils.toBitmap(device.dataBuffer, device.scratchBuffer, width[0], height[0]);
            matchExForwarder.onBitmap(bitmap);
        }

        // Runs after the optional upload, so a requested Bitmap always reaches the listener before
        // the match outcome.
        errorCode = device.commands.generate2(0);
        if (errorCode != 0) {
            device.commands.sledCtrl2(0);
            matchExForwarder.onFailed(errorCode);
            return;
        }

        errorCode = device.commands.match2(1, 0);
        if (errorCode != 0) {
            device.commands.sledCtrl2(0);
            matchExForwarder.onFailed(errorCode);
            return;
        }

        device.commands.sledCtrl2(0);
        matchExForwarder.onMatchSuccess(pageId);
    }
}
