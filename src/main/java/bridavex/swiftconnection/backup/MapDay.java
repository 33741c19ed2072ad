/*
 * Groups a day's MapHour entries by hour number in a HashMap; callers test with contains or fetch
 * with get, and add creates and stores a fresh MapHour, replacing any entry already kept for that
 * hour.
 */
package bridavex.swiftconnection.backup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapDay
{
    private Map<Integer, MapHour> entry = new HashMap<Integer, MapHour>();

    public MapDay()
    {

    }

    public boolean contains(int hour)
    {
        return entry.containsKey(hour);
    }

    public MapHour get(int hour)
    {
        return entry.get(hour);
    }

    public MapHour add(int hour)
    {
        MapHour mhours = new MapHour();
        entry.put(hour, mhours);
        return mhours;
    }

    /**
     * Returns null rather than an empty array when no hour was added; otherwise the order follows
     * the HashMap key set and is not sorted.
     */
    public Integer[] getHours()
    {
        Set<Integer> hoursKey = entry.keySet();
        int size = hoursKey.size();
        if(size == 0)
        {
            return null;
        }

        Integer[] hours = new Integer[size];
        hoursKey.toArray(hours);
        return hours;
    }
}
