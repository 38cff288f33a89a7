/*
 * Shows the fun-fact summaries for one questionnaire, identified by the timestamp passed in the
 * TimeStamp extra and kept across recreation. On each start it compares the local and cloud
 * questionnaire timestamps in the account's user data. If they match, it fetches summaries with a
 * GetFunFactsTask subclass. If not, it hides the data and registers a local broadcast receiver
 * that loads the facts once a sync completes and the timestamps match. The receiver is removed in
 * onStop. The results fill one or two FunFactView panels and may show a personality section; an
 * empty result closes the screen.
 */
package com.ralsavik.tcm.activities.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.FunFactView;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.task.QuestionnaireSummary;
import com.ralsavik.tcmmodule.network.GetFunFactsTask;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.StringUtils;

public class FunFactsActivity extends BaseActivity {

    private ImageView backButton = null;

    // Activity parameter to provide questionnaire detail summary.
    private int timestamp;

    private IntentFilter syncFilter;
    private SyncReceiver syncReceiver;

    private View dataLayout = null;
    private FunFactView funFact1View = null;
    private FunFactView funFact2View = null;
    private LinearLayout personalityLayout  = null;
    /**
     * Tapping a type title shows its content and hides the other type's content; tapping shown
     * content hides it again.
     */
    private TextView typeATitle = null, typeBTitle = null;
    private TextView typeAContent = null, typeBContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_funfacts);

        backButton = (ImageView) findViewById(R.id.funfacts_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dataLayout = findViewById(R.id.data_layout);
        // Stays hidden until showSummaries makes it visible.
        dataLayout.setVisibility(View.INVISIBLE);
        funFact1View = (FunFactView)findViewById(R.id.fun_fact_1);
        funFact2View = (FunFactView)findViewById(R.id.fun_fact_2);
        personalityLayout = (LinearLayout)findViewById(R.id.personality_info_layout);
        typeATitle = (TextView)findViewById(R.id.type_a_title);
        typeATitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeAContent.setVisibility(View.VISIBLE);
                typeBContent.setVisibility(View.GONE);
            }
        });
        typeBTitle = (TextView)findViewById(R.id.type_b_title);
        typeBTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeBContent.setVisibility(View.VISIBLE);
                typeAContent.setVisibility(View.GONE);
            }
        });
        typeAContent = (TextView)findViewById(R.id.type_a_content);
        typeAContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeAContent.setVisibility(View.GONE);
            }
        });
        typeBContent = (TextView)findViewById(R.id.type_b_content);
        typeBContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeBContent.setVisibility(View.GONE);
            }
        });

        // timestamp
        timestamp = savedInstanceState != null ? savedInstanceState.getInt("qTimestamp") : 0;
        // The intent extra takes priority; the saved value is used only when the extra is missing,
        // and 0 when neither exists.
        timestamp = getIntent().getIntExtra("TimeStamp", timestamp);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("qTimestamp", timestamp);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(isQuestionnaireSynced()) { // if there is no data on local yet, the questionnaire may need to sync first
            loadFunFacts();
        } else {
            dataLayout.setVisibility(View.GONE);
            registerSyncReceiver();
            // During a running sync no toast is shown; the receiver waits for the completion
            // broadcast instead.
            if (!DataSyncTask.isSyncing()) {
                showNetworkToast();
            }
        }
    }

    /**
     * Called from onStart only when data is not yet synced and undone in onStop, so broadcasts
     * reach only a started screen. The filter and receiver are created once and reused.
     */
    private void registerSyncReceiver() {
        // Sync handler;
        createSyncFilter();
        if ( syncReceiver == null ) {
            syncReceiver = new SyncReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver( syncReceiver, syncFilter );
    }

    private void unregisterSyncReceiver() {
        if ( syncReceiver != null ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver( syncReceiver );
        }
    }

    private void createSyncFilter() {
        if ( syncFilter == null ) {
            syncFilter = new IntentFilter();
            syncFilter.addAction("com.ralsavik.SyncProcessor.ACTION_START_SYNCING");
            syncFilter.addAction("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterSyncReceiver();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
    }

    /**
     * Missing or non-numeric values count as 0, so two missing timestamps count as synced; for
     * example, local 0 against cloud 1500 returns false.
     */
    private boolean isQuestionnaireSynced() {
        AccountManager accountManager = AccountManager.get(this);
        Account account = AccountHelper.getCurrentAccount(FunFactsActivity.this);
        String qTsLocalStr = accountManager.getUserData(account, AccountHelper.AccountKey.Local_Questionnaire_Timestamp.name());
        String qTsCloudStr = accountManager.getUserData(account, AccountHelper.AccountKey.Cloud_Questionnaire_Timestamp.name());

        int qTsLocal = StringUtils.isNumeric(qTsLocalStr) ? Integer.valueOf(qTsLocalStr) : 0;
        int qTsCloud = StringUtils.isNumeric(qTsCloudStr) ? Integer.valueOf(qTsCloudStr) : 0;

        return qTsLocal == qTsCloud;
    }

    private void showNetworkToast() {
        Toast.makeText(this, "Please connect to network to show summary", Toast.LENGTH_SHORT).show();
    }

    private void loadFunFacts() {
        Logger.logDebug("Questionnaire timestamp:"+timestamp);
        // A timestamp of 0 or below only logs and fetches nothing, which leaves the data layout
        // hidden.
        if(timestamp>0) {
            if (NetworkDialogs.isNetworkAvailable(this)) {
                FunFactTask task = new FunFactTask(getApplicationContext(), timestamp);
                task.execute();
            } else {
                showNetworkToast();
            }
        } else {
            Logger.logDebug("Questionnaire timestamp error");
        }
    }

    /**
     * Needs at least one summary; FunFactTask calls it only with a non-empty array. With one
     * summary the second panel hides, and summaries past the second are not shown.
     */
    private void showSummaries(final QuestionnaireSummary[] summaries) {
        dataLayout.setVisibility(View.VISIBLE);

        funFact1View.setData(summaries[0]);
        if(summaries.length>1) {
            funFact2View.setData(summaries[1]);
        }else{
            funFact2View.setVisibility(View.GONE);
        }
        // Personality info
        if(summaries[0].type== 3&&
                summaries[0].myAnswer!=null&&
                (summaries[0].myAnswer.contains("型人格") || summaries[0].myAnswer.contains("Type"))) {
            // Shown only when the first summary has type 3 and its answer contains either
            // personality marker.
            personalityLayout.setVisibility(View.VISIBLE);
        }else{
            personalityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Started for result with request code 16176 when the context is an Activity, and started
     * plainly otherwise.
     */
    public static void launch(Context context, int timestamp) {
        Intent intent = new Intent(context, FunFactsActivity.class);
        intent.putExtra("TimeStamp", timestamp);

        // From Activity? start for result
        if ( context instanceof Activity ) {
            ((Activity)context).startActivityForResult(intent, 16176);
        } else {
            context.startActivity( intent );
        }
    }

    /**
     * Runs the fetch from GetFunFactsTask and returns results here; a null or empty array finishes
     * the screen instead of showing an empty layout.
     */
    private class FunFactTask extends GetFunFactsTask {

        public FunFactTask(Context context, int timestamp){
            super(context, timestamp);
        }

        @Override
        protected void onPostExecute(QuestionnaireSummary[] summaries) {
            if(summaries!=null && summaries.length>0) {
                showSummaries(summaries);
            }else{
                finish();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /*
 Handles sync result broadcast
 */
    private class SyncReceiver extends BroadcastReceiver {
        /**
         * Only the completion action does any work, and only when the timestamps now match;
         * start-of-sync broadcasts are received and ignored.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {

            // When sync completes, load the fun facts if the questionnaire is synced.
            if ( "com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE".equals( intent.getAction() ) ) {
                if(isQuestionnaireSynced())
                    loadFunFacts();
            } else if ( "com.ralsavik.SyncProcessor.ACTION_START_SYNCING".equals( intent.getAction() ) ) {
            }
        }
    }
}
