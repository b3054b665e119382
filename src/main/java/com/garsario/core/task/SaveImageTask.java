/*
 * Runs BitmapFileWriter on an AsyncTask background thread to write the source's bitmaps to a file,
 * relaying the writer's progress to the callback.
 */
package com.garsario.core.task;

import android.graphics.Bitmap;

import com.garsario.core.callback.TaskCallback;
import com.garsario.core.encode.BitmapFileWriter;

import java.io.File;

/**
 * @desc 保存图片的异步任务, 通过 {@link android.os.AsyncTask} 实现
 */

public final class SaveImageTask extends BaseTask implements ProgressListener {
    private final int quality;

    private SaveImageTask(Source<Bitmap> source, TaskCallback<String> listener, String path) {
        super(source, listener, path);
        this.quality = 0;
    }

    @Override
    public final void onProgress(int progress) {
        // Writer progress goes through publishProgress, so BaseTask.onProgressUpdate delivers it
        // to the callback on the UI thread.
        reportProgress(progress);
    }

    public static void start(Source<Bitmap> source, TaskCallback listener, String path) {
        try {
            new SaveImageTask(source, listener, path).execute();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }
    }

    @Override
    protected final String doInBackground(Void... params) {
        new BitmapFileWriter(source,
                maxSize,
                new File(path),
                quality,
                this).write();
        // Returning an empty but non-null string makes BaseTask report onSuccess once the writer
        // returns.
        return "";
    }
}
