package com.valnezo.nmea;

import com.valnezo.midlet.TOException;

/**
 * Abstrakte Superklasse
 * Dies ist eine Implementierung eines NMEA-0183-Satzes als Klasse.
 * Sie kann etwa ein <code>$GPRMC</code> analysieren.
 * Dazu wird die Methode
 * <pre>
 * public static TONmea0183Sentence parse(String sentence)
 * </pre>
 * verwendet, die selbstständig die zutreffenden Unterklasse ermittelt.
 */
public abstract class TONmea0183Sentence
{
  /** true, wenn die Daten gueltig sind */
  public boolean dataValid; // gueltig oder ungueltig

  /** Boolean für einen möglichen InMotion-Modus */
  public boolean isInMotion = false;

  /**
   * Methode parse
   * Parst einen NMEA-0183-Satz und ermittelt den Subtyp von TONmea0183Sentence
   * @param sentence String
   * @return TONmea0183Sentence
   * @throws TOException wenn der Satz einem unbekannten Typ folgt
   */
    public static TONmea0183Sentence parse(final String sentence) throws TOException {
        // Dispatch looks only at the prefix, and only these two exact tags are recognised. Other
        // talker IDs such as $GNRMC end in the exception. A null sentence throws
        // NullPointerException.
        if (sentence.startsWith("$GPRMC")) {
            return TORMCSentence.parse(sentence);
        }
        if (sentence.startsWith("$GPGGA")) {
            return TOGGASentence.parse(sentence);
        }
        throw new TOException("Unbekannter NMEA Sentence");
    }

} // end of class TONmea0183Sentence
