/*
 * Reads a stored template back to the caller. It checks that slot index is occupied, loads that
 * template into buffer 0 and uploads those bytes. It then hands the index and the bytes to
 * onRecvChar. Any non-zero status goes to onFailed and ends the task; the sled is never switched
 * on here.
 */
package com.elbelix.finger.print;

final
class RecvCharTask extends Device.SyncTask {
    final Device device;
    final Device.OnRecvCharListener listener;
    final int index;

    RecvCharTask(Device device, Device.OnRecvCharListener listener, int index) {
        device.super();
        this.device = device;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public final void execute() {
        final Device.RecvCharForwarder forwarder = device.new RecvCharForwarder(listener);
        int ret;
        int[] statusBuf = new int[1];
        ret = device.commands.getStatus2(index, statusBuf);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        }
        // empty
        if (statusBuf[0] == 0) {
            forwarder.onFailed(ErrorCode.ERR_ALL_TMPL_EMPTY);
            return;
        }

        ret = device.commands.loadChar2(index, 0);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        }

        // A new array sized to the command layer's chunk size is made on each call, so the
        // listener receives its own array.
        byte[] buf = new byte[device.commands.dataChunkSize];
        ret = device.commands.upChar2(0, buf);
        if (ret != 0) {
            forwarder.onFailed(ret);
            return;
        }

        forwarder.onRecvChar(index, buf);
    }
}
