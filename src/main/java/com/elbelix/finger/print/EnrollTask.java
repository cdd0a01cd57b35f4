/*
 * Runs one enrollment. It finds a free template id, confirms its slot is empty, switches the sled
 * on with sledCtrl2(1), and generates features from three accepted captures into buffers 0, 1 and
 * 2. It then merges them and stores the result under the free id. Every command returns a status
 * where 0 means success; any other status goes to forwarder.onFailed and ends the task. Once the
 * sled is on, every exit path switches it off with sledCtrl2(0) before reporting.
 */
package com.elbelix.finger.print;

final
class EnrollTask extends Device.SyncTask {
    final Device device;
    final Device.OnEnrollListener listener;
    final boolean withBitmap;

    EnrollTask(Device device, Device.OnEnrollListener listener, boolean withBitmap) {
        // SyncTask is an inner class of Device, so the enclosing Device instance must be supplied
        // explicitly to its constructor.
        device.super();
        this.device = device;
        this.listener = listener;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        final Device.EnrollForwarder forwarder = device.new EnrollForwarder(listener);
        final int max = device.getMaxCount();
        final int[] empty = new int[1];
        // Searches ids 1 through max; when the command succeeds, empty[0] holds the id it found.
        int ret = device.commands.getEmptyId2(1, max, empty);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        } else {
            // The id is checked even when the command succeeds: for example, 0, or 101 when max is
            // 100, is reported as ERR_INVALID_TMPL_NO.
            if (empty[0] <= 0 || empty[0] > max) {
                forwarder.onFailed(ErrorCode.ERR_INVALID_TMPL_NO);
                return;
            }
        }

        int[] status = new int[1];
        ret = device.commands.getStatus2(empty[0], status);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        }

        // A status of 1 means the slot already holds a template, so the task stops rather than
        // store over it.
        if (status[0] == 1) {
            forwarder.onFailed(ErrorCode.ERR_TMPL_NOT_EMPTY);
            return;
        }

        boolean meetEnrollFailed = false;
        device.commands.sledCtrl2(1);
        for (int i = 0; i < 3; i++) {
            // Reports step i+1 of 3. The flag tells the listener that the previous attempt at this
            // same step was rejected, and it is cleared right after so only one report carries it.
            forwarder.onEnrollStep(i + 1, 3, meetEnrollFailed);
            meetEnrollFailed = false;

            ret = Device.captureImage(device);
            if (ret != 0) {
                device.commands.sledCtrl2(0);
                forwarder.onFailed(ret);
                return;
            }
            if (withBitmap) {
                int[] imgWidth = new int[1];
                int[] imgHeight = new int[1];
                ret = device.commands.upLoadBitmap2(0,
                        device.dataBuffer, imgWidth, imgHeight,
                        new EnrollProgressCallback(this, forwarder));
                if (ret != 0) {
                    device.commands.sledCtrl2(0);
                    forwarder.onFailed(ret);
                    return;
                }
                // dataBuffer holds the uploaded pixels and scratchBuffer receives the BMP bytes.
                // Both belong to the device and are shared by every task that renders a bitmap.
                forwarder.onBitmap(ImageUtils.toBitmap(device.dataBuffer, device.scratchBuffer, imgWidth[0], imgHeight[0]));
            }
            ret = device.commands.generate2(i);
            if (ret != 0) {
                if (ret == ErrorCode.ERR_BAD_QUALITY) {
                    // 重新采集当前这一步
                    meetEnrollFailed = true;
                    // Decrementing i makes the loop repeat the same step after a bad-quality
                    // result. For example, at i = 1 it becomes 0, and the loop increment brings it
                    // back to 1. There is no limit on retries.
                    i--;
                } else {
                    device.commands.sledCtrl2(0);
                    forwarder.onFailed(ret);
                    return;
                }
            }
        }

        ret = device.commands.merge2(0, 3);
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }

        int[] duplicateId = new int[1];
        // Writes the merged features from buffer 0 into the free id found at the start.
        ret = device.commands.storeChar2(empty[0], 0, duplicateId);
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }

        device.commands.sledCtrl2(0);
        forwarder.onEnrollFinished(empty[0]);
    }
}
