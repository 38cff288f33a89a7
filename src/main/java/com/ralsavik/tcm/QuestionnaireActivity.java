/*
 * Runs a questionnaire whose pages are HTML and JavaScript bundled in the assets, shown in a
 * WebView between a native intro screen and a native thank-you screen. onCreate picks the
 * questionnaire id, fills the intro from that questionnaire's JSON file and loads the page. The
 * page calls back through JsBridge, registered as android, to read JSON, fetch localized strings,
 * open dialogs and submit answers. Native buttons drive the page by loading javascript: URLs. A
 * submit is saved on a worker thread and its outcome is posted to the main thread through handler.
 */
package com.ralsavik.tcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.tasks.FunFactsActivity;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.task.QuestionnaireAttribute;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.QuestionnaireRecord;
import com.ralsavik.tcmmodule.models.task.QuestionnaireResult;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireActivity extends BaseActivity {
    private static final String TAG = "QuestionnaireActivity";

    /**
     * Launches the questionnaire for id, or lets onCreate choose one when id is null. From an
     * Activity it is started for a result with request code 16170, so the caller can tell a saved
     * questionnaire (RESULT_OK) from a cancelled one. Other contexts get a plain start with no
     * result.
     */
    public static void start(Context context, String id) {
        Intent intent = new Intent(context, QuestionnaireActivity.class);
        if (id!=null) {
            intent.putExtra("questionnaire_id", id);
        }
        if(context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 16170);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Created in onCreate on the main thread, so runnables posted from the submit worker thread
     * run on the UI thread.
     */
    private Handler handler = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that leaving by any path reports cancelled; only a successful submit
        // changes it to RESULT_OK.
        setResult(RESULT_CANCELED);

        UiUtils.slideInTransition(this);

        setContentView(R.layout.activity_questionnaire);

        this.handler = new Handler();

        // An id passed by start wins; otherwise the currently due task questionnaire is resolved,
        // which is null when no task has started.
        this.questionnaireId = getIntent().getStringExtra("questionnaire_id");
        if(this.questionnaireId == null) {
            this.questionnaireId = resolveQuestionnaireId(this);
        }

        // Intro Page
        this.backButton = (ImageView) findViewById(R.id.questionnaire_intro_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.introLayout = findViewById(R.id.questionnaire_intro_layout);
        this.titleText = (TextView) findViewById(R.id.questionnaire_intro_title);
        this.estimateTimeText = (TextView) findViewById(R.id.questionnaire_intro_estimate_time);
        this.descriptionText = (TextView) findViewById(R.id.questionnaire_intro_description);
        this.typeABehaviorImage = (ImageView) findViewById(R.id.type_a_behavior_imageview);
        this.startButton = (Button) findViewById(R.id.questionnaire_intro_start);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control to the page's onNext function and swaps the intro for the WebView.
                introLayout.setVisibility(View.GONE);
                webView.loadUrl("javascript:onNext();");
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Final Page
        this.finalLayout = findViewById(R.id.questionnaire_final_layout);
        this.finalContentText = (TextView) findViewById(R.id.questionnaire_final_context);
        this.finalResultButton = (Button) findViewById(R.id.questionnaire_final_result);
        this.finalResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result button only signals the page; the activity closes when the page later
                // calls back, for example through requireExit.
                webView.loadUrl("javascript:onQuestionnaireCompleteQuit();");
            }
        });

        // Filled before the page loads, so the intro is ready when shown; if the JSON cannot be
        // read, the intro keeps its layout text.
        populateIntro(this.questionnaireId);
        // init webview
        webView = (WebView) findViewById(R.id.questionnaire_content);
        // Cache and history are cleared so the bundled page loads fresh each time the activity is
        // created.
        webView.clearCache(true);
        webView.clearHistory();
        // JavaScript must be on both for the page itself and for the javascript: URLs the native
        // buttons send; android is the name under which the page reaches JsBridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "android");

        webView.loadUrl("file:///android_asset/questionnaire/index.html");
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it is forwarded to the page. Within this class, finish is
        // called only from requireExit and from the quit dialog's OK button.
        this.webView.loadUrl("javascript:onBackPressed();");
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit animation pairs with the slide-in set in onCreate.
        UiUtils.slideOutTransition(this);
    }

    /**
     * Picks which task questionnaire is due. It counts records with required_type 1 and collects
     * their task ids. If that count is below the current period index and no such record has the
     * current period as its task id, it uses the next index (count + 1); otherwise it uses index
     * 0. Example: two required records with task ids 1 and 2 at period 4 give index 3. At period 2
     * the count is not below 2, so the index is 0. A null record list also gives 0.
     */
    public static String resolveQuestionnaireId(Context context){
        int questionnaireIndex = 0;
        List<QuestionnaireRecord> recordList = ProviderQueries.getQuestionnaireRecords(context);
        if (recordList != null) {
            int taskRequiredQuestionnaireCount = 0;
            List<Integer> questionnaireTaskIds = new ArrayList<>();

            for (QuestionnaireRecord record : recordList) {
                if (record.attribute.required_type == 1) {
                    taskRequiredQuestionnaireCount++;
                    questionnaireTaskIds.add(record.taskId);
                }
            }

            int currentPeriodIndex = TaskProgress.getCurrentPeriodIndex();
            if (taskRequiredQuestionnaireCount < currentPeriodIndex && !questionnaireTaskIds.contains(currentPeriodIndex)) {
                questionnaireIndex = taskRequiredQuestionnaireCount + 1;
            }
        }

        String questionnaireId;
        // Before the task has started there is no due questionnaire, and null is returned whatever
        // the index.
        if(TaskProgress.isStarted(context)) {
            questionnaireId = TaskProgress.getTaskName(questionnaireIndex);
        } else {
            questionnaireId = null;
        }
        return questionnaireId;
    }

    /**
     * True when the submitted id is not the one currently due, which makes submit mark the answer
     * as a bonus. When no task has started, every id counts as other. A null id throws here, and
     * submit's catch treats that as a failed save.
     */
    private boolean isOtherQuestionnaire(String questionnaireId) {
        String taskId = resolveQuestionnaireId(this);
        return !(questionnaireId.equals(taskId));
    }

    /**
     * Passes the submit timestamp to FunFactsActivity; request code 16176 is used only when the
     * context is an Activity.
     */
    private void startFunFacts(Context context, int timestamp) {
        Intent intent = new Intent(context, FunFactsActivity.class);
        intent.putExtra("TimeStamp", timestamp);

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 16176);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Reads questionnaire/data/<language>/<path>.json from the assets, taking the language folder
     * from getDataLanguage. Returns null when the asset cannot be opened or read.
     */
    public String loadQuestionnaireJson(String path) {
        String json = null;
        try {
            InputStream is = getAssets().open("questionnaire/data/" + this.getDataLanguage() + "/" + path + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Fills the intro and thank-you text from the questionnaire JSON. Keys are read in order, so a
     * missing key stops the work at that point: without introduction, the title and time are set
     * but the description and thank-you text are not.
     */
    private void populateIntro(String id) {
        try {
            String raw = loadQuestionnaireJson(id);
            if (raw == null) {
                return;
            }
            JSONObject json = new JSONObject(raw);
            String _id = json.getString("id");
            // Only the TypeABehavior questionnaire shows the extra intro image; nothing here hides
            // it again.
            if(_id.equals("TypeABehavior")) {
                this.typeABehaviorImage.setVisibility(View.VISIBLE);
            }

            String title = json.getString("title");
            this.titleText.setText(title);

            String _estimateTime = json.getString("requiredTime");
            this.estimateTimeText.setText(_estimateTime);

            String _description = json.getString("introduction");
            this.descriptionText.setText(_description);

            this.finalContentText.setText(getString(R.string.questionnaire_thanks_text, title));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the asset folder by country, not by language: US gives en, TW gives tc, and CN,
     * every other country and an empty country give sc.
     */
    private String getDataLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        if(country.equals("US")) {
            return "en";
        } else if(country.equals("CN")) {
            return "sc";
        } else if(country.equals("TW")) {
            return "tc";
        } else {
            return "sc";
        }
    }

    private WebView webView = null;

    private ImageView backButton;
    private View introLayout;
    private TextView titleText;
    private TextView estimateTimeText;
    private TextView descriptionText;
    private ImageView typeABehaviorImage;
    private Button startButton;

    private View finalLayout;
    private TextView finalContentText;
    private Button finalResultButton;

    private String questionnaireId = null;

    private class JsBridge {
        private QuestionnaireActivity activity;
        private JsBridge(QuestionnaireActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void log(String message) {
            Log.d(TAG, message);
        }

        @JavascriptInterface
        public String getLocate() {
            return this.activity.getString(R.string.questionnaire_locate);
        }

        @JavascriptInterface
        public String getQuestionnaireId() {
            // Returns the id chosen in onCreate, which may be null.
            return questionnaireId;
        }

        /**
         * Each call records QUESTIONNAIRE_BEGIN and resets startTime, so the answer time in submit
         * is measured from the most recent load. The file under questionnaire/ is read line by
         * line and joined without line breaks, and every byte order mark character is removed. On
         * an I/O failure the page gets a string starting with error: followed by the message
         * instead of JSON.
         */
        @JavascriptInterface
        public String loadJSON(final String path) {
            AnalyticsTracker.trackTcmMessage("QUESTIONNAIRE_BEGIN", path);
            this.startTime = DateUtils.currentUnixTime();
            StringBuilder sb = new StringBuilder();
            InputStream stream = null;
            IOException _exp = null;
            BufferedReader br = null;

            try {
                stream = this.activity.getAssets().open("questionnaire/" + path);
                br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException ex) {
                _exp = ex;
                ex.printStackTrace();
                return "error:" + _exp.getLocalizedMessage();
            } finally {
                // A failure while closing the reader is ignored.
                if(br!=null) {
                    try { br.close(); } catch (IOException ex) { }
                }
            }
            return sb.toString().replace("\ufeff", "");
        }

        /**
         * loadJSON sets startTime, and submit sets timestamp, which requireExit passes on for fun
         * facts; submitted records whether a save succeeded.
         */
        private int startTime;
        private int timestamp;
        private boolean submitted = false;

        @JavascriptInterface
        public void submit(final String json) {
            AnalyticsTracker.trackTcm("QUESTIONNAIRE_COMPLETED");
            AlertDialog.Builder builder = new AlertDialog.Builder(QuestionnaireActivity.this);
            builder.setCancelable(false);
            builder.setMessage(R.string.questionnaire_require_submit);
            final AlertDialog dialog = builder.show();

            Thread saveQuestionnaire = new Thread(new Runnable() {
                @Override
                public void run() {
                    int savedTimestamp = 0;
                    try {
                        Gson gson = new Gson();
                        QuestionnaireResult result = gson.fromJson(json, QuestionnaireResult.class);

                        QuestionnaireAttribute attribute = isOtherQuestionnaire(result.id) ?
                                new QuestionnaireAttribute(QuestionnaireAttribute.REQUIRED_TYPE_BONUS) :
                                new QuestionnaireAttribute(QuestionnaireAttribute.REQUIRED_TYPE_TASKREQURIED);
                        // Answer time is kept in the units of currentUnixTime: for example, a load
                        // at 1000 and a submit at 1300 store 300.
                        attribute.setAnswerTime(DateUtils.currentUnixTime() - startTime);
                        QuestionnaireData record = new QuestionnaireData(result.id, result);
                        record.setAttribute(attribute);
                        savedTimestamp = record.timestamp;
                        long id = ContentDbHelper.insertQuestionnaire(getApplication(), record);
                        if (id > 0){
                            AccountHelper.updateQuestionnaireTimestamp(getApplication(), record.timestamp);
                            submitted = true;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The value stays 0 if the failure came before the record was built, so a
                    // later fun-facts launch would then receive 0.
                    timestamp = savedTimestamp;
                    final boolean _submitted = submitted;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success the page is hidden in favour of the native thank-you
                            // screen, the caller will see RESULT_OK and a sync is requested. On
                            // failure the page is told through onQuestionnaireSubmit(false) and
                            // stays visible.
                            if(_submitted){
                                webView.setVisibility(View.GONE);
                                finalLayout.setVisibility(View.VISIBLE);
                                setResult(RESULT_OK);
                                TcmSyncAdapter.requestSync(QuestionnaireActivity.this.getApplicationContext());
                            } else {
                                webView.loadUrl("javascript:onQuestionnaireSubmit(false);");
                            }
                            dialog.dismiss();
                        }
                    });
                }
            });
            saveQuestionnaire.start();
        }

        @JavascriptInterface
        public void requireExit(boolean funFacts) {
            if(funFacts) {
                startFunFacts(this.activity, this.timestamp);
            }
            QuestionnaireActivity.this.finish();
        }

        @JavascriptInterface
        public void requireQuestionnaireQuit() {
            AlertDialog.Builder builder = new AlertDialog.Builder(QuestionnaireActivity.this);
            builder.setCancelable(true);
            builder.setMessage(R.string.questionnaire_require_question_quit);
            builder.setPositiveButton(R.string.questionnaire_require_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    QuestionnaireActivity.this.finish();
                }
            });
            builder.setNegativeButton(R.string.questionnaire_require_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }

        @JavascriptInterface
        public void requireQuestionnaireContinue() {
            AlertDialog.Builder builder = new AlertDialog.Builder(QuestionnaireActivity.this);
            builder.setCancelable(true);
            builder.setMessage(R.string.questionnaire_require_question_continue);
            builder.setPositiveButton(R.string.questionnaire_require_question_continue_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            introLayout.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                            webView.loadUrl("javascript:onQuestionnaireContinue(true);");
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.questionnaire_require_question_continue_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:onQuestionnaireContinue(false);");
                        }
                    });
                }
            });
            builder.show();
        }

        @JavascriptInterface
        public String getString(String key) {
            switch (key) {
                case "loadingQuestionnaire":
                    return this.activity.getString(R.string.questionnaire_loading_questionnaire);
                case "quit":
                    return this.activity.getString(R.string.questionnaire_quit);
                case "done":
                    return this.activity.getString(R.string.questionnaire_done);
                case "skip":
                    return this.activity.getString(R.string.questionnaire_skip);
                case "retry":
                    return this.activity.getString(R.string.questionnaire_retry);
                case "next":

                    return this.activity.getString(R.string.questionnaire_next);
                case "noData":

                    return this.activity.getString(R.string.questionnaire_no_data);
                case "todo":

                    return this.activity.getString(R.string.questionnaire_todo);
                case "submitSuccess":

                    return this.activity.getString(R.string.questionnaire_require_submit_success);
                case "submitFailed":
                    return this.activity.getString(R.string.questionnaire_require_submit_fail);
                case "getStart":
                    return this.activity.getString(R.string.questionnaire_get_start);
                case "loadingIndex":
                    return this.activity.getString(R.string.questionnaire_loading_index);
                case "thanksTitle":
                    return this.activity.getString(R.string.questionnaire_thanks_title);
                case "questionNotSupport":
                    return this.activity.getString(R.string.questionnaire_question_not_support);
                case "questionNotSelected":
                    return this.activity.getString(R.string.questionnaire_question_not_selected);
                case "skipToEnding":
                    return this.activity.getString(R.string.questionnaire_skip_to_ending);
            }
            return "{undefined:" + key + "}";
        }

        @JavascriptInterface
        public String getString1(String key, String para1) {
            switch (key) {
                case "invalidQuestionnaireIndex":
                    return this.activity.getString(R.string.questionnaire_invalid_questionnaire_index, para1);
                case "thanksText":
                    return this.activity.getString(R.string.questionnaire_thanks_text, para1);
                case "questionError":
                    return this.activity.getString(R.string.questionnaire_question_error, para1);
                case "remindQuestion":
                    return this.activity.getString(R.string.questionnaire_remind_question, para1);
                case "hours":
                    return this.activity.getString(R.string.questionnaire_duration_hours, para1);
                case "minutes":
                    return this.activity.getString(R.string.questionnaire_duration_minutes, para1);
                case "skipTo":
                    return this.activity.getString(R.string.questionnaire_skip_to, para1);
            }
            return "{undefined:" + key + "}";
        }

        @JavascriptInterface
        public void backToIntro() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    introLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            });
        }
    }
}
