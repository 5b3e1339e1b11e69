package app.model;

import database.lib.Strings;

/**
 * A policy as the DNS side holds it: id, name and its daily block time from bt_stime (inclusive)
 * to bt_etime (exclusive), both HHmm; a start after the end spans midnight.
 */
public class Policy {

    public int id = 0;
    public String name = "";
    public String bt_stime = "";
    public String bt_etime = "";
    public volatile boolean block_time_flag = false;    // true while in the block time

    // Sets block_time_flag for the given time of day (HHmm); no times or equal times mean no block time.
    public void apply(String hhmm) {
        boolean inBlockTime = false;
        if (!Strings.isEmpty(bt_stime) && !Strings.isEmpty(bt_etime) && !bt_stime.equals(bt_etime)) {
            if (bt_stime.compareTo(bt_etime) > 0) {
                inBlockTime = hhmm.compareTo(bt_stime) >= 0 || hhmm.compareTo(bt_etime) < 0;
            } else {
                inBlockTime = hhmm.compareTo(bt_stime) >= 0 && hhmm.compareTo(bt_etime) < 0;
            }
        }
        block_time_flag = inBlockTime;
    }

    @Override
    public String toString() {
        return "Policy{" +
                "id=" + id +
                ", name=" + name +
                ", bt_stime=" + bt_stime +
                ", bt_etime=" + bt_etime +
                ", block_time_flag=" + block_time_flag +
                '}';
    }
}
