/*
 * Registers an existing video file with the device's MediaStore and triggers a media scan so
 * gallery apps can list it; returns false if the file is missing or any step throws.
 */
package com.garsario.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class VideoRegistrar {
    public static Context appContext;

    public VideoRegistrar() {
    }
    public static boolean insertVideo(File f)
    {
        if (!f.exists()) return false;
        // The static appContext is refreshed on each call and is also read by FileSaveCallback.
        appContext = Cocos2dxActivity.getContext();
        try {

            ContentValues values = new ContentValues();
            // Width, height and resolution are fixed at 512 whatever the file's real dimensions;
            // DATA stores the absolute path that links the new row to the file.
            values.put(MediaStore.Video.Media.WIDTH, 512);
            values.put(MediaStore.Video.Media.HEIGHT, 512);
            values.put(MediaStore.Video.Media.RESOLUTION, "512x512");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.ARTIST, "Paint by libQVideo");
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());
            appContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            appContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(f)));

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
