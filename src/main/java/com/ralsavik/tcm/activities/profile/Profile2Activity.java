/*
 * Lists every term of the shared ProfileList singleton through ProfileTermAdapter and lets the
 * user edit some of them in a text input dialog. A tap passes the list position to openTermEditor.
 * That position is used directly as the index into profileList, so adapter positions must match
 * ProfileList indices. openTermEditor picks resource strings and a keyboard type from the term's
 * title, and a confirmed entry is written back by the same index. The submit button appends the
 * terms to the adapter again and scrolls to the count that appendTerms returns.
 */
package com.ralsavik.tcm.activities.profile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.profile.adapter.ProfileTermAdapter;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.util.ResourceUtils;

public class Profile2Activity extends AppCompatActivity {
    private ListView listView;
    private Button submitButton;
    private ProfileTermAdapter adapter;
    /**
     * Shared singleton; edits made here are visible to any other screen that reads ProfileList.
     */
    private ProfileList profileList = ProfileList.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile2);
        setupViews();
    }

    private void setupViews() {
        listView = (ListView) findViewById(R.id.listview_profile);
        adapter = new ProfileTermAdapter(this, profileList.getTermList());
        listView.setAdapter(adapter);
        // The click position is passed straight through as the ProfileList index.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTermEditor(position);
            }
        });

        listView.setSelection(6);
        listView.requestFocus();

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appendTerms returns a count, which is then used as the position to scroll and
                // select after the adapter is refreshed.
                int termCount = adapter.appendTerms(profileList.getTermList());
                adapter.notifyDataSetChanged();
                listView.setSelection(termCount);
                listView.requestFocus();
            }
        });
    }

    private void openTermEditor(int index) {
        ProfileTerm.Title title = null;
        String msg = "";

        // Resource names are built from the enum constant name. For the Height title, the label
        // comes from "profile_term_Height" and the message from "profile_inputmsg_Height", both
        // looked up by name at runtime.
        ProfileTerm term = profileList.getTerm(index);
        title = term.getTitle();
        String termTextId = "profile_term_" + title.name();
        String msgTextId = "profile_inputmsg_" + title.name();

        String termText = ResourceUtils.getStringByName(this, termTextId);
        msg = ResourceUtils.getStringByName(this, msgTextId);
        String defText = term.getValue();
        int inputType = inputTypeFor(title);

        // Only these seven titles open a dialog. Tapping any other term does nothing.
        switch (title) {
            case Name:
            case Address:
            case Food_Allergy:
            case Phone:
            case Mail:
            case Height:
            case Weight:
                showInputDialog(termText, msg, "", defText, inputType, index);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a title to an InputType so the dialog shows a suitable keyboard. For example, Phone
     * gives the phone pad and Height or Weight give a numeric keyboard. Titles not listed fall
     * back to plain text.
     */
    private int inputTypeFor(ProfileTerm.Title name) {
        int type = InputType.TYPE_CLASS_TEXT;
        switch (name) {
            case Name:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                break;

            case Address:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                break;

            case Food_Allergy:
                type = InputType.TYPE_CLASS_TEXT;
                break;

            case Phone:
                type = InputType.TYPE_CLASS_PHONE;
                break;

            case Mail:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;

            case Height:
            case Weight:
                type = InputType.TYPE_CLASS_NUMBER;
                break;

            default:
                break;
        }
        return type;
    }

    /**
     * The name argument is the input hint (callers pass an empty one) and text prefills the field
     * with the current value. The false flag tells MaterialDialog not to allow empty input, so
     * confirm stays disabled until something is typed.
     */
    private void showInputDialog(String title, String msg, String name, String text, int inputType, final int index) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(msg)
                .inputType(inputType)
                .positiveText(R.string.text_confirm)
                .input(name, text, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The index is captured at dialog creation, so the value is saved to the
                        // term that was tapped even if the list changes while the dialog is open.
                        saveTermValue(index, input.toString());
                    }
                })
                .show();
    }

    private void saveTermValue(int index, String value) {
        profileList.setTermValueByIndex(index, value);
    }

}
