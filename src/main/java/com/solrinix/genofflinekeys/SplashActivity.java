/*
 * Entry screen: it initialises the global session for a fixed APPID, then forwards to
 * MainActivity, passing MODULE and APPID and finishing itself. On API 23 and above, it forwards at
 * once only when Utils.workPermissions returns true. Otherwise, Refresh runs later from
 * onRequestPermissionsResult with request code 1, once every permission is granted, or from
 * onActivityResult with request code 3. onActivityResult also handles request code 1 results by
 * their "Status" extra, including relaunching AuthActivity.
 */
package com.solrinix.genofflinekeys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

public class SplashActivity extends MyAppActivity {

    /**
     * Fixed values, forwarded to MainActivity and AuthActivity as intent extras.
     */
    private final String MODULE = "APP";
    private final String APPID = "GenesisOfflineKeys";
    private MyAppActivity curActivity = null;

    /**
     * Unlike MainActivity's DB_INI, it calls ini unconditionally, on every onCreate, onResume and
     * Refresh.
     */
    void DBini() {
        GLOBAL_SESSION.ini(curActivity, APPID);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try {
            Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            DBini();
            // Runtime permission checks apply from API 23 (M); older versions forward directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INSTALL_SHORTCUT, Manifest.permission.CHANGE_WIFI_STATE};
                if (Utils.workPermissions(this, permission)) {
                    Refresh();
                }

            } else {
                Refresh();
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            Toast.makeText(this, "Splash Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialises again each time the splash returns to the foreground.
        curActivity = this;
        DBini();
    }

    /**
     * Initialises, then forwards; each call starts MainActivity and finishes this screen.
     */
    private void Refresh() {

        DBini();
        CheckUser();
    }

    /**
     * Finishing right after starting MainActivity keeps the splash off the back stack.
     */
    void CheckUser() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("MODULE", MODULE);
        intent.putExtra("APPID", APPID);
        startActivity(intent);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays true only if no entry in grantResults is a denial.
        boolean permiss = true;

        if (requestCode == 1) {


            try {

                StringBuilder PermissionList = new StringBuilder();
                // x numbers only the denied entries, so with results [granted, denied, denied] the
                // list reads "1 - ACCESS_WIFI_STATE", "2 - ACCESS_NETWORK_STATE".
                int x = 0;
                for (int i = 0; i < grantResults.length; i++)
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        x++;
                        permiss = false;
                        PermissionList.append(x).append(" - <b>").append(permissions[i]).append("</b><br>");

                    }
                if (permiss) {
                    Refresh();
                } else {
                    ErrorDialog("<h2><font color='#ff0000'>Permission Required!</font></h2>" + "<br/>" + PermissionList, new DialogListenerCallback() {
                        @Override
                        public void onError(Throwable throwable) {


                        }

                        // Closing the dialog opens this app's system settings page and ends the
                        // splash; forwarding then needs a relaunch.
                        @Override
                        public void onClose() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            curActivity.finish();
                        }
                    });


                }

            } catch (
                    Exception ex) {
                // A failure while handling the results is shown in an error dialog rather than
                // thrown.
                ErrorDialog(ex.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        try {

            // Results for request code 1 are handled only when they are RESULT_OK and carry an
            // intent.
            if (requestCode == 1) {

                if (resultCode == RESULT_OK && resultIntent != null) {


                    Bundle NodeCallback = resultIntent.getExtras();
                    String Status = "", RELOAD = "";
                    String MSG = "";
                    if (NodeCallback != null) {
                        RELOAD = (NodeCallback.containsKey("RELOAD") ? NodeCallback.getString("RELOAD") : "");
                        Status = (NodeCallback.containsKey("Status") ? NodeCallback.getString("Status") : "");
                        MSG = (NodeCallback.containsKey("Message") ? NodeCallback.getString("Message") : "");
                        if (NodeCallback.containsKey("MSG")) MSG = NodeCallback.getString("MSG");
                    }

                    // Trimmed and upper-cased, so " x " matches "X"; unmatched statuses leave the
                    // splash open.
                    switch (Status.trim().toUpperCase()) {

                        case "X":
                            curActivity.finish();
                            break;

                        case "XX":

                            DBini();
                            CheckUser();

                            break;
                        // Relaunches AuthActivity with the same request code, so its answer comes
                        // back through this branch again.
                        case "Z":
                            Intent callgoAuth = new Intent(curActivity, AuthActivity.class);
                            callgoAuth.putExtra("MODULE", MODULE);
                            callgoAuth.putExtra("APPID", APPID);
                            curActivity.startActivityForResult(callgoAuth, 1);


                            break;
                        case "0":
                            // Status "0" forwards only when a non-empty RELOAD extra accompanies
                            // it.
                            if (!RELOAD.isEmpty()) {
                                Refresh();
                            }
                            break;

                        case "77":
                            break;
                        case "1":
                            if (!MSG.isEmpty()) {
                                // The splash finishes when the error dialog is dismissed; with no
                                // message, it finishes at once.
                                msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0004]", MSG, 1);
                                msgDialog.setOnDismissListener(dialog -> curActivity.finish());
                                msgDialog.show();
                            } else {

                                curActivity.finish();
                            }
                            break;
                    }
                }

            }
            // Request code 3 refreshes whatever its result code or data.
            if (requestCode == 3) {

                Refresh();
            }


        } catch (Exception ex) {
            // Exceptions are only printed, leaving the splash on screen.
            ex.printStackTrace();
        }

    }

}
