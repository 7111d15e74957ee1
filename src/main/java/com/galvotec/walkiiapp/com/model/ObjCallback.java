/*
 * Callback base whose subclasses must handle an Account result; the generic success and failure
 * hooks do nothing by default.
 */
package com.galvotec.walkiiapp.com.model;

import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

public abstract class ObjCallback<T> {

    /**
     * 請求成功後執行
     */
    public abstract void onSuccess(Account account);

    public void onSuccess(T result) {
    }

    public void onFailure(String errorMessage) {
    }
}
