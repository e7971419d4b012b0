package app.core;

import android.os.Build;

/**
 * The name of this device as the user set it in the preferences: new items take it as their
 * tag. Without a setting, the device model stands in.
 */
public final class ThemeAttrs {

    public static String localName;

    private ThemeAttrs() {
    }

    public static String getLocalName() {
        String name = localName;
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }
}
