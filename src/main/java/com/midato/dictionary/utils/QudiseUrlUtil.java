package com.midato.dictionary.utils;

import java.util.Locale;

public class QudiseUrlUtil {
    private static final String QUDISE_DIR = "qudise/";

    private QudiseUrlUtil() {
    }

    public static String toQudise(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        String result = url;
        int hostEnd = indexOfHostEnd(result);
        if (hostEnd > 0) {
            int insertIndex = hostEnd + 1;
            String left = result.substring(0, insertIndex);
            String right = result.substring(insertIndex);
            if (!right.startsWith(QUDISE_DIR)) {
                result = left + QUDISE_DIR + right;
            }
        }
        int queryIndex = result.indexOf('?');
        String path = queryIndex >= 0 ? result.substring(0, queryIndex) : result;
        String query = queryIndex >= 0 ? result.substring(queryIndex) : "";
        String pathLower = path.toLowerCase(Locale.US);
        if (pathLower.endsWith(".jpg")) {
            path = path.substring(0, path.length() - 4) + ".png";
        } else if (pathLower.endsWith(".jpeg")) {
            path = path.substring(0, path.length() - 5) + ".png";
        }
        return path + query;
    }

    /**
     * Returns the first slash after "://", or the first slash from index 0 when there is no
     * scheme; -1 or 0 means no insertion is made.
     */
    private static int indexOfHostEnd(String url) {
        int schemeIndex = url.indexOf("://");
        int searchFrom = schemeIndex >= 0 ? schemeIndex + 3 : 0;
        return url.indexOf('/', searchFrom);
    }
}
