/*
 * Relays each page-progress report from a single-template verify upload to the verify forwarder's
 * onBitmapProgress, with index, page and total unchanged.
 */
package com.elbelix.finger.print;

final
class VerifyByIndexProgressCallback implements CmdAction.ProgressListener {
    final VerifyByIndexTask verifyByIndexTask;
    final Device.VerifyForwarder notifier;

    VerifyByIndexProgressCallback(VerifyByIndexTask task, Device.VerifyForwarder forwarder) {
        verifyByIndexTask = task;
        notifier = forwarder;
    }

    @Override
    public final void onProgress(int index, int page, int total) {
        notifier.onBitmapProgress(index, page, total);
    }
}
