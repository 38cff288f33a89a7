/*
 * Runs the health-data step of the profile flow on top of ProfileBaseActivity. Required-field
 * checks here always use profile type 2. Submit saves when the check passes. In setup mode, an
 * incomplete form asks the user before going on. Back takes one of four paths, chosen by the
 * agreement flag, whether the profile changed, and edit mode.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.os.Bundle;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;

public class HealthProfileActivity extends ProfileBaseActivity {
    private ConfirmDialog incompleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(editMode){
            setTitleText(R.string.profile_category_edit_health);
            UiUtils.slideInTransition(this);
        }else {
            setTitleText(R.string.profile_category_health);
        }
    }

    @Override
    protected void setContentLayout(){
        if (agreedToHealthInfo) {
            overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
        }
        setContentView(R.layout.activity_healthprofile);
    }

    @Override
    protected void refreshViews(){
        loadProfileSetter();
    }

    /**
     * Every call checks type 2 whatever the caller passes: a call with 0 from the base class is
     * still checked as 2. The override is final, so no subclass can undo this.
     */
    @Override
    protected final boolean checkRequiredField(boolean needCheckAll, int profileType){
        return super.checkRequiredField(needCheckAll, 2);
    }

    @Override
    protected void handleBack() {
        // The inherited back handling runs first, then one of the branches below.
        super.handleBack();
        if(AccountHelper.isProfileChanged(getApplicationContext())){
            // After the agreement flow, changes are saved only locally, not synced. Basic profile
            // then opens with AGREE_TO_HEALTH, and this screen is not finished.
            if(agreedToHealthInfo){
                saveLocally();
                Intent i = new Intent(HealthProfileActivity.this,
                        BasicProfileActivity.class);
                i.putExtra("AGREE_TO_HEALTH", true);
                startActivity(i);
            }else{
                // In edit mode, changes need confirmation. In setup mode they are synced and the
                // screen closes.
                if (editMode) {
                    showModifyConfirmDialog();
                } else {
                    syncProfileTerms();
                    finish();
                }
            }
        }else{
            if(agreedToHealthInfo){
                Intent i = new Intent(HealthProfileActivity.this,
                        BasicProfileActivity.class);
                i.putExtra("AGREE_TO_HEALTH", true);
                startActivity(i);
            }else {
                if (editMode) {
                    finish();
                    UiUtils.slideOutTransition(this);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void submitProfile(){
        // The first argument equals editMode, so edit mode checks every field and setup mode does
        // not.
        if(checkRequiredField(editMode ? true : false, 2)){
            continueAfterSave();
        }else if(!editMode){
            showIncompleteDialog();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The first button, with the skip-dialog yes text, only closes the dialog. The second, with
     * the no text, saves and continues without the missing fields.
     */
    private void showIncompleteDialog(){
        incompleteDialog = new ConfirmDialog(this,getString(R.string.error_health_incomplete_title ),getString(R.string.error_health_incomplete_description));
        incompleteDialog.setFirstButtonText(getString(R.string.warning_skip_dialog_yes_text));
        incompleteDialog.setSecondButtonText(getString(R.string.warning_skip_dialog_no_text));
        incompleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onFirstButtonClick() {
                incompleteDialog.dismiss();
            }

            @Override
            public void onSecondButtonClick() {
                incompleteDialog.dismiss();
                continueAfterSave();
            }
        });
        incompleteDialog.show();
    }
}
