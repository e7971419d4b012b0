package com.JalnoVo.Android.Widget;

/**
 * A view in a lazily filled list (LazyListView, LazyItemsView, the add-ons of a report dialog)
 * that refreshes its content when the list asks for it.
 */
public interface LazySelectable {

    /** Re-reads the shown content; force also redoes what is normally kept. */
    void refresh(boolean force);

    /** Called when the view becomes active in its list again. */
    default void enable(boolean enabled) {
        if (enabled) refresh(false);
    }

    /** The list's item source changed as a whole: a forced refresh is due. */
    default void setForceUpdate(boolean forceUpdate) {
        if (forceUpdate) refresh(true);
    }
}
