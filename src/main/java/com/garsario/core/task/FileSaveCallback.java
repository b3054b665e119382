/*
 * Callback that, when a task finishes, copies a produced video into the shared Movies/PaintA
 * folder, registers it with the media store if storage permissions are granted, and optionally
 * opens a share chooser. The constructor resolves and clears the destination path, and onFinish
 * does the copying, registration and sharing. Because BaseTask calls onFinish after both success
 * and failure, the copy is attempted whatever the task's outcome.
 */
package com.garsario.core.task;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.garsario.core.callback.TaskCallback;
import com.garsario.core.storage.FileCopier;
import com.garsario.core.storage.VideoRegistrar;

import pub.devrel.easypermissions.EasyPermissions;

public class FileSaveCallback implements TaskCallback {

    String sourcePath;
    String targetPath;
    boolean shareAfter = false;
    static final int PERMISSION_REQUEST_CODE = 1;

    public  FileSaveCallback(String source , String target , boolean isShare)
    {
        this.sourcePath = source;
        this.targetPath = target;
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PaintA");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // target is a file name inside Movies/PaintA, and targetPath is replaced by its absolute
        // path, so "clip.mp4" becomes .../Movies/PaintA/clip.mp4.
        File targetFile = new File(appDir, target);
        if(targetFile.exists()){
            targetFile.delete();
        }
        targetPath = targetFile.getAbsolutePath();
        shareAfter = isShare;
    }

    @Override
    public void onSuccess(Object result) {
        StringBuilder sb = new StringBuilder("onSuccess: ");
        sb.append(result.toString());
    }

    @Override
    public void onProgress(Object progress) {
        StringBuilder sb = new StringBuilder("onProgress: ");
        sb.append(progress.toString());
    }

    @Override
    public final void onFailure(Object error) {
        StringBuilder sb = new StringBuilder("onFailure: ");
        sb.append(error.toString());
    }

    @Override
    public final void onFinish() {
        // Removes any file left at the destination so the copy starts from an empty target.
        File targetFile = new File(targetPath);
        if(targetFile.exists()){
            targetFile.delete();
        }
        FileCopier.copyFile(sourcePath,targetPath);
        VideoRegistrar.appContext = Cocos2dxActivity.getContext();
        Cocos2dxActivity activity = (Cocos2dxActivity) VideoRegistrar.appContext;
        if (VideoRegistrar.appContext != null){
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // Without both storage permissions the video is not registered in this call; only the
            // permission request is made.
            if (EasyPermissions.hasPermissions(VideoRegistrar.appContext, perms)) {
                Toast.makeText(VideoRegistrar.appContext, "Permissions are ok!", Toast.LENGTH_SHORT).show();
                VideoRegistrar.insertVideo(targetFile) ;
            } else {
                EasyPermissions.requestPermissions(activity, "Need permission to save .", PERMISSION_REQUEST_CODE, perms);
            }
        }
        // Sharing depends only on the file existing, not on whether registration happened; the URI
        // comes from the "<package>.fileprovider" authority, and any failure there is printed and
        // ignored.
        if (shareAfter && targetFile.exists()) {
            VideoRegistrar.appContext= Cocos2dxActivity.getContext();
            Intent _shareIntent = new Intent(Intent.ACTION_SEND);
            _shareIntent.setType("video/*");
            Uri uri = null;
            try{
                uri = FileProvider.getUriForFile(VideoRegistrar.appContext, VideoRegistrar.appContext.getPackageName() + ".fileprovider", targetFile);
                _shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                VideoRegistrar.appContext.startActivity(Intent.createChooser(_shareIntent, "share"));
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }
}
