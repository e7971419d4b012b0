package core.app.hydrate;

/**
 * How a registry is built: PRODUCTION for the app, DEBUG also checks every registered class for a
 * serializer when the registry is built.
 */
public enum BuildMode {
    PRODUCTION, DEBUG
}
