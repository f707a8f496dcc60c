package com.telnetro.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers.
 */
public class FileUtils {
	
	/**
	 * Writes the contents, UTF-8 encoded, to a file of that name in the root of the external
	 * storage, where other apps can read it. An existing file is overwritten.
	 * 
	 * @param context
	 * @param contents
	 * @param fileName
	 * @return File, or null when no external storage is mounted or writing fails
	 */
	public static File writeToExternalStorage(Context context, String contents, String fileName) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.e("telnetro", "No external storage device found");
			return null;
		}
		
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(contents);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			Log.e("telnetro", "Could not write " + file + ": " + e);
			return null;
		}
		
		return file;
	}
}
