package com.solrinix.genesis_core.model;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Html;

import androidx.activity.ComponentActivity;

import com.solrinix.genesis_core.control.Utils;

/**
 * Base of every screen: the start screen to go back to, the busy view and the message dialogs.
 */
public class MyAppActivity extends ComponentActivity {

    public interface DialogListenerCallback {
        void onError(Throwable throwable);

        void onClose();
    }

    protected Dialog msgDialog;
    private Class<?> startClass;
    private ProgressDialog statusDialog;

    /** Keeps the start screen that a fatal error goes back to. */
    protected void Binding(Class<?> startClass) {
        this.startClass = startClass;
    }

    /** Shows the busy view with an HTML message, or hides it. */
    protected void StatusView(boolean show, String message) {
        if (statusDialog == null) {
            statusDialog = new ProgressDialog(this);
            statusDialog.setCancelable(false);
        }
        if (show) {
            statusDialog.setMessage(Html.fromHtml(message));
            statusDialog.show();
        } else {
            statusDialog.dismiss();
        }
    }

    protected void ErrorDialog(String message) {
        ErrorDialog(message, null);
    }

    /** An error dialog; the callback's onClose runs once it is closed. */
    protected void ErrorDialog(String message, DialogListenerCallback callback) {
        msgDialog = Utils.MessageDialog(this, "Error", message, 1);
        if (callback != null) msgDialog.setOnDismissListener(dialog -> callback.onClose());
        msgDialog.show();
    }

    protected void SuccessDialog(String message) {
        msgDialog = Utils.MessageDialog(this, "Success", message, 0);
        msgDialog.show();
    }

    protected void FatalError(String code, String message) {
        FatalError(code, message, false);
    }

    protected void FatalError(String message, boolean restart) {
        FatalError("FATAL", message, restart);
    }

    /** Shows the error with its code; with restart, closing it goes back to the start screen. */
    protected void FatalError(String code, String message, boolean restart) {
        msgDialog = Utils.MessageDialog(this, "Error:[" + code + "]", message, 1);
        if (restart) msgDialog.setOnDismissListener(dialog -> {
            startActivity(new Intent(this, startClass));
            finish();
        });
        msgDialog.show();
    }
}
