/*
 * Collects a till-open request (client, company, branch, till number, cashier and opening float),
 * checks it, and sends it through the shared connection to get an open key. The flow mirrors the
 * close-till screen. onCreate binds the layout, session and controls, and Setup runs from the OK
 * button or from Enter on the float field. open_till makes the call on an IO thread and handles
 * the reply on the main thread. On success it stores the client identifiers and open key in shared
 * preferences, clears any stored close key, and returns KEY and KEY_DISPLAY with RESULT_OK and
 * Status "0".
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

public class OpenTillActivity extends MyAppActivity {
    /**
     * Bound by loadMain_Controls; Setup reads each of them and needs that to have happened.
     */
    private TextInputEditText edtClient, edtCO, edtBranch, edtTillNo, edtCashier, edtOpenFloat;
    private String MODULE = "APP";
    private String APPID = "GenesisOfflineKeys";
    /**
     * Created in onCreate before loadMain_Controls, which reads its LAST_CLIENT_ values to prefill
     * the form.
     */
    private LOCAL_SESSION session;
    private MyAppActivity curActivity = null;

    /**
     * Cancel path: the same RESULT_OK and Status "0" as a successful open, but with no KEY extras.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * The MODULE and APPID extras replace the defaults only when their keys are present; a key
     * that is present but holds null still overwrites the field with null.
     */
    void INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("MODULE")) MODULE = extras.getString("MODULE");
            if (extras.containsKey("APPID")) APPID = extras.getString("APPID");

        }
        // The global session is set up once, when SETTINGS is empty, and otherwise reused as it
        // is.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
        }
    }

    void loadHeader_Controls() {
        ImageView imgLogo = findViewById(R.id.imgLogo);
        TextView lblHeader = findViewById(R.id.txtHeader);
        ImageButton btnPower = findViewById(R.id.btnPower);

        lblHeader.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b>"));
        imgLogo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));

        btnPower.setOnClickListener(view -> Out());
    }

    void loadMain_Controls() {
        Button btnOk = findViewById(R.id.btnOk);

        edtClient = findViewById(R.id.edtClient);
        edtCO = findViewById(R.id.edtCO);
        edtBranch = findViewById(R.id.edtBranch);
        edtTillNo = findViewById(R.id.edtTillNo);
        edtCashier = findViewById(R.id.edtCashier);
        edtOpenFloat = findViewById(R.id.edtOpenFloat);

        // Prefills the client identifiers; till number, cashier and float start empty.
        edtClient.setText(session.LAST_CLIENT_ID);
        edtCO.setText(session.LAST_CLIENT_CO);
        edtBranch.setText(session.LAST_CLIENT_BRANCH);

        // BOUNCE
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);
        btnOk.startAnimation(myAnim);

        btnOk.setOnClickListener(view -> Setup());

        // Enter on the opening-float field, the last input, submits. Only ACTION_DOWN triggers it,
        // so a single press calls Setup once, and true stops further handling of the key.
        edtOpenFloat.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                Setup();
                return true;
            }
            return false;
        });
    }

    void Setup() {
        try {
            String client_code = Objects.requireNonNull(edtClient.getText()).toString();
            String co_code = Objects.requireNonNull(edtCO.getText()).toString();
            String branch_code = Objects.requireNonNull(edtBranch.getText()).toString();
            String till_nom = Objects.requireNonNull(edtTillNo.getText()).toString();
            // Upper-cased before the empty check and before sending, so "jd" goes out as "JD".
            String cashier = Objects.requireNonNull(edtCashier.getText()).toString().toUpperCase();
            // Converted before the checks, so a conversion failure goes to the catch even if a
            // required field is empty. The float itself is never checked.
            double open_float = Utils.String2Double(Objects.requireNonNull(edtOpenFloat.getText()).toString());

            // Checks stop at the first empty field, in the order client, company, branch, till,
            // cashier, and that field gets the error and focus. open_till runs only when all five
            // are filled.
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
            } else if (cashier.isEmpty()) {
                edtCashier.setError("Please enter Cashier!!");
                edtCashier.requestFocus();
            } else {
                // The status view is shown before the call and cleared in onNext whatever the
                // outcome.
                StatusView(true, "<b>Opening Till...</b>");
                open_till(client_code, co_code, branch_code, till_nom, cashier, open_float);
            }
        } catch (Exception e) {
            // Exceptions raised while reading the inputs appear in a dialog under code E-0006, the
            // same code the background call uses for its own failures.
            msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0006]", e.getMessage(), 1);
            msgDialog.show();
        }
    }

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_till);

        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Must come before INI and loadMain_Controls: INI passes curActivity to
            // GLOBAL_SESSION.ini, and loadMain_Controls reads session.
            curActivity = this;
            session = new LOCAL_SESSION(this, APPID);

            INI();
            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            // Set-up errors keep the screen open and are reported in a toast.
            e.printStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }
    //endregion

    @SuppressLint("CheckResult")
    private void open_till(final String client_code, final String co_code, String branch_code, String till_nom,
                           String cashier, double open_float) {
        // The connection call runs on an IO scheduler and its reply is handled on the main thread.
        Observable.fromCallable(() -> {
            SparseArray<String> resp = new SparseArray<>();

            try {
                resp = GLOBAL_SESSION.connection.OpenOfflineTill(APPID, MODULE, client_code, "",
                        Utils.getMyVersion(curActivity), co_code, branch_code, till_nom, cashier, open_float);

            } catch (Exception ex) {
                // A failed call is turned into a reply with code "E-0006", its message and an
                // empty key, so onNext reports it through FatalError; no display key is set.
                ex.printStackTrace();
                resp.put(0, "E-0006");
                resp.put(1, ex.getMessage());
                resp.put(2, "");
            }

            return resp;

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> res) {
                StatusView(false, "");

                try {
                    String code = Utils.Number_Map_String(res, 0);
                    String desc = Utils.Number_Map_String(res, 1);
                    // Index 2 is the key and index 3 its display form; both are saved and returned
                    // on success.
                    String key = Utils.Number_Map_String(res, 2);
                    String display_key = Utils.Number_Map_String(res, 3);

                    if (!code.isEmpty()) {
                        // Case-insensitive comparison with "0"; any other non-empty code is passed
                        // to FatalError with its description.
                        if (code.equalsIgnoreCase("0")) {
                            // Success

                            SharedPreferences preferences = getSharedPreferences(curActivity.getResources()
                                    .getString(R.string.app_name), MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("LAST_CLIENT_ID", client_code);
                            editor.putString("LAST_CLIENT_CO", co_code);
                            editor.putString("LAST_CLIENT_BRANCH", branch_code);

                            // The open key is stored and the close-key entries blanked, the
                            // reverse of the close-till screen.
                            editor.putString("LAST_OPEN_KEY", key);
                            editor.putString("LAST_OPEN_KEY_DISPLAY", display_key);
                            editor.putString("LAST_CLOSE_KEY", "");
                            editor.putString("LAST_CLOSE_KEY_DISPLAY", "");

                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            editor.apply();

                            // The result carries the key and its display form for the caller
                            // before the screen finishes.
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
                        // An empty code means the reply had no value at index 0, or an empty one.
                        FatalError("EMPTY_CODE", desc, true);
                    }
                } catch (Exception ex) {
                    FatalError("EXCEPTION", ex.getMessage(), true);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only for errors that escape the callable, such as a null reply, which
                // fromCallable rejects.
                FatalError("EX", e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

}
