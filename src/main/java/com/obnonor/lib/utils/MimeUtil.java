package com.obnonor.lib.utils;

import android.webkit.MimeTypeMap;

public class MimeUtil {
    /**
     * The MIME type for the file name's extension, e.g. "song.mp3" gives "audio/mpeg", or null
     * when the extension is unknown.
     */
    public static String getMimeTypeFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1)
            return null;
        String extension = filename.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isAudio(String mime) {
        return mime != null && mime.startsWith("audio/");
    }
}
