/*
 * Callback contract for asynchronous work: progress, success and failure values, plus completion.
 */
package com.garsario.core.callback;

/**
 * @desc 任务回调接口
 */

public interface TaskCallback<Param> extends Completable {
    void onProgress(Param progress);

    void onSuccess(Param result);

    void onFailure(Param error);
}
