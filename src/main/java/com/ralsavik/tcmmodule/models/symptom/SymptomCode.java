/*
 * Pairs a Body with a constant of a per-part symptom enum and a toggleable selection flag, and
 * renders the pair as a display name and a four-digit hex code.
 */
package com.ralsavik.tcmmodule.models.symptom;

public class SymptomCode<SymptomType extends Enum> {

    protected Body body;
    private SymptomType symptomType;
    private boolean isSelected;
    public final static String STRINGRESOURCE_TAG ="symptom_";

    public SymptomCode(Body body,SymptomType type){
        this.setBody(body);
        this.symptomType =type;
    }

    public void setBody(Body body){
        this.body = body;
    }

    public void setIsSelected(boolean bo){isSelected = bo;}

    public void toggleSelected(){isSelected = !isSelected;}

    public boolean isSelected(){return isSelected;}

    public int getTypeCode(){return symptomType.ordinal();}

    public String getTypeName(){return symptomType.name();}

    public String getName(){
        return body.getPartName()+":"+getTypeName();
    }

    /**
     * Two hex digits for the body ordinal, then two for the type ordinal: SPIRIT (ordinal 1) with
     * a type of ordinal 2 gives "0102".
     */
    public String getSymptomCode(){return String.format("%02X", body.getBodyCode())+String.format("%02X",getTypeCode());}
}
