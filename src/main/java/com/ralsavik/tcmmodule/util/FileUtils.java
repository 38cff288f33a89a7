/*
 * Reads and writes files in the app's private storage through Context, appends text to files under
 * the external storage directory, and downloads a URL into a private file with OkHttp. Writers
 * open a stream, write and close it, and report failure by printing the stack trace; some also
 * return false. Readers return an empty string, an empty list or null when a file cannot be read.
 * readTextFile hands its opened stream to readStreamToString, which closes it. deleteFileIfExists
 * relies on hasFileContent, so an existing but empty file is kept.
 */
package com.ralsavik.tcmmodule.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
	/**
	 * 將檔案以字串寫入
	 * 
	 * @param context
	 *            ApplicatioContext
	 * @param path
	 *            檔案名稱
	 * @param data
	 *            要寫入的資料
	 */
	public static void writeTextFile(Context context, String path, String data)
	{
		try
		{
			// Null data writes an empty file; MODE_PRIVATE replaces any earlier content rather
			// than appending.
			String text = data != null ? data : "";
			FileOutputStream fos = context.openFileOutput(path,
					Context.MODE_PRIVATE);
			// getBytes() encodes with the platform default charset, which matches the
			// default-charset decoding in readStreamToString.
			fos.write(text.getBytes());
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 寫物件至內部儲存區
	 * 
	 * @param context
	 * @param path
	 * @param data
	 * @return
	 */
	public static boolean writeSerializable(Context context, String path,
			Serializable data)
	{
		if (data == null)
		{
			// A null object is reported as a failure, and the file is not touched.
			return false;
		}
		try
		{
			FileOutputStream openFileOutput = context.openFileOutput(path,
					Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					openFileOutput);
			objectOutputStream.writeObject(data);
			// Closing the object stream flushes the serialized bytes to the file stream beneath
			// it.
			objectOutputStream.close();
			openFileOutput.close();
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Write bytes to internel memory
	 * 
	 * @param context
	 * @param data
	 * @param path
	 * @return
	 */
	public static boolean writeBytes(Context context, byte[] data, String path)
	{
		// Null or empty data returns false and leaves any existing file unchanged.
		if (data == null || data.length == 0)
			return false;
		try
		{
			FileOutputStream fos = context.openFileOutput(path,
					Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 將字串附加寫入檔案
	 * @param context ApplicatioContext
	 * @param path 檔案名稱
	 * @param data 要寫入的資料
	 */
	public static void writeTextFileShared(Context context, String path,
			String data)
	{
		try
		{
			String text = data != null ? data : "";
			// MODE_APPEND adds to the end of the file and creates the file if it is absent.
			FileOutputStream fos = context.openFileOutput(path,
					Context.MODE_APPEND);
			fos.write(text.getBytes());
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    public static void appendToExternalFile(String subfolderName, String fileName, String content)
    {
        if( content == null )
            return;

        // subfolderName is joined directly to the external root path, so it needs its own leading
        // separator; for example, "/logs" gives ".../logs".
        File exSdDir = Environment.getExternalStorageDirectory();
        String path  = exSdDir.getAbsolutePath() + subfolderName;
        File subfolder = new File(path);
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream throws
        // and the error is only printed.
        subfolder.mkdirs();
        File f = new File(subfolder, fileName);
        try
        {
            // The true flag opens the file in append mode, and the writer encodes with the default
            // charset.
            FileOutputStream fos = new FileOutputStream(f, true);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(content);
            writer.close();
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
	 * Append Text to External Path File
	 * @param subfolderName
	 * @param fileName
	 * @param content
	 * @return
	 */
	public static boolean appendTextToExternalFile(String subfolderName, String fileName, String content)
	{

		// Unlike appendToExternalFile, an empty string also returns false here, and true is
		// returned only after both streams close.
		if( content == null || content.length() == 0)
		{
			return false;
		}

		File exSdDir = Environment.getExternalStorageDirectory();
		String path  = exSdDir.getAbsolutePath() + subfolderName;
		File subfolder = new File(path);
		subfolder.mkdirs();
		File f = new File(subfolder, fileName);
		try
		{
			FileOutputStream fos = new FileOutputStream(f, true);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.append(content);
			writer.close();
			fos.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


    /**
	 * 判斷檔案是否存在且有內容
	 * 
	 * @param context
	 * @param fileName
	 * @return true if success
	 */
	public static boolean hasFileContent(Context context, String fileName)
	{
		try
		{
			FileInputStream in = context.openFileInput(fileName);
			// available() counts the bytes readable without blocking and serves as the non-empty
			// test; a missing file throws and gives false.
			return in.available() > 0;
		} catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * 下載檔案
	 */
	public static int downloadFile(Context context, String url, String fileName)
	{
		try
		{
			// execute() runs the request synchronously, so Android requires this to be called off
			// the main thread; each call builds a new OkHttpClient.
			Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
			if (!response.isSuccessful())
			{
				// The body is closed on an error status so that its connection is released.
				response.body().close();
				Logger.logDebug("Download Failed");
				return -1;
			}
			InputStream bis = response.body().byteStream();
			OutputStream fsx = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Data is copied in 10 KB chunks, writing only the count bytes filled by each read
			// until read returns -1.
			byte[] buffer = new byte[10 * 1024];
			int count = 0;
			while ((count = bis.read(buffer)) != -1)
			{
				fsx.write(buffer, 0, count);
			}
			bis.close();
			fsx.close();
			Logger.logDebug("Download OK");
			// Returns 0 on success and -1 on an error status or any exception. A failed transfer can leave a partly
			// written file.
			return 0;
		} catch (Exception e)
		{
			Logger.logDebug("Download Failed");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 讀取檔案為文字
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readTextFile(Context context, String fileName)
	{
		// The empty default makes a missing file return "" silently; other failures print and also
		// return "", while an IO error inside readStreamToString yields null.
		String retStr = "";
		try
		{
			FileInputStream fis = context.openFileInput(fileName);
			retStr = readStreamToString(fis);
		} catch (FileNotFoundException e)
		{
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Delete file if exist in context.fileList
	 * 
	 * @param context
	 * @param fileName
	 */
	public static void deleteFileIfExists(Context context, String fileName)
	{
		// A file that exists but is empty fails the hasFileContent test and is not deleted.
		if (hasFileContent(context, fileName))
			context.deleteFile(fileName);
	}

	/**
	 * 取得檔案的每行文字
	 * 
	 * @param file
	 * @param deleteAfterRead
	 *            如為true，讀完後會將此檔案刪除
	 * @return
	 */
	public static List<String> readLines(File file, boolean deleteAfterRead)
	{
		List<String> res = new ArrayList<String>();

		try
		{
			// Lines are trimmed. Deletion happens only after a full read, so a read error keeps
			// the file and returns the lines gathered so far.
			FileInputStream fis = new FileInputStream(file);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fis));

			String s = null;
			while ((s = buf.readLine()) != null)
			{
				res.add(s.trim());
			}
			buf.close();
			fis.close();
			if (deleteAfterRead)
			{
				file.delete();
			}

		} catch (FileNotFoundException e)
		{
			Log.e("", e.getMessage());
		} catch (IOException e)
		{
			Log.e("", e.getMessage());
		}

		return res;
	}

	/**
	 * 將Stream inline轉成String
	 * 
	 * @param result
	 * @return
	 */
	private static String readStreamToString(FileInputStream result)
	{
		try
		{
			// The whole stream is buffered in memory using 512-byte reads, then decoded with the
			// default charset by toString().
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int readCount = 0;
			while ((readCount = result.read(buffer)) != -1)
			{
				outs.write(buffer, 0, readCount);
			}
			// close stream
			outs.close();
			// This closes the caller's stream, so the caller must not reuse it.
			result.close();

			return outs.toString();
		} catch (IOException e)
		{
			Log.i("FileTest", e.getMessage());
		}
		return null;
	}

	/**
	 * 讀取檔案為Bitmap
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static Bitmap readBitmap(Context context, String fileName)
	{
		Bitmap b = null;
		try
		{
			FileInputStream fis = context.openFileInput(fileName);
			// decodeStream gives null when the data is not a decodable image; a missing file is
			// caught and also gives null.
			b = BitmapFactory.decodeStream(fis);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return b;
	}
}
