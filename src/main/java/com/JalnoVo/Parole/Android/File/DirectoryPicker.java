/*
 * Fills a spinner with the registered directories and reports the user's choice. The constructor
 * re-initialises the global Directory registry and hands a snapshot of listAll to the adapter. It
 * marks each entry enabled only if it exists on disk and preselects the directory of the
 * FileRegistry's current item. Selection changes, including a cleared selection, go to the
 * optional SelectionListener.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * User interface for selecting one of the registered directories
 * from a drop-down list.
 */

public class DirectoryPicker {

    /** Drop-down list for selecting some target directory. */
    public final Spinner spinner;
    public final FileRegistry directoryCache;

    private SelectionListener listener;
    private DirectoryAdapter adapter;

    public DirectoryPicker(Spinner spinner) {
        this.spinner = spinner;

        Context ctx = spinner.getContext();
        this.directoryCache = FileRegistry.getInstance(ctx);

        // setup directory list
        Directory.init(ctx);

        // listAll returns a fresh array, so directories registered after this point do not appear
        // in this spinner.
        adapter = new DirectoryAdapter(ctx,
                Directory.listAll());
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Directory selectedDir = (Directory) parent.getItemAtPosition(position);

                if (listener != null) {
                    listener.onDirectorySelected(DirectoryPicker.this, selectedDir);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onDirectorySelected(DirectoryPicker.this, null);
                }
            }
        });

        // select last used directory by default
        FileItem lastUsedItem = this.directoryCache.getCurrentItem();

        // Without a current item the first entry is chosen; otherwise its directory's position in
        // the listed order is used, which Directory.indexOf gives as -1 when that directory is not
        // listed. Passing false selects without animation.
        spinner.setSelection(lastUsedItem == null ? 0 : Directory.indexOf(lastUsedItem.getInfo()), false);
    }

    /** Get full path of the selected output directory. */
    public String getSelectedPath() {
        Directory dir = getSelectedDirectory();
        return dir == null ? null : dir.path;
    }

    /** Save the state of the file registry. */
    public void reloadDirectories() {
        this.directoryCache.saveToPrefsNow();
        this.directoryCache.saveToFile();
    }

    /** Register a listener to be notified when the selected directory changes. */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void selectIndex(int index, boolean smooth) {
        this.spinner.setSelection(index, smooth);
    }

    public void selectDirectory(Directory dir) {
        if (dir == null) {
            return;
        }
        // A directory that is not in the list gives index -1 here.
        selectIndex(Directory.indexOf(dir), false);
    }

    public Directory getSelectedDirectory() {
        // Null when the spinner has no selection, which getSelectedPath passes on as a null path.
        return (Directory) spinner.getSelectedItem();
    }

    private class DirectoryAdapter extends ArrayAdapter<Directory> {
        private Directory[] directories;
        /** True if all directories are enabled. */
        private boolean allItemsEnabled = true;
        private boolean[] itemEnabledFlags;

        public DirectoryAdapter(Context ctx, Directory[] dirs) {
            super(ctx, android.R.layout.simple_spinner_item, dirs);
            this.directories = dirs;
            this.itemEnabledFlags = new boolean[directories.length];

            // Example: three directories with the second missing give flags [true, false, true]
            // and allItemsEnabled false, so the spinner asks isEnabled per position.
            for (int i = 0; i < directories.length; i++) {
                itemEnabledFlags[i] = directories[i].exists();
                allItemsEnabled &= itemEnabledFlags[i];
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return allItemsEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return itemEnabledFlags[position];
        }

    }

    public interface SelectionListener {
        void onDirectorySelected(DirectoryPicker caller, Directory newDir);
    }
}
