package com.elbelix.finger.print;

final
class VerifyProgressCallback implements FingerCommands.ProgressListener {
    final VerifyTask verifyTask;
    final Device.VerifyForwarder notifier;

    VerifyProgressCallback(VerifyTask task, Device.VerifyForwarder forwarder) {
        verifyTask = task;
        notifier = forwarder;
    }

    @Override
    public final void onProgress(int index, int page, int total) {
        notifier.onBitmapProgress(index, page, total);
    }
}
