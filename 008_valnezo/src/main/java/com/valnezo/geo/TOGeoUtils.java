/*
 * Turns a latitude or longitude in decimal degrees into display text in one of four format keys.
 * formatLatitude and formatLongitude only supply the letters used for positive and negative
 * values, and formatGeoValue picks the builder by key. Any other key, null included, falls back to
 * the signed decimal form. The minute and second forms read the degrees, minutes and seconds
 * fields of a TOGeographicValue built from the value, and choose the letter from the sign of the
 * original value.
 */
package com.valnezo.geo;

import com.valnezo.math.TOMathTools;

public class TOGeoUtils {

   public final static String DEG_SIGNED = "DegSigned";
   public final static String DEG = "Deg";
   public final static String DEG_MIN = "DegMin";
   public final static String DEG_MIN_SEC = "DegMinSec";
   private final static int SCALE_DEG = 5;
   private final static int SCALE_DEG_MIN = 3;

   public static String formatLatitude(double latitude, String format) {
      return formatGeoValue(latitude, "N", "S", format);
   }
   public static String formatLongitude(double longitude, String format) {
      return formatGeoValue(longitude, "E", "W", format);
   }
   /**
    * A null format fails every equals test, because equals is called on the constants, so it also
    * ends up in the signed fallback.
    */
   private static String formatGeoValue(double value, String positiveChar, String negativeChar, String format) {
      if (DEG_SIGNED.equals(format)) {
         return limitToScale(value, SCALE_DEG);
      } else if (DEG.equals(format)) {
         return formatGeoValueDeg(value, positiveChar, negativeChar);
      } else if (DEG_MIN.equals(format)) {
         return formatGeoValueDegMin(value, positiveChar, negativeChar);
      } else if (DEG_MIN_SEC.equals(format)) {
         return formatGeoValueDegMinSec(value, positiveChar, negativeChar);
      }
      return limitToScale(value, SCALE_DEG);
   }

   private static String formatGeoValueDeg(double value, String positiveChar, String negativeChar) {
      if (value < 0) {
         // The value is negated, so the number is shown without its sign and the letter carries
         // the hemisphere instead.
         return new StringBuffer(String.valueOf(limitToScale(-value, SCALE_DEG))).append("°").append(negativeChar).toString();
      }
      return new StringBuffer(String.valueOf(limitToScale(value, SCALE_DEG))).append("°").append(positiveChar).toString();
   }

   private static String formatGeoValueDegMin(double value, String positiveChar, String negativeChar) {
      TOGeographicValue val = new TOGeographicValue(value);
      if (value < 0) {
         // Seconds are folded into fractional minutes before rounding to three places; for
         // example, minutes 30 and seconds 45 give 30.75.
         return new StringBuffer(String.valueOf(String.valueOf(val.degrees))).append("°").append(limitToScale(val.minutes + val.seconds / 60d, SCALE_DEG_MIN)).append("'").append(negativeChar).toString();
      }
      return new StringBuffer(String.valueOf(String.valueOf(val.degrees))).append("°").append(limitToScale(val.minutes + val.seconds / 60d, SCALE_DEG_MIN)).append("'").append(positiveChar).toString();
   }

   private static String formatGeoValueDegMinSec(double value, String positiveChar, String negativeChar) {
      TOGeographicValue val = new TOGeographicValue(value);
      if (value < 0) {
         return new StringBuffer(String.valueOf(String.valueOf(val.degrees))).append("°").append(twoDigitString(val.minutes)).append("'").append(twoDigitString(val.seconds)).append("\"").append(negativeChar).toString();
      }
      return new StringBuffer(String.valueOf(String.valueOf(val.degrees))).append("°").append(twoDigitString(val.minutes)).append("'").append(twoDigitString(val.seconds)).append("\"").append(positiveChar).toString();
   }

   /**
    * Passes the value and scale to TOMathTools.round and turns the result into its default decimal
    * string.
    */
   private static String limitToScale(double value, int scale) {
      return String.valueOf(TOMathTools.round(value, scale));
   }
   
   /**
    * Pads to two characters for the seconds and minutes display; for example, 7 gives "07" and 12
    * stays "12".
    */
   private static String twoDigitString(int value) {
      if(value < 10) {
         return new StringBuffer("0").append(value).toString();
      }
      return String.valueOf(value);
   }
}
