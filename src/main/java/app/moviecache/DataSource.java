package app.moviecache;

/**
 * Declares no members; MovieFileReader implements it, and DataLoadedAction compares its reader with
 * the session's.
 */
public interface DataSource {
}
