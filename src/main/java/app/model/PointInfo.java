package app.model;

/**
 * One pass point of a run route, filled from the route's JSON (keys pointid, pointtype, face,
 * autcheck, gps, checkdis, pointname/checkname). All values are kept as text.
 */
public final class PointInfo {
    /**
     * Every field is text, so numeric ones like checkDis must be parsed and may be null or empty.
     */
    public String pointId;
    /** "2" marks a must-pass point. */
    public String pointType;
    public String face;
    /** "1" checks the runner in automatically when within checkDis. */
    public String autCheck;
    /** "lat,lng" */
    public String gps;
    /** check-in radius in metres */
    public String checkDis;
    public String pointName;
}
