package app.core.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

/** Reading media metadata from a URI with the platform's retriever. */
public class MediaSupport {

    /** The retriever reads network URIs with request headers from API 14 on. */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Points the retriever at uri; false when it refuses (unknown scheme, no such media). */
    public static boolean setDataSourceSafely(MediaMetadataRetriever retriever, Uri uri, Map<String, String> headers) {
        if (retriever == null || uri == null) return false;
        try {
            retriever.setDataSource(uri.toString(), headers);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
