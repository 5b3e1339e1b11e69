package nxd;

import database.lib.Strings;

/**
 * Holds a group's policies and its daily free-time window; free_time_flag is recomputed from the
 * current time by updateFreeTimeFlag.
 */
public class Group
{
   // Fixed data
   public int id                   = 0;
   public String name              = null;
   public int policy_id            = 0;      // Policy ID
   public int policy_points        = 0;      // Policy Points
   public int ft_policy_id         = 0;      // Free Time Policy ID
   public int ft_policy_points     = 0;      // Free Time Policy Points

   // Free Time data
   public volatile boolean free_time_flag = false;    // true if in free time period
   public String ft_stime                 = null;     // start of free time period, inclusive
   public String ft_etime                 = null;     // end of free time period, exclusive
   // end Free Time data  

   public void updateFreeTimeFlag(String curtime_hhmm)
   {
      // Calculate whether the current Group Free Time is true or false;
      // the volatile flag is written only once, after the calculation
      boolean in_free_time = false;

      // Times are compared as strings, so every value must be four-digit zero-padded "hhmm": "930"
      // would sort after "1200". A null curtime_hhmm throws once both bounds are set.
      if (Strings.isEmpty(ft_stime) || Strings.isEmpty(ft_etime))   // missing time data, no free time
         in_free_time = false;
      else if (ft_stime.equals(ft_etime))             // time equals data, no free time
         in_free_time = false;
      else if (ft_stime.compareTo(ft_etime) > 0)      // start time is greater than end time
      {
         // need to test for curtime from ft_stime to 2400 and from 0000 to ft_etime
         if (curtime_hhmm.compareTo(ft_stime) >= 0 && curtime_hhmm.compareTo("2400") <= 0)
            in_free_time = true;
         // Window wraps midnight: with ft_stime "2200" and ft_etime "0600", "2330" and "0500" are
         // in, while "0600" and "2159" are out.
         if (curtime_hhmm.compareTo("0000") >= 0 && curtime_hhmm.compareTo(ft_etime) < 0)
            in_free_time = true;
      }
      else       // end time not less than start time
         if (curtime_hhmm.compareTo(ft_stime) >= 0 && curtime_hhmm.compareTo(ft_etime) < 0)
            in_free_time = true;

      free_time_flag = in_free_time;
   }

   @Override
   public String toString()
   {
      return "Group{" +
            "id=" + id +
            ", name=" + name +
            ", policy_id=" + policy_id +
            ", policy_points=" + policy_points +
            ", ft_policy_id=" + ft_policy_id +
            ", ft_policy_points=" + ft_policy_points +
            ", free_time_flag=" + free_time_flag +        // Free Time data
            ", ft_stime=" + ft_stime +                    // Free Time data
            ", ft_etime=" + ft_etime +                    // Free Time data
            '}';
   }
}
