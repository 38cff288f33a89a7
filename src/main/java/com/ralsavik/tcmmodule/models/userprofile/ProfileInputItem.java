/*
 * One row of a profile editing list: either a section header holding a title string, or an input
 * row that wraps a ProfileTerm. The row's view type is chosen once, in the constructor, from the
 * term's Title, and cannot change afterwards. ProfileSetter builds ordered lists of these rows.
 * Title and hint text are stored separately from the wrapped term.
 */
package com.ralsavik.tcmmodule.models.userprofile;

public class ProfileInputItem {
    private String titleStr;
    private String inputHintStr;
    public int sectionPosition;
    public int listPosition;    // item position in the list
    /**
     * Final and set only by the constructors, so a row keeps one widget kind for its whole life.
     */
    final public ViewType viewType;

    /**
     * Null for section rows, so callers must check for null before using the term.
     */
    private ProfileTerm profileTerm;

    /**
     * The title starts empty and the input hint stays null until its setters are called.
     */
    public ProfileInputItem(ProfileTerm item) {
        this.viewType = getViewType(item);
        profileTerm = item;
        titleStr = "";
    }

    /**
     * A section row has no term, and its view type is always Section.
     */
    public ProfileInputItem(String title) {
        this.viewType = ViewType.Section;
        profileTerm = null;
        this.titleStr = title;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public void setInputHintStr(String inputHintStr) {
        this.inputHintStr = inputHintStr;
    }

    public String getTitle() {
        return titleStr;
    }

    public String getInputHint() {
        return inputHintStr;
    }

    /**
     * Translate Title key to Type
     */
    private ViewType getViewType(ProfileTerm item) {
        // A null term, or any Title not listed in the switch, gets ViewType.None. For example, a
        // Residence term gets Spinner and a DoB term gets Text_Date.
        if(item!=null) {
            ProfileTerm.Title titleEnum = item.getTitle();

            switch (titleEnum) {
                case Residence:
                case Height:
                case Weight:
                    return ViewType.Spinner;
                case Name:
                case Address:
                case Phone:
                case Mail:
                    return ViewType.Text;
                case DoB:
                    return ViewType.Text_Date;
                case Occupation:
                case Occ_Property:
                case Education:
                case SportDays:
                case SportTime:
                case SleepTime:
                case WakeupTime:
                    return ViewType.Text_Dlg;
                case Sex:
                    return ViewType.RadioBtn_Sex;
                case Food_Allergy:
                case General_Allergy:
                case Chronic_Illness:
                    return ViewType.RadioBtn_Symptom;
                case Marriage:
                    return ViewType.RadioBtn_Marriage;
            }
        }
        return ViewType.None;
    }

    /**
     * Set profileTerm when value is changed.
     */
    public boolean setProfileTermValue(ProfileTerm item) {
        // Only a term with the same Title is accepted. Only its value is copied, and the stored
        // term object stays the same.
        if( this.profileTerm.getTitle() == item.getTitle() ) {
            this.profileTerm.setValue(item.getValue());
            return(true);
        }
        return(false);
    }

    public ProfileTerm getProfileTerm() {
        return profileTerm;
    }

    @Override
    public String toString() {
        // A header row has no term, so it prints a fixed text instead.
        if (profileTerm != null)
            return profileTerm.toString();
        return ("This is a section");
    }

    public enum ViewType {
        None,
        Section,    // Header of section
        Text,
        Text_Date,
        Text_Time,      // not implemented
        Text_Dlg,
        RadioBtn_Symptom,
        RadioBtn_Sex,
        RadioBtn_Marriage,
        Spinner,
    }
}
