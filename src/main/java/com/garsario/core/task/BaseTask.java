/*
 * Shared AsyncTask base that turns a task's String result and Integer progress into calls on a
 * TaskCallback. Subclasses implement doInBackground and call reportProgress; a non-null result
 * becomes onSuccess, null becomes onFailure, and onFinish follows either way.
 */
package com.garsario.core.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garsario.core.callback.TaskCallback;

/**
 * @desc 异步任务基类
 */

public abstract class BaseTask extends AsyncTask<Void, Integer, String> {
    protected final TaskCallback listener;

    protected final Source<Bitmap> source;

    protected final int maxSize;

    protected final String path;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onFailure("结果为空!");
        }
        listener.onFinish();
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        // Only the first progress value is forwarded, converted to its decimal string, so 42
        // reaches the callback as "42".
        if (values.length > 0 && values[0] != null && listener != null) {
            listener.onProgress(values[0].toString());
        }
    }

    protected BaseTask(Source<Bitmap> source, TaskCallback<String> listener, String path) {
        this.listener = listener;
        this.source = source;
        this.maxSize = 16;
        this.path = path;
    }

    protected final void reportProgress(int progress) {
        publishProgress(progress);
    }
}
