package app;

/**
 * Folders of the data home, the system property app.home (default ".").
 */
public class AppPaths {

    public static final String home = System.getProperty("app.home", ".");
    public static final String BACKUP_DIR = home + "/backup";
    public static final String export_dir = home + "/export";
}
