/*
 * Relays each page-progress report from a bitmap upload to the receive-bitmap forwarder's
 * onBitmapProgress, with index, page and total unchanged.
 */
package com.elbelix.finger.print;

final
class RecvBitmapProgressCallback implements CmdAction.ProgressListener {
    final RecvBitmapTask recvTask;
    final Device.RecvBitmapForwarder notifier;

    RecvBitmapProgressCallback(RecvBitmapTask task, Device.RecvBitmapForwarder forwarder) {
        recvTask = task;
        notifier = forwarder;
    }

    @Override
    public final void onProgress(int index, int page, int total) {
        notifier.onBitmapProgress(index, page, total);
    }
}
