/*
 * Posts an error string as form field Error to /Mobile/Error/Report on the default host. It builds
 * a fresh Retrofit RestAdapter for each call and delivers the result through the given cancelable
 * callback.
 */
package com.aran.common.service;

import android.content.Context;

import com.aran.common.baseclasses.CancelableCallback;
import com.aran.common.config.PrefManager;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ErrorReporting {

    interface ErrorApi {
        @FormUrlEncoded
        @POST("/Mobile/Error/Report")
        void SendError(@Field("Error") String error, Callback<Response> callback);
    }

    public ErrorReporting(Context context) {
    }

    public void SendError(String error, CancelableCallback callback) {
        // The host is read at call time, so a later change to PrefManager.DefaultHostUrl applies
        // to the next report.
        new RestAdapter.Builder().setEndpoint(PrefManager.GetDefHostUrl()).build()
                .create(ErrorApi.class).SendError(error, callback);
    }
}
