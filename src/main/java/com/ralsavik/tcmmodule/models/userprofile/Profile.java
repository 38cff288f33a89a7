/*
 * Plain holder of a user's profile with one public string field per attribute. ProfileList turns
 * it into JSON with Gson. Each field name becomes a JSON key, and that key is matched against
 * ProfileTerm.Title constant names, so renaming a field changes which term it fills. toString
 * gives a one-line text form.
 */
package com.ralsavik.tcmmodule.models.userprofile;

public class Profile {
    public String Name;
    public String Sex;
    public String DoB;
    public String Address;
    public String Residence;
    public String Phone;
    public String Mail;
    public String Height;
    public String Weight;
    public String Marriage;
    public String WakeupTime;
    public String SleepTime;
    public String Energy;
    public String SportDays;
    public String SportTime;
    public String Food_Allergy;
    public String Med_Allergy;
    public String General_Allergy;
    public String Occ_Property;
    public String Education;
    public String Occupation;
    public String Chronic_Illness;

    @Override
    public String toString() {
        // Builds one comma-separated "Key:value" line in its own order, not the order the fields
        // are declared in. A field left null shows as the text "null" through string
        // concatenation.
        StringBuilder str = new StringBuilder();
        str.append("Name:"+Name);
        str.append(",Sex:"+Sex);
        str.append(",DoB"+DoB);
        str.append(",Address:"+Address);
        str.append(",Residence:"+Residence);
        str.append(",Height"+Height);
        str.append(",Weight:"+Weight);
        str.append(",Phone:"+Phone);
        str.append(",Mail:"+Mail);
        str.append(",Marriage:"+Marriage);
        str.append(",SleepTime:"+SleepTime);
        str.append(",WakeupTime:"+WakeupTime);
        str.append(",Energy:"+Energy);
        str.append(",SportDays:"+SportDays);
        str.append(",SportTime:"+SportTime);
        str.append(",Food_Allergy:"+Food_Allergy);
        str.append(",Med_Allergy:"+Med_Allergy);
        str.append(",General_Allergy:"+General_Allergy);
        str.append(",Education:"+Education);
        str.append(",Occupation:"+Occupation);
        str.append(",Occ_Property:"+Occ_Property);
        str.append(",Chronic_Illness:"+Chronic_Illness);
        return(str.toString());
    }
}
