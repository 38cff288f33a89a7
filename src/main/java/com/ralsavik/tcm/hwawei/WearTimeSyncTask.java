/*
 * Runs a wear-time sync in the background, at most once per five minutes across all instances.
 * doInBackground goes through runThrottled, which calls syncWearTime only when more than 300000 ms
 * have passed since the last accepted run, and onPostExecute hands the code to handleResult.
 * syncWearTime checks the account and token, refreshes and re-uploads the token when it is close
 * to expiry, and updates wear time for one task or for the current one. On success it starts a
 * DataSyncTask. The static lastRunMillis and lastResultCode are shared by every instance.
 */
package com.ralsavik.tcm.hwawei;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.SimpleHuaweiToken;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;

public class WearTimeSyncTask extends AsyncTask<Void, Void, Integer> {


    private Context context;
    private boolean includePassedTasks = false;
    private int taskId;

    /**
     * Starts at 0, so the first run in a process always passes the throttle.
     */
    private static long lastRunMillis;
    private static int lastResultCode;

    /**
     * taskId: the task period to update; a negative one updates the current period.
     */
    public WearTimeSyncTask(Context context, int taskId) {
        this.context = context;
        this.taskId = taskId;
    }

    @Override
    protected void onCancelled() {}

    protected Integer runThrottled(Void... params){

        long currentTime = System.currentTimeMillis();
        long timeDiffer = currentTime - lastRunMillis;

        Logger.logDebug("timeDiffer:" + timeDiffer);

        // The time is recorded before the sync, so a failed sync still blocks the next five
        // minutes. For example, a second call 120000 ms later returns -2 and sets lastResultCode
        // to 0.
        if(timeDiffer > 5 * 60 * 1000){
            lastRunMillis = currentTime;
            return syncWearTime(context, taskId, includePassedTasks);
        }
        lastResultCode = 0;
        return -2;
    }

    /**
     * Empty hook that receives the result on the main thread; subclasses override it.
     */
    protected void handleResult(Integer resultCode){}

    public int getResultCode(){
        return lastResultCode;
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        return runThrottled(voids);
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        handleResult(resultCode);
    }

    /**
     * Returns 403 with no account, 100 when the stored token is empty, and 1101 or 101 passed
     * through from refreshToken. Otherwise it returns 0 on success and -1 when the wear-time
     * update fails.
     */
    public static int syncWearTime(Context context, int taskId, boolean updatePassedTasks){
        Account account = AccountHelper.getCurrentAccount(context);
        if(account !=null){

            String accessToken = AccountHelper.getHuaweiToken(context);

            if(accessToken.equals("")) {
                return 100;
            }

            HuaweiManager mgr = new HuaweiManager(context);

            try{
                int tokenLife = new HuaweiDataApi(0).getTokenInfo(accessToken).expire_in;
                // Refreshes when the token has under 60 seconds left, then reads both new tokens
                // back from AccountHelper before uploading them.
                if(tokenLife < 60){
                    int result = mgr.refreshToken();
                    Logger.logDebug("refreshTokenResult:" + result);
                    if (result == 1101) {
                        return 1101;
                    } else if (result == 101) {
                        return 101;
                    }
                    accessToken = AccountHelper.getHuaweiToken(context);
                    String newRefreshToken = AccountHelper.getHuaweiRefreshToken(context);

                    HuaweiManager.uploadHwToken(context, new SimpleHuaweiToken(accessToken, newRefreshToken));
                }
            }catch (IOException ioe){
                // token check or upload failed; continue with the current token
            }

            mgr.getUserInfo(accessToken);

            if(updatePassedTasks){
                mgr.updateAllPassedTaskWearTime(accessToken);
            }

            boolean updateResult;

            if(taskId >= 0){
                updateResult = mgr.updateSpecTaskWearTime(accessToken, taskId);
            }
            else{
                updateResult = mgr.updateCurrentTaskWearTime(accessToken);
            }

            // Stored whether or not the update succeeded, for getResultCode.
            lastResultCode = mgr.getCallGetDataResultCode();

            if(updateResult){
                DataSyncTask syncTask = new DataSyncTask(context, account);
                syncTask.sync((short) 4);
                return 0;
            }
            else{
                return -1;
            }
        }
        return 403;
    }

}
