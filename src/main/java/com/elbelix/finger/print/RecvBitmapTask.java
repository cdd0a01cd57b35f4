/*
 * Captures one finger image and returns it as a Bitmap. It switches the sled on and brackets the
 * capture with onStartRecv and onEndRecv. It then uploads the pixels into the device's dataBuffer
 * with page progress reported, switches the sled off and passes the rendered bitmap to the
 * forwarder. A non-zero status at capture or upload switches the sled off and is reported through
 * onFailed.
 */
package com.elbelix.finger.print;

final
class RecvBitmapTask extends Device.SyncTask {
    final Device device;
    final Device.OnRecvBitmapListener listener;

    RecvBitmapTask(Device device, Device.OnRecvBitmapListener listener) {
        device.super();
        this.device = device;
        this.listener = listener;
    }

    @Override
    public final void execute() {
        final Device.RecvBitmapForwarder forwarder = device.new RecvBitmapForwarder(listener);
        int ret;
        device.commands.sledCtrl2(1);

        forwarder.onStartRecv();
        ret = Device.captureImage(device);
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }
        // onEndRecv fires only after a successful capture, before the upload begins.
        forwarder.onEndRecv();

        final int[] width = new int[1];
        final int[] height = new int[1];
        ret = device.commands.upLoadBitmap2(0, device.dataBuffer, width, height,
                new RecvBitmapProgressCallback(this, forwarder));
        if (ret != 0) {
            device.commands.sledCtrl2(0);
            forwarder.onFailed(ret);
            return;
        }
        // The sled is switched off before the bitmap is rendered and delivered.
        device.commands.sledCtrl2(0);
        forwarder.onBitmap(ImageUtils.toBitmap(device.dataBuffer, device.scratchBuffer, width[0], height[0]));
    }
}
