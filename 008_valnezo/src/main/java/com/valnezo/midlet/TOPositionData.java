/*
 * Keeps the latest GPS state merged from NMEA sentences: setData copies the text fields of an RMC
 * or GGA sentence, then setValues turns the coordinate text into signed decimal degrees. Each
 * sentence type fills only its own fields, so the other fields keep the values of earlier calls.
 * Several accessors fall back to zero or empty text when data is marked invalid or the time is
 * missing.
 */
package com.valnezo.midlet;

import com.valnezo.geo.TOGeoUtils;
import com.valnezo.math.TOMathTools;
import com.valnezo.nmea.TOGGASentence;
import com.valnezo.nmea.TONmea0183Sentence;
import com.valnezo.nmea.TORMCSentence;

public class TOPositionData {
    
    public boolean dataValid;
    
    public boolean isInMotion=false;

    public boolean dgps;

    public String latitude;
    
    public String hemisphere;
    
    public String longitude;
    
    public String weString;

    public double velocity;

    public int heading;

    public int numberOfSatellites;
    
    public String time;
    
    private double altitude;
    
    private double geoid;
    
    /**
     * Signed decimal degrees, with south and west negative; stays 0.0 until a first pair of
     * coordinates converts.
     */
    public double latitudeValue;

    public double longitudeValue;

    /**
     * The two flags are taken from every sentence; a sentence of any type other than RMC or GGA
     * changes nothing else.
     */
    public void setData(TONmea0183Sentence gpsSentence) {
        dataValid = gpsSentence.dataValid;
        isInMotion = gpsSentence.isInMotion;
        if (gpsSentence instanceof TORMCSentence) {
            TORMCSentence sentence = (TORMCSentence) gpsSentence;
            heading = sentence.heading;
            latitude = sentence.latitude;
            longitude = sentence.longitude;
            hemisphere = sentence.hemisphere;
            weString = sentence.weString;
            velocity = sentence.velocity;
            time = sentence.time;
            // A sentence without a fix has empty coordinates: convert returns null and the values
            // of the last fix stay.
            setValues();
        }
        else if (gpsSentence instanceof TOGGASentence) {
            TOGGASentence sentence = (TOGGASentence) gpsSentence;
            latitude = sentence.latitude;
            longitude = sentence.longitude;
            hemisphere = sentence.hemisphere;
            weString = sentence.weString;
            numberOfSatellites = sentence.numberOfSatellites;
            altitude = sentence.altitude;
            geoid = sentence.geoid;
            dgps = sentence.dgps;
            time = sentence.time;
            setValues();
        }
    }

    /**
     * Both values change together or not at all. For example, "4807.038" with "N" becomes
     * "4807.038N", which parses as 48 degrees plus 7.038 minutes: 48 + 7.038 / 60 = 48.1173. A
     * null field turns into the text "null", which fails to parse, so the old values stay.
     */
    private void setValues() {
        Double lat = TOMathTools.convertLatitude(new StringBuffer(String.valueOf(latitude)).append(hemisphere).toString());
        Double lon = TOMathTools.convertLongitude(new StringBuffer(String.valueOf(longitude)).append(weString).toString());
        if (lat != null && lon != null) {
            latitudeValue = lat.doubleValue();
            longitudeValue = lon.doubleValue();
        }
    }

    /**
     * With the flag set, the geoid value is subtracted, e.g. 545.4 - 46.9 = 498.5.
     */
    public double altitude(boolean withGeoid) {
        if (withGeoid) {
            return this.altitude - this.geoid;
        }
        else {
            return this.altitude;
        }
    }

    public int safeHeading() {
        return dataValid?heading:0;
    }

    public double safeVelocity() {
        return dataValid?velocity:0.0;
    }

    public String formattedLatitude(String separator) {
        return TOGeoUtils.formatLatitude(latitudeValue, separator);
    }

    public String formattedLongitude(String separator) {
        return TOGeoUtils.formatLongitude(longitudeValue, separator);
    }

    public double velocityAsKMH() {
        if (! this.dataValid) {
            return 0;
        }
        // Scales velocity by 1.85, e.g. 10 gives 18.5.
        return this.velocity*1.85;
    }

    public String formattedTime() {
        if (time==null || time.length()<6) {
            return "";
        }
        // Takes the first six characters as hours, minutes and seconds, e.g. "123519.00" gives
        // "12:35:19"; anything after them is dropped.
        return new StringBuffer(time.substring(0,2)).append(":").append(time.substring(2,4)).append(":").append(time.substring(4,6)).toString();
    }
    
}
