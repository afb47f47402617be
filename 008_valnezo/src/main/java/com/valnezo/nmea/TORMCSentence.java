package com.valnezo.nmea;

/**
 * Diese Klasse implementiert eine Strukturierung der Parameter eines GPRMC-Satzes.
 * Wir verwenden diese mit der statischen Factory-Methode parse.
 */

public class TORMCSentence extends TONmea0183Sentence
{
  public String time; // Uhrzeit
  public String latitude; // Breite
  public String hemisphere; // N für "Nord" oder "S" für "Süd", dies sind die Halbkugeln der Erde
  public String longitude; // Länge
  public String weString; // E für Ost oder W für West
  public double velocity; // in Knoten
  public short heading;

    /**
     * Field 0 is the tag. A token is only read when a comma follows it, so field 12 stays unread
     * unless another comma comes after it.
     */
    public static TONmea0183Sentence parse(final String $GPRMC) {
        final TORMCSentence sentence = new TORMCSentence();
        int startIndex = 0;
        int fieldIndex = 0;

        int endIndex = $GPRMC.indexOf(',');
        while (endIndex > -1) {
            final String token = $GPRMC.substring(startIndex, endIndex);
            switch (fieldIndex) {
                case 1:
                    sentence.time = token;
                    break;
                case 2:
                    // Only status A counts as valid. V or an empty field makes the sentence
                    // invalid.
                    sentence.dataValid = token.equals("A");
                    break;
                case 3:
                    sentence.latitude = token;
                    break;
                case 4:
                    sentence.hemisphere = token;
                    break;
                case 5:
                    sentence.longitude = token;
                    break;
                case 6:
                    sentence.weString = token;
                    break;
                case 7:
                    sentence.velocity = token != null && token.length() > 0 ? Double.parseDouble(token) : 0;
                    break;
                case 8:
                    // The cast truncates toward zero, so "084.7" gives 84. An empty field gives 0.
                    sentence.heading =
                            token != null && token.length() > 0 ? (short) Float.parseFloat(token) : 0;
                    break;
                case 12:
                    // Mode N can only clear the validity set by field 2. It never sets it.
                    sentence.dataValid = sentence.dataValid && !token.equals("N");
                    break;
                default:
                    break;
            }
            fieldIndex++;
            startIndex = endIndex + 1;
            endIndex = $GPRMC.indexOf(',', startIndex);
        } // end of while

        return sentence;
    }

} // end of class TORMCSentence
