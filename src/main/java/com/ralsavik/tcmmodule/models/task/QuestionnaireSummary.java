/*
 * Holds one question's summary: a type, two text parts, the percentage each answer term received,
 * and the user's own answer.
 */
package com.ralsavik.tcmmodule.models.task;

public class QuestionnaireSummary {

    /**
     * Its fields stay mutable, unlike the summary's own final fields.
     */
    public static class AnswerStatistics {
        public String term;
        public int percent;

        public AnswerStatistics(String term, int percent) {
            this.term = term;
            this.percent = percent;
        }
    }

    public final int type;
    public final String part1;
    public final String part2;
    public final AnswerStatistics[] answers;
    public final String myAnswer;

    public QuestionnaireSummary(int type, String part1, String part2, AnswerStatistics[] answers, String myAnswer) {
        this.type = type;
        this.part1 = part1;
        this.part2 = part2;
        this.answers = answers;
        this.myAnswer = myAnswer;
    }

}
