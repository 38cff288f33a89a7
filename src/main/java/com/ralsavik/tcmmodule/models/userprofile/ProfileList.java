/*
 * Process-wide singleton that holds the user's profile as an ordered list of ProfileTerms. It can
 * be filled from a Profile object (Gson turns it into JSON first), from a JSON string, or from
 * another term list. It is written back out with toJsonStr and saveToFile. The create methods
 * replace the list; the load methods only update terms already present; updateFromList merges by
 * title. isComplete adds the COMPLETE_ codes to report which groups of terms have values.
 */
package com.ralsavik.tcmmodule.models.userprofile;

import android.content.Context;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileList {
    /**
     * Name of the file that saveToFile writes the JSON text to through FileUtils.
     */
    public static final String FILENAME = "profileJson.txt";

    /**
     * Created lazily on the first getInstance call and then shared by every caller, including
     * ProfileSetter.getProfileList.
     */
    private static ProfileList uniqueInstance = null;
    private ArrayList<ProfileTerm> profileTerms = null;

    /**
     * The codes add up: 0 means nothing complete, 1 basic only, 2 health only, 3 both.
     */
    public static int COMPLETE_NONE = 0;
    public static int COMPLETE_BASIC = 1;
    public static int COMPLETE_HEALTH = 2;

    private ProfileList() {
        reset();
    }

    public static ProfileList getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new ProfileList();
        }
        return uniqueInstance;
    }

    /**
     * Replaces the list with a new empty one rather than clearing it, so a list handed out earlier
     * by getTermList keeps its old contents.
     */
    public void reset() { profileTerms = new ArrayList<ProfileTerm>(); }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public void setTermList(ArrayList<ProfileTerm> _profileTerms) {
        profileTerms = _profileTerms;
    }

    public ArrayList<ProfileTerm> getTermList() {
        return profileTerms;
    }

    /**
     * Updates only the first term whose Title matches. Returns false and changes nothing when no
     * term matches.
     */
    public boolean setTermValue(ProfileTerm.Title key, String value) {
        for (ProfileTerm item:profileTerms ){
            if (item.getTitle() == key) {
                item.setValue(value);
                return(true);
            }
        }
        return(false);
    }

    /**
     * @return  true when value is set
     */
    public boolean setTermValueByIndex(int index, String value) {
        // An index at or past the end of the list leaves everything as it is and returns false.
        if (index < profileTerms.size()) {
            profileTerms.get(index).setValue(value);
            return true;
        }
        return(false);
    }

    public ProfileTerm getTerm(int index) {
        if (index < profileTerms.size()) {
            return profileTerms.get(index);
        }
        return(null);
    }

    /**
     * Gson skips null fields by default, so only the filled fields reach createFromJsonStr and
     * become terms. A null profile returns 0 and leaves the list untouched.
     */
    public int createFromProfile(Profile profile) {
        if(profile!=null) {
            Gson gson= new Gson();
            String jsonStr = gson.toJson(profile);
            return(createFromJsonStr(jsonStr));
        }
        return(0);
    }

    /**
     * Calls reset first, so the old terms are gone even when parsing fails. In that case the list
     * stays empty and 0 is returned.
     */
    public int createFromJsonStr(String jsonStr) {
        reset();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int length = 0;
        if(json!=null) {
            // Terms follow the order of ProfileTerm.getTermsList. A title with no matching key
            // makes getString throw JSONException, and that term is left out.
            for (ProfileTerm item:ProfileTerm.getTermsList()) {
                try {
                    String value = json.getString(item.getTitle().name());
                    item.setValue(value);
                    profileTerms.add(item);
                    length++;
                } catch (JSONException jsonE) {
                }
            }
        }
        return(length);
    }

    /**
     * Unlike createFromJsonStr, it keeps every term from getTermsList. Terms whose key is missing
     * stay in the list with the value getTermsList gave them. Only the terms found in the JSON are
     * counted.
     */
    public int createCompleteProfileFromJsonStr(String jsonStr) {
        reset();
        profileTerms = ProfileTerm.getTermsList();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int length = 0;
        if(json!=null) {
            for (ProfileTerm item:profileTerms) {
                try {
                    String value = json.getString(item.getTitle().name());
                    item.setValue(value);
                    length++;
                } catch (JSONException jsonE) {
                }
            }
        }
        return(length);
    }

    /**
     * Try to get every fields for profile list.
     * @return Json String for profile list.
     */
    public String getCompleteProfileStr() {
        // Appends every term from the full list whose title is not yet present, so the stored list
        // is changed before it is serialized. A list holding only Name and Sex comes back with all
        // other titles added after them.
        ArrayList<ProfileTerm> totalTerms = ProfileTerm.getTermsList();
        // non-shared ProfileTerm
        ArrayList<ProfileTerm> difTerms = new ArrayList<ProfileTerm>();
        for(ProfileTerm totalTerm : totalTerms) {
            boolean isFound = false;
            for(ProfileTerm term : profileTerms) {
                if (totalTerm.isSameTitle(term)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                difTerms.add(totalTerm);
        }
        if (difTerms.size()>0)
            profileTerms.addAll(difTerms);
        return(toJsonStr());
    }

    /**
     * Same Gson step as createFromProfile, but it only updates terms that already exist instead of
     * rebuilding the list.
     */
    public int loadFromProfile(Profile profile) {
        if(profile!=null) {
            Gson gson= new Gson();
            String jsonStr = gson.toJson(profile);
            return(loadFromJsonStr(jsonStr));
        }
        return(0);
    }

    /**
     * Does not reset and does not add terms. JSON keys with no matching term are ignored. For
     * example, if the list holds Name and Sex and the JSON has Name and Phone, only Name changes
     * and 1 is returned.
     */
    public int loadFromJsonStr(String jsonStr) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int length = 0;
        if(json!=null) {
            for (ProfileTerm item:profileTerms) {
                try {
                    String value = json.getString(item.getTitle().name());
                    item.setValue(value);
                    length++;
                } catch (JSONException jsonE) {
                }
            }
        }
        return(length);
    }

    /**
     * Merges by title. A matching term gets the new value copied in, and an unmatched item is
     * appended as the same object. The JSON is logged before and after the merge.
     */
    public void updateFromList(ArrayList<ProfileTerm> newItems ) {
        Logger.logDebug(toJsonStr());
        if (profileTerms != null) {
            for(ProfileTerm item : newItems) {
                boolean isFound = false;
                for(ProfileTerm term : profileTerms) {
                    if (term.isSameTitle(item)) {
                        term.setValue(item.getValue());
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    Logger.logInfo("Add"+item.getTitle());
                    profileTerms.add(item);
                }
            }
        }
        else {
            this.reset();
            profileTerms.addAll(newItems);
        }
        Logger.logDebug(toJsonStr());
    }

    /**
     * Starts again from the full term list, then copies values by title. Titles not in that list
     * are dropped because setTermValue returns false for them.
     */
    public void createCompleteListFromList(ArrayList<ProfileTerm> newItems ) {
        profileTerms = ProfileTerm.getTermsList();
        for(ProfileTerm item:newItems) {
            setTermValue(item.getTitle(),item.getValue());
        }
    }

    /**
     * Check if this profile is complete, check all items in profile tile that have a value.
     */
    public int isComplete() {
        // A term counts only when its value is not empty. Basic needs Name, Sex, DoB, Residence,
        // Height and Weight; health needs SleepTime, WakeupTime, Food_Allergy, General_Allergy and
        // Chronic_Illness. Other titles do not affect the result.
        if(profileTerms!=null) {
            boolean f_name=false;
            boolean f_sex=false;
            boolean f_dob=false;
            boolean f_residence=false;
            boolean f_height=false;
            boolean f_weight=false;
            boolean f_sleeptime=false;
            boolean f_waketime=false;
            // Health related needed item
            boolean f_food_all=false;
            boolean f_gen_all=false;
            boolean f_chr_illness=false;

            for(ProfileTerm term : profileTerms) {
                // a term still empty is not filled in
                if (term.getValue().length() == 0)
                    continue;
                switch (term.getTitle()) {
                    case Name:
                        f_name=true;
                        break;
                    case Sex:
                        f_sex=true;
                        break;
                    case DoB:
                        f_dob=true;
                        break;
                    case Residence:
                        f_residence=true;
                        break;
                    case Height:
                        f_height=true;
                        break;
                    case Weight:
                        f_weight=true;
                        break;
                    case SleepTime:
                        f_sleeptime=true;
                        break;
                    case WakeupTime:
                        f_waketime=true;
                        break;
                    case Food_Allergy:
                        f_food_all=true;
                        break;
                    case General_Allergy:
                        f_gen_all=true;
                        break;
                    case Chronic_Illness:
                        f_chr_illness=true;
                        break;
                }
            }
            boolean isHealthComplete = (f_sleeptime &&
                                        f_waketime &&
                                        f_food_all &&
                                        f_gen_all &&
                                        f_chr_illness
                    );
            boolean isBasicComplete = (f_name &&
                                        f_sex &&
                                        f_dob &&
                                        f_residence &&
                                        f_height &&
                                        f_weight
                    );

            // Example: all six basic terms filled and Chronic_Illness empty gives 0 +
            // COMPLETE_BASIC = 1. Filling Chronic_Illness and the other four health terms as well
            // gives 3.
            int comCode = 0;

            if (isBasicComplete)
                comCode+=COMPLETE_BASIC;
            if (isHealthComplete)
                comCode+=COMPLETE_HEALTH;

            return(comCode);
        }
        return(0);
    }

    /**
     * Writes the same text that toJsonStr returns, including the empty string when there are no
     * terms.
     */
    public void saveToFile(Context context) {
        FileUtils.writeTextFile(context, FILENAME, toJsonStr());
    }

    /**
     * Joins each term's toJsonString fragment with commas and wraps the result in braces. A null
     * or empty list gives "" rather than "{}".
     */
    public String toJsonStr() {
        if(profileTerms!=null && profileTerms.size()>0) {
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append(profileTerms.get(0).toJsonString());
            for(int i=1;i<profileTerms.size();i++) {
                json.append(",");
                json.append(profileTerms.get(i).toJsonString());
            }
            json.append("}");
            return(json.toString());
        }
        return("");

    }

    /**
     * For an empty list toJsonStr returns "", which JSONObject rejects, so the result is null. It
     * is also null on any other parse failure.
     */
    public JSONObject toJsonObj() {
        JSONObject json = null;
        try {
            json = new JSONObject(toJsonStr());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(json);
    }

}
