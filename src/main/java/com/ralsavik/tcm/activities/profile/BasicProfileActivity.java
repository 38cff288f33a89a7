/*
 * Runs the basic-data step of the profile flow on top of ProfileBaseActivity, in one of two modes
 * chosen by the inherited editMode. Edit mode loads the cached profile and allows leaving with
 * back. On submit it saves changes or simply closes when nothing changed. Setup mode starts from
 * the shared profile list and blocks back with a notice. On submit it syncs the profile terms and
 * opens HealthProfileActivity in the same mode. Height and weight must pass a digits-only check,
 * and storage permission is requested on each start.
 */
package com.ralsavik.tcm.activities.profile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfileSetter;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.StringUtils;

public class BasicProfileActivity extends ProfileBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(editMode){
            setTitleText(R.string.profile_category_edit_basic);
            UiUtils.slideInTransition(this);
        }else {
            setTitleText(R.string.profile_category_basic);
        }
    }

    @Override
    protected void setContentLayout(){
        // The transition is set before the layout, so arriving with agreedToHealthInfo gets the
        // slide from the left.
        if (agreedToHealthInfo) {
            overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
        }
        setContentView(R.layout.activity_basicprofile);
    }

    @Override
    protected void loadCachedProfile(){
        // Setup mode skips the cache, so it starts from whatever refreshViews loads from
        // ProfileList.
        if(editMode){
            super.loadCachedProfile();
        }
    }

    @Override
    protected void refreshViews(){
        // Both ProfileSetter and ProfileList are shared singletons. The required list is keyed by
        // the basic-category string, and the load result is only logged.
        profileSetter = ProfileSetter.getInstance();
        profileSetter.setNecessaryList(getString(R.string.profile_category_basic));
        Logger.logDebug("loadFromProfileList:" + profileSetter.loadFromProfileList(ProfileList.getInstance()));
    }

    @Override
    protected void handleBack() {
        // In setup mode, back never leaves the screen. It only shows the fill-in notice.
        if(editMode){
            if (AccountHelper.isProfileChanged(getApplicationContext())) {
                showModifyConfirmDialog();
            } else {
                finish();
                UiUtils.slideOutTransition(this);
            }
        }else {
            Toast.makeText(this, R.string.profile_fill_notice, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void submitProfile(){
        // 1 for edit mode and 0 for setup, passed to the inherited required-field check.
        int profileType;
        if(editMode){
            profileType = 1;
        }else{
            profileType = 0;
        }
        if(checkRequiredField(true, profileType)) {
            // Empty height and weight are accepted only outside edit mode
            if(isHeightValid(profileType == 0) && isWeightValid(profileType == 0)) {
                // In edit mode, an unchanged profile closes without saving.
                if (editMode) {
                    if (AccountHelper.isProfileChanged(getApplicationContext())) {
                        continueAfterSave();
                    } else {
                        finish();
                        UiUtils.slideOutTransition(this);
                    }
                } else {
                    syncProfileTerms();
                    openHealthProfile();
                }
            }
        }else if(!checkRequiredField(true, profileType) && !editMode){
            Toast.makeText(this, R.string.profile_fill_next_notice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A missing term is invalid. A value that StringUtils.isDigitsOnly accepts is valid. An empty
     * value is valid only when allowEmpty is true, which here means setup mode.
     */
    private boolean isHeightValid(boolean allowEmpty){
        ProfileTerm profileTerm = profileSetter.getTermByName(ProfileTerm.Title.Height);
        if(profileTerm != null){
            if(StringUtils.isDigitsOnly(profileTerm.getValue())){
                return true;
            }else if((profileTerm.getValue().length() == 0) && allowEmpty){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    private boolean isWeightValid(boolean allowEmpty){
        ProfileTerm profileTerm = profileSetter.getTermByName(ProfileTerm.Title.Weight);
        if(profileTerm != null){
            if(StringUtils.isDigitsOnly(profileTerm.getValue())){
                return true;
            }else if((profileTerm.getValue().length() == 0) && allowEmpty){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Asked on every start. Request code 0 matches the case handled below.
        UiUtils.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults means the request was interrupted. A non-zero entry means denied,
        // since PERMISSION_GRANTED is 0. Both cases show the explanation dialog again.
        switch (requestCode) {
            case 0: {
                // Explain the storage permission again when it was not granted
                if (grantResults.length > 0) {
                    if (grantResults[0] != 0) {
                        UiUtils.showStoragePermissionDialog(this, requestCode);
                    }
                } else {
                    UiUtils.showStoragePermissionDialog(this, requestCode);
                }
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(progressDialog2!=null){
            progressDialog2.dismiss();
        }
    }

    private MaterialDialog progressDialog2 = null;



    /**
     * Passes EDITMODE so the health step opens in the same mode. This screen stays on the back
     * stack below it.
     */
    private void openHealthProfile() {
        Intent intent = new Intent();
        intent.setClass(this, HealthProfileActivity.class);
        intent.putExtra("EDITMODE", editMode);
        startActivity(intent);
    }

}
