package app.model;

/**
 * A check-in record from the relay server, placed on the run's track and waiting to be drawn.
 */
public final class PendingPoint {
    public String title;
    /**
     * HttpHelper.calculateDistance takes longitude before latitude.
     */
    public double latitude;
    public double longitude;
    /** epoch seconds */
    public long time;
    /** 1 = new, 2 = drawn */
    public int state;
}
