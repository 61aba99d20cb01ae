/*
 * Writes tagged log lines to Logcat, to a dated file on external storage, or to both. TagLogger
 * instances made by getLogger pass their messages to the single shared instance. Messages are
 * dropped unless enabled is true and the level is at most maxLevel. The file is opened the first
 * time a message reaches it.
 */
package com.rallelix.android.weathes.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	/**
	 * The single instance that every TagLogger writes to.
	 */
	static FileLogger instance= new FileLogger("example_weather");

	private static boolean fileOutput= false; 
	private static boolean logcatOutput= false;
	public static boolean enabled= false;
	/**
	 * Messages with a level number above this are dropped; at 5 all six levels pass.
	 */
	private static int    maxLevel=5; // VERBOSE

	// Log message levels, each an index into levelNames
	
	public static final int ERROR=0;

	public static final int INTEREST=1;

	public static final int WARNING=2;

	public static final int INFO=3;

	public static final int DEBUG=4;

	public static final int VERBOSE=5;

	/**
	 * Shared by all log calls; it is used inside the synchronized log method.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private static final String[] levelNames= new String[] {
		"ERROR",
		"INTEREST",
		"WARNING",
		"INFO",
		"DEBUG",
		"VERBOSE"
	};
	
	private PrintWriter out;
	/**
	 * Reused for each message, which is one reason log is synchronized.
	 */
	private StringBuilder builder= new StringBuilder();
	private String fileName;
	private boolean fileOpened= false;

	private FileLogger(String fileName) {
		setFileName(fileName);
	}
	
	/**
	 * The name is set only when external storage is mounted and file output is on; a null name
	 * becomes "log".
	 */
	private void setFileName(String fileName) {
		if (isExternalStorageMounted() && fileOutput) {
			this.fileName= fileName!=null ? fileName : "log";
		}
	}
	
	/**
	 * Replaces fileName with the full path <storage dir>/<name>_<yyyy-MM-dd>.log and appends if
	 * that file exists. If the open fails, fileOutput is turned off and out stays null, so
	 * writeToFile does nothing.
	 */
	private void openFile() {
		File dir= Environment.getExternalStorageDirectory();
		if (dir.canWrite()) {
			fileName= new StringBuilder(dir.getPath())
				.append("/")
				.append(fileName)
				.append("_")
				.append(new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(System.currentTimeMillis())))
				.append(".log")
				.toString();

			try {
				boolean append= new File(fileName).exists();
				FileWriter fs= new FileWriter(fileName, append);
				out= new PrintWriter(fs);
			} catch(IOException e) {
				fileOutput= false;
				Log.e("FILE_LOGGER", ""+e.getMessage(),e);
				return;
			}
		} else {
			fileOutput= false;
			Log.e("FILE_LOGGER", "External storage can't be written!");
		}
		Log.d("FileLogger", "FileLogger setup finished");
	}

	public static TagLogger getLogger(String tag) {
		return new TagLogger(tag);
	}

	final synchronized void log(int level, String tag, String message, Throwable t) {
		
		// For example, DEBUG (4) passes when maxLevel is 5 and is dropped when maxLevel is 3.
		if (level > maxLevel || !enabled) return;

		builder.delete(0, builder.length());
		builder
			.append(timestampFormat.format(new Date(System.currentTimeMillis())))
			.append(" - ")
			.append(levelNames[level])
			.append(" - ")
			.append(tag)
			.append(" - ")
			.append(message)
			.append("\r\n");
		String text= builder.toString();
		if (fileOutput) {
			if (!fileOpened) {
				// Set before openFile runs, so a failed open is not retried on later messages.
				fileOpened= true;
				openFile();
			}
			writeToFile(text, t);
		}
		if (logcatOutput) {
			logToLogcat(level, tag, text, t);
		}
	}

	/**
	 * ERROR and INTEREST both go to Log.e; a level outside 0 to 5 logs an error naming that level.
	 */
	private void logToLogcat(int level, String tag, String message, Throwable t) {
		switch (level) {
		case ERROR:
		case INTEREST:
			if (t==null) {
				Log.e(tag, message);
			} else {
				Log.e(tag, message,t);
			}
			break;
		case WARNING:
			if (t==null) {
				Log.w(tag, message);
			} else {
				Log.w(tag, message,t);
			}
			break;
		case INFO:
			if (t==null) {
				Log.i(tag, message);
			} else {
				Log.i(tag, message,t);
			}
			break;
		case DEBUG:
			if (t==null) {
				Log.d(tag, message);
			} else {
				Log.d(tag, message,t);
			}
			break;
		case VERBOSE:
			if (t==null) {
				Log.v(tag, message);
			} else {
				Log.v(tag, message,t);
			}
			break;
		default:
			Log.e("FileLogger",
				"Unknown log level: " + level);
			break;
		}
	}

	private void writeToFile(String text, Throwable t) {
		if (out != null) {
			out.append(text);
			if (t != null) {
				t.printStackTrace(out);
			}
			// Flushes after every message, so lines are on disk even if the process ends without
			// closing.
			out.flush();
		}
	}

	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
