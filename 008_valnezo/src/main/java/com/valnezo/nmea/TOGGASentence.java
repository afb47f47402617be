package com.valnezo.nmea;

public class TOGGASentence extends TONmea0183Sentence
{
  public String time;
  public String latitude;  // Breite
  public String hemisphere; // N für "Nord" oder "S" für "Süd", dies sind die Halbkugeln der Erde
  public String longitude;  // Länge
  public String weString; // E für Ost oder W für West
  public boolean dgps; // false = single point, true = differential GPS
  public int numberOfSatellites;
  public double altitude;
  public double geoid;

    /**
     * Field 0 is the tag. A token is only read when a comma follows it, so the text after the last
     * comma is never read. Fields 8 and 10 are skipped.
     */
    public static TONmea0183Sentence parse(final String $GPGGA) {
        TOGGASentence sentence = new TOGGASentence();

        int startIndex = 0;
        int fieldIndex = 0;

        int endIndex = $GPGGA.indexOf(',');
        while (endIndex > -1)
        {
            final String token = $GPGGA.substring(startIndex, endIndex);
            switch (fieldIndex) {
                case 1:   sentence.time = token; break;
                case 2:   sentence.latitude = token; break;
                case 3:   sentence.hemisphere = token; break;
                case 4:   sentence.longitude = token; break;
                case 5:   sentence.weString = token; break;
                case 6:
                    // Fix quality 1 or 2 counts as valid. 0, an empty field or any other value
                    // leaves dataValid false.
                    sentence.dataValid = token.equals("1") || token.equals("2");
                    sentence.dgps = token.equals("2");
                    break;
                // Empty fields give 0. Non-numeric text throws NumberFormatException.
                case 7:   sentence.numberOfSatellites = token != null && token.length() > 0 ? Integer.parseInt(token) : 0; break;
                case 9:   sentence.altitude = token != null && token.length() > 0 ? Double.parseDouble(token) : 0; break;
                case 11:  sentence.geoid = token != null && token.length() > 0 ? Double.parseDouble(token) : 0; break;
            }
            fieldIndex++;
            startIndex = endIndex+1;
            endIndex = $GPGGA.indexOf(',', startIndex);
        } // end of while

        return sentence;
    } // end of method parse(String $GPGGA)

} // end of class TOGGASentence
