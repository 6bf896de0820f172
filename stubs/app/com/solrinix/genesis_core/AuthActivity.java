// Stand-in for the sign-in screen, which is not rebuilt here: it signs nobody in. It answers its
// caller with status "1" and a message, so the splash shows why and closes.
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("Status", "1");
        result.putExtra("MSG", "Sign-in is not available in this build.");
        setResult(RESULT_OK, result);
        finish();
    }
}
