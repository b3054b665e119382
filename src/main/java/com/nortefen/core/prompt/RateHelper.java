/*
 * Shows a rate-this-app dialog every so often and sends the user to the app's store page.
 * promptRating keeps a call counter in Prefs and stops prompting once the user accepts, while
 * openStore tries the store app first and falls back to a web page. The static activity must be
 * set before either method is called.
 */
package com.nortefen.core.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.shared.prefs.Prefs;

public final class RateHelper {
    public static Activity activity;
    public static int launchCount;
    
    public static void promptRating(int threshold) {

        if (Prefs.getBoolean("isEvaluateFinished")) {
            return;
        }

        // Counts calls. The dialog shows on the call after threshold is reached, then the counter
        // resets. For example, with threshold 3 it shows on calls 4, 8 and 12.
        int count = Prefs.getInt("evaluateNum") + 1;
        Prefs.putInt("evaluateNum", count);
        if (count <= threshold) {
            return;
        }
        Prefs.putInt("evaluateNum", 0);

        // The dialog is built on the UI thread, so promptRating can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(RateHelper.activity);
                localBuilder.setMessage(RatePromptText.message);
                localBuilder.setTitle(RatePromptText.title);
                localBuilder.setPositiveButton(RatePromptText.positiveButton, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Prefs.putBoolean("isEvaluateFinished", true);
                        RateHelper.openStore();
                        dialog.dismiss();
                    }
                });

                // Declining leaves the finished flag unset, so the prompt returns after the
                // counter fills again; setCancelable(false) forces the user to choose a button.
                localBuilder.setNegativeButton(RatePromptText.negativeButton, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                localBuilder.setCancelable(false);
                localBuilder.create().show();
            }
        });
    }
    
    public static void openStore() {
        String packageName = activity.getPackageName();
        try {
            // When the store app is absent, the launch intent is null and setComponent throws,
            // which leads to the catch and the web URL fallback.
            Intent localIntent = activity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            localIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            localIntent.setData(Uri.parse("market://details?id=" + packageName));
            activity.startActivity(localIntent);
            return;
        } catch (Exception localException) {
        }
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    }
}
