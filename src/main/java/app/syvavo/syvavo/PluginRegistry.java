package app.syvavo.syvavo;

/**
 * Process-wide flag: set once the Flutter plugins are registered, so a second engine does not
 * register them again.
 */
public final class PluginRegistry {
    public static volatile boolean registered;
}
