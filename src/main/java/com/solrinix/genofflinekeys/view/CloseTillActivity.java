/*
 * Collects a till-close request (client, company, branch, till number, open key and the counted
 * amounts per tender type), checks it, and sends it through the shared connection to get a close
 * key. onCreate builds the layout, the session and the controls in that order. Setup is reached
 * from the OK button or from the Enter key on the last tender field, and it passes valid input to
 * close_till. close_till makes the connection call on an IO thread and handles the reply on the
 * main thread; on success it saves the client identifiers and the new close key to shared
 * preferences and returns the key to the caller. Leaving through the power button or Back also
 * finishes with RESULT_OK and Status "0", but without KEY extras.
 */
package com.solrinix.genofflinekeys.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.MyBounceInterpolator;
import com.solrinix.genofflinekeys.R;
import com.solrinix.genofflinekeys.SplashActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

public class CloseTillActivity extends MyAppActivity {
    /**
     * Input fields bound in loadMain_Controls; every read in Setup assumes that method has already
     * run.
     */
    private TextInputEditText edtClient, edtCO, edtBranch, edtTillNo, edtOpenKey, edtCloseFloat, edtCash, edtCheques, edtCreditCards
            , edtVouchers, edtTransfers, edtTenderAmount1, edtTenderAmount2, edtTenderAmount3, edtTenderAmount4;
    /**
     * Defaults used in the connection call and the session set-up; INI replaces them when the
     * starting intent carries MODULE or APPID extras.
     */
    private String MODULE = "APP";
    private String APPID = "GenesisOfflineKeys";
    private LOCAL_SESSION session;
    /**
     * Set to this in onCreate before the rest of set-up, since Out, INI, the version lookup and
     * the reply handler all go through it.
     */
    private MyAppActivity curActivity = null;

    /**
     * Ends the screen without a key. The result is RESULT_OK with Status "0", the same as a
     * successful close, so only the absence of KEY and KEY_DISPLAY extras tells the two apart.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Applies the intent overrides first so that GLOBAL_SESSION.ini receives the final APPID. The
     * global session is set up only when its SETTINGS are empty, so SETTINGS that are already
     * loaded are kept.
     */
    void INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("MODULE")) MODULE = extras.getString("MODULE");
            if (extras.containsKey("APPID")) APPID = extras.getString("APPID");

        }
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
        }
    }

    void loadHeader_Controls() {
        ImageView imgLogo = findViewById(R.id.imgLogo);
        TextView lblHeader = findViewById(R.id.txtHeader);
        ImageButton btnPower = findViewById(R.id.btnPower);

        // Bold header built as HTML from the app name resource.
        lblHeader.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b>"));
        imgLogo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));

        // The power button leaves the same way as Back, through Out.
        btnPower.setOnClickListener(view -> Out());
    }

    void loadMain_Controls() {
        Button btnOk = findViewById(R.id.btnOk);

        edtClient = findViewById(R.id.edtClient);
        edtCO = findViewById(R.id.edtCO);
        edtBranch = findViewById(R.id.edtBranch);
        edtTillNo = findViewById(R.id.edtTillNo);
        edtOpenKey = findViewById(R.id.edtOpenKey);
        edtCloseFloat = findViewById(R.id.edtCloseFloat);
        edtCash = findViewById(R.id.edtCash);
        edtCheques = findViewById(R.id.edtCheques);
        edtCreditCards = findViewById(R.id.edtCreditCards);
        edtVouchers = findViewById(R.id.edtVouchers);
        edtTransfers = findViewById(R.id.edtTransfers);
        edtTenderAmount1 = findViewById(R.id.edtTenderAmount1);
        edtTenderAmount2 = findViewById(R.id.edtTenderAmount2);
        edtTenderAmount3 = findViewById(R.id.edtTenderAmount3);
        edtTenderAmount4 = findViewById(R.id.edtTenderAmount4);

        // Prefills the three client identifiers from the session's LAST_ values, which use the
        // same names the success branch of close_till writes. Till number, open key and amounts
        // start empty.
        edtClient.setText(session.LAST_CLIENT_ID);
        edtCO.setText(session.LAST_CLIENT_CO);
        edtBranch.setText(session.LAST_CLIENT_BRANCH);

        // BOUNCE
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // The bounce plays once on the OK button when the screen loads.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);
        btnOk.startAnimation(myAnim);

        btnOk.setOnClickListener(view -> Setup());

        // Enter on the last tender field submits like the OK button. Only ACTION_DOWN is matched,
        // so one press runs Setup once and not again on key up. Returning true consumes the event
        // so it goes no further.
        edtTenderAmount4.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                Setup();
                return true;
            }
            return false;
        });
    }

    void Setup() {
        try {
            // All fields are read and converted before any check, so a failure while converting an
            // amount goes to the catch even when a required text field is also empty.
            String client_code = Objects.requireNonNull(edtClient.getText()).toString();
            String co_code = Objects.requireNonNull(edtCO.getText()).toString();
            String branch_code = Objects.requireNonNull(edtBranch.getText()).toString();
            String till_nom = Objects.requireNonNull(edtTillNo.getText()).toString();
            // Upper-cased before the empty check and before sending, so "ab12" is submitted as
            // "AB12".
            String open_key = Objects.requireNonNull(edtOpenKey.getText()).toString().toUpperCase();
            double close_float = Utils.String2Double(Objects.requireNonNull(edtCloseFloat.getText()).toString());

            double total_cash = Utils.String2Double(Objects.requireNonNull(edtCash.getText()).toString());
            double cheques = Utils.String2Double(Objects.requireNonNull(edtCheques.getText()).toString());
            double credit_cards = Utils.String2Double(Objects.requireNonNull(edtCreditCards.getText()).toString());
            double vouchers = Utils.String2Double(Objects.requireNonNull(edtVouchers.getText()).toString());
            double transfers = Utils.String2Double(Objects.requireNonNull(edtTransfers.getText()).toString());

            double tender1 = Utils.String2Double(Objects.requireNonNull(edtTenderAmount1.getText()).toString());
            double tender2 = Utils.String2Double(Objects.requireNonNull(edtTenderAmount2.getText()).toString());
            double tender3 = Utils.String2Double(Objects.requireNonNull(edtTenderAmount3.getText()).toString());
            double tender4 = Utils.String2Double(Objects.requireNonNull(edtTenderAmount4.getText()).toString());

            // Only the first empty required field gets an error and focus, in the order client,
            // company, branch, till, open key. For example, with client filled and company empty,
            // only edtCO is flagged. The amounts are not checked here.
            if (client_code.isEmpty()) {
                edtClient.setError("Please enter Account Number!!");
                edtClient.requestFocus();
            } else if (co_code.isEmpty()) {
                edtCO.setError("Please enter Company code!!");
                edtCO.requestFocus();
            } else if (branch_code.isEmpty()) {
                edtBranch.setError("Please enter Branch code!!");
                edtBranch.requestFocus();
            } else if (till_nom.isEmpty()) {
                edtTillNo.setError("Please enter Till Number!!");
                edtTillNo.requestFocus();
            } else if (open_key.isEmpty()) {
                edtOpenKey.setError("Please enter Open Key!!");
                edtOpenKey.requestFocus();
            } else {
                // The status view is shown before the asynchronous call and is hidden at the start
                // of onNext.
                StatusView(true, "<b>Closing Till...</b>");
                close_till(client_code, co_code, branch_code, till_nom, open_key, close_float, total_cash,
                        cheques, credit_cards, vouchers, transfers, tender1, tender2, tender3, tender4);
            }
        } catch (Exception e) {
            // Any exception while reading or converting the fields is shown as a dialog kept in
            // msgDialog.
            msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0006]", e.getMessage(), 1);
            msgDialog.show();
        }
    }

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_till);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // curActivity and session must be assigned before INI and loadMain_Controls, which use
            // them.
            curActivity = this;
            session = new LOCAL_SESSION(this, APPID);

            INI();
            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            // A failure during set-up leaves the activity open with whatever controls were bound
            // and is reported as a toast.
            e.printStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the same cancel result as the power button instead of the default finish.
        Out();
    }
    //endregion

    @SuppressLint("CheckResult")
    private void close_till(final String client_code, final String co_code, String branch_code, String till_nom, String open_key,
                            double close_float, double total_cash, double cheques, double credit_cards, double vouchers,
                            double transfers, double tender1, double tender2, double tender3, double tender4) {
        // The connection call runs on an IO scheduler and the reply arrives on the main thread, so
        // widgets and the result intent are touched only in onNext and onError.
        Observable.fromCallable(() -> {
            SparseArray<String> resp = new SparseArray<>();

            // An exception from the connection call becomes a reply with code "E-0006" at index 0,
            // the message at index 1 and an empty key at index 2. It therefore reaches onNext's
            // non-"0" branch rather than onError, and index 3 stays unset.
            try {
                resp = GLOBAL_SESSION.connection.CloseOfflineTill(APPID, MODULE, client_code, "",
                        Utils.getMyVersion(curActivity), co_code, branch_code, till_nom, open_key, close_float,
                        total_cash, cheques, credit_cards, vouchers, transfers, tender1, tender2, tender3, tender4);

            } catch (Exception ex) {
                ex.printStackTrace();
                resp.put(0, "E-0006");
                resp.put(1, ex.getMessage());
                resp.put(2, "");
            }

            return resp;

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            // The Disposable is not kept, so nothing here cancels the request once it has started.
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> res) {
                // The status view is hidden before any branch, so it is cleared on success and on
                // every error.
                StatusView(false, "");

                try {
                    // Reply layout: index 0 is the result code, 1 the description, 2 the key and 3
                    // the display form of the key.
                    String code = Utils.Number_Map_String(res, 0);
                    String desc = Utils.Number_Map_String(res, 1);
                    String key = Utils.Number_Map_String(res, 2);
                    String display_key = Utils.Number_Map_String(res, 3);

                    if (!code.isEmpty()) {
                        // Only code "0" counts as success. For example, "E-0006" from the catch
                        // above goes to FatalError with its message.
                        if (code.equalsIgnoreCase("0")) {
                            // Success

                            SharedPreferences preferences = getSharedPreferences(curActivity.getResources()
                                    .getString(R.string.app_name), MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("LAST_CLIENT_ID", client_code);
                            editor.putString("LAST_CLIENT_CO", co_code);
                            editor.putString("LAST_CLIENT_BRANCH", branch_code);

                            // The open-key entries are blanked while the close key is stored, so
                            // the preferences hold only the key of the last completed step;
                            // OpenTillActivity does the reverse.
                            editor.putString("LAST_OPEN_KEY", "");
                            editor.putString("LAST_OPEN_KEY_DISPLAY", "");
                            editor.putString("LAST_CLOSE_KEY", key);
                            editor.putString("LAST_CLOSE_KEY_DISPLAY", display_key);

                            editor.apply();

                            // The caller gets the same Status as from Out, plus KEY and
                            // KEY_DISPLAY.
                            Intent intent = new Intent();
                            intent.putExtra("Status", "0");
                            intent.putExtra("KEY", key);
                            intent.putExtra("KEY_DISPLAY", display_key);
                            curActivity.setResult(RESULT_OK, intent);

                            curActivity.finish();

                        } else {
                            // Fatal Error
                            FatalError(code, desc, true);
                        }
                    } else {
                        // A reply with no code, including one where index 0 was never set, is
                        // reported as EMPTY_CODE with whatever description came back.
                        FatalError("EMPTY_CODE", desc, true);
                    }
                } catch (Exception ex) {
                    // Covers failures while reading the reply, saving preferences or building the
                    // result.
                    FatalError("EXCEPTION", ex.getMessage(), true);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached only when something escapes the callable, such as the connection
                // returning null, which Observable.fromCallable signals as an error. This uses the
                // two-argument form of FatalError.
                FatalError("EX", e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

}
