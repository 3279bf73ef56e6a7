/*
 * Reads and writes text files in the app's private storage as UTF-8, opening each through the
 * Context and closing it with try-with-resources.
 */
package com.jy9191.clearcondition;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesUtil {

	/** The text of the app's private file; throws when it is missing. */
	public static String readFiles(Context context, String name) throws Exception {
		try (InputStream in = context.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1, so a file of any size is read
			// whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	public static void writeFiles(Context context, String name, String content, int mode) throws Exception {
		try (OutputStream out = context.openFileOutput(name, mode)) {
			out.write(content.getBytes("UTF-8"));
		}
	}
}
