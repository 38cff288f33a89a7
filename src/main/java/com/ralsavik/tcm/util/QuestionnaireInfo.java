/*
 * Plain holder for a questionnaire's part text, introduction and required time, filled by
 * QuestionnaireLoader.
 */
package com.ralsavik.tcm.util;

public class QuestionnaireInfo {
    public String part;
    public String introduction;
    public String requiredTime;
}
