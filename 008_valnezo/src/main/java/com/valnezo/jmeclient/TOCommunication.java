/*
 * Sends HTTP GET requests to a fixed server: checking the user with getWelcome and posting
 * positions with sendPosition. Each request is a query URL with the stored login, user key and
 * object id, sent by sendHttpRequest. sendHttpRequest turns every outcome into a string: the body
 * on status 200, the status code otherwise, and the exception message on I/O failure. getWelcome
 * counts only a body beginning with "Willkommen" as success. Only the optional message is
 * URL-encoded; the position fields are appended as they are.
 */
package com.valnezo.jmeclient;

import com.valnezo.midlet.TOPositionData;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TOCommunication {

  /**
   * Every request appends an action name and a query string to this base.
   */
  private static final String baseUrl = "http://www.position-host.example/cgi-bin/WebObjects/TOEventImporter.woa/wa/";
  private TOMidlet midlet;

 public TOCommunication(TOMidlet mMidlet) {
    midlet = mMidlet;
  }
  protected void sendPositionViaHttp(TOPositionData positionData, String message) {
    StringBuffer url = new StringBuffer(baseUrl);
    url.append("position?");
    url.append("login="); 
    url.append(midlet.login());
    url.append("&userkey="); 
    url.append(midlet.userkey());
    url.append("&objectid=");
    url.append(midlet.objectid());
    url.append("&latitude=");
    url.append(positionData.latitude);
    // The hemisphere and east/west strings are appended right after their numbers, with no
    // separator.
    url.append(positionData.hemisphere);
    url.append("&longitude=");
    url.append(positionData.longitude);
    url.append(positionData.weString);
    url.append("&heading=");
    url.append(positionData.heading);
    url.append("&velocity=");
    url.append(positionData.velocity);
    url.append("&altitude=");
    url.append(positionData.altitude(midlet.useHeightCorrection()));
    // The message is sent only when it is non-blank, and it is trimmed before encoding.
    if(message != null && message.trim().length() > 0) {
    	url.append("&message=");
    	url.append(urlEncoder(message.trim()));
    }
    sendHttpRequest(url.toString());
  }
  public boolean getWelcome(boolean showAlert) {
    if(midlet.canSendHTTP()) {
      StringBuffer url = new StringBuffer(baseUrl);
      url.append("checkUser?");
      url.append("login=");
      url.append(midlet.login());
      url.append("&userkey=");
      url.append(midlet.userkey());
      url.append("&objectid=");
      url.append(midlet.objectid());
      String result = sendHttpRequest(url.toString());
      if(showAlert) {
        // The alert shows whatever string came back, which may be a status code or an exception
        // message rather than a server reply.
        midlet.alert(result, 3500);
      }
      if(result != null && result.startsWith("Willkommen")) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  private String sendHttpRequest(String url) {
    HttpConnection hc = null;
    DataInputStream is = null;
    try {
      StringBuffer resultBuffer = new StringBuffer("");
      hc = (HttpConnection) Connector.open(url.toString());
      // getResponseCode is what sends the request; a GET is made because no request method is set.
      if(hc.getResponseCode() == HttpConnection.HTTP_OK) {
        is = new DataInputStream(hc.openInputStream());
        // Reads one byte at a time and casts each to a char, so every byte becomes one character
        // of the result.
        int ch = is.read();
        while(ch != -1) {
          resultBuffer.append((char) ch);
          ch = is.read();
        }
        is.close();
        hc.close();
        return resultBuffer.toString();
      } else {
        return String.valueOf(hc.getResponseCode());
      }
    } catch(IOException e) {
      return e.getMessage();
    } finally {
      // The finally block closes the stream and connection on every path out of the method,
      // ignoring close errors.
      try { if(is != null) is.close(); } catch(IOException e) {}
      try { if(hc != null) hc.close(); } catch(IOException e) {}
    }
  }
  protected void sendPosition(TOPositionData positionSentence, String message) {
    if(midlet.hasServerConnect()) {
      sendPositionViaHttp(positionSentence, message);
    }
  }

    /**
   * URLEncoding für eine Bytefolge durchführen.
   * @param s Die Bytefolge die enkodiert werden soll
   * @return Das Ergebnis als String.
   */
  private String urlEncoder(String s) {
    // Wenn keine zu enkodierende Angabe vorhanden, dann das String direkt zurückliefern.
    if (s == null) {
      return s;
    }
    // Capacity is three times the length, the most needed if every character becomes a %XX
    // sequence.
    StringBuffer sb = new StringBuffer(s.length()*3);
    char c;
    try {
      // Alle einzelnen Bytes durchgehen
      for (int i = 0; i < s.length(); i++) {
        c = s.charAt(i);
        // "&" wird als "%26" kodiert
        if(c=='&') {
        	// For example, "Hi & bye!" encodes to "Hi+%26+bye%21".
        	sb.append("%26");
        }
        // Nur ",", "-", ".", "/", 0-9, ":", ";", A-Z, a-z, "_" oder "?" direkt anhängen
        else if (c > 43 && c < 60 || (c > 64 && c < 91) || (c > 96 && c < 123) || c == '_' || c == '?') {
          sb.append(c);
        }
        else {
          // Wenn ein Leerzeichen, dann "+" anhängen
          if (c == ' ') {
            sb.append('+');
          }
          else {
            // Sonst '%' und den Hexwert anhängen
            sb.append('%');
            // Wenn Wert kleiner als 16, dann eine führende Null
            if ((c) > 0xf) {
              // The character's numeric value is written in lowercase hex; for example, 'ä' (228)
              // becomes "%e4".
              sb.append(Integer.toHexString(c));
            }
            else {
              // Values below 16 get a leading zero so the code has two digits; for example, a tab
              // (9) becomes "%09".
              sb.append("0" +Integer.toHexString(c));
            }
          }
        }
      }
    }
    catch (Exception ex) {
    	return null;
    }
    // jetzt alles an den Aufrufer zurückliefern
    return sb.toString();
  }

  
}
