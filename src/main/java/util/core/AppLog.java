/*
 * Static wrappers over android.util.Log that pass on its return value. The warnWithListener
 * variants first hand the message to the shared listener when one is set, passing null for
 * whichever of message or throwable they were not given.
 */
package util.core;

import android.util.Log;

public class AppLog {

    public static LogListener listener;

    public static int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int infoWithThrowable(String tag, String msg, Throwable t) {
        return Log.i(tag, msg, t);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int warnWithThrowable(String tag, String msg, Throwable t) {
        return Log.w(tag, msg, t);
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int errorWithThrowable(String tag, String msg, Throwable t) {
        return Log.e(tag, msg, t);
    }

    public static int warn(String tag, Throwable t) {
        return Log.w(tag, t);
    }

    public static int warnWithListener(String tag, String msg, Throwable t) {
        // Reads listener once into a local, so a concurrent reset to null between the check and
        // the call cannot throw.
        LogListener current = listener;
        if (current != null) current.onLog(tag, msg, t);
        return Log.w(tag, msg, t);
    }

    public static int warnWithListener(String tag, String msg) {
        LogListener current = listener;
        if (current != null) current.onLog(tag, msg, null);
        return Log.w(tag, msg);
    }

    public static int warnWithListener(String tag, Throwable t) {
        LogListener current = listener;
        if (current != null) current.onLog(tag, null, t);
        return Log.w(tag, t);
    }

    public static int errorOnly(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public interface LogListener {
        void setEnabled(boolean enabled);
        void onLog(String tag, String msg, Throwable error);
    }
}
