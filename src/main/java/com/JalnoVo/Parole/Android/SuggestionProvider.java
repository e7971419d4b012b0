package com.JalnoVo.Parole.Android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.provider.BaseColumns;

import com.JalnoVo.Parole.SyncVault;

public class SuggestionProvider extends ContentProvider {

    /**
     * The search config is shared through a static field, so every provider instance sees the same
     * value, which may be null.
     */
    private static SyncVault searchConfig;

    /**
     * These column names are the standard ones the Android search framework reads from suggestion
     * rows.
     */
    private static final String[] projection = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_ICON_2
    };

    public static SyncVault getSearchConfig () {
        return searchConfig;
    }
}
