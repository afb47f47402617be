/*
 * Splits a raw NMEA byte stream into sentences and returns only the RMC and GGA ones, parsed and
 * tagged with a motion flag. A sentence runs from one '$' to the next, so it is returned only once
 * the following '$' has arrived, and unfinished text waits in the buffer between calls. The motion
 * flag is recomputed only from valid RMC sentences and then carried over to GGA sentences.
 */
package com.valnezo.gps;

import com.valnezo.midlet.TOException;
import com.valnezo.nmea.TONmea0183Sentence;
import com.valnezo.nmea.TORMCSentence;

import java.io.IOException;
import java.io.InputStream;

public class TOPositionReader {

  /**
   * Compared with a strict greater-than, so exactly 2.0 knots counts as not moving.
   */
  public final static double MOTION_DETECTION_SPEED_IN_KNOTS = 2.0;

  private InputStream input;
  private StringBuffer buffer;
  private boolean isInMotion;

  public TOPositionReader(InputStream aInput) {
    input = aInput;
    buffer = new StringBuffer("");
    isInMotion = false;
  }
  public TONmea0183Sentence getNextSentence() throws TOException {
    String line = readSentence();
    while(line != null && ! line.startsWith("$GPRMC") && ! line.startsWith("$GPGGA"))
      line = readSentence();
    if(line == null)
      return null;
    TONmea0183Sentence result = TONmea0183Sentence.parse(line);
    if ( result == null )
		return null;
	// Invalid sentences are returned without being given the stored motion flag and without
	// changing it.
	if ( !result.dataValid ) {
		return result;
	}
	if ( result instanceof TORMCSentence ) {
		TORMCSentence rmcSentence = (TORMCSentence) result;      
		// For example, a velocity of 2.5 sets the flag, while 2.0 clears it.
		isInMotion = rmcSentence.velocity > MOTION_DETECTION_SPEED_IN_KNOTS;
		result.isInMotion = isInMotion;
		return result;
	}
	result.isInMotion = isInMotion; // info always with the last RMC sentence
	return result;
  }
  private String readSentence() {
    int bufferSize = 256;
    byte buf[] = new byte[bufferSize];
    try {
      String result = readSentenceFromBuffer();
      while(result == null) {
        int count = input.read(buf);
        // Reads that fill the whole array are appended and followed by another read, so a burst of
        // data is taken in before the buffer is scanned.
        while(count == bufferSize) {
          buffer.append(new String(buf));
          count = input.read(buf);
        }
        // A negative count means the stream has ended, so null is returned and the caller stops
        // reading.
        if(count <0)
          return null;
        buffer.append(new String(buf, 0, count));
        result = readSentenceFromBuffer();
      }
      return result;
    } catch(IOException e) {
      return null;
    }
  }
  private String readSentenceFromBuffer() {
    String test = buffer.toString();
    int startindex = test.indexOf('$');
    if(startindex > -1) {
      // For example, the buffer "xx$GPRMC,...\r\n$GPGGA" yields "$GPRMC,...\r\n" with its line
      // break, drops "xx" and keeps "$GPGGA".
      int endIndex = test.indexOf("$", startindex+1); // to find next sentence.
      if(endIndex > -1) {
        String result = test.substring(startindex, endIndex);
        buffer = new StringBuffer(test.substring(endIndex));
        return result;
      } else {
        return null;
      }
    }
    return null;
  }
}
