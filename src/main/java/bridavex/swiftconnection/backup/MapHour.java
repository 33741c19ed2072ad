package bridavex.swiftconnection.backup;

import java.util.HashSet;
import java.util.Set;

/**
 * The minutes of one hour that are marked (recorded).
 */
public class MapHour
{
    private Set<Integer> minutes = new HashSet<Integer>();

    public void add(int minute)
    {
        minutes.add(minute);
    }

    public boolean contains(int minute)
    {
        return minutes.contains(minute);
    }
}
