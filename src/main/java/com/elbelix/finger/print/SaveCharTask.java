/*
 * Saves caller-supplied template bytes as a Device.SyncTask: it asks the sensor for an empty id in
 * 1..maxCount, re-checks that slot, downloads the bytes to index 0 and stores index 0 under that
 * id. The first nonzero command code or failed check goes to onFailed and ends the run; otherwise
 * the chosen page id is reported.
 */
package com.elbelix.finger.print;

// Stores a downloaded template in the first free slot of the sensor library.
final class SaveCharTask extends Device.SyncTask {

    final Device device;
    final Device.OnSaveCharListener listener;
    final byte[] bytes;

    SaveCharTask(Device device, Device.OnSaveCharListener listener, byte[] bytes) {
        // device.super() gives the inner SyncTask its enclosing Device instance.
        device.super();
        this.device = device;
        this.listener = listener;
        this.bytes = bytes;
    }

    @Override
    public void execute() {
        int[] idCode = new int[1];
        int errorCode;

        Device.SaveCharForwarder saveCharForwarder = device.new SaveCharForwarder(listener);

        int pageId;

        int maxCount = device.getMaxCount();
        errorCode = device.commands.getEmptyId2(1, maxCount, idCode);
        if (errorCode != 0) {
            saveCharForwarder.onFailed(errorCode);
            return;
        }

        // The reply must lie in 1..maxCount inclusive: with maxCount 300, ids 0 or 301 fail with
        // ERR_INVALID_TMPL_NO while 1 through 300 pass.
        if (idCode[0] <= 0 || idCode[0] > maxCount) {
            saveCharForwarder.onFailed(ErrorCode.ERR_INVALID_TMPL_NO);
            return;
        }

        int[] existTemplate = new int[1];
        errorCode = device.commands.getStatus2(idCode[0], existTemplate);
        if (errorCode != 0) {
            saveCharForwarder.onFailed(errorCode);
            return;
        }
        // Only a flag of exactly 1 stops the save; any other value lets it continue.
        if (existTemplate[0] == 1) {
            saveCharForwarder.onFailed(ErrorCode.ERR_TMPL_NOT_EMPTY);
            return;
        }

        // Index 0 is the one storeChar2 reads from below.
        errorCode = device.commands.downChar2(0, bytes);
        if (errorCode != 0) {
            saveCharForwarder.onFailed(errorCode);
            return;
        }

        pageId = idCode[0];
        int[] duplicateId = new int[1];
        errorCode = device.commands.storeChar2(pageId, 0, duplicateId);
        if (errorCode != 0) {
            saveCharForwarder.onFailed(errorCode);
            return;
        }

        saveCharForwarder.onSaveCharSuccess(pageId);
    }
}
