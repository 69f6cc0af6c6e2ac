package model;

/**
 * One recorded fix of a run. latitude/longitude "888" marks a pause and "999" a resumption.
 * timestamp is the fix time in milliseconds (the markers carry seconds).
 */
public final class TrackPoint {
    /**
     * Markers are recognised by the coordinate values 888 and 999, not by a real position.
     */
    public String latitude;
    public String longitude;
    public String timestamp;
    public String flag;
    public String pointId;
    public String speed;
    public String provider;
    public String accuracy;
    /** true when the fix counts for the route, false for rejected fixes and markers */
    public boolean isTrackPoint;

    /**
     * The line stored in the reload track file, as RunTrackFragment.readTrackPoints reads it back:
     * "lat,lng;timestamp;flag;pointId;speed;provider;accuracy;1|0".
     */
    public String toLine() {
        // The field order must match readTrackPoints. A ';' or '@' inside a field would shift the
        // fields when they are read back.
        return latitude + "," + longitude + ";" + timestamp + ";" + flag + ";" + pointId + ";" + speed + ";"
                + provider + ";" + accuracy + ";" + (isTrackPoint ? "1" : "0");
    }
}
