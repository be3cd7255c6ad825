package im.zego.realtimetranslation.util;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
public final class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
