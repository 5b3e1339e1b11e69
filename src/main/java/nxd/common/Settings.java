package nxd.common;

/**
 * Shared settings of the command builder: the total of the last summary, so each summary can tell
 * how much it changed since then.
 */
public class Settings {

    private static final Settings instance = new Settings();

    private int total = 0;

    public static Settings getDefault() {
        return instance;
    }

    // The change from the last updated total, signed ("+3", "-2"); "" when there is none.
    public synchronized String format(int total) {
        int diff = total - this.total;
        if (diff == 0) return "";
        return diff > 0 ? "+" + diff : String.valueOf(diff);
    }

    public synchronized void update(int total) {
        this.total = total;
    }
}
