/*
 * Shows the main screen, where two buttons produce offline till keys. OpenTill and CloseTill each
 * check the session's last key for their side. If no key is stored, they start OpenTillActivity or
 * CloseTillActivity through launchActivity. If a key is stored, they show it as a QR code in a
 * dialog that also offers a new key. Results come back to the launchActivity callback, which
 * rebuilds the session and acts on the returned "Status". Status "0" with both key extras opens
 * ViewKey. onCreate must set curActivity and session before any button can fire, because every
 * path reads them.
 */
package com.solrinix.genofflinekeys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.WriterException;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genofflinekeys.view.CloseTillActivity;
import com.solrinix.genofflinekeys.view.OpenTillActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MainActivity extends MyAppActivity {
    /**
     * Defaults that DB_INI replaces with the "MODULE" and "APPID" intent extras when present; both
     * are forwarded as extras on every intent this screen starts.
     */
    private String MODULE = "APP";
    private String APPID = "GenesisOfflineKeys";
    /**
     * Assigned in onCreate before DB_INI runs; Out, DB_INI, the dialogs and the intents all
     * dereference it.
     */
    private MyAppActivity curActivity = null;

    /**
     * Overwritten by whichever dialog last encoded a key; bitmap keeps that dialog's QR image.
     */
    QRGEncoder qrgEncoder;

    Bitmap bitmap;
    /**
     * OpenTill and CloseTill read its LAST_OPEN_KEY and LAST_CLOSE_KEY fields to choose between
     * showing a stored key and requesting a new one.
     */
    private LOCAL_SESSION session;

    /**
     * Both the power button and the back button end the screen through here.
     */
    void Out() {

        curActivity.finish();
    }

    void DB_Connect() {
        // The status set here is cleared by SetupPage's onNext with StatusView(false, "").
        StatusView(true, "Connecting....");
        SetupPage();
    }

    void DB_INI() {

        // Extras override the field defaults, so a launcher such as SplashActivity decides which
        // APPID is used from here on.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("APPID")) APPID = bundle.getString("APPID");
            if (bundle.containsKey("MODULE")) MODULE = bundle.getString("MODULE");
        }
        // ini runs only while SETTINGS is empty, so reopening this screen does not initialise the
        // global session again once it has entries.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        ImageView imgLogo = findViewById(R.id.imgLogo);
        String HEADER_TXT = "<b>" + getResources().getString(R.string.app_name) + "</b>";
        txtHeader.setText(Html.fromHtml(HEADER_TXT));
        imgLogo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
        ImageButton btnPower = findViewById(R.id.btnPower);
        // Power button finishes the activity just as the back button does.
        btnPower.setOnClickListener(v -> Out());
    }

    void loadFooter_Controls() {
    }

    void loadMain_Controls() {

        Button btnOpenTill = findViewById(R.id.btnOpenTill);
        Button btnCloseTill = findViewById(R.id.btnCloseTill);

        btnOpenTill.setOnClickListener(v -> OpenTill());

        btnCloseTill.setOnClickListener(v -> CloseTill());


        // Runs last, so both buttons already have listeners before the connecting status and
        // SetupPage start.
        DB_Connect();
    }


    void OpenTill() {

        try {
            // An empty stored key sends the user straight to OpenTillActivity; the new key then
            // arrives in the launchActivity callback.
            if (session.LAST_OPEN_KEY.isEmpty()) {
                Intent callgo = new Intent(curActivity, OpenTillActivity.class);
                callgo.putExtra("MODULE", MODULE);
                callgo.putExtra("APPID", APPID);
                launchActivity.launch(callgo);
            } else {

                BoldDialog modal = new BoldDialog(curActivity, Gravity.CENTER);
                modal.setContentView(R.layout.dialog_key_view);

                TextView modalHead = modal.findViewById(R.id.title);
                ImageView IVQrcode = modal.findViewById(R.id.idIVQrcode);
                TextView modalData = modal.findViewById(R.id.message);
                ImageButton btnClose = modal.findViewById(R.id.btnClose);

                btnClose.setOnClickListener(view -> {
                    modal.dismiss();
                });
                Button btnNew = modal.findViewById(R.id.btnNewKey);

                WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                // The QR side is three quarters of the shorter screen edge, in integer math: on a
                // 1080x1920 display, 1080*3/4 = 810 px.
                int dimen = Math.min(width, height) * 3 / 4;
                // The raw key is what gets encoded, while the HTML display string is set
                // separately on the message view below.
                qrgEncoder = new QRGEncoder(session.LAST_OPEN_KEY, null, QRGContents.Type.TEXT, dimen);
                try {
                    bitmap = qrgEncoder.encodeAsBitmap();
                    IVQrcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    // An encoding failure is only logged; the dialog still opens, without an
                    // image.
                    Log.e("Tag", e.toString());
                }
                // New Key closes the dialog before starting OpenTillActivity, the same as the
                // empty-key path.
                btnNew.setOnClickListener(v -> {
                    modal.dismiss();
                    Intent callgo = new Intent(curActivity, OpenTillActivity.class);
                    callgo.putExtra("MODULE", MODULE);
                    callgo.putExtra("APPID", APPID);
                    launchActivity.launch(callgo);
                });

                btnNew.setText("[New Key]");
                modalHead.setText(Html.fromHtml("Last Open Key"));
                modalData.setText(Html.fromHtml(session.LAST_OPEN_KEY_DISPLAY));


                modal.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Keys: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows a key that has just come back from a child activity. The raw text goes into the QR
     * code and keyDisplay is rendered as HTML, with only a close button.
     */
    void ViewKey(String keyRaw,String keyDisplay) {

        try {

            BoldDialog modal = new BoldDialog(curActivity, Gravity.CENTER);
            modal.setContentView(R.layout.dialog_key_view);

            TextView modalHead = modal.findViewById(R.id.title);
            ImageView IVQrcode = modal.findViewById(R.id.idIVQrcode);
            TextView modalData = modal.findViewById(R.id.message);
            ImageButton btnClose = modal.findViewById(R.id.btnClose);

            btnClose.setOnClickListener(view -> {
                modal.dismiss();
            });
            Button btnNew = modal.findViewById(R.id.btnNewKey);
            // Hidden because this dialog only displays a key that was just returned.
            btnNew.setVisibility(View.GONE);

            WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            int dimen = Math.min(width, height) * 3 / 4;
            qrgEncoder = new QRGEncoder(keyRaw, null, QRGContents.Type.TEXT, dimen);
            try {
                bitmap = qrgEncoder.encodeAsBitmap();
                IVQrcode.setImageBitmap(bitmap);
            } catch (WriterException ee) {
                Log.e("Tag", ee.toString());
            }
            modalHead.setText(Html.fromHtml("View Key"));
            modalData.setText(Html.fromHtml(keyDisplay));


            modal.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Keys: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Mirrors OpenTill, using LAST_CLOSE_KEY, CloseTillActivity and the "Last Close Key" title.
     */
    void CloseTill() {

        try {
            if (session.LAST_CLOSE_KEY.isEmpty()) {
                Intent callgo = new Intent(curActivity, CloseTillActivity.class);
                callgo.putExtra("MODULE", MODULE);
                callgo.putExtra("APPID", APPID);
                launchActivity.launch(callgo);
            } else {
                BoldDialog modal = new BoldDialog(curActivity, Gravity.CENTER);
                modal.setContentView(R.layout.dialog_key_view);

                TextView modalHead = modal.findViewById(R.id.title);
                ImageView IVQrcode = modal.findViewById(R.id.idIVQrcode);
                TextView modalData = modal.findViewById(R.id.message);
                ImageButton btnClose = modal.findViewById(R.id.btnClose);

                btnClose.setOnClickListener(view -> {
                    modal.dismiss();
                });
                Button btnNew = modal.findViewById(R.id.btnNewKey);

                WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                int dimen = Math.min(width, height) * 3 / 4;
                qrgEncoder = new QRGEncoder(session.LAST_CLOSE_KEY, null, QRGContents.Type.TEXT, dimen);
                try {
                    bitmap = qrgEncoder.encodeAsBitmap();
                    IVQrcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    Log.e("Tag", e.toString());
                }
                btnNew.setOnClickListener(v -> {
                    modal.dismiss();
                    Intent callgo = new Intent(curActivity, CloseTillActivity.class);
                    callgo.putExtra("MODULE", MODULE);
                    callgo.putExtra("APPID", APPID);
                    launchActivity.launch(callgo);
                });

                btnNew.setText("[New Key]");
                modalHead.setText(Html.fromHtml("Last Close Key"));
                modalData.setText(Html.fromHtml(session.LAST_CLOSE_KEY_DISPLAY));


                modal.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Keys: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Registered as a field initializer, so it exists before the activity starts, as AndroidX
     * requires. Both till flows share this one callback.
     */
    ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelled results, and results without data, are ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultintent = result.getData();
                    if (resultintent != null) {

                        // The session is rebuilt before the status is handled, so later OpenTill
                        // and CloseTill calls read a fresh LOCAL_SESSION.
                        session = new LOCAL_SESSION(curActivity, APPID);

                        Bundle NodeCallback = resultintent.getExtras();

                        // Empty defaults keep the isEmpty checks and the switch working when the
                        // result carries no extras.
                        String Status = "", MSG = "", KEYS = "",KEY_DISPLAY="";
                        if (NodeCallback != null) {
                            Status = (NodeCallback.containsKey("Status") ? NodeCallback.getString("Status") : "");
                            MSG = (NodeCallback.containsKey("Message") ? NodeCallback.getString("Message") : "");
                            // A "MSG" extra replaces any "Message" value.
                            if (NodeCallback.containsKey("MSG")) MSG = NodeCallback.getString("MSG");

                        }
                        // Matched case-insensitively; any status other than x, xx, 0 or 1 does
                        // nothing.
                        switch (Status.toLowerCase()) {

                            case "x":
                                curActivity.finish();
                                break;

                            // Reloads the extras, starts SplashActivity and finishes this screen,
                            // so a fresh splash-to-main pass follows.
                            case "xx":

                                DB_INI();

                                Intent intentT = new Intent(curActivity, SplashActivity.class);
                                intentT.putExtra("MODULE", MODULE);
                                intentT.putExtra("APPID", APPID);
                                startActivity(intentT);
                                curActivity.finish();
                                break;

                            case "0":
                                if (!MSG.isEmpty()){
                                    SuccessDialog(MSG);
                                }
                                if (NodeCallback != null) {
                                    boolean hasKey = NodeCallback.containsKey("KEY");
                                    boolean hasKeyDisplay = NodeCallback.containsKey("KEY_DISPLAY");
                                    // Both extras must be present: with only "KEY" set, KEYS stays
                                    // "" and no key dialog opens.
                                    if (hasKey && hasKeyDisplay) {
                                        KEYS = NodeCallback.getString("KEY");
                                        KEY_DISPLAY = NodeCallback.getString("KEY_DISPLAY");
                                    }
                                    if (!KEYS.isEmpty()&&!KEY_DISPLAY.isEmpty()){
                                        ViewKey(KEYS,KEY_DISPLAY);
                                    }
                                }


                                break;

                            case "1":
                                // Status "1" with an empty message is ignored.
                                if (!MSG.isEmpty())
                                    FatalError("SUB_FORM", MSG, true);
                                break;
                        }
                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {

            // Setup order matters: curActivity must be set before DB_INI, which passes it to
            // GLOBAL_SESSION.ini, and controls load after initialisation.
            Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            // Built with the APPID field value at this point, because DB_INI reads the intent
            // extras only afterwards.
            session = new LOCAL_SESSION(this, APPID);
            DB_INI();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();


        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onBackPressed() {

        Out();

    }

    /**
     * Builds a fixed response, code "0" and message "Done", on the io scheduler and delivers it on
     * the main thread. onNext therefore hides the status view and shows no dialog.
     */
    private void SetupPage() {

        Observable.fromCallable(() -> {

            SparseArray<String> Response = new SparseArray<>();

            Response.put(0, "0");
            Response.put(1, "Done");

            return Response;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable pd) {
            }

            @Override
            public void onNext(SparseArray<String> obj) {


                StatusView(false, "");
                try {

                    String iResponse = obj.get(0);
                    String sResponse = obj.get(1);


                    // A non-empty code other than "0" opens ErrorDialog with the message; an empty
                    // code is treated as fatal.
                    if (!iResponse.isEmpty()) {
                        if (!iResponse.equalsIgnoreCase("0")) {

                            ErrorDialog(sResponse);
                        }
                    } else {

                        FatalError("EMPTY_CODE", sResponse);
                    }

                } catch (Exception ex) {
                    FatalError("EXCEPTION", ex.getMessage());
                }

            }

            @Override
            public void onError(Throwable e) {

                // Any exception thrown by the callable ends in FatalError with its message.
                FatalError(e.getMessage(), true);

            }

            @Override
            public void onComplete() {

            }
        });

    }


}
