/*
 * Returns a raw resource's content as a string. On any exception it prints the stack trace and
 * returns the empty string.
 */
package com.rallelix.android.weathes.util;

import android.content.Context;

import java.io.InputStream;

public class ResourceReader {

	public static String readRawResource(int resId, Context context) {
		String data= "";
		try {
			InputStream in= context.getResources().openRawResource(resId);
			data= StreamReader.readStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
