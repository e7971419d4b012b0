/*
 * Process-wide store mapping app widget ids to FileItems. It is persisted in the "BoxWidgets"
 * shared preferences as "count" plus indexed "name"+i path keys and "id"+i widget id keys. The
 * first getInstance call creates the store, loads it, and remembers the application context that
 * the static saveAll needs later. setWidget changes memory only, so saveAll must follow for a
 * change to survive. Each widget id has at most one entry.
 */
package com.JalnoVo.Parole.Android.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.ArrayShadowList;

import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.File.FileItem;

public class BoxWidgetStore {
	/**
	 * Entries are built only with non-null files (loadWidgets creates one, setWidget returns on
	 * null), so getFilePath can dereference file.
	 */
	private static class BoxWidgetEntry {
		private FileItem file;
		private int widgetId;

		public BoxWidgetEntry(int id, FileItem item) {
			super();
			widgetId = id;
			file = item;
		}

		public FileItem getFile() {
			return file;
		}

		public int getWidgetId() {
			return widgetId;
		}

		public String getFilePath() {
			return file.getPath();
		}
	}

	/**
	 * Set by the first getInstance call that supplies a context with an application context; after
	 * that it is never changed.
	 */
	private static Context appContext;
	private static BoxWidgetStore instance;
	private ArrayShadowList<BoxWidgetEntry> entries = new ArrayShadowList<BoxWidgetStore.BoxWidgetEntry>();

	public static BoxWidgetStore getInstance(Context context) {
		if (appContext == null && context != null) {
			Context app = context.getApplicationContext();
			if (app != null) appContext = app;
		}
		if (instance != null) return instance;

		instance = new BoxWidgetStore();
		// Falls back to the caller's context; with no context at all, the store is returned empty
		// and nothing is loaded.
		Context context2 = appContext != null ? appContext : context;
		if (context2 == null) return instance;

		instance.loadWidgets(context2);
		return instance;
	}

	public BoxWidgetStore() {
		super();
	}

	private boolean loadWidgets(Context context) {
		if (context == null) return false;
		Directory.scanDirectories(context);
		SharedPreferences prefs = context.getSharedPreferences("BoxWidgets", Context.MODE_PRIVATE);
		int count = prefs.getInt("count", -1);
		// -1 means nothing was ever saved, and the store stays empty.
		if (count < 0) return false;
		for (int idx = 0; idx < count; ++idx) {
			String path = prefs.getString("name"+idx, null);
			if (path == null) continue;
			FileItem file = new FileItem(false, path);
			if (!file.isExtensionStripped()) continue;
			String lock = "id"+idx;
			int id = 0;
			// getInt throws if the key holds another type; such an entry keeps id 0 and is skipped
			// below.
			try {
				id = prefs.getInt(lock, 0);
			} catch (Throwable e) {
			}
			if (id == 0) continue;
			// With duplicate ids in preferences, the lowest index wins.
			if (hasWidget(id)) continue;
			entries.add(new BoxWidgetEntry(id, file));
		}
		return true;
	}

	private void saveWidgets(Context context) {
		// Only indices below the new count are written. After saving 3 entries and then 1, name1
		// and name2 remain in preferences, but load reads only count = 1 of them.
		int size = entries.size();
		SharedPreferences prefs = context.getSharedPreferences("BoxWidgets", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("count", size);
		for (int idx = 0; idx < size; ++idx) {
			BoxWidgetEntry entry = entries.get(idx);
			editor.putString("name"+idx, entry.getFilePath());
			editor.putInt("id"+idx, entry.getWidgetId());
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private BoxWidgetEntry findEntry(int id) {
		for (BoxWidgetEntry entry : entries) {
			if (entry.getWidgetId() == id) return entry;
		}
		return null;
	}

	/**
	 * persist the store
	 */
	public static boolean saveAll() {
		// Without a remembered context or a created instance nothing is written, and false is
		// returned.
		if (appContext == null) return false;
		if (instance == null) return false;
		instance.saveWidgets(appContext);
		return true;
	}

	/**
	 * determine if an entry for the widget exists
	 */
	public boolean hasWidget(int id) {
		return findEntry(id) != null;
	}

	/**
	 * called by the widget provider
	 * @param widgetId to identify the widget
	 */
	public FileItem getFile(int widgetId) {
		BoxWidgetEntry entry = findEntry(widgetId);
		return entry == null ? null : entry.getFile();
	}

	/**
	 * @param widgetId to identify the widget
	 * @param file the file to store for the widget
	 */
	public void setWidget(int widgetId, FileItem file) {
		// Id 0 is ignored, and a null file just removes the widget's mapping; otherwise the old
		// entry is replaced.
		if (widgetId == 0) return;
		BoxWidgetEntry entry = findEntry(widgetId);
		if (entry != null) entries.remove(entry);
		if (file == null) return;
		entries.add(new BoxWidgetEntry(widgetId, file));
	}
}
