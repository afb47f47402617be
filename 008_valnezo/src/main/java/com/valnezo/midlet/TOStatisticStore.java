package com.valnezo.midlet;

import com.valnezo.math.TOMathTools;

/**
 * Statistic values for the current ride. Allways saves the latest measured 
 * position.
 */
public class TOStatisticStore {

    /** Calculates the statistic only if running */
    private boolean isRunning;

    /** Current distance */
    private double distance;

    /** Maximal velocity */
    private double maxVelocity;

    /** Last position's latitude */
    private double lastLatitude;

    /** Last position's longitude */
    private double lastLongitude;

    /**
     * The midlet argument is not kept.
     */
    public TOStatisticStore(TOBaseMidlet midkit) {
        clear();
    }

    /**
     * resume calculation of statistic.
     */
    public void start() {
        // Forgets the last position but keeps distance and maxVelocity, so a resume neither counts
        // the distance travelled while stopped nor resets totals.
        lastLatitude = -1;
        lastLongitude = -1;
        isRunning = true;
    }

    /**
     * suspends calculation of statistic.
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * Clears all previous values for statistic and
     * positions. Will <b>NOT</b> start new statistic
     * recording.
     */
    public void clear() {
        distance = 0.0;
        maxVelocity = 0.0;
        // -1 marks "no previous position"; a real coordinate of exactly -1.0 is also taken as
        // absent.
        lastLatitude = -1.0;
        lastLongitude = -1.0;
        isRunning = false;
    }

    /**
     * Updates statistic only if
     *  <LI> running
     *  <LI> last position data is correct (dataValid)
     */
    public void setPosition(TOPositionData position) {
        // ignore all calculations if stopped
        if (!isRunning) {
            return;
        }
        // only calculate if position is valid
        if (position.dataValid) {
            // no previous data available?
            if (lastLatitude == -1 || lastLongitude == -1) {
                // The first valid fix after start or clear only sets the reference point; no
                // distance or speed is counted.
                lastLatitude = position.latitudeValue;
                lastLongitude = position.longitudeValue;
            } else {
                // calculate values only if new locations and in motion
                if (position.isInMotion
                    && (position.latitudeValue != lastLatitude 
                         || position.longitudeValue != lastLongitude)) {
                    // new maximal speed?
                    if (position.velocityAsKMH() > maxVelocity) {
                        // Maximum speed is only updated on fixes that moved, so a fast reading at
                        // an unchanged position is ignored.
                        maxVelocity = position.velocityAsKMH();
                    }
                    // add distance from last position
                    distance += TOMathTools.distance(
                            lastLatitude, 
                            lastLongitude, 
                            position.latitudeValue, 
                            position.longitudeValue);
                    // remember current position
                    lastLatitude = position.latitudeValue;
                    // Stationary or repeated fixes leave the reference point unchanged, so small
                    // drifts are measured from the last counted position.
                    lastLongitude = position.longitudeValue;
                }
            }
        }
    }

    public double distance() {
        return distance;
    }

    public double maxVelocity() {
        return maxVelocity;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
