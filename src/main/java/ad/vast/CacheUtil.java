/*
 * Static helpers for downloaded media files. They turn a name into one file name, record each
 * cached name in a private preference string, and later delete every recorded file from the app's
 * files directory and clear the record.
 */
package ad.vast;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class CacheUtil {
	
	/**
	 * Spaces and both slash kinds become underscores, and a bare "." or ".." becomes "_" or "__";
	 * for example "a b/c" becomes "a_b_c".
	 */
	public static String sanitizeFileName(String fileName) {
		String name = fileName.replace(' ', '_')
				.replace('/', '_')
				.replace('\\', '_')
				.replace(File.separatorChar, '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}
	
	public static void recordCachedFile(Context c, String fileName) {
	    SharedPreferences preferences = c.getSharedPreferences("ATG_PREFS", Context.MODE_PRIVATE);
	    String entry = preferences.getString("filenames", "");
	    // Names are joined with a leading space, e.g. an empty entry plus "v.mp4" gives " v.mp4",
	    // and deleteCachedFiles splits on that space.
	    entry = entry + " " + fileName;
	    preferences.edit().putString("filenames", entry).commit();
	}
	
	public static void deleteCachedFiles(Context c) {
	    SharedPreferences preferences = c.getSharedPreferences("ATG_PREFS", Context.MODE_PRIVATE);
	    String entry = preferences.getString("filenames", "");
	    // Each recorded name is deleted relative to the files directory; afterwards the whole
	    // record is removed.
	    for (String fileName : entry.split(" ")) {
	    	File file = new File(c.getFilesDir(), fileName);
	    	file.delete();
	    }
	    preferences.edit().remove("filenames").commit();
	}
	
}
