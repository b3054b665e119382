/*
 * Robolectric tests for the file jobs: saving pictures into Pictures/PaintA with a scan broadcast
 * and toast, and sharing through FileProvider content URIs. They also cover registering a video
 * row, copying files, encoding frames as an animated GIF, scaling in ImageLoader, and
 * FileSaveCallback's copy into Movies/PaintA with and without storage permissions. startApp gives
 * each test a fresh activity and storage folders. The helpers write fixtures into the cache
 * folder, wait on background work and check the first scan broadcast. The GIF test decodes the
 * output with ImageIO, so the encoder is checked against an independent reader.
 */
package com.garsario.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.garsario.core.callback.TaskCallback;
import com.garsario.core.storage.FileCopier;
import com.garsario.core.storage.GalleryHelper;
import com.garsario.core.storage.VideoRegistrar;
import com.garsario.core.task.FileSaveCallback;
import com.garsario.core.task.ImageLoader;
import com.garsario.core.task.SaveImageTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private AppActivity activity;
    private File cache;
    private File gallery;
    private File movie;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Creating the activity runs AppActivity.onCreate, which sets Cocos2dxActivity's static
        // context and RateHelper.activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        cache = activity.getCacheDir();
        // Where saved pictures and the copied GIF are expected.
        gallery = new File(pictures, "PaintA");
        movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PaintA/anim.gif");
    }

    /**
     * Creates the folder if needed, then writes or overwrites the file with the given bytes.
     */
    private File file(File folder, String name, byte[] content) throws Exception {
        folder.mkdirs();
        return Files.write(new File(folder, name).toPath(), content).toFile();
    }

    /**
     * Encodes ARGB pixels as a lossless PNG in the cache. Height is pixels.length / width, so
     * 400*300 pixels at width 400 give 300 rows.
     */
    private String png(String name, int[] pixels, int width) throws Exception {
        File file = new File(cache, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, pixels.length / width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 s, idling the main looper so posted
     * callbacks run. A timeout returns silently, and the assertions that follow then fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Checks only the first broadcast recorded since this test's activity started.
     */
    private void assertScanned(Uri uri) {
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", broadcast.getAction());
        assertEquals(uri, broadcast.getData());
    }

    @Test
    public void saveImageCopiesIntoGalleryAndAnnouncesIt() throws Exception {
        assertTrue(GalleryHelper.saveImage(file(cache, "drawing.png", new byte[]{1, 2, 3}).getPath()));

        File saved = gallery.listFiles()[0];
        // The saved file's name is digits only, and it keeps the .png extension of its source.
        assertTrue(saved.getName().matches("\\d+\\.png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        assertScanned(Uri.fromFile(saved));
        assertEquals("picture be saved !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageKeepsOnlyJpgAndRefusesMissingSource() throws Exception {
        assertTrue(GalleryHelper.saveImage(file(cache, "photo.jpg", new byte[1]).getPath()));
        Thread.sleep(2);
        assertTrue(GalleryHelper.saveImage(file(cache, "photo.jpeg", new byte[1]).getPath()));
        String[] names = gallery.list();
        Arrays.sort(names);
        // After sorting, the first name ends in .jpg and the second in .png, so the .jpeg source
        // is not stored under its own extension.
        assertTrue(names[0].endsWith(".jpg") && names[1].endsWith(".png"));

        ShadowToast.reset();
        // A missing source returns false, with no toast and no new file.
        assertFalse(GalleryHelper.saveImage(cache + "/none.png"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(2, gallery.list().length);
    }

    @Test
    public void shareFileSendsContentUri() throws Exception {
        GalleryHelper.shareFile(file(gallery, "shared.png", new byte[1]));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/*", intent.getType());
        // The provider's external path maps the external storage root, so the file's place under
        // Pictures/PaintA shows in the URI.
        assertEquals(Uri.parse("content://com.garsario.core.fileprovider/external/Pictures/PaintA/shared.png"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void insertVideoRegistersRowAndAnnouncesItsUri() throws Exception {
        File video = file(cache, "anim.gif", new byte[1]);
        assertTrue(VideoRegistrar.insertVideo(video));
        // A missing file returns false and adds no row, so exactly one insert is recorded.
        assertFalse(VideoRegistrar.insertVideo(new File(cache, "none.gif")));

        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals(video.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertScanned(Uri.fromFile(video));
    }

    @Test
    public void copyFileWritesIdenticalFileAndRefusesMissingSource() throws Exception {
        byte[] content = new byte[3000];
        // Seeded random bytes make the content the same on every run.
        new Random(1).nextBytes(content);
        File dest = new File(cache, "dest.bin");
        assertTrue(FileCopier.copyFile(file(cache, "source.bin", content).getPath(), dest.getPath()));
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        assertFalse(FileCopier.copyFile(cache + "/none", dest.getPath()));
    }

    @Test
    public void saveImageTaskWritesFramesAsAnimatedGif() throws Exception {
        // Two flat halves, then 16 colours at random: enough codes to fill LZW's table.
        int[] halves = new int[120 * 100];
        int[] noise = new int[120 * 100];
        Random random = new Random(7);
        for (int i = 0; i < halves.length; i++) {
            // In each 120-pixel row, the left 60 columns take one colour and the right 60 another.
            // The noise uses 16 greys, multiples of 0x0F0F0F up to 0xE1E1E1.
            halves[i] = i % 120 < 60 ? 0xFFCC2233 : 0xFF2266CC;
            noise[i] = 0xFF000000 | random.nextInt(16) * 0x0F0F0F;
        }
        List<String> calls = new ArrayList<>();
        File out = new File(cache, "anim.gif");
        SaveImageTask.start(new ImageLoader(Arrays.asList(png("a.png", halves, 120), png("b.png", noise, 120)), new int[]{120, 100}),
                new TaskCallback<String>() {
                    public void onProgress(String progress) { calls.add(progress); }
                    public void onSuccess(String result) { calls.add("success " + result); }
                    public void onFailure(String error) { calls.add("failure " + error); }
                    public void onFinish() { calls.add("finish"); }
                }, out.getPath());
        await(() -> calls.contains("finish"));
        // Two frames give progress 50 then 100, then success and finish, in that order and nothing
        // else.
        assertEquals(Arrays.asList("50", "100", "success ", "finish"), calls);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(out));
        assertEquals(2, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        assertEquals(120, first.getWidth());
        assertEquals(100, first.getHeight());
        // Exact ARGB equality needs every colour to be in its frame's palette. A colour mapped to
        // a neighbour, or an LZW code read at the wrong width, would change pixels.
        assertArrayEquals(halves, first.getRGB(0, 0, 120, 100, null, 0, 120));
        assertArrayEquals(noise, reader.read(1).getRGB(0, 0, 120, 100, null, 0, 120));
    }

    @Test
    public void imageLoaderShrinksByTheSmallerRatio() throws Exception {
        ImageLoader loader = new ImageLoader(Arrays.asList(png("big.png", new int[400 * 300], 400), png("small.png", new int[50 * 40], 50)),
                new int[]{100, 100});
        Bitmap shrunk = loader.next();
        // The width ratio is 400/100 = 4 and the height ratio 300/100 = 3. Dividing by the
        // smaller, 3, gives 400/3 = 133 and 100.
        assertEquals(133, shrunk.getWidth());
        assertEquals(100, shrunk.getHeight());
        // 50 by 40 already fits and is not enlarged.
        assertEquals(50, loader.next().getWidth());
    }

    @Test
    public void fileSaveCallbackSavesRegistersAndShares() throws Exception {
        // Granting first makes FileSaveCallback take its permitted path: toast, insert row and
        // share chooser.
        shadowOf(activity.getApplication()).grantPermissions(GalleryHelper.storagePermissions);
        String frame = png("frame.png", new int[40 * 30], 40);
        File out = new File(cache, "out.gif");
        SaveImageTask.start(new ImageLoader(Arrays.asList(frame), new int[]{40, 30}), new FileSaveCallback(out.getPath(), "anim.gif", true), out.getPath());
        await(movie::exists);

        // The copy in Movies/PaintA has the same bytes as the encoded GIF.
        assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(movie.toPath()));
        assertEquals("Permissions are ok!", ShadowToast.getTextOfLatestToast());
        assertEquals(movie.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DATA));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://com.garsario.core.fileprovider/external/Movies/PaintA/anim.gif"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileSaveCallbackWithoutPermissionsAsksAndRegistersNothing() throws Exception {
        // onFinish is called directly, without a task, with sharing off and no permissions
        // granted.
        new FileSaveCallback(file(cache, "out.gif", new byte[1]).getPath(), "anim.gif", false).onFinish();

        // The copy is made even without permissions, but no row is inserted and no toast is shown.
        assertTrue(movie.exists());
        assertArrayEquals(GalleryHelper.storagePermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
        // Robolectric records the permission request as a started activity, and nothing else, such
        // as a share, follows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
