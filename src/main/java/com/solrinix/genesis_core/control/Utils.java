package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * True when every permission is granted. Otherwise asks for the missing ones with request
     * code 1 and returns false; the activity's onRequestPermissionsResult goes on from there.
     */
    public static boolean workPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) return true;
        activity.requestPermissions(missing.toArray(new String[0]), 1);
        return false;
    }

    /** A dialog ready to show; type 1 is an error, any other an information. */
    public static AlertDialog MessageDialog(Activity activity, String title, String message, int type) {
        return new AlertDialog.Builder(activity)
                .setIcon(type == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(Html.fromHtml(String.valueOf(message)))
                .setPositiveButton("Close", null)
                .create();
    }

    /** The number in the text; empty or not a number gives 0. */
    public static double String2Double(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text in the slot, "" when absent. */
    public static String Number_Map_String(SparseArray<String> map, int slot) {
        return map.get(slot, "");
    }

    public static String getMyVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
