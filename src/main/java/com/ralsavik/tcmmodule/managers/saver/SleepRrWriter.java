/*
 * Writes a SleepRecord to a ".bin" file using Java object serialization, in a directory derived
 * from the app's files directory, and reports success as a boolean.
 */
package com.ralsavik.tcmmodule.managers.saver;

import android.content.Context;

import com.ralsavik.at202.control.SleepRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * 將SleepRecord以序列化物件(Object)寫入檔案。
 */
public class SleepRrWriter {

    /**
     * Returns false for a null record before touching the file system; any exception while
     * creating or writing the file is printed and also yields false.
     */
    public static boolean writeSleepRr(Context context, String filename, SleepRecord sleepRecord) {
        filename += ".bin";
        FileOutputStream fr;
        ObjectOutputStream os;
        if (sleepRecord == null) return false;
        boolean recordSuccess = false;
        try {
            File filesFolder = new File(context.getFilesDir() + "SleepRr");
            filesFolder.mkdirs();
            File myFile = new File(filesFolder, filename);
            fr = new FileOutputStream(myFile);
            os = new ObjectOutputStream(fr);
            // SleepRecord and everything it references must be Serializable, or writeObject throws
            // and the method returns false.
            os.writeObject(sleepRecord);
            os.close();
            fr.close();
            recordSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordSuccess;
    }
}
