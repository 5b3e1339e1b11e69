/*
 * Keeps one Item for each index from 0 to max_index, adds counts and names to them, and finds the
 * item with the largest total by sorting.
 */
package nxd.app;

import java.util.Arrays;

class Tally {

    private Item[] items = null;

    public Tally(int max_index) {
        this.items = new Item[max_index+1];
        for (int j=0; j<=max_index; j++) {
            this.items[j] = new Item(j);
        }
    }

    public int add(int index, int count, String name) {
        // An index at or past the array length changes nothing and returns 0.
        if (index < this.items.length) {
            this.items[index].total += count;
            this.items[index].names.add(name);
            return (this.items[index].total);
        }
        else
            return (0);
    }

    // Sorts the items in place; the first one then has the largest total.
    public Item max() {
        Arrays.sort(this.items);
        return (this.items[0]);
    }

}
