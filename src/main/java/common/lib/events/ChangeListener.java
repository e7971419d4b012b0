package common.lib.events;

/**
 * Told when a watched value changes.
 */
public interface ChangeListener {
    void onChanged();
}
