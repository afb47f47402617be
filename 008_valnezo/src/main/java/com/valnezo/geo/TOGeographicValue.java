package com.valnezo.geo;

/**
 * A coordinate split into whole degrees, minutes and seconds of its absolute value (the sign is
 * shown by the N/S or E/W letter): 13.7925 gives 13° 47' 33".
 */
public class TOGeographicValue {

   public int degrees;
   public int minutes;
   public int seconds;

   public TOGeographicValue(double value) {
      long totalSeconds = (long) (Math.abs(value) * 3600 + 0.5);
      degrees = (int) (totalSeconds / 3600);
      minutes = (int) (totalSeconds % 3600 / 60);
      seconds = (int) (totalSeconds % 60);
   }
}
