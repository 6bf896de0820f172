package com.solrinix.genesis_core.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** A dialog without a title bar, placed at the given gravity. */
public class BoldDialog extends Dialog {

    public BoldDialog(Context context, int gravity) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(gravity);
    }
}
