/*
 * Boolean result callback; both hooks do nothing unless a subclass overrides them.
 */
package com.galvotec.walkiiapp.com.model;

public abstract class SuccessCallback {

    /**
     * 請求成功後執行
     */
    public void onSuccess(boolean isSuccess) {
    }

    public void onFailure(boolean isSuccess) {
    }
}
