/*
 * Wraps a Retrofit callback so that, once cancel() has been called, any later success or failure
 * is dropped instead of reaching the subclass's onSuccess or onFailure.
 */
package com.aran.common.baseclasses;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class CancelableCallback<T> implements Callback<T> {

    /**
     * cancel only sets this flag, so a request already in flight still completes; its result is
     * simply discarded.
     */
    private boolean canceled;

    public void cancel() {
        canceled = true;
    }

    @Override
    public void success(T t, Response response) {
        if (!canceled) {
            onSuccess(t, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (!canceled) {
            onFailure(error);
        }
    }

    public abstract void onSuccess(T t, Response response);

    public abstract void onFailure(RetrofitError error);
}
