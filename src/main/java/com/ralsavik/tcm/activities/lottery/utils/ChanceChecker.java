/*
 * Asks the lottery server, off the main thread, whether the current account may draw, and reports
 * the outcome through a single ChanceCallback call. checkChance hands the context and callback to
 * CheckChanceTask, which stops early when there is no account or auth token and otherwise enqueues
 * newCheckChance with a CheckChanceCallback. That callback turns a server success into
 * onResult(true, "", data) and each error code into onResult(false, message, ...).
 */
package com.ralsavik.tcm.activities.lottery.utils;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.network.LotteryApiCallback;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.models.RespNewLotteryChance;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

public class ChanceChecker {

    /**
     * Gets one result per check; data is the server response on success and is null on failure,
     * except for code 806.
     */
    public interface ChanceCallback {
        void onResult(boolean success, String message, RespNewLotteryChance data);
    }

    public static void checkChance(Context context, ChanceCallback callback){
        // The arguments travel untyped in a fixed order, context then callback, and the task casts
        // them back in that order.
        new CheckChanceTask().execute(context, callback);
    }

    private static class CheckChanceTask extends AsyncTask {

        /**
         * The early failures call the callback directly on the AsyncTask background thread, so a
         * receiver that touches views must switch back to the main thread itself.
         */
        protected Void checkChance(Object... args){

            Context context = (Context) args[0];
            ChanceCallback callback = (ChanceCallback) args[1];

            Account account = AccountHelper.getCurrentAccount(context);
            if(account == null) {
                callback.onResult(false, "No account", null);
                return null;
            }

            String authToken = AccountHelper.getAuthToken(context);
            if(authToken.isEmpty()) {
                callback.onResult(false, "Not login", null);
                return null;
            }

            // Anything thrown while building the client or enqueuing becomes a failed result
            // carrying the exception message, so it never escapes the task.
            try {
                ServerApiLottery lotteryApi = new ServerApiLottery(authToken);
                lotteryApi.newCheckChance(account.name).enqueue(new CheckChanceCallback(callback));
            } catch (Exception e) {
                callback.onResult(false, e.getMessage(), null);
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return checkChance(args);
        }
    }

    private static class CheckChanceCallback extends LotteryApiCallback {

        private ChanceCallback callback;

        private CheckChanceCallback(ChanceCallback cb) { callback = cb; }

        public void deliverChance(RespNewLotteryChance r) {
            callback.onResult(true, "", r);
        }

        @Override
        public void showErrorMsg(int errorCode) {
            switch (errorCode) {
                case 801: // No shipping info
                    callback.onResult(false, "No shipping information", null);
                    break;
                case 802: // No lottery chance
                    callback.onResult(false, "User does not have lottery chances", null);
                    break;
                case 803: // Already lottery
                    callback.onResult(false, "User already did the lottery", null);
                    break;
                case 804: // No ECG
                    callback.onResult(false, "User doesn't have ecg device", null);
                    break;
                case 805: // Get all
                    callback.onResult(false, "User already already got all gifts", null);
                    break;
                case 806: // Account not supported
                    // Unlike the other codes, 806 still passes a response object carrying the code
                    // and message, so the caller can tell this failure apart by its data.
                    RespNewLotteryChance r = new RespNewLotteryChance(
                            806, "This account is not supported for lottery", null, null);
                    callback.onResult(false, "This account is not supported for lottery", r);
                    break;
                // Unknown codes are reported as "Error: " plus the number, for example "Error:
                // 500".
                default:
                    callback.onResult(false, "Error: " + errorCode, null);
            }
        }

        @Override
        public void requestSuccess(ResponseBasic responseBasic) {
            // Assumes the success response of newCheckChance is a RespNewLotteryChance; any other
            // type throws ClassCastException here.
            RespNewLotteryChance respNewLotteryChance = (RespNewLotteryChance) responseBasic;
            deliverChance(respNewLotteryChance);
        }
    }
}
