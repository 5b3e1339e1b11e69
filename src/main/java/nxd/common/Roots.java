package nxd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The root names the command builder lists in its summary, in the order they were added.
 */
public class Roots {

    private static final Roots instance = new Roots();

    private final List<String> names = new ArrayList<>();

    public static Roots get() {
        return instance;
    }

    public synchronized void add(String name) {
        if (!names.contains(name)) names.add(name);
    }

    public synchronized List<String> names() {
        return new ArrayList<>(names);
    }
}
