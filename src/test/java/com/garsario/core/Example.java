/*
 * Runs the app's copy, gallery, share, video, GIF and rating features once, in order, on the
 * pictures named by the pictures system property. It prints each call's result. After every call,
 * print drains what the app left in the Robolectric host, so each step lists only its own effects:
 * broadcasts, toasts, started activities and content inserts, plus the files of a chosen folder.
 */
package com.garsario.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.garsario.core.storage.FileCopier;
import com.garsario.core.storage.GalleryHelper;
import com.garsario.core.storage.VideoRegistrar;
import com.garsario.core.task.FileSaveCallback;
import com.garsario.core.task.ImageLoader;
import com.garsario.core.task.SaveImageTask;
import com.nortefen.core.prompt.RateHelper;
import com.nortefen.core.prompt.RatePromptText;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: plays the game's scripts on the started app, on the pictures in -Dpictures=a.png,b.jpg. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private AppActivity activity;

    @Test
    public void run() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Makes the external storage root the parent of the public Pictures folder, so the
        // Pictures and Movies paths used below sit under it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Creating the activity runs AppActivity.onCreate, which sets the static context and
        // RateHelper's activity that the static calls below rely on.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Each comma-separated entry is one source picture, and the first is used at once for the
        // copy.
        List<String> paths = Arrays.asList(System.getProperty("pictures", "").split(","));
        String out = activity.getCacheDir() + "/anim.gif";

        print("8. copyFile(" + paths.get(0) + ")", FileCopier.copyFile(paths.get(0), out + ".copy"), activity.getCacheDir());
        for (String path : paths) {
            // The 2 ms pause matches JobsTest, which pauses the same way between two saves and
            // then expects two gallery files.
            print("1. saveImage(" + path + ")", GalleryHelper.saveImage(path), null);
            Thread.sleep(2);
        }
        File gallery = new File(pictures, "PaintA");
        // A missing source is refused, and listing the gallery here shows every picture saved so
        // far.
        print("1. saveImage(/no/such.png)", GalleryHelper.saveImage("/no/such.png"), gallery);
        // Needs at least one successful save above, and listFiles decides which file comes first.
        File saved = gallery.listFiles()[0];
        GalleryHelper.shareFile(saved);
        print("2. shareFile(" + saved.getName() + ")", "done", null);
        print("3. insertVideo(" + saved.getName() + ")", VideoRegistrar.insertVideo(saved), null);

        // JobsTest checks that FileSaveCallback copies the GIF to this path.
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PaintA/anim.gif");
        // Round 1 runs without storage permissions, so the callback only asks for them. After the
        // grant, round 2 also registers and shares the copy.
        for (int round = 1; round <= 2; round++) {
            // Frames are fitted to 400 by 400. The anonymous callback only prints progress and
            // success, and keeps FileSaveCallback's onFinish.
            SaveImageTask.start(new ImageLoader(paths, new int[]{400, 400}), new FileSaveCallback(out, "anim.gif", true) {
                public void onProgress(Object progress) { print("4. onProgress(\"" + progress + "\")", "", null); }
                public void onSuccess(Object result) { print("4. onSuccess(\"" + result + "\")", "", activity.getCacheDir()); }
            }, out);
            // Returns when the copy exists or after about 30 s.
            await(movie::exists);
            print("5. FileSaveCallback(anim.gif, share true).onFinish(), round " + round, "done", movie.getParentFile());
            if (round == 1) {
                System.out.println("   the player grants the permissions asked for");
                shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            }
        }

        // RateHelperTest shows that promptRating(2) first shows the dialog on the third call.
        // Tapping Rate now ends the prompts, so call 4 gets none.
        for (int call = 1; call <= 4; call++) {
            // Clears earlier dialogs, so null below means this call showed none.
            ShadowAlertDialog.reset();
            RateHelper.promptRating(2);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            print("6. promptRating(2), call " + call, dialog == null ? "no dialog" : shadowOf(dialog).getTitle() + ": "
                    + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] cancelable " + shadowOf(dialog).isCancelable(), null);
            if (dialog != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Runs the click's posted work before isShowing is read.
                shadowOf(Looper.getMainLooper()).idle();
                print("   taps " + RatePromptText.positiveButton, "showing " + dialog.isShowing(), null);
            }
        }
        // No Play Store app is registered here, and RateHelperTest shows that this case opens the
        // web page.
        RateHelper.openStore();
        print("7. openStore()", "done", null);
    }

    /** Prints a call's result, what the host recorded since the last call, and the folder's files. */
    private void print(String call, Object result, File folder) {
        System.out.println(call + " -> " + result);
        // Each kind of record is cleared or consumed after printing, so the next call starts
        // empty.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            System.out.println("   broadcast " + intent.getAction() + " " + intent.getData());
        }
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("   toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            ShadowToast.reset();
        }
        // getNextStartedActivity removes each intent it returns, and a chooser's wrapped intent is
        // printed after "over".
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("   started " + describe(intent) + (inner == null ? "" : " over " + describe(inner)));
        }
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        for (ShadowContentResolver.InsertStatement row : rows) {
            System.out.println("   inserted into " + row.getUri() + ": " + row.getContentValues());
        }
        rows.clear();
        for (File file : folder == null ? new File[0] : folder.listFiles()) {
            System.out.println("   file " + file + " (" + file.length() + " bytes)");
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " " + intent.getType() + " " + intent.getData() + " " + intent.getComponent() + " " + intent.getExtras();
    }

    /**
     * Polls every 10 ms for at most 3000 rounds, idling the main looper so posted callbacks run. A
     * timeout returns silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
