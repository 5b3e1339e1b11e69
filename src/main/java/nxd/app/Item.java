/*
 * Holds a running total and the names added under one index, and orders items so that larger
 * totals sort first.
 */
package nxd.app;

import java.util.ArrayList;
import java.util.List;

import database.lib.Strings;

class Item implements Comparable<Item> {

    public int index = 0;
    public int total = 0;
    public List<String> names = null;

    public Item(int index) {
        this.index = index;
        this.names = new ArrayList<>();
    }

    public String joinedNames() {
        return Strings.join(this.names, ";");
    }

    // Orders by descending total.
    @Override public int compareTo(Item other) {
        // Returning 1 when this total is smaller puts larger totals earlier, and ties compare as
        // equal.
        if (this.total < other.total)
            return (1);
        else if (this.total > other.total)
            return (-1);
        else
            return (0);
    }

}
