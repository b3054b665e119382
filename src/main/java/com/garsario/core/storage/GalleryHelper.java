/*
 * Exports images to the shared Pictures/PaintA folder and hands files to other apps through a send
 * intent. saveImage copies a source file there via FileCopier, asks the media scanner to index it
 * and shows a toast, while shareFile builds a content or file URI and starts an ACTION_SEND
 * activity directly. Both methods refresh the static appContext from the Cocos2dx activity before
 * using it.
 */
package com.garsario.core.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class GalleryHelper {
    public static Context appContext;
    public GalleryHelper() {
    }
    public static boolean saveImage(String sourcePath) {
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PaintA");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The copy is named by the current millisecond clock so repeated saves get distinct names;
        // only a source ending in .jpg keeps .jpg, and anything else, such as .jpeg or .webp,
        // becomes .png.
        String fileName = Long.toString(System.currentTimeMillis()) + (sourcePath.endsWith(".jpg") ? ".jpg" : ".png");
        File targetFile = new File(appDir, fileName);
        if(targetFile.exists()){
            targetFile.delete();
        }
        boolean isCopied = FileCopier.copyFile(sourcePath,targetFile.getAbsolutePath());
        // When the copy fails, the method returns false without a scan broadcast or toast.
        if (isCopied && targetFile.exists()){
            appContext = Cocos2dxActivity.getContext();
            try {
                appContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(targetFile)));
            }catch (Exception e){
                e.printStackTrace();
            }
            Toast.makeText(appContext, "picture be saved !", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    public static String [] storagePermissions ={"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"};
    public static void shareFile(File file)
    {
        appContext = Cocos2dxActivity.getContext();
        Uri uri = null;
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N ) {
            uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        try {
            Intent _shareIntent = new Intent();
            _shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _shareIntent.setAction(Intent.ACTION_SEND);
            _shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            _shareIntent.putExtra(Intent.EXTRA_TEXT,"share");
            _shareIntent.setType("image/*");
            appContext.startActivity(_shareIntent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
