/*
 * Holds the fields for one tutorial row: a title, an optional image resource id, the way text and
 * the hint text. It is set only by its constructors. An image id of -1 tells TutorialAdapter to
 * hide the row's image.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

public class TutorialItem {
    private String title;
    private int imageResId;
    private String way;
    private String hint;

    /**
     * For type 0-LIGHT_CODE
     */
    public TutorialItem(String title, int imageResId, String way, String hint) {
        this.title = title;
        this.imageResId = imageResId;
        this.way = way;
        this.hint = hint;
    }

    /**
     * For type 1-SOUND / 2-OTHER_SCENARIO
     */
    public TutorialItem(String title, String way, String hint) {
        this.title = title;
        // -1 is the marker for no image; TutorialAdapter.getView hides the image view when it sees
        // it.
        this.imageResId = -1;
        this.way = way;
        this.hint = hint;
    }


    public String getTitle() {
        return title;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getWay() {
        return way;
    }

    public String getHint() {
        return hint;
    }

}
