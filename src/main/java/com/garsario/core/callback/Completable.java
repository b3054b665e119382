package com.garsario.core.callback;

/**
 * @desc 完成回调接口, 每次完成任务时都会调用
 */

public interface Completable {
    /**
     * BaseTask calls this after onSuccess or onFailure, whichever outcome occurred.
     */
    void onFinish();
}
