package app.core;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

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

    /**
     * The installed apps of this family whose data folders this app may show: one entry for each
     * package whose data folder exists on the device.
     */
    public static final class SiblingApps {
        private static final String[][] PACKAGES = {
                {"com.JalnoVo.Video", "Parole"},
                {"com.JalnoVo.Parole.Solo", "Parole Solo"},
                {"com.JalnoVo.Parole.Plugin.File", "Parole File"},
        };

        public static final class SiblingApp {
            public final String label;
            public final String dataDir;

            public SiblingApp(String label, String dataDir) {
                this.label = label;
                this.dataDir = dataDir;
            }
        }

        private SiblingApps() {
        }

        public static ArrayList<SiblingApp> getSiblings() {
            ArrayList<SiblingApp> result = new ArrayList<>();
            File root = new File(Environment.getDataDirectory(), "data");
            for (String[] app : PACKAGES) {
                File dir = new File(root, app[0]);
                if (dir.isDirectory())
                    result.add(new SiblingApp(app[1], dir.getAbsolutePath()));
            }
            return result;
        }
    }
}
