package app.hydrate;

/**
 * How a serializer's values are kept: INVALID until set, VALUE written inline, REFERENCE a managed
 * stream written under its own key, VALUEREFERENCE written inline, whole each time it occurs.
 */
public enum ReferenceMode {
    INVALID, VALUE, REFERENCE, VALUEREFERENCE
}
