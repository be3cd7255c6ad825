package im.zego.realtimetranslation.util;

import android.app.Application;

/**
 * Finds the process's Application without a Context being handed in.
 */
public final class AppUtils {
    public static Application getCurrentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Logger.error("AppUtils", "[getCurrentApplication] " + e);
            return null;
        }
    }
}
