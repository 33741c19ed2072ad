package bridavex.swiftconnection.backup;

/**
 * A time of day in hours and minutes, such as one recorded minute.
 */
public interface ITimeSpan
{
    int getHours();
    int getMinutes();
}
