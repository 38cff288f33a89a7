/*
 * Turns Retrofit's asynchronous outcomes into two hooks. requestSuccess fires for a 2xx response
 * whose body reports isSucceed, and showErrorMsg fires in every other case.
 */
package com.ralsavik.tcmmodule.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

public abstract class LotteryApiCallback<T extends ResponseBasic> implements Callback<T> {
    /**
     * Error code given to showErrorMsg for a non-2xx status, an empty body or a transport failure;
     * it is distinct from the errcode the server itself sends back.
     */
    public static final int REQUEST_FAILED = -1;

    protected abstract void requestSuccess(T responseBody);
    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void showErrorMsg(int error) {

    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if(response.isSuccessful()) {
            T responseBody = response.body();

            if(responseBody != null) {
                if (responseBody.isSucceed()) requestSuccess(responseBody);
                else {

                    DebugLog.logVerbose("Error code:" + responseBody.errcode + "\nError msg:" + responseBody.respmsg);
                    showErrorMsg(responseBody.errcode);
                }
            } else {
                showErrorMsg(REQUEST_FAILED);
            }
        } else {
            showErrorMsg(REQUEST_FAILED);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        showErrorMsg(REQUEST_FAILED);
    }
}
