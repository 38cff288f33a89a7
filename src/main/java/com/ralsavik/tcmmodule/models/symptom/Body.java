/*
 * Wraps one body-part enum value and converts between that value, its constant name and its
 * ordinal, which serves as the numeric body-part code. Static lookups by name or code fall back to
 * UNKNOW. The instance getters return an empty name or -1 when no part is set.
 */
package com.ralsavik.tcmmodule.models.symptom;

public class Body{

    private Part part;
    public static final String BODYPART_EXTRA_TAG = "BODYPART";
    public static final String BODY_STRINGRESOURCE_TAG = "bodypart_";
    public static final String CUSTOM_STRINGRESOURCE_TAG = "bodypart_custom";

    public Body(Part part){
        this.setPart(part);
    }

    //unknow shall listed at the first element
    public enum Part{
        /**
         * Ordinals are the body codes, so UNKNOW is 0 and DEFECATION is 26. Inserting or
         * reordering constants changes every code derived from them.
         */
        UNKNOW,SPIRIT, WHOLEBODY, HEAD, EYES, EARS, NOSE,
        MOUTH, THROAT, FRONTNECK, BACKNECK, CHEST, HEART,
        BELLY, BACK, WAIST, SHOULDER, UPARM, ELBOW,
        FRONTARM, HANDS, HIP, THIGH, KNEES, CALF,
        FEET, DEFECATION
    };

    public void setPart(Part part){
        this.part = part;
    }

    public Part getPart(){
        return part;
    }

    public static Part getBodyPartByName(String partName){
        for(Part part:Part.values()){
            // partName must be non-null, and matching is exact and case-sensitive.
            if(partName.equals(part.name())){
                return part;
            }
        }
        return Part.UNKNOW;
    }

    public static Part getBodyPartByCode(int code){
        for(Part part:Part.values()){
            if(code == part.ordinal()){
                return part;
            }
        }
        return Part.UNKNOW;
    }

    public String getPartName(){
        String name="";
        if(part!=null){
            name = part.name();
        }
        return name;
    }

    public int getBodyCode(){
        int code=-1;
        if(part!=null){
            code = part.ordinal();
        }
        return code;
    }

    /**
     * Unlike getBodyCode, an unmatched name yields 0, the UNKNOW ordinal, rather than -1.
     */
    public static int getBodyPartCodeByName(String partName){
        for(Part part: Part.values()){
            if(partName.equals(part.name())){
                return part.ordinal();
            }
        }
        return 0;
    }

    public static String[] getBodyPartStringArray(){
        int i=0;
        String[] bodyPartes = new String[Part.values().length];
        for(Part part:Part.values()){
            bodyPartes[i] = part.name();
            i++;
        }
        return bodyPartes;
    }
}
