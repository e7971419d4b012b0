/*
 * Keeps typed settings both in the app's shared preferences file, named after the package, and in
 * saved-instance-state bundles. Each entry is an inner-class instance that adds itself to its
 * store's entries on construction; entries created after load are not read until the next load or
 * readFrom. attach finds the Application, load reads persistent entries and writes defaults back
 * for missing keys, and save writes them all. saveState and restoreState copy every entry,
 * persistent or not, to and from a Bundle, while each subclass supplies its own typed read, write,
 * save and restore steps.
 */
package com.JalnoVo.Android.Tools;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set of typed entries kept in the application's shared preferences and in instance-state bundles.<br>
 * Entries register themselves with the store on construction.
 */

public class PreferenceStore {


    /**
     * Class: DefaultSource<br>
     */

    public
    abstract class DefaultSource<T> {


        /**
         * Registers itself as the entry's default provider. From then on the entry's getDefault
         * calls provideDefault with the store's application, which is null before attach.
         */
        public DefaultSource(PreferenceEntry<T> e) {
            e.defaultSource = this;
        }

        /** Override for providing default at runtime. */
        protected abstract T provideDefault(Context context);


    } // end class: DefaultSource


    /**
     * Class: IntArrayEntry<br>
     */

    public
    class IntArrayEntry extends PreferenceEntry<int[]> {


        public
        IntArrayEntry(String key, boolean persistent, int[] defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, int[] ai) {
            bundle.putIntArray(key, ai);
        }

        /**
         * Arrays are stored as a length under key and one value per element under key followed by
         * its index. A length of -1 means null, and a missing key (read as -2) gives the passed
         * fallback. For example, {7, 9} under ids is stored as ids=2, ids0=7, ids1=9, and element
         * keys missing from the file read as 0.
         */
        @Override
        protected int[]
        readValue(SharedPreferences sharedpreferences, int[] ai) {
            int i = sharedpreferences.getInt(key, -2);
            if (i < -1) {
                return ai;
            }
            if (i == -1) {
                return null;
            }
            if (i == 0) {
                return new int[0];
            }
            int[] ai1 = new int[i];
            for (int j = 0; j < i; j++) {
                ai1[j] = sharedpreferences.getInt(key + j, 0);
            }

            return ai1;
        }

        @Override
        protected int[]
        restoreValue(Bundle bundle, int[] ai) {
            if (bundle.containsKey(key)) {
                return bundle.getIntArray(key);
            } else {
                return ai;
            }
        }

        /**
         * Writes the length marker first; -1 stands for null, and then no element keys are
         * written. Element keys left from an earlier, longer array stay in the file but are not
         * read, since only the stored length is used.
         */
        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, int[] ai) {
            if (ai == null) {
                editor.putInt(key, -1);
                return;
            }
            editor.putInt(key, ai.length);
            for (int i = 0; i < ai.length; i++) {
                editor.putInt(key + i, ai[i]);
            }

        }


    } // end class: IntArrayEntry


    /**
     * Class: StringListEntry<br>
     */

    public
    class StringListEntry extends PreferenceEntry<ArrayList<String>> {


        public
        StringListEntry(String key, boolean persistent, ArrayList<String> defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, ArrayList<String> arraylist) {
            bundle.putStringArrayList(key, arraylist);
        }

        @Override
        protected ArrayList<String>
        readValue(SharedPreferences sharedpreferences, ArrayList<String> arraylist) {
            // Uses the same length-prefixed layout as the array entries. A length of 0 skips the
            // loop and yields an empty list, and missing elements read as null.
            int i = sharedpreferences.getInt(key, -2);
            if (i < -1) {
                return arraylist;
            }
            if (i == -1) {
                return null;
            }
            ArrayList stringarraylist = new ArrayList();
            for (int j = 0; j < i; j++) {
                stringarraylist.add(sharedpreferences.getString(key + j, null));
            }

            return stringarraylist;
        }

        @Override
        protected ArrayList<String>
        restoreValue(Bundle bundle, ArrayList<String> arraylist) {
            if (bundle.containsKey(key)) {
                return bundle.getStringArrayList(key);
            } else {
                return arraylist;
            }
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, ArrayList<String> arraylist) {
            // A null list writes only the -1 marker.
            if (arraylist == null) {
                editor.putInt(key, -1);
                return;
            }
            int i = arraylist.size();
            editor.putInt(key, i);
            for (int j = 0; j < i; j++) {
                editor.putString(key + j, arraylist.get(j));
            }

        }


    } // end class: StringListEntry


    /**
     * Class: StringArrayEntry<br>
     */

    public
    class StringArrayEntry extends PreferenceEntry<String[]> {


        public
        StringArrayEntry(String key, boolean persistent, String[] defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, String[] as) {
            bundle.putStringArray(key, as);
        }

        @Override
        protected String[]
        readValue(SharedPreferences sharedpreferences, String[] as) {
            // Uses the same layout as IntArrayEntry, with missing elements read as null.
            int i = sharedpreferences.getInt(key, -2);
            if (i < -1) {
                return as;
            }
            if (i == -1) {
                return null;
            }
            if (i == 0) {
                return new String[0];
            }
            String as1[] = new String[i];
            for (int j = 0; j < i; j++) {
                as1[j] = sharedpreferences.getString(key + j, null);
            }

            return as1;
        }

        @Override
        protected String[]
        restoreValue(Bundle bundle, String[] as) {
            if (bundle.containsKey(key)) {
                return bundle.getStringArray(key);
            } else {
                return as;
            }
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, String[] as) {
            if (as == null) {
                editor.putInt(key, -1);
                return;
            }
            editor.putInt(key, as.length);
            for (int i = 0; i < as.length; i++) {
                editor.putString(key + i, as[i]);
            }

        }


    } // end class: StringArrayEntry


    /**
     * Class: PreferenceEntry<br>
     */

    public
    abstract class PreferenceEntry<T> {

        /**
         * Preference and bundle key; array and list entries also use it as the prefix of their
         * element keys.
         */
        public final String key;
        public final boolean persistent;
        /**
         * Fallback passed to readValue and restoreValue, and returned by getDefault when no
         * DefaultSource is set.
         */
        protected T defaultValue;
        protected T value;
        /**
         * Set by a DefaultSource constructor; when present it replaces defaultValue in getDefault.
         */
        DefaultSource<T> defaultSource;

        /**
         * Construct a new property entry.<br>
         *
         * @param s the string ID of the entry
         * @param f whether the entry is kept in the shared preferences
         * @param v the default value of the entry
         */

        protected
        PreferenceEntry(String s, boolean f, T v) {
            // value starts as the default. Adding the entry to entries here makes it part of every
            // later load, save and state call on the outer store.
            key = s;
            persistent = f;
            defaultValue = v;
            value = defaultValue;
            entries.add(this);
        }

        private T
        getDefault() {
            if (defaultSource != null) {
                return defaultSource.provideDefault(application);
            } else {
                return defaultValue;
            }
        }

        /**
         * A present key is restored through restoreValue, with the fixed defaultValue as fallback.
         * An absent key takes getDefault, so a DefaultSource is consulted only in that case.
         */
        void
        restoreFrom(Bundle bundle) {
            if (bundle.containsKey(key)) {
                value = restoreValue(bundle, defaultValue);
            } else {
                value = getDefault();
            }
        }

        boolean
        isPersistent() {
            return persistent;
        }

        public void
        resetToDefault() {
            setValue(getDefault());
        }

        void
        saveTo(Bundle bundle) {
            saveValue(bundle, value);
        }

        /**
         * Only replaces the value in memory; nothing is written until save or saveState.
         */
        public void
        setValue(T v) {
            if (value == v) {
                return;
            } else {
                value = v;
                return;
            }
        }

        /**
         * Returns true when the key was absent and the default was used, which tells load to write
         * it back. Non-persistent entries return false and keep their current value.
         */
        boolean
        loadFrom(SharedPreferences sharedpreferences) {
            if (!persistent) {
                return false;
            }
            boolean flag = sharedpreferences.contains(key);
            if (flag) {
                value = readValue(sharedpreferences, defaultValue);
            } else {
                value = getDefault();
            }
            return !flag;
        }

        /**
         * Writes nothing for non-persistent entries, so load and save never touch their keys.
         */
        void
        writeTo(android.content.SharedPreferences.Editor editor) {
            if (!persistent) {
                return;
            } else {
                writeValue(editor, value);
                return;
            }
        }

        public T
        getValue() {
            return value;
        }

        public void
        setDefaultValue(T o) {
            defaultValue = o;
        }

        /**
         * readValue and restoreValue receive the fallback to use when the stored form is absent,
         * and writeValue and saveValue receive the current value.
         */
        protected abstract T readValue(SharedPreferences sharedpreferences, T o);

        protected abstract T restoreValue(Bundle bundle, T o);

        protected abstract void writeValue(android.content.SharedPreferences.Editor editor, T o);

        protected abstract void saveValue(Bundle bundle, T o);


    } // end class: PreferenceEntry


    /**
     * Class: StringEntry<br>
     */

    public
    class StringEntry extends PreferenceEntry<String> {


        public
        StringEntry(String key, boolean persistent, String defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, String s) {
            bundle.putString(key, s);
        }

        @Override
        protected String
        readValue(SharedPreferences sharedpreferences, String s) {
            // getString already returns the fallback when the key is absent.
            return sharedpreferences.getString(key, s);
        }

        @Override
        protected String
        restoreValue(Bundle bundle, String s) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            } else {
                return s;
            }
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, String s) {
            editor.putString(key, s);
        }


    } // end class: StringEntry


    /**
     * Class: BooleanEntry<br>
     */

    public
    class BooleanEntry extends PreferenceEntry<Boolean> {


        public
        BooleanEntry(String key, boolean persistent, boolean defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, Boolean boolean1) {
            // The boxed value is unboxed here, so it must not be null; the same holds in
            // writeValue and in the Float, Long and Int entries.
            bundle.putBoolean(key, boolean1.booleanValue());
        }

        @Override
        protected Boolean
        readValue(SharedPreferences sharedpreferences, Boolean boolean1) {
            return sharedpreferences.getBoolean(key, boolean1.booleanValue());
        }

        @Override
        protected Boolean
        restoreValue(Bundle bundle, Boolean boolean1) {
            // A missing bundle key yields the fallback through getBoolean's default argument
            // rather than through a containsKey check.
            return bundle.getBoolean(key, boolean1.booleanValue());
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, Boolean boolean1) {
            editor.putBoolean(key, boolean1.booleanValue());
        }


    } // end class: BooleanEntry


    /**
     * Class: FloatEntry<br>
     */

    public
    class FloatEntry extends PreferenceEntry<Float> {


        public
        FloatEntry(String key, boolean persistent, float defaultValue) {
            super(key, persistent, defaultValue);
        }

        @Override
        protected void
        saveValue(Bundle bundle, Float float1) {
            bundle.putFloat(key, float1.floatValue());
        }

        @Override
        protected Float
        readValue(SharedPreferences sharedpreferences, Float float1) {
            return Float.valueOf(sharedpreferences.getFloat(key, float1.floatValue()));
        }

        @Override
        protected Float
        restoreValue(Bundle bundle, Float float1) {
            return Float.valueOf(bundle.getFloat(key, float1.floatValue()));
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, Float float1) {
            editor.putFloat(key, float1.floatValue());
        }


    } // end class: FloatEntry


    /**
     * Class: LongEntry<br>
     */

    public
    class LongEntry extends PreferenceEntry<Long> {


        public
        LongEntry(String key, boolean persistent, long defaultValue) {
            super(key, persistent, Long.valueOf(defaultValue));
        }

        @Override
        protected void
        saveValue(Bundle bundle, Long long1) {
            bundle.putLong(key, long1.longValue());
        }

        @Override
        protected Long
        readValue(SharedPreferences sharedpreferences, Long long1) {
            return Long.valueOf(sharedpreferences.getLong(key, long1.longValue()));
        }

        @Override
        protected Long
        restoreValue(Bundle bundle, Long long1) {
            return Long.valueOf(bundle.getLong(key, long1.longValue()));
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, Long long1) {
            editor.putLong(key, long1.longValue());
        }


    } // end class: LongEntry


    /**
     * Class: IntEntry<br>
     */

    public
    class IntEntry extends PreferenceEntry<Integer> {


        public
        IntEntry(String key, boolean persistent, int defaultValue) {
            super(key, persistent, Integer.valueOf(defaultValue));
        }

        @Override
        protected void
        saveValue(Bundle bundle, Integer integer) {
            bundle.putInt(key, integer.intValue());
        }

        @Override
        protected Integer
        readValue(SharedPreferences sharedpreferences, Integer integer) {
            return Integer.valueOf(sharedpreferences.getInt(key, integer.intValue()));
        }

        @Override
        protected Integer
        restoreValue(Bundle bundle, Integer integer) {
            return Integer.valueOf(bundle.getInt(key, integer.intValue()));
        }

        @Override
        protected void
        writeValue(android.content.SharedPreferences.Editor editor, Integer integer) {
            editor.putInt(key, integer.intValue());
        }


    } // end class: IntEntry


    /**
     * Filled by each entry's constructor, in creation order.
     */
    private ArrayList<PreferenceEntry<?>> entries;
    /**
     * Set by load only once an application is known, so ensureLoaded retries on later calls made
     * before attach.
     */
    private boolean loaded;
    /**
     * Found by attach and also passed to DefaultSource.provideDefault.
     */
    public Application application;


    public
    PreferenceStore() {
        super();
        entries = new ArrayList();
    }

    private void
    ensureLoaded() {
        if (!loaded) {
            load();
            return;
        } else {
            return;
        }
    }

    /**
     * Returns without loading before attach. Entries whose keys are absent take their defaults and
     * are then written back in one commit, which writes synchronously on the calling thread. After
     * the first load the file holds every persistent key; nothing is written when all keys were
     * present.
     */
    public void
    load() {
        Application app = application;
        if (app == null) {
            return;
        }
        // loaded is set before the preferences are fetched, so a failed lookup below is not
        // retried by ensureLoaded.
        loaded = true;
        SharedPreferences sharedpreferences = app.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (sharedpreferences == null) {
            return;
        }
        // entries missing from the preferences get their defaults written back
        ArrayList arraylist = new ArrayList();
        Iterator iterator = entries.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            PreferenceEntry preferenceEntry = (PreferenceEntry) iterator.next();
            if (preferenceEntry.loadFrom(sharedpreferences)) {
                arraylist.add(preferenceEntry);
            }
        } while (true);
        if (arraylist.size() < 1) {
            return;
        }
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        for (Iterator iterator1 = arraylist.iterator(); iterator1.hasNext();) {
            PreferenceEntry preferenceEntry1 = (PreferenceEntry) iterator1.next();
            preferenceEntry1.writeTo(editor);
        }

        editor.commit();
    }

    /**
     * Skips opening an editor when no entry is persistent. Otherwise it writes the current value
     * of every persistent entry and commits.
     */
    public void
    save() {
        Application app = application;
        if (app == null) {
            return;
        }
        String s = getPrefsName();
        SharedPreferences sharedpreferences = app.getSharedPreferences(s, Context.MODE_PRIVATE);
        if (sharedpreferences == null) {
            return;
        }
        boolean flag = false;
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            PreferenceEntry preferenceentry = (PreferenceEntry) iterator.next();
            if (preferenceentry.isPersistent()) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            return;
        }
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        PreferenceEntry preferenceentry1;
        for (Iterator iterator1 = entries.iterator(); iterator1.hasNext(); preferenceentry1.writeTo(editor)) {
            preferenceentry1 = (PreferenceEntry) iterator1.next();
        }

        editor.commit();
    }

    /**
     * Uses the package name as the preferences file name, and returns null before attach.
     */
    protected String
    getPrefsName() {
        return application != null ? application.getPackageName() : null;
    }

    /**
     * The first Application found wins and later calls do nothing. For a wrapper it tries the
     * application context first and then the base context, recursing through nested wrappers.
     * Exceptions from either lookup are swallowed and leave application null.
     */
    public void
    attach(Context context) {
        if (application != null || context == null) {
            return;
        }
        if (context instanceof Application) {
            application = (Application) context;
            return;
        }
        if (context instanceof ContextWrapper) {
            try {
                attach(((ContextWrapper) context).getApplicationContext());
            } catch (Exception exception) {
            }
            try {
                if (application == null) {
                    attach(((ContextWrapper) context).getBaseContext());
                    return;
                }
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * Loads persistent values first if that has not happened yet, then lets the bundle override
     * them. Entries whose key is absent from the bundle are reset to their defaults, replacing
     * what load read; a null bundle leaves the loaded values in place.
     */
    public void
    restoreState(Bundle bundle) {
        ensureLoaded();
        if (bundle != null) {
            PreferenceEntry preferenceEntry;
            for (Iterator iterator = entries.iterator(); iterator.hasNext();
                 preferenceEntry.restoreFrom(bundle)) {
                preferenceEntry = (PreferenceEntry) iterator.next();
            }
        }
    }

    /**
     * Reads from the given preferences instead of the package-named file. Entries absent there
     * take their defaults, but unlike load nothing is written back.
     */
    public void
    readFrom(SharedPreferences sharedpreferences) {
        if (sharedpreferences == null) {
            return;
        }
        ensureLoaded();
        PreferenceEntry preferenceEntry;
        for (Iterator iterator = entries.iterator(); iterator.hasNext();
             preferenceEntry.loadFrom(sharedpreferences)) {
            preferenceEntry = (PreferenceEntry) iterator.next();
        }
    }

    public void
    saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Writes every entry, persistent or not, into the bundle.
        for (Iterator iterator = entries.iterator(); iterator.hasNext();
             ((PreferenceEntry) iterator.next()).saveTo(bundle)) {
        }
    }


} // end class: PreferenceStore
