/*
 * Robolectric tests of RateHelper's rating prompt and store link on a fresh activity. prompt()
 * calls promptRating(2) repeatedly and reads the shown dialog back through ShadowAlertDialog. Its
 * texts are compared with RatePromptText, and its buttons are clicked to see what each starts and
 * stores.
 */
package com.nortefen.core.prompt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.garsario.core.AppActivity;
import com.shared.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateHelperTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The dialog of the last of these calls to promptRating(2). */
    private static AlertDialog prompt(int calls) {
        // Clears earlier dialogs, so null means none of these calls showed one. The call count
        // carries over between prompt() calls within a test.
        ShadowAlertDialog.reset();
        for (int i = 0; i < calls; i++) {
            RateHelper.promptRating(2);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the work the button click posted before isShowing is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptRatingShowsUncancelableDialogOnCallAfterN() {
        // Calls 1 and 2 show nothing, and call 3 shows the dialog.
        assertNull(prompt(2));
        AlertDialog dialog = prompt(1);
        assertTrue(dialog.isShowing());
        assertEquals(RatePromptText.title, shadowOf(dialog).getTitle());
        assertEquals(RatePromptText.message, shadowOf(dialog).getMessage());
        assertEquals(RatePromptText.positiveButton, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(RatePromptText.negativeButton, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // A dialog that is not cancelable ignores back and outside taps, so only a button ends it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void laterKeepsCountingAndRateNowOpensStoreAndEndsPrompts() {
        // Later on call 3 starts nothing, and another three calls bring the dialog back.
        click(prompt(3), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prompt(2));
        click(prompt(1), AlertDialog.BUTTON_POSITIVE);
        // Rate now stores isEvaluateFinished and opens the store. Afterwards even 9 calls show
        // nothing.
        assertTrue(Prefs.getBoolean("isEvaluateFinished"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(prompt(9));
    }

    @Test
    public void openStoreUsesPlayStoreAppWhenInstalledElseWebPage() {
        RateHelper.openStore();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // No app handles the Play Store launcher intent yet, so the web page is opened.
        assertEquals("http://play.google.com/store/apps/details?id=com.garsario.core", web.getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registering a launcher activity for com.android.vending makes the Play Store app count
        // as installed. The market URI then goes to its LaunchUrlHandlerActivity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending"), store);

        RateHelper.openStore();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"), intent.getComponent());
        assertEquals("market://details?id=com.garsario.core", intent.getDataString());
    }
}
