/*
 * Shows the consent agreement, where the user types a name and attaches a signature drawn in
 * SignatureActivity. On each resume the signature is read back as the internal file
 * "signature.svg" and rendered to a bitmap. Next is enabled once both the signature and name flags
 * are set. Pressing it uploads the SVG file in an AsyncTask. On server code 200, the name,
 * tutorial flag, kit mode and agreement status are stored and the main screen opens. The
 * MORE_TO_AGREE extra gives a read-only view with the stored name and a print/share button instead
 * of Next. START_TO_AGREE hides the back button and makes completion start the main screen with
 * log-in sync.
 */
package com.ralsavik.tcm.activities.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.authorization.SignatureActivity;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiProfilePhoto;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AgreementActivity extends BaseActivity {
    private FrameLayout signatureLayout = null;
    private ImageView signatureImage = null;
    private boolean startToAgree = false;
    private boolean moreToAgree = false;
    private TextView signatureHint = null;
    private Bitmap signatureBitmap = null;
    /**
     * These flags are static, so their values carry over to later instances in the same process. A
     * new visit can start with signatureDrawn already true from an earlier one.
     */
    private static boolean signatureDrawn = false;
    private static boolean nameEntered = false;
    private TextView nextButton;

    private ScrollView agreementScroll;
    private ImageView backButton;
    private EditText nameInput;
    private TextView dateFirst;
    private TextView dateSecond;

    private SharingDialog shareDialog;
    private TextView printButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Both extras default to false when absent.
        startToAgree = getIntent().getBooleanExtra("START_TO_AGREE", false);
        moreToAgree  = getIntent().getBooleanExtra("MORE_TO_AGREE", false);

        agreementScroll = (ScrollView)findViewById(R.id.profile_agreement_layout);

        backButton = (ImageView) findViewById(R.id.profile_agreement_back);
        // In read-only mode, back just closes the screen. Otherwise back runs onBackPressed and
        // then opens HealthProfileActivity with AGREE_TO_HEALTH set to true.
        if(moreToAgree){
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.lottie_click_here1).setVisibility(View.GONE);
            findViewById(R.id.lottie_click_here2).setVisibility(View.GONE);
        }else{
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AgreementActivity.this.onBackPressed();
                    Intent i = new Intent(AgreementActivity.this,
                            HealthProfileActivity.class);
                    i.putExtra("AGREE_TO_HEALTH", true);
                    startActivity(i);

                }
            });
        }
        if(startToAgree){
            backButton.setVisibility(View.INVISIBLE);
        }

        nextButton = (TextView) findViewById(R.id.profile_agreement_next);
        // Next starts disabled. Only updateNextButton enables it, and only once both a
        // signature and a name are present.
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.light_grey_text_color));

        // The name is checked before the signature. The signature check uses the bitmap loaded in
        // onResume, not the signatureDrawn flag.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nameInput.getText().length() == 0){
                    Toast.makeText(AgreementActivity.this, "Please input your name"
                            , Toast.LENGTH_SHORT).show();
                }else if(signatureBitmap == null){
                    Toast.makeText(AgreementActivity.this, "Please sign name"
                            , Toast.LENGTH_SHORT).show();
                }else{
                    submitSignature();
                }
            }
        });

        printButton = (TextView) findViewById(R.id.profile_agreement_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printAgreement(agreementScroll);
            }
        });
        // Read-only mode swaps Next for the print button, so no upload can start from that view.
        if(moreToAgree){
            printButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }

        signatureLayout = (FrameLayout) findViewById(R.id.signature_image_layout);
        // Outside read-only mode, tapping the signature area opens SignatureActivity. When this
        // screen returns, onResume reloads signature.svg.
        if(!moreToAgree) {
            signatureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signatureIntent = new Intent(AgreementActivity.this,
                            SignatureActivity.class);
                    startActivity(signatureIntent);
                }
            });
        }

        signatureHint = (TextView) findViewById(R.id.signature_hint);
        signatureImage = (ImageView) findViewById(R.id.signature_image);

        nameInput = (EditText) findViewById(R.id.profile_agreement_name);
        // The name is filled in before the text watcher below is added. So this setText does not
        // run the watcher, and nameEntered stays as it was.
        if(moreToAgree){
            nameInput.setText(AccountHelper.getSignature(this));
            nameInput.setEnabled(false);
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A name that is empty after trimming disables Next at once. A non-empty name only
                // sets the flag; enabling is left to updateNextButton.
                if(s.toString().trim().length() == 0){
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(R.color.light_grey_text_color));
                    nameEntered = false;
                }else {
                    nameEntered = true;
                }
                // Any edit to the name hides the first click-here animation.
                findViewById(R.id.lottie_click_here1).setVisibility(View.GONE);
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dateFirst = (TextView) findViewById(R.id.profile_agreement_date1);
        dateSecond = (TextView) findViewById(R.id.profile_agreement_date2);
        // Formats year, month and day with Chinese unit characters, month and day zero-padded.
        // Both date fields get the date from when the screen was created.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        String dateString = sdf.format(new Date(System.currentTimeMillis()));
        dateFirst.setText(dateString);
        dateSecond.setText(dateString);
    }

    /**
     * This method can only enable Next. Disabling happens in the name watcher. It runs from both
     * onResume and the watcher, so Next turns on whichever of signature and name comes last.
     */
    private void updateNextButton() {
        if(signatureDrawn && nameEntered) {
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The scroll view content is captured for the dialog preview. Sharing then uses the dialog's
     * own scroll view, not the captured image.
     */
    private void printAgreement(ScrollView scrollView) {
        shareDialog = new SharingDialog(this, UiUtils.captureScrollView(scrollView));
        shareDialog.setListener(new SharingDialog.ShareActionListener() {
            @Override
            public void onShare() {
                UiUtils.shareScrollView(getApplicationContext(), "My Agreement", shareDialog.getScrollView());
            }

            @Override
            public void onBack() {
                shareDialog.dismiss();
            }
        });
        shareDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a signature saved while SignatureActivity was in front
        // shows up as soon as this screen returns.
        signatureBitmap = loadSignature();

        if (signatureBitmap != null) {
            showSignature(signatureBitmap);
        } else {
            // The hint appears only when there is no signature and the screen is editable.
            if(!moreToAgree){
                signatureHint.setVisibility(View.VISIBLE);
            }
        }
        updateNextButton();
    }

    /**
     * Sets signatureDrawn to true. Nothing in this class ever sets it back to false.
     */
    private void showSignature(Bitmap bitmap) {
        signatureHint.setVisibility(View.GONE);
        signatureImage.setImageBitmap(bitmap);
        signatureDrawn = true;
        findViewById(R.id.lottie_click_here1).setVisibility(View.GONE);
        findViewById(R.id.lottie_click_here2).setVisibility(View.GONE);
    }

    /**
     * The bitmap size is the SVG document size rounded up: a 300.2 by 120 document gives a 301 by
     * 120 bitmap. It is filled with RGB 25,162,152 before the SVG is drawn on top. Any exception
     * returns null: an unreadable file, a parse failure, or a non-positive size that createBitmap
     * rejects. The caller then treats the signature as missing.
     */
    private Bitmap loadSignature() {
        String svgContent = FileUtils.readTextFile(this, "signature.svg");
        try {
            SVG svg = SVG.getFromString(svgContent);
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(svg.getDocumentWidth()),
                    (int) Math.ceil(svg.getDocumentHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas svgCanvas = new Canvas(bitmap);
            svgCanvas.drawRGB(25,162,152);
            svg.renderToCanvas(svgCanvas);
            return bitmap;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Without a network, only the error is shown and no task starts.
     */
    private void submitSignature(){
        if (NetworkDialogs.isNetworkAvailable(getApplication())) {
            new SubmitSignatureTask(getApplication()).execute();
        } else {
            NetworkUtils.showNetworkError(this);
        }
    }

    /**
     * Holds the application context rather than the activity for the background work.
     * onPostExecute runs on the main thread.
     */
    private class SubmitSignatureTask extends AsyncTask<Void, Void, Integer> {
        private final Context appContext;

        public SubmitSignatureTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Starts at 0, so a missing account, a missing file, a null response or an IOException
            // all return 0. handleUploadResult treats any code other than 200 as failure.
            Integer errorCode = 0;
            Account account = AccountHelper.getCurrentAccount(appContext);
            AccountManager accountManager = AccountManager.get(appContext);
            if (account == null) {
                return errorCode;
            }
            AccountContent content
                    = AccountHelper.getAccountContent(AgreementActivity.this.getApplication());
            // peekAuthToken returns only a cached token and never prompts, so authToken can be
            // null here.
            String authToken = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
            ServerApiProfilePhoto serverApi = new ServerApiProfilePhoto();

            try {
                // Null unless signature.svg exists and has readable bytes.
                File photoFile = getSignatureFile();
                if(photoFile != null) {
                    ResponseBasic response = serverApi.uploadSignatureFile(authToken, content, photoFile);
                    if (response != null){
                        errorCode = response.errcode;
                    }
                }else{
                    Logger.logDebug("Error, File not exists");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            handleUploadResult(errorCode);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * On success saves the agreement data and opens the main screen,
         * otherwise shows a server error toast.
         */
        protected void handleUploadResult(Integer errorCode){
            // Only 200 counts as success. Every other code, including the default 0, shows the
            // server-error toast.
            if (errorCode != null) {
                Logger.logDebug(errorCode.toString());
                if(errorCode == 200){
                    saveAgreementData();
                    goToMain();
                }else{
                    Toast.makeText(AgreementActivity.this, R.string.msg_server_exception,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private File getSignatureFile() {
        if (hasSignatureFile(AgreementActivity.this)) {
            // getFilesDir is the folder openFileInput reads from, so this is the same file
            // hasSignatureFile just checked.
            return new File(getFilesDir(), "/signature.svg");
        }
        return null;
    }

    /**
     * A file is counted as present only when available() reports more than 0 bytes. Any exception,
     * such as a missing file, gives false.
     */
    private static boolean hasSignatureFile(Context context) {
        try {
            FileInputStream fileInputStream = context.openFileInput("signature.svg");
            return fileInputStream.available() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the name as typed, without trimming, along with kit mode 3 and agreement status 0.
     */
    private void saveAgreementData(){
        AccountHelper.setSignature(this, nameInput.getText().toString());
        AccountHelper.setTutorialStateChanged(this, true);
        SharePreference.setKitMode(this, 3);
        AccountHelper.setKitModeChanged(this,true);
        SharePreference.setAgreementStatus(getApplicationContext(), 0);
    }

    /**
     * Deletes the locally stored signature files.
     */
    public static void clearSignatureFiles(Context context)
    {
        FileUtils.deleteFileIfExists(context, "signature.png");
        FileUtils.deleteFileIfExists(context, "signature.svg");
    }

    private void goToMain(){
        // Consent asked of an account at log-in or start (START_TO_AGREE) is the last step before
        // the main screen, so the log-in sync that restores the account's data starts with it.
        if (startToAgree) {
            MainActivity.launchWithLoginSync(getApplicationContext());
        } else {
            MainActivity.start(getApplicationContext());
        }
        // The screen finishes right after launching main so it does not stay on the back stack.
        // The transition set after finish applies the crossfade to its exit.
        finish();
        overridePendingTransition(0, R.anim.crossfade_out);
    }
}
