/*
 * Robolectric tests that drive the app from the splash screen through the main screen and the till
 * forms against a local KeyServer. Before each test, settings are loaded and a fresh server is
 * started on the KEY_SERVER port; after each test it is stopped. The helpers start the app, open a
 * form from a main button, fill it in and submit it, then forward the form's result to the main
 * screen. The tests then check the stored preferences and the dialogs, decoding the QR bitmap with
 * zxing.
 */
package com.solrinix.genofflinekeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.function.BooleanSupplier;

import keyserver.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Granted to the application shadow in start before the splash is built; the permission test
     * below leaves them ungranted.
     */
    static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE", "com.android.launcher.permission.INSTALL_SHORTCUT",
            "android.permission.CHANGE_WIFI_STATE"};
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * ini has to run first because the port comes from SETTINGS; URI.getPort gives -1 when
     * KEY_SERVER names no port.
     */
    @Before
    public void startKeyServer() throws Exception {
        GLOBAL_SESSION.ini(app, "GenesisOfflineKeys");
        server = KeyServer.start(URI.create(GLOBAL_SESSION.SETTINGS.getProperty("KEY_SERVER")).getPort());
    }

    @After
    public void stopKeyServer() {
        // KeyServer.start builds a new KeyServer each time, so open tills never carry over from
        // one test to the next.
        server.stop(0);
    }

    /**
     * Polls up to 1000 times, 10 ms apart, and idles the main looper between tries so posted work
     * gets to run. One last check then fails the test if the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app from its launcher activity, its permissions granted, to the main screen. */
    static MainActivity start(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes once it has started the main screen, and the intent it started is
        // used to build MainActivity.
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The first dialog shown is the "Connecting...." status view; start returns only once it
        // is hidden.
        waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        return main;
    }

    /** Clicks a main screen button and starts the form that it asks for. */
    private Activity form(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        // Building the form from the same intent keeps getIntent equal to the request that submit
        // later passes to receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private static TextView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Presses OK and, once the form has answered, hands its result to the main screen. */
    private static void submit(MainActivity main, Activity form) throws InterruptedException {
        form.findViewById(R.id.btnOk).performClick();
        // Stops waiting when the form has finished with a result, or when the latest dialog is no
        // longer a progress view, meaning an error dialog replaced it.
        waitFor(() -> form.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // Only a finished form has a result to forward; after an error the form stays open, and
        // the caller reads the dialog instead.
        if (form.isFinishing())
            shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private String openTill(MainActivity main) throws Exception {
        Activity open = form(main, R.id.btnOpenTill);
        int[] ids = {R.id.edtClient, R.id.edtCO, R.id.edtBranch, R.id.edtTillNo, R.id.edtCashier, R.id.edtOpenFloat};
        // These values pair with ids by index. Client ACC1, CO1, BR1 and till 7 form the server's
        // till key, so a close with the same values finds this till.
        String[] values = {"ACC1", "CO1", "BR1", "7", "ann", "100"};
        for (int i = 0; i < ids.length; i++) field(open, ids[i]).setText(values[i]);
        submit(main, open);
        return prefs().getString("LAST_OPEN_KEY", "");
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The file is named by the app_name string, and the test reads the
        // form's stored keys from it.
        return app.getSharedPreferences(app.getString(R.string.app_name), 0);
    }

    /** The key dialog shows its title, a QR code of the raw key, and the display key. */
    private static Dialog assertKeyDialog(String title, String key) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.idIVQrcode)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // The QR bitmap's pixels are read back and decoded; the decoded text must be the raw key
        // itself.
        assertEquals(key, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
        // The display key is grouped with dashes, so removing them must give the raw key:
        // "0123-4567-89AB-CDEF" becomes "0123456789ABCDEF".
        assertEquals(key, ((TextView) dialog.findViewById(R.id.message)).getText().toString().replace("-", ""));
        return dialog;
    }

    private static String alertTitle() {
        // The cast fails the test if the latest dialog is not an AlertDialog, such as a progress
        // view.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(alert).getTitle().toString();
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        MainActivity main = start(app);
        TextView header = main.findViewById(R.id.txtHeader);
        assertEquals("Offline Keys", header.getText().toString());
        // "Offline Keys" is 12 characters, so exactly one StyleSpan must overlap the header text.
        assertEquals(1, ((Spanned) header.getText()).getSpans(0, 12, StyleSpan.class).length);
        assertTrue(((ImageView) main.findViewById(R.id.imgLogo)).getDrawable() != null);
        // Index 0 is the first dialog shown since start: the status view that start waited to
        // hide.
        ProgressDialog status = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Connecting....", shadowOf(status).getMessage().toString());
    }

    @Test
    public void refusedPermissionsAreListedAndTheSettingsOpenGrantedOnesGoOn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With nothing granted, the splash asks for permissions with request code 1.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Grant result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only b and c are
        // listed, numbered from 1.
        splash.onRequestPermissionsResult(1, new String[]{"a", "b", "c"}, new int[]{0, -1, -1});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.contains("1 - b") && message.contains("2 - c") && !message.contains("a"));
        alert.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());

        // When every result is granted, the splash goes on to the main screen instead.
        splash.onRequestPermissionsResult(1, new String[]{"a"}, new int[]{0});
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openTillShowsTheKeyAndThenTheLastKey() throws Exception {
        MainActivity main = start(app);
        String key = openTill(main);
        // KeyServer keys are the first 16 upper-case hex digits of a SHA-256 digest.
        assertTrue(key.matches("[0-9A-F]{16}"));
        Dialog view = assertKeyDialog("View Key", key);
        // A newly issued key's dialog hides New Key; only the "Last Open Key" view offers it.
        assertEquals(View.GONE, view.findViewById(R.id.btnNewKey).getVisibility());

        // With LAST_OPEN_KEY stored, the button shows that key instead of the form.
        main.findViewById(R.id.btnOpenTill).performClick();
        Dialog last = assertKeyDialog("Last Open Key", key);
        last.findViewById(R.id.btnNewKey).performClick();
        assertFalse(last.isShowing());
        assertEquals(com.solrinix.genofflinekeys.view.OpenTillActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void closeTillWithTheOpenKeyShowsTheCloseKeyAndThenTheLastKey() throws Exception {
        MainActivity main = start(app);
        String openKey = openTill(main);
        Activity close = form(main, R.id.btnCloseTill);
        // The close form is prefilled from the client stored by the open.
        assertEquals("ACC1", field(close, R.id.edtClient).getText().toString());
        field(close, R.id.edtTillNo).setText("7");
        // The server compares the open key exactly against the upper-case one it issued, so this
        // passes only if the form sends it upper-cased.
        field(close, R.id.edtOpenKey).setText(openKey.toLowerCase());
        // Cash that is not a number must not stop the request.
        field(close, R.id.edtCash).setText("not a number");
        submit(main, close);
        String closeKey = prefs().getString("LAST_CLOSE_KEY", "");
        // A null default tells removal apart from clearing: the close must store "" under
        // LAST_OPEN_KEY, not remove it.
        assertEquals("", prefs().getString("LAST_OPEN_KEY", null));
        assertKeyDialog("View Key", closeKey);

        main.findViewById(R.id.btnCloseTill).performClick();
        Dialog last = assertKeyDialog("Last Close Key", closeKey);
        last.findViewById(R.id.btnClose).performClick();
        assertFalse(last.isShowing());
    }

    @Test
    public void aRefusedOrFailedRequestShowsTheErrorAndStoresNothing() throws Exception {
        MainActivity main = start(app);
        String openKey = openTill(main);
        Activity close = form(main, R.id.btnCloseTill);
        field(close, R.id.edtTillNo).setText("7");
        field(close, R.id.edtOpenKey).setText("WRONG");
        submit(main, close);
        // Code 3 is the server's wrong-open-key answer, shown as the error title. The server keeps
        // the till open, and nothing is stored.
        assertEquals("Error:[3]", alertTitle());
        assertEquals(openKey, prefs().getString("LAST_OPEN_KEY", ""));
        assertEquals("", prefs().getString("LAST_CLOSE_KEY", ""));

        server.stop(0);
        // The same form is submitted again with the server stopped, so the request itself fails.
        submit(main, close);
        assertEquals("Error:[E-0006]", alertTitle());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing this error finishes the form and restarts from the splash.
        assertTrue(close.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyTheFirstEmptyRequiredFieldIsFlaggedAndNothingIsSent() throws Exception {
        MainActivity main = start(app);
        Activity open = form(main, R.id.btnOpenTill);
        field(open, R.id.edtClient).setText("ACC1");
        field(open, R.id.edtCO).setText("CO1");
        open.findViewById(R.id.btnOk).performClick();
        // Fields are checked in order. The first empty one, Branch, gets the error and focus, and
        // later fields get no error.
        assertEquals("Please enter Branch code!!", field(open, R.id.edtBranch).getError().toString());
        assertTrue(field(open, R.id.edtBranch).hasFocus());
        assertNull(field(open, R.id.edtTillNo).getError());

        Activity close = form(main, R.id.btnCloseTill);
        for (int id : new int[]{R.id.edtClient, R.id.edtCO, R.id.edtBranch, R.id.edtTillNo})
            field(close, id).setText("1");
        close.findViewById(R.id.btnOk).performClick();
        assertEquals("Please enter Open Key!!", field(close, R.id.edtOpenKey).getError().toString());
        assertFalse(open.isFinishing() || close.isFinishing());
        // Only the start status view was ever shown, so neither form began a request.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void leavingAFormReturnsNoKeyAndBackClosesTheMainScreen() throws Exception {
        MainActivity main = start(app);
        Activity open = form(main, R.id.btnOpenTill);
        open.onBackPressed();
        Intent result = shadowOf(open).getResultIntent();
        // Leaving a form answers Status "0" without KEY, and the main screen shows no dialog for
        // it.
        assertEquals("0", result.getStringExtra("Status"));
        assertFalse(result.hasExtra("KEY"));
        shadowOf(main).receiveResult(open.getIntent(), shadowOf(open).getResultCode(), result);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void statusZAsksForSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Status " z ", with spaces, still sends the splash to sign-in.
        splash.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Status", " z "));
        Intent auth = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The splash passes on the same APPID that the settings were loaded with.
        assertEquals("GenesisOfflineKeys", auth.getStringExtra("APPID"));
    }
}
