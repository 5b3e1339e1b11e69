package app;

/**
 * Application settings shared by the classifier and the background jobs.
 */
public class Settings {

    private static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

    // The category name given to a page that no category matches.
    public String getDefaultCategoryName() {
        return "Unclassified";
    }
}
