/*
 * Relays each page-progress report from an enroll image upload to the forwarder's
 * onBitmapProgress, passing index, page and total through unchanged.
 */
package com.elbelix.finger.print;

final
class EnrollProgressCallback implements CmdAction.ProgressListener {
    final EnrollTask enrollTask;
    final Device.EnrollForwarder notifier;

    EnrollProgressCallback(EnrollTask task, Device.EnrollForwarder forwarder) {
        enrollTask = task;
        notifier = forwarder;
    }

    @Override
    public final void onProgress(int index, int page, int total) {
        notifier.onBitmapProgress(index, page, total);
    }
}
