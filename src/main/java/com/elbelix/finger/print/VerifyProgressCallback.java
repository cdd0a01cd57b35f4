package com.elbelix.finger.print;

final
class VerifyProgressCallback implements CmdAction.ProgressListener {
    final VerifyTask verifyTask;
    final Device.VerifyForwarder notifier;

    /**
     * Passes page progress from an image upload through to the verify forwarder.
     */
    VerifyProgressCallback(VerifyTask task, Device.VerifyForwarder forwarder) {
        verifyTask = task;
        notifier = forwarder;
    }

    @Override
    public final void onProgress(int index, int page, int total) {
        notifier.onBitmapProgress(index, page, total);
    }
}
