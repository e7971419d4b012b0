/*
 * Content provider that answers search suggestion queries by walking the tree of the vault held in
 * the static searchConfig. query takes the last uri segment as the text, and addMatches visits
 * each node before its children. It adds a row for every title that contains the text, compared in
 * lowercase. Each row holds a running index as _ID, the title, and the node id as intent data.
 * Insert, delete and update change nothing.
 */
package com.JalnoVo.Parole.Android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;

import java.util.Locale;

public class SuggestionProvider extends ContentProvider {

    /**
     * query copies this into a local, so one call works on one vault even if the field changes
     * meanwhile.
     */
    static SyncVault searchConfig;

    /**
     * Column order must match the row arrays in addMatches: index, title, empty second line, node
     * id as intent data, no-shortcut marker, no icon.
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

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * One row for each node of the search config's vault whose title holds the query, the last
     * segment of the uri (search_suggest_query/text); no vault gives no rows.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String text = uri.getLastPathSegment();
        SyncVault vault = searchConfig;
        // A uri that ends in the query path itself carries no text, so the empty cursor comes
        // back.
        if (vault == null || text == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text)) {
            return cursor;
        }
        // Lowercasing both sides with Locale.ROOT makes the match ignore case and behave the same
        // under every device locale.
        addMatches(cursor, vault.getRoot(), text.toLowerCase(Locale.ROOT));
        return cursor;
    }

    private static void addMatches(MatrixCursor cursor, Knoten node, String text) {
        if (node == null) {
            return;
        }
        String title = node.getTitle();
        if (title != null && title.toLowerCase(Locale.ROOT).contains(text)) {
            // getCount before addRow numbers rows 0, 1, 2 in visiting order. The shortcut column
            // tells the search UI not to keep a shortcut for the row.
            cursor.addRow(new Object[]{cursor.getCount(), title, null, String.valueOf(node.getId()),
                    SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT, null});
        }
        // Children are searched even when this node's title is null or does not match.
        for (Knoten child : node.getChildren()) {
            addMatches(cursor, child, text);
        }
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    /** Suggestions are read only: nothing is inserted, deleted or updated. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
