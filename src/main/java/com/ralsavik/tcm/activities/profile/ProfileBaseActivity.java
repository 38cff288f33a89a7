/*
 * Base screen for editing the user's profile terms and profile photo, which concrete profile
 * screens extend by supplying a layout and a view refresh. Each resume reloads the cached profile
 * JSON into the ProfileList singleton if it is empty, lets the subclass refresh, then wires the
 * list, buttons and face image. Submitting checks required fields, saves the terms locally and
 * starts ProfileSyncTask, which uploads a changed photo and then the profile; PhotoUploadTask
 * uploads only the photo. Choosing a photo goes camera or gallery, then a crop request, then
 * onActivityResult, with two static temp files carrying state between these steps.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.profile.adapter.ProfileInputAdapter;
import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.FaceView;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.ResourceUtils;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;
import com.ralsavik.tcmmodule.models.userprofile.ProfileSetter;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm.Title;
import com.ralsavik.tcmmodule.network.ServerApiProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must set profileSetter before onResume reaches initControls, for example by calling
 * loadProfileSetter from refreshViews, because initControls reads its item list whenever the
 * layout has a profile list view.
 */
public abstract class ProfileBaseActivity extends BaseActivity {

    /**
     * Holds the editable terms shown by adapter; its terms are copied into ProfileList by
     * syncProfileTerms before any save or photo pick.
     */
    protected ProfileSetter profileSetter;
    protected ProfileInputAdapter adapter;
    protected ListView listView;
    /**
     * Created lazily and shared by the sync and the photo upload, so at most one progress dialog
     * exists per activity.
     */
    protected MaterialDialog progressDialog;
    public FaceView faceView;
    /**
     * Non-null only while a sync runs; syncProfileToServer starts a new task only when this is
     * null, so repeated taps do not start a second request.
     */
    protected ProfileSyncTask syncTask = null;
    /**
     * Same guard as syncTask, for uploadPhoto; it is cleared in handleUploadResult and
     * onCancelled.
     */
    protected PhotoUploadTask uploadTask = null;
    /**
     * Taken from the EDITMODE extra; in edit mode the photo controls are hidden and success closes
     * the screen instead of moving on to the agreement screen.
     */
    protected boolean editMode = false;
    protected boolean agreedToHealthInfo = false;
    /**
     * Static, so the camera or gallery file and the crop output file are shared by every instance
     * of every subclass and persist across activity instances within the process; onActivityResult
     * deletes both and sets them to null after a crop result.
     */
    private static File photoFile;
    private static File cropFile;
    private ImageView blankProfileImage;
    private ImageView cameraButton;
    private LinearLayout basicProfileLayout;
    private View basicProfileSpaceView;
    private View basicProfileTopDivider;

    /**
     * Called once from onCreate and expected to call setContentView, since initControls looks up
     * views in that layout.
     */
    protected abstract void setContentLayout();

    /**
     * Called on every resume after the cached profile is loaded and before the controls are bound.
     */
    protected abstract void refreshViews();

    /**
     * Default does nothing, so the back button has no effect unless a subclass overrides this.
     */
    protected void handleBack() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("onCreate");
        // Read before setContentLayout so subclass defaults can use it. editMode is read
        // after that call, so setContentLayout always sees editMode as false.
        agreedToHealthInfo = getIntent().getBooleanExtra("AGREE_TO_HEALTH", false);
        setContentLayout();
        editMode = getIntent().getBooleanExtra("EDITMODE", false);
        // Analytics gets one screen event per creation: PROFILE_EDIT for edit mode, PROFILE
        // otherwise.
        if (editMode) {
            AnalyticsTracker.trackTcm("PROFILE_EDIT");
        } else {
            AnalyticsTracker.trackTcm("PROFILE");
        }
    }

    @Override
    protected void onResume() {
        // The order matters: the cached profile must be in ProfileList before refreshViews reads
        // it, and initControls runs last so listeners and the adapter bind to the views the
        // subclass just refreshed. All three run again on every resume, including the return from
        // the camera or crop app.
        super.onResume();
        loadCachedProfile();
        refreshViews();
        initControls();
    }

    protected void loadCachedProfile() {
        // The JSON is read only when the singleton holds no terms, so edits held in memory survive
        // a resume; after a successful sync resets the singleton, the next resume reloads from the
        // saved JSON. A null or empty string leaves the list empty.
        if (ProfileList.getInstance().getTermList().size() == 0) {
            String json = AccountHelper.getProfile(getApplication());
            if (json != null && json.length() > 0) {
                int result = ProfileList.getInstance().createFromJsonStr(json);
                Logger.logDebug("loadFromJsonStr:" + result);
            }
        }
    }

    protected void loadProfileSetter() {
        profileSetter = ProfileSetter.getInstance();
        // The section titles are passed in this order (exercise, sleep, allergies, medical); the
        // result of loading from ProfileList is only logged, not checked.
        String[] sectionList = {getString(R.string.profile_section_exercise), getString(R.string.profile_section_sleep),
                getString(R.string.profile_section_allergies), getString(R.string.profile_section_medical)};
        profileSetter.setHealthInfoList(sectionList);
        int result = profileSetter.loadFromProfileList(ProfileList.getInstance());
        Logger.logDebug("loadFromProfileList:" + result);
    }

    /**
     * Returns true only when checkRequiredFields reports a negative item id, meaning nothing is
     * missing. A positive id is the list row of the first missing term; with focus set, the list
     * scrolls to that row, and in edit mode a toast is shown unless the term is Sex or DoB. For
     * example, id 3 with title Name looks up the string resource named profile_term_Name and
     * appends the required-field message. An id of exactly 0 returns false with no focus or toast.
     */
    protected boolean checkRequiredField(boolean focus, int offset) {
        boolean result = false;
        int itemId = profileSetter.checkRequiredFields(offset);
        if (focus) {
            if (itemId > 0) {
                ProfileTerm invalid = profileSetter.getTerm(itemId);
                String key = invalid.getTitle().name();
                // The resource is found by building its name from the enum constant, so every
                // Title that can be missing needs a matching profile_term_ string.
                String info = ResourceUtils.getStringByName(this, "profile_term_" + key) + " " + getString(R.string.profile_inputmsg_require);
                listView.setSelection(itemId);
                listView.requestFocus();
                if (!(key.equals(Title.Sex.name()) || key.equals(Title.DoB.name())) && editMode) {
                    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (itemId < 0) {
            result = true;
        }

        return result;
    }

    protected void setTitleText(int title) {
        TextView text = (TextView) findViewById(R.id.profile_base_title);
        text.setText(title);
    }

    private void showFaceView() {
        faceView.setVisibility(View.VISIBLE);
        blankProfileImage.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
    }

    private void hideFaceView() {
        faceView.setVisibility(View.INVISIBLE);
        blankProfileImage.setVisibility(View.VISIBLE);

        cameraButton.setVisibility(View.VISIBLE);
    }

    private void showBasicProfile() {
        basicProfileLayout.setVisibility(View.VISIBLE);
        basicProfileTopDivider.setVisibility(View.VISIBLE);
        basicProfileSpaceView.setVisibility(View.GONE);
    }

    private void hideBasicProfile() {
        basicProfileLayout.setVisibility(View.GONE);
        basicProfileTopDivider.setVisibility(View.GONE);
        basicProfileSpaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every resume, so the adapter is rebuilt from profileSetter each time and the
     * listeners are set again; the list, face image, placeholder and camera icon are optional in
     * the layout, but the next and back buttons are not.
     */
    private void initControls() {
        listView = (ListView) findViewById(R.id.listview_profile);
        if (listView != null) {
            adapter = new ProfileInputAdapter(this, profileSetter.getItemList());
            listView.setAdapter(adapter);
            // The item click listener is empty; row interaction is left to the adapter's views.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }

        TextView nextButton = (TextView) findViewById(R.id.profile_base_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        ImageView backButton = (ImageView) findViewById(R.id.profile_base_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // Edit mode relabels the next button as done and shows a close icon in place of the back
        // arrow.
        if (editMode) {
            nextButton.setText(getString(R.string.profile_done));
            backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_close_button_dark));
        }

        faceView = (FaceView) findViewById(R.id.profile_image);

        // True for every subclass except MoreProfileActivity; when true, the photo chooser copies
        // the edited terms into ProfileList before leaving for the camera or gallery, so they
        // survive the resume that follows.
        boolean isProfileEdit = !(getClass().getSimpleName().equals(MoreProfileActivity.class.getSimpleName()));
        blankProfileImage = (ImageView) findViewById(R.id.blank_profile_image);
        cameraButton = (ImageView) findViewById(R.id.profile_camera);

        if (faceView != null) {

            basicProfileLayout = (LinearLayout) findViewById(R.id.basic_profile_layout);
            basicProfileSpaceView = findViewById(R.id.basic_profile_space_view);
            basicProfileTopDivider = findViewById(R.id.basic_profile_top_divider);
            // In edit mode the basic profile block is hidden and the face image gets no click
            // listener or reload, so the photo cannot be changed from here.
            if (editMode) {
                hideBasicProfile();
            } else {
                faceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPhotoChooser(isProfileEdit);
                    }
                });
                faceView.reloadImage(this);

                if (blankProfileImage != null && cameraButton != null) {
                    showBasicProfile();
                    blankProfileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPhotoChooser(isProfileEdit);
                        }
                    });

                    // A stored bitmap decides which is visible: the face image alone, or the blank
                    // placeholder with the camera icon.
                    if (faceView.getProfileBitmap(this) != null) {
                        showFaceView();
                    } else {
                        hideFaceView();
                    }
                }

            }

        }
    }

    /**
     * Validates from offset 0 with focus on the first missing field, and saves or moves on only
     * when every required field is filled.
     */
    protected void submitProfile() {
        boolean checked = checkRequiredField(true, 0);
        if (!checked) {
            return;
        }
        continueAfterSave();
    }

    /**
     * Indeterminate progress with no maximum, since neither background task reports progress.
     */
    private void createProgressDialog() {
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog_title)
                .content(R.string.text_please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(true).build();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A changed photo is uploaded on its own through PhotoUploadTask, whose success closes the
     * screen; otherwise this goes straight to the main screen.
     */
    protected void syncProfileIfLoggedIn() {
        if (AccountHelper.isProfilePhotoChanged(this)) {
            uploadPhoto();
        } else {
            goToMain();
        }
    }

    protected void uploadPhoto() {
        // Offline, only the network error is shown; the photo-changed flag stays set, so a later
        // call tries again.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (uploadTask == null) {
                showProgressDialog();
                uploadTask = new PhotoUploadTask();
                uploadTask.execute();
            }
        } else {
            NetworkUtils.showNetworkError(this);
        }
    }

    /**
     * The two flags are read from AccountHelper, not from this screen, so changes made earlier and
     * not yet synced are also sent. Terms are saved locally only when the profile flag is set, but
     * a photo-only change still goes through ProfileSyncTask, which uploads the photo first. With
     * nothing changed, edit mode just closes, and the setup flow opens the agreement screen with
     * HEALTHTOKIT set.
     */
    protected void continueAfterSave() {
        boolean hasChanged = AccountHelper.isProfileChanged(this);
        boolean hasPhoto = AccountHelper.isProfilePhotoChanged(this);
        if (hasChanged || hasPhoto) {
            if (hasChanged) {
                // The local save happens before the network check in syncProfileToServer, so edits
                // are kept on the device even when the upload cannot start.
                saveLocally();
            }
            syncProfileToServer();
        } else {
            if (editMode) {
                finish();
                UiUtils.slideOutTransition(this);
            } else {
                Intent intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("HEALTHTOKIT", true);
                startActivity(intent);
            }
        }
    }

    protected void syncProfileToServer() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (syncTask == null) {
                showProgressDialog();
                // The profile is taken as a snapshot here, when the task is created; edits made
                // while it runs are not part of this upload.
                syncTask = new ProfileSyncTask(parseProfile(ProfileList.getInstance().getCompleteProfileStr()));
                syncTask.execute();
            }
        } else {
            NetworkUtils.showNetworkError(this);
        }
    }

    protected void goToMain() {
        MainActivity.start(this);
    }

    /**
     * The two known server codes are shown as raw text; any other message, including an empty one,
     * shows a generic error.
     */
    private void showServerError(String msg) {
        if (msg.equals("token_invalid")) {
            Toast.makeText(this, "token_invalid", Toast.LENGTH_LONG).show();
        } else if (msg.equals("userid_inexistent")) {
            Toast.makeText(this, "userid_inexistent", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Unknown error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Terms go from the setter into ProfileList first, so persistProfile serialises the current
     * edits.
     */
    protected void saveLocally() {
        syncProfileTerms();
        persistProfile();
    }

    protected void syncProfileTerms() {
        ArrayList<ProfileTerm> termList = profileSetter.getProfileTerms();
        ProfileList.getInstance().updateFromList(termList);
    }

    /**
     * The profile is saved only when a Name term with a non-empty value is found; that path stores
     * the JSON, sends the profile to analytics with the phone number as user id, sets the avatar
     * from the Sex term and returns. An empty name shows the empty-name toast, and because the
     * loop then continues and ends, the no-name toast is shown as well.
     */
    protected void persistProfile() {
        if (ProfileList.getInstance().getTermList().size() > 0) {
            for (ProfileTerm term : ProfileList.getInstance().getTermList()) {
                if (term.getTitle() == Title.Name) {
                    if (term.getValue() != null && term.getValue().length() > 0) {
                        AccountHelper.saveProfile(getApplication(), ProfileList.getInstance().toJsonStr());
                        String userId = AccountHelper.getPhoneNo(getApplication());
                        AnalyticsTracker.identifyUserProfile(SharePreference.getCurrentUser(getApplicationContext()), userId, ProfileList.getInstance().toJsonObj());
                        // The avatar depends on the term at index 1 being Sex: "M" gives avatar 0,
                        // "F" gives 1, and any other value leaves the avatar unchanged.
                        if (ProfileList.getInstance().getTerm(1).getTitle() == Title.Sex) {
                            if (ProfileList.getInstance().getTerm(1).getValue().equals("M")) {
                                SharePreference.setAvatar(this, 0);
                            } else if (ProfileList.getInstance().getTerm(1).getValue().equals("F")) {
                                SharePreference.setAvatar(this, 1);
                            }
                        }
                        return;
                    }
                    Toast.makeText(this, "Error: Name is Empty", Toast.LENGTH_SHORT).show();
                }
            }
            Toast.makeText(this, "Error: No Name data", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Error: Empty Data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gson maps the complete profile JSON onto a Profile for the sync request.
     */
    private Profile parseProfile(String src) {
        Gson gson = new Gson();
        return gson.fromJson(src, Profile.class);
    }

    /**
     * Photos can be picked only while the network is available; otherwise only the network error
     * is shown. The camera writes into a new temp JPEG passed as EXTRA_OUTPUT under request code
     * 1; the gallery uses ACTION_GET_CONTENT for any image under request code 2. If the temp file
     * or its URI cannot be made, the error is printed and no camera is launched.
     */
    private void showPhotoChooser(final boolean isProfileEdit) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.profile_photo_choose)
                    .setPositiveButton(R.string.profile_photo_camera, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (isProfileEdit) {
                                syncProfileTerms();
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                photoFile = TcmFileProvider.createTempFile(ProfileBaseActivity.this, ".jpg");
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, TcmFileProvider.getFileUri(ProfileBaseActivity.this, photoFile));
                                startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.profile_photo_file, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (isProfileEdit) {
                                syncProfileTerms();
                            }
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, 2);
                        }
                    });
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            NetworkUtils.showNetworkError(this);
        }
    }

    /**
     * Asks an installed crop app for a square crop at ProfilePhoto.MAX_SIZE on each side, written
     * into a new temp file instead of being returned as data, under request code 3.
     */
    private void startCrop() {
        if (photoFile == null) {
            return;
        }
        Uri uri = TcmFileProvider.getFileUri(this, photoFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(uri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ProfilePhoto.MAX_SIZE);
        intent.putExtra("outputY", ProfilePhoto.MAX_SIZE);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        try {
            cropFile = TcmFileProvider.createTempFile(this, ".jpg");
            Uri uriOutput = TcmFileProvider.getFileUri(this, cropFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutput);
            PackageManager pm = getPackageManager();
            // The intent's grant flags cover its data URI; the output URI is passed as an extra,
            // so both URIs are granted explicitly to every package that can handle the crop
            // action.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantUriPermission(packageName, uriOutput, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            e.printStackTrace();
            saveRawPhoto(photoFile);
            photoFile.delete();
            photoFile = null;
            if (cropFile != null) {
                cropFile.delete();
                cropFile = null;
            }
        }
    }

    /**
     * A non-null result from saveRawImage means the image was stored, and only then is the face
     * image reloaded.
     */
    private void saveRawPhoto(File photoFile) {
        try {
            if (ProfilePhoto.saveRawImage(this, photoFile.getAbsolutePath()) != null) {
                faceView.reloadImage(this);
            }
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 continues only on RESULT_OK, since a cancelled camera leaves the temp file
        // empty.
        if (requestCode == 1 && resultCode == RESULT_OK) { // Camera
            startCrop();
        } else if (requestCode == 2 && data != null) { // Gallery
            Uri selectedImageUri = data.getData();
            try {
                InputStream in = getContentResolver().openInputStream(selectedImageUri);
                photoFile = TcmFileProvider.createTempFile(this, ".jpg");
                OutputStream out = new FileOutputStream(photoFile);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    out.close();
                    startCrop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3) { // Crop done
            // A successful crop replaces the stored photo with the decoded bitmap; any other
            // result stores the uncropped photo. Both temp files are deleted afterwards, whatever
            // the result.
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
                if (bitmap != null) {
                    ProfilePhoto.update(this, bitmap);
                    faceView.reloadImage(this);
                }
            } else {
                saveRawPhoto(photoFile);
            }

            photoFile.delete();
            photoFile = null;
            cropFile.delete();
            cropFile = null;
        }
    }

    /**
     * Maps a stored residence value, in English or in simplified or traditional Chinese, to the
     * localised entry of the profile_residence array at a fixed index from 1 to 36; for example
     * "Shanghai" returns entry 3. Entry 0 is never returned, the array must have at least 37
     * entries in this exact order, and a value with no match is returned unchanged. dataValue must
     * not be null.
     */
    public static String localizeResidence(Context context, final String dataValue) {
        String[] list = context.getResources().getStringArray(R.array.profile_residence);

        if (dataValue.equals("Beijing") || dataValue.equals("北京")) {
            return list[1];
        } else if (dataValue.equals("Tianjing") || dataValue.equals("天津")) {
            return list[2];
        } else if (dataValue.equals("Shanghai") || dataValue.equals("上海")) {
            return list[3];
        } else if (dataValue.equals("Chongqing") || dataValue.equals("重庆") || dataValue.equals("重慶")) {
            return list[4];
        } else if (dataValue.equals("Hebei") || dataValue.equals("河北")) {
            return list[5];
        } else if (dataValue.equals("Shanxi") || dataValue.equals("山西")) {
            return list[6];
        } else if (dataValue.equals("Liaoning") || dataValue.equals("辽宁") || dataValue.equals("遼寧")) {
            return list[7];
        } else if (dataValue.equals("Jilin") || dataValue.equals("吉林")) {
            return list[8];
        } else if (dataValue.equals("Heilongjiang") || dataValue.equals("黑龙江") || dataValue.equals("黑龍江")) {
            return list[9];
        } else if (dataValue.equals("Jiangsu") || dataValue.equals("江苏") || dataValue.equals("江蘇")) {
            return list[10];
        } else if (dataValue.equals("Zhejiang") || dataValue.equals("浙江")) {
            return list[11];
        } else if (dataValue.equals("Anhui") || dataValue.equals("安徽")) {
            return list[12];
        } else if (dataValue.equals("Fujian") || dataValue.equals("福建")) {
            return list[13];
        } else if (dataValue.equals("Jianxi") || dataValue.equals("江西")) {
            return list[14];
        } else if (dataValue.equals("Shandong") || dataValue.equals("山东") || dataValue.equals("山東")) {
            return list[15];
        } else if (dataValue.equals("Henan") || dataValue.equals("河南")) {
            return list[16];
        } else if (dataValue.equals("Hubei") || dataValue.equals("湖北")) {
            return list[17];
        } else if (dataValue.equals("Hunan") || dataValue.equals("湖南")) {
            return list[18];
        } else if (dataValue.equals("Guangdong") || dataValue.equals("广东") || dataValue.equals("廣東")) {
            return list[19];
        } else if (dataValue.equals("Hainan") || dataValue.equals("海南")) {
            return list[20];
        } else if (dataValue.equals("Sichuan") || dataValue.equals("四川")) {
            return list[21];
        } else if (dataValue.equals("Guizhou") || dataValue.equals("贵州") || dataValue.equals("貴州")) {
            return list[22];
        } else if (dataValue.equals("Yunnan") || dataValue.equals("云南") || dataValue.equals("雲南")) {
            return list[23];
        } else if (dataValue.equals("Shaanxi") || dataValue.equals("陕西")) {
            return list[24];
        } else if (dataValue.equals("Gansu") || dataValue.equals("甘肃")) {
            return list[25];
        } else if (dataValue.equals("Qinghai") || dataValue.equals("青海")) {
            return list[26];
        } else if (dataValue.equals("Inner Mongolia") || dataValue.equals("内蒙古")) {
            return list[27];
        } else if (dataValue.equals("Guangxi") || dataValue.equals("广西") || dataValue.equals("廣西")) {
            return list[28];
        } else if (dataValue.equals("Tibet") || dataValue.equals("西藏")) {
            return list[29];
        } else if (dataValue.equals("Ningxia") || dataValue.equals("宁夏") || dataValue.equals("寧夏")) {
            return list[30];
        } else if (dataValue.equals("Xinjiang") || dataValue.equals("新疆")) {
            return list[31];
        } else if (dataValue.equals("Uighur") || dataValue.equals("维吾尔") || dataValue.equals("維吾爾")) {
            return list[32];
        } else if (dataValue.equals("Macau") || dataValue.equals("澳门") || dataValue.equals("澳門")) {
            return list[33];
        } else if (dataValue.equals("Hong Kong") || dataValue.equals("香港")) {
            return list[34];
        } else if (dataValue.equals("Taiwan") || dataValue.equals("臺灣")) {
            return list[35];
        } else if (dataValue.equals("Other") || dataValue.equals("其他")) {
            return list[36];
        }
        return dataValue;
    }

    /**
     * An empty value shows the no-info text in grey; a value equal to the localised nothing text
     * shows the localised no text instead. Both of those and any other value are shown in sea
     * green.
     */
    public void bindValueText(Context context, TextView textView, final String dataValue) {
        if (dataValue.equals("")) {
            textView.setText(R.string.profile_no_info);
            textView.setTextColor(ContextCompat.getColor(context, R.color.light_grey_text_color));
        } else {
            if (dataValue.equals(getString(R.string.profile_text_nothing))) {
                textView.setText(R.string.profile_text_no);
            } else {
                textView.setText(dataValue);
            }
            textView.setTextColor(ContextCompat.getColor(context, R.color.light_sea_green));
        }

    }

    /**
     * Confirming clears the profile-changed flag and closes the screen, so the pending edits will
     * not be uploaded; cancelling only dismisses the dialog.
     */
    public void showModifyConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.profile_modify_notice)
                .content(R.string.profile_modify_dont_upload)
                .cancelable(true)
                .positiveText(R.string.text_confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AccountHelper.setProfileChanged(getApplicationContext(), false);
                        finish();
                        UiUtils.slideOutTransition(ProfileBaseActivity.this);
                    }
                })
                .negativeText(R.string.text_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .build().show();

    }

    /**
     * Runs the photo and profile upload on a background thread and reports back on the UI thread;
     * syncTask holds it while it runs.
     */
    public class ProfileSyncTask extends AsyncTask<Void, Void, ResponseBasic> {
        private final Profile profile;

        ProfileSyncTask(Profile profileData) {
            profile = profileData;
        }

        @Override
        protected ResponseBasic doInBackground(Void... params) {
            return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(final ResponseBasic res) {
            handleSyncResult(res);
        }

        @Override
        protected void onCancelled() {
            hideProgressDialog();
            syncTask = null;
        }

        /**
         * A changed photo is uploaded first; an IOException or null response returns null, and a
         * failed response is returned at once, so the profile is not sent. Only a successful
         * upload clears the photo flag. When the profile flag is set, the account must exist;
         * success resets ProfileList and clears the flag. With no profile change, a synthetic
         * response is built, code 200 in edit mode and 199 otherwise, and it replaces any photo
         * upload result.
         */
        protected ResponseBasic syncInBackground(Void... params) {
            ResponseBasic result = null;
            String token = AccountHelper.getAuthToken(getApplication());
            AccountContent acc = AccountHelper.getAccountContent(getApplication());
            if (AccountHelper.isProfilePhotoChanged(getApplicationContext())) {
                ServerApiProfilePhoto photoApi = new ServerApiProfilePhoto();
                try {
                    result = photoApi.uploadPhotoFile(token, acc, ProfilePhoto.getFile(getApplicationContext()));
                } catch (IOException e) {
                    return null;
                }
                if (result == null) {
                    return null;
                }
                if (!result.isSucceed()) {
                    return result;
                } else {
                    AccountHelper.setProfilePhotoChanged(getApplicationContext(), false);
                }
            }
            if (AccountHelper.isProfileChanged(getApplicationContext())) {
                ServerApiSyncData syncData = new ServerApiSyncData();
                syncData.setToken(token);
                if (acc != null) {
                    try {
                        result = syncData.setProfile(acc, profile);
                    } catch (IOException e) {
                        return null;
                    }
                    if (result != null) {
                        if (result.isSucceed()) {
                            // Resetting the singleton makes the next loadCachedProfile read the
                            // saved JSON again.
                            ProfileList.getInstance().reset();
                            AccountHelper.setProfileChanged(getApplicationContext(), false);
                        }
                    }
                } else {
                    return null;
                }
            } else {
                if (editMode) {
                    result = new ResponseBasic(200, "Nothing updated");
                } else {
                    result = new ResponseBasic(199, "No profile changed");
                }
            }
            return result;
        }

        /**
         * syncTask is cleared first so another sync can start even if handling below fails. On
         * success, edit mode closes with a toast and the setup flow opens the agreement screen; a
         * failed response shows the server message, and null means an exception or missing
         * account.
         */
        protected void handleSyncResult(ResponseBasic res) {
            syncTask = null;
            hideProgressDialog();
            if (res != null) {
                if (res.isSucceed()) {
                    if (editMode) {
                        finish();
                        UiUtils.slideOutTransition(ProfileBaseActivity.this);
                        Toast.makeText(ProfileBaseActivity.this, R.string.msg_profile_edit_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(ProfileBaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                } else {
                    showServerError(res.respmsg);
                }
            } else {
                Toast.makeText(ProfileBaseActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads only the photo, for syncProfileIfLoggedIn; it does not touch the profile terms or
     * ProfileList.
     */
    public class PhotoUploadTask extends AsyncTask<Void, Void, ResponseBasic> {
        @Override
        protected ResponseBasic doInBackground(Void... params) {
            return uploadPhotoInBackground(params);
        }

        @Override
        protected void onPostExecute(final ResponseBasic res) {
            handleUploadResult(res);
        }

        @Override
        protected void onCancelled() {
            hideProgressDialog();
            uploadTask = null;
        }

        /**
         * An IOException leaves the result null, which handleUploadResult reports as a server
         * exception; only a successful response clears the photo-changed flag.
         */
        protected ResponseBasic uploadPhotoInBackground(Void... params) {
            ResponseBasic result = null;
            String token = AccountHelper.getAuthToken(getApplication());
            AccountContent acc = AccountHelper.getAccountContent(getApplication());
            ServerApiProfilePhoto photoApi = new ServerApiProfilePhoto();
            try {
                result = photoApi.uploadPhotoFile(token, acc, ProfilePhoto.getFile(getApplicationContext()));
            } catch (IOException e) {
            }
            if (result != null) {
                if (result.isSucceed()) {
                    AccountHelper.setProfilePhotoChanged(getApplicationContext(), false);
                }
            }
            return result;
        }

        /**
         * Success closes the screen in both modes, with an extra toast in edit mode; a failed
         * response shows the server message and a null one shows the exception toast.
         */
        protected void handleUploadResult(ResponseBasic res) {
            hideProgressDialog();
            uploadTask = null;
            if (res != null) {
                if (res.isSucceed()) {
                    if (editMode) {
                        Toast.makeText(ProfileBaseActivity.this, R.string.msg_profile_update_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    finish();
                } else {
                    showServerError(res.respmsg);
                }
            } else {
                Toast.makeText(ProfileBaseActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }
    }
}
