/*
 * Singleton that builds the ordered list of ProfileInputItems shown on the profile editing
 * screens. It can build the necessary list, the health list with optional section headers, or the
 * full four-section list. Sections go in at most once and only in rising order, tracked by
 * iCurrentSection. loadFromProfileList copies stored values into the rows by title, and
 * checkRequiredFields finds the first empty required row. getProfileList turns the non-empty terms
 * back into the shared ProfileList singleton.
 */
package com.ralsavik.tcmmodule.models.userprofile;

import java.util.ArrayList;

public class ProfileSetter {
    /**
     * VALUE_MALE and VALUE_MARRIED are both "M"; they are read in the context of the Sex term or
     * the Marriage term respectively.
     */
    public static final String  VALUE_MALE = "M",
                                VALUE_FEMALE="F",
                                VALUE_MARRIED="M",
                                VALUE_UNMARRIED = "S",
                                VALUE_OTHER="O";

    private static ProfileSetter uniqueInstance = null;

    private ArrayList<ProfileInputItem> profileItems;

    /**
     * Highest section number added since the last reset, with 0 meaning none. addSectionN only
     * adds its section while this value is below N.
     */
    private int iCurrentSection;

    private ProfileSetter() {
        reset();
    }

    public static ProfileSetter getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new ProfileSetter();
        }
        return uniqueInstance;
    }

    public void reset() {
        profileItems = new ArrayList<ProfileInputItem>();
        iCurrentSection = 0;
    }

    /**
     * Only non-empty values are copied, each into the first row with the same title. The return
     * value counts copied values, so it is 0 when the rows have not been built yet.
     */
    public int loadFromProfileList(ProfileList profList) {
        int counter = 0;
        for(ProfileTerm item : profList.getTermList()) {
            if (item.getValue().length()>0) {
                for(ProfileInputItem iItem:profileItems){
                    if( item.isSameTitle(iItem.getProfileTerm()) ){
                        iItem.getProfileTerm().setValue(item.getValue());
                        counter++;
                        break;
                    }
                }
            }
        }
        return(counter);
    }

    public ArrayList<ProfileInputItem> getItemList() {
        return(profileItems);
    }

    /**
     * Returns null for a section header row. The position must be within getItemList.
     */
    public ProfileTerm getTerm(int position){
        return(profileItems.get(position).getProfileTerm());
    }

    /**
     * Header rows are skipped because they have no term.
     */
    public ProfileTerm getTermByName(ProfileTerm.Title name){
        for(ProfileInputItem item:profileItems) {
            if (item.getProfileTerm() != null && item.getProfileTerm().getTitle() == name) {
                return (item.getProfileTerm());
            }
        }
        return (null);
    }

    /**
     * Resets first, then adds six input rows with no section header.
     */
    public void setNecessaryList(String title) {
        reset();
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Name)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Sex)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.DoB)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Height)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Weight)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Residence)));

        addItems(list);
    }

    /**
     * A header is added only when titles has an entry for it. For example, with two titles,
     * headers appear before SportDays and before SleepTime, and the allergy and illness rows
     * follow with no header.
     */
    public void setHealthInfoList(String[] titles) {
        reset();
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        if (titles.length > 0) {
            list.add(new ProfileInputItem(titles[0]));
        }
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SportDays)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SportTime)));
        if (titles.length > 1) {
            list.add(new ProfileInputItem(titles[1]));
        }
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SleepTime)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.WakeupTime)));
        if (titles.length > 2) {
            list.add(new ProfileInputItem(titles[2]));
        }
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Food_Allergy)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.General_Allergy)));
        if (titles.length > 3) {
            list.add(new ProfileInputItem(titles[3]));
        }
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Chronic_Illness)));


        addItems(list);
    }

    /**
     * With fewer than four titles nothing is added. There is no reset, so sections already added
     * are skipped by their guards and any rows already built stay in front.
     */
    public void setFullList(String[] titles) {
        if(titles.length>=4) {
            addSection1(titles[0]);
            addSection2(titles[1]);
            addSection3(titles[2]);
            addSection4(titles[3]);
        }
    }

    /**
     * Returns how many rows were added, not the new total size.
     */
    public int addItems(ArrayList<ProfileInputItem> list) {
        int position = list.size();
        profileItems.addAll(list);
        return(position);
    }

    public ArrayList<ProfileInputItem> getSection1(String title) {
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        list.add(new ProfileInputItem(title));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Name)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Sex)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.DoB)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Height)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Weight)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Marriage)));
        return (list);
    }

    /**
     * When section 1 or a later one was already added, nothing is added and the current total size
     * is returned instead of a count.
     */
    public int addSection1(String title) {
        if (iCurrentSection<1) {
            iCurrentSection = 1;
            return(addItems(getSection1(title)));
        }
        return profileItems.size();
    }

    public ArrayList<ProfileInputItem> getSection2(String title) {
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        list.add(new ProfileInputItem(title));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Residence)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Address)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Phone)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Mail)));
        return (list);
    }

    public int addSection2(String title) {
        if (iCurrentSection<2) {
            iCurrentSection = 2;
            return addItems(getSection2(title));
        }
        return profileItems.size();
    }

    public ArrayList<ProfileInputItem> getSection3(String title) {
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        list.add(new ProfileInputItem(title));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SleepTime)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.WakeupTime)));

        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Food_Allergy)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SportDays)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.SportTime)));

        return (list);
    }

    public int addSection3(String title) {
        if (iCurrentSection<3) {
            iCurrentSection = 3;
            return addItems(getSection3(title));
        }
        return profileItems.size();
    }

    public ArrayList<ProfileInputItem> getSection4(String title) {
        ArrayList<ProfileInputItem> list = new ArrayList<ProfileInputItem>();
        list.add(new ProfileInputItem(title));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Education)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Occupation)));
        list.add(new ProfileInputItem(new ProfileTerm(ProfileTerm.Title.Occ_Property)));
        return (list);
    }

    public int addSection4(String title) {
        if (iCurrentSection<4) {
            iCurrentSection = 4;
            return addItems(getSection4(title));
        }
        return profileItems.size();
    }

    /**
     * Check if required fields are filled (String length!=0)
     * @param requiredFlag
     * @return -1 when complete, other values as item index when incomplete
     */
    public int checkRequiredFields(int requiredFlag) {
        int iCounter = 0;
        for(ProfileInputItem item : profileItems) {
            ProfileTerm term = item.getProfileTerm();
            if( term!=null && term.isRequired(requiredFlag) ){
                if(term.getValue().length()==0){
                    return(iCounter);
                }
            }
            iCounter++;
        }

        return(-1);
    }

    /**
     * Collects the row terms themselves, not copies, so changing them also changes the rows.
     */
    public ArrayList<ProfileTerm> getProfileTerms() {
        ArrayList<ProfileTerm> terms = new ArrayList<ProfileTerm>();
        for(ProfileInputItem item : profileItems) {
            ProfileTerm term = item.getProfileTerm();
            if (term!=null && term.getValue() != "") {
                terms.add(term);
            }
        }

        return(terms);
    }

    /**
     * Get profile list
     * @param useTermsAsIs If true, the terms are used as they are;
     *                     otherwise they are completed into a full ProfileList.
     */
    public ProfileList getProfileList(boolean useTermsAsIs) {
        ArrayList<ProfileTerm> terms = new ArrayList<ProfileTerm>();
        for(ProfileInputItem item : profileItems) {
            ProfileTerm term = item.getProfileTerm();
            if (term!=null && term.getValue() != "") {
                terms.add(term);
            }
        }
        ProfileList prof = ProfileList.getInstance();
        prof.reset();
        if(!useTermsAsIs)
            prof.createCompleteListFromList(terms);
        else
            prof.setTermList(terms);

        return(prof);
    }

}
