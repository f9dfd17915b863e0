package de.alsaren.createrlv;

/**
 * One point of a course.
 */
public class WorkoutEntry {

    /** Distance from the start in km. */
    public double distance;
    /** Altitude in m. */
    public double altitude;

    public WorkoutEntry(double distance, double altitude) {
        this.distance = distance;
        this.altitude = altitude;
    }
}
