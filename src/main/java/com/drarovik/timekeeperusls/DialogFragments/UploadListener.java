package com.drarovik.timekeeperusls.DialogFragments;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;

/**
 * Posts each upload event of SyncAllDataDialog to the main thread, where the row of its source key
 * is updated.
 */
class UploadListener implements HttpRequestListener {
    final SyncAllDataDialog.UploadAll uploadAll;

    UploadListener(SyncAllDataDialog.UploadAll uploadAll) {
        this.uploadAll = uploadAll;
    }

    @Override
    public void onStart(String source) {
        uploadAll.handler.post(new LoadingShower(this, source));
    }

    @Override
    public void onFinish(String source) {
        uploadAll.handler.post(new LoadingHider(this, source));
    }

    @Override
    public void onSuccess(String source, String message) {
        uploadAll.handler.post(new SuccessUpdater(this, source, message));
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, String source) {
        // The uploads run synchronously, so this is set before doInBackground returns it.
        uploadAll.success = "FAILED";
        uploadAll.handler.post(new ErrorUpdater(this, source, errorMessage));
    }

    @Override
    public void showSpinner(boolean show, String message) {
    }

    @Override
    public void onUpdate(int downloaded, int totalSize, String source) {
    }
}
