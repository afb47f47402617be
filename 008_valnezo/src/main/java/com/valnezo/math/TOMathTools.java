package com.valnezo.math;

import henson.midp.Float11;

/**
 * TO Tools
 *
 */
public class TOMathTools {

    /**
     * Cuts a double down to the decimal place count (rounding towards negative infinity):
     * round(1.2345, 2) is 1.23
     *
     * @param   value the value to be rounded
     * @param   decimalPlace the number of decimal places to keep
     * @return  the rounded value
     */
    public static double round(double value, int decimalPlace) {
        // Any decimalPlace of zero or less leaves the factor at 1, so the value is floored to a
        // whole number.
        double power_of_ten = 1;
        while (decimalPlace-- > 0) {
            power_of_ten *= 10.0;
        }
        // Floor, not truncation: round(-1.2345, 2) gives -1.24, not -1.23.
        return Math.floor(value * power_of_ten) / power_of_ten;
    }

    /**
     * Calculates the distance in km between two positions given in radians of
     * longitude and latitude.
     * 
     * @param lat1 latitude 1 (given in radians)
     * @param lon1 longitude 1 (given in radians)
     * @param lat2 latitude 2 (given in radians)
     * @param lon2 longitude 2 (given in radians)
     */
    public static double distanceUsingRadians(double lat1,double lon1,double lat2,double lon2) {
        // Spherical law of cosines with radius 6378 km: the central angle from acos, in radians,
        // times the radius gives km. Identical points give acos(1) = 0.
        return 6378.0 * Float11.acos(Math.max(-1.0, Math.min(1.0,
            Math.sin(lat1) * Math.sin(lat2) +
            Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2-lon1))));
    }

    /**
     * Calculates the distance in km between two positions given in degree of
     * longitude and latitude.
     * 
     * @param latitude1 latitude 1 (given in degree)
     * @param longitude1 longitude 1 (given in degree)
     * @param latitude2 latitude 2 (given in degree)
     * @param longitude2 longitude 2 (given in degree)
     */
    public static double distance(
            double latitude1, double longitude1, 
            double latitude2, double longitude2) {
        return distanceUsingRadians(Math.toRadians(latitude1), Math.toRadians(longitude1), 
                Math.toRadians(latitude2), Math.toRadians(longitude2));
    }

    /**
     * Converts a latitude text (ddmm.mmmN or ddmm.mmmS) to a double value.
     * Returns null if the text cannot be parsed.
     */
    public static Double convertLatitude(String latitudeString) {
        try {
            latitudeString = latitudeString.trim();
            // Latitude has exactly two degree digits: "4807.038N" gives 48 + 7.038 / 60 = 48.1173.
            Double degrees = makeDouble(latitudeString.substring(0, 2));
            // Null from makeDouble, null input and text too short for these substrings all throw,
            // and the catch below turns that into null.
            Double minutes = makeDouble(latitudeString.substring(2, latitudeString.length() - 1));
            String direction = latitudeString.substring(latitudeString.length() - 1);
            double value = degrees.doubleValue() + minutes.doubleValue() / 60.0;
            if (direction.equalsIgnoreCase("N")) {
                return new Double(value);
            } else if (direction.equalsIgnoreCase("S")) {
                return new Double(-value);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a longitude text (dddmm.mmmE or dddmm.mmmW) to a double value.
     * Returns null if the text cannot be parsed.
     */
    public static Double convertLongitude(String longitudeString) {
        try {
            longitudeString = longitudeString.trim();
            // Longitude has three degree digits: "01131.000E" gives 11 + 31.0 / 60 = 11.5167.
            Double degrees = makeDouble(longitudeString.substring(0, 3));
            Double minutes = makeDouble(longitudeString.substring(3, longitudeString.length() - 1));
            String direction = longitudeString.substring(longitudeString.length() - 1);
            double value = degrees.doubleValue() + minutes.doubleValue() / 60.0;
            if (direction.equalsIgnoreCase("E")) {
                return new Double(value);
            } else if (direction.equalsIgnoreCase("W")) {
                return new Double(-value);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** returns a new Double object if parsing was successfull, else returns null */
    private static Double makeDouble(String aString) {
        try {
            // Only NumberFormatException is caught; callers rely on their own catch for null
            // input.
            return Double.valueOf(aString);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
