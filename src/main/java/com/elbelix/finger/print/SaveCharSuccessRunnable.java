/*
 * Keeps the page id a template was saved under; run() casts the owner's listener to
 * OnSaveCharListener and calls onSaveCharSuccess.
 */
package com.elbelix.finger.print;

final class SaveCharSuccessRunnable implements Runnable {

    final Device.SaveCharForwarder owner;
    final int pageId;

    SaveCharSuccessRunnable(Device.SaveCharForwarder owner, int pageId) {
        this.owner = owner;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        ((Device.OnSaveCharListener) owner.listener).onSaveCharSuccess(pageId);
    }
}
