package model;

/**
 * One row of the run history (table rundata). Times are epoch seconds; duration is the run's time
 * in seconds; title is the run's event number.
 */
public final class RunRecord {
    public String beginTime;
    public String endTime;
    public String distance;
    /**
     * Seconds as text, e.g. "754" for 12 min 34 s.
     */
    public String duration;
    public String status;
    public String title;
}
