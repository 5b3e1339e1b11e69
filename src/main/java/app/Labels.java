package app;

/**
 * Display texts shared by the registries.
 */
public class Labels {

    private static final Labels instance = new Labels();

    public static Labels get() {
        return instance;
    }

    // What a list of names reads as when it holds none.
    public String emptyValue() {
        return "";
    }
}
