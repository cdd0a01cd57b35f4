/*
 * Adapts a command's progress callbacks into bitmap-progress calls on a match forwarder, passing
 * the three counts through unchanged and in order.
 */
package com.elbelix.finger.print;

final class BitmapProgressForwarder implements CmdAction.ProgressListener {

    final MatchTask task;
    final Device.MatchExForwarder listener;

    BitmapProgressForwarder(MatchTask task, Device.MatchExForwarder listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void onProgress(int totalSize, int dataSize, int size) {
        listener.onBitmapProgress(totalSize, dataSize, size);
    }
}
