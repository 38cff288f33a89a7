/*
 * Background task that refreshes the lottery overview for the current account and keeps its icon
 * files on disk in step with the overview's icon version. It starts from the stored overview
 * marked not up to date, fetches the server copy, and when the server icon version is newer
 * downloads the icons and writes each as a PNG file. The resulting overview, new or the stored
 * fallback, is written back through AccountHelper and returned.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.network.models.RespGetLotteryIcons;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.io.IOException;

public class GetLotteryOverviewTask extends AsyncTask<Void, Void, LotteryOverview> {

    protected final Context _context;
    public GetLotteryOverviewTask(Context context) {
        _context = context;
    }

    @Override
    protected LotteryOverview doInBackground(Void... params) {
        LotteryOverview res = null;
        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        if(account != null){
            ServerApiMisc.RespGetLotteryOverview resp;
            LotteryOverview preLottery = AccountHelper.getLotteryOverview(_context);
            // The stored copy is the fallback result and stays flagged out of date, so a failed
            // sync never reports it as current.
            if (preLottery != null) {
                preLottery.isUpToDate = false;
            }
            res = preLottery;

            String userName = account.name;
            String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            ServerApiMisc tcmApi = new ServerApiMisc();
            tcmApi.setToken(token);

            try {
                resp = tcmApi.getLotteryOverview(userName);
                if (resp != null && resp.isSucceed()) {
                    LotteryOverview newLottery = resp.lottery_overview;
                    if (newLottery != null) {
                        newLottery.isUpToDate = false;

                        int preIconVer = preLottery != null ? preLottery.icon_ver : 0;
                        DebugLog.logVerbose("preIconVer:" + preIconVer + ",newIconVer:" + newLottery.icon_ver);
                        // Example: stored version 3, server version 5 requests icons after version
                        // 3; if every icon saves, the overview is marked up to date, otherwise
                        // icon_ver is rolled back to 3 so the next run downloads them again. An
                        // empty icon list counts as all saved.
                        if (newLottery.icon_ver > preIconVer) {
                            RespGetLotteryIcons r2 = tcmApi.getLotteryIcons(userName, preIconVer);
                            boolean allSuccess = false;
                            if (r2 != null && r2.isSucceed()) {
                                allSuccess = true;
                                for (RespGetLotteryIcons.LotteryIcon icon : r2.icons) {
                                    if (!saveNewIconsToFile(_context, icon))
                                        allSuccess = false;
                                }
                            }

                            if (allSuccess)
                                newLottery.isUpToDate = true;
                            else
                                newLottery.icon_ver = preIconVer;
                        }
                        else {
                            newLottery.isUpToDate = true;
                        }

                        newLottery.setSyncTime(DateUtils.currentUnixTime());
                        res = newLottery;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs after success and failure alike, so the stored overview is replaced by res,
            // which is null when nothing was stored and the fetch failed.
            AccountHelper.setLotteryOverview(_context, res);
        }
        return res;
    }

    @Override
    protected void onPostExecute(LotteryOverview lottery) {
        if (lottery != null) {
            DebugLog.logVerbose(lottery.toString());
        }
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Decodes the icon's Base64 data with default flags and writes it as "<id>.png"; an icon with
     * no data returns false and counts as a failed save.
     */
    public boolean saveNewIconsToFile(Context c, RespGetLotteryIcons.LotteryIcon icon) {
        boolean res = false;
        if (icon.raw != null) {
            byte[] decodedByte = Base64.decode(icon.raw, 0);
            res = FileUtils.writeBytes(c, decodedByte, icon.id +".png");
        }
        return res;
    }
}
