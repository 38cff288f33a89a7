/*
 * Response carrying the statistics content for a lab page.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.task.TaskStatistics;

public class RespTaskStatistics extends ResponseBasic {

    public final TaskStatistics lab_page_content;

    public RespTaskStatistics(int errcode, String respmsg, TaskStatistics lab_page_content) {
        super(errcode, respmsg);
        this.lab_page_content = lab_page_content;
    }

    @Override
    public String toString() {
        // Null content is tolerated: the text form then falls back to just the status code and
        // message, without the trailing newline.
        if(lab_page_content != null) {
            return super.toString() + "\n" + lab_page_content.toString();
        }
        else{
            return super.toString();
        }
    }
}
