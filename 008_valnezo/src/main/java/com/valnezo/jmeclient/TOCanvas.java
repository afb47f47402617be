/*
 * Draws the midlet's current state onto the screen. A pending message overrides everything;
 * otherwise state 9 draws a compass, state 11 draws tour statistics, and any other state shows the
 * position readout if a position exists. The constructor works out a centred square (left, top,
 * right, bottom, edgeLength) and its centre, which the compass and the hand helpers draw into.
 * Fonts depend on the midlet's small-font setting and can be reset through setFonts.
 */
package com.valnezo.jmeclient;

import com.valnezo.math.TOMathTools;
import com.valnezo.midlet.TOBaseCanvas;
import com.valnezo.midlet.TOBaseMidlet;
import com.valnezo.midlet.TOPositionData;
import com.valnezo.midlet.TOStatisticStore;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TOCanvas extends TOBaseCanvas {

  protected TOMidlet midlet;
  protected Font largeFont;
  protected Font smallFont;
  private int centerX;
  private int centerY;
  private int xOffset;
  private int yOffset;
  private int left;
  private int top;
  private int right;
  private int bottom;
  private int edgeLength;

  public TOCanvas(TOBaseMidlet aMIDlet) {
    // The midlet must be assigned before setFonts, because setFonts reads its font setting.
    midlet = (TOMidlet) aMIDlet;
    setFonts();
    setFullScreenMode(true);
    centerX = getWidth() / 2;
    centerY = getHeight() / 2;
    // For example, 240x320 gives xOffset 0, yOffset 40 and edgeLength 240, so the square spans y
    // 40 to 280 around the centre (120, 160).
    if(getWidth() > getHeight()) {
      xOffset = (getWidth() - getHeight()) / 2;
      yOffset = 0;
      edgeLength = getHeight();
    } else {
      xOffset = 0;
      yOffset = (getHeight() - getWidth()) / 2;
      edgeLength = getWidth();
    }
    left = xOffset;
    top = yOffset;
    right = xOffset + edgeLength;
    bottom = yOffset + edgeLength;
    setFullScreenMode(false);
  }
  public synchronized void setFonts() {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    if(midlet.useSmallFonts()) {
      largeFont = smallFont;
    } else {
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
  }
  protected void paint(Graphics g) {
    g.setColor(200, 200, 240);
    // The whole background is cleared first, because each branch below paints only its own text
    // and shapes.
    g.fillRect(0, 0, getWidth(), getHeight());
    String message = midlet.getMessage();
    TOPositionData pos = midlet.getPosition();
    if(message != null) {
      
      g.setColor(0, 0, 0);
      g.setFont(smallFont);
      g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    } else if(midlet.getState() == 9) {
      drawCompass(g, pos);
    } else if(midlet.getState() == 11) {
      drawStatistic(g);
    } else if(pos != null) {
      // Red text marks a position whose data flag is not valid.
      if(pos.dataValid) {
        g.setColor(0, 0, 0);
      } else {
        g.setColor(255, 0, 0);
      }
      g.setFont(largeFont);
      StringBuffer satStr = new StringBuffer("");
      // One dash is drawn per satellite as a simple bar.
      for(int i = 0; i < pos.numberOfSatellites; i++)
        satStr.append("-");
      g.drawString(satStr.toString(), getWidth() / 2, getHeight() / 2 - 5, Graphics.HCENTER | Graphics.BASELINE);
      g.setFont(smallFont);
      g.drawString(new StringBuffer(String.valueOf(pos.safeHeading())).append("°").toString(), 5, 5, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer(String.valueOf(doubleAsString(pos.velocityAsKMH(), 1))).append("km/h").toString(), getWidth() - 5, 5, Graphics.RIGHT | Graphics.TOP);
      g.drawString(new StringBuffer(String.valueOf(doubleAsString(pos.altitude(midlet.useHeightCorrection()), 1))).append("m").toString(), 5, smallFont.getHeight() + 5, Graphics.LEFT | Graphics.TOP);
      g.drawString(pos.formattedTime(), getWidth() - 5, smallFont.getHeight() + 5, Graphics.RIGHT | Graphics.TOP);
      g.setFont(largeFont);
      g.drawString(pos.formattedLatitude(midlet.geoDisplayFormat()), getWidth() / 2, getHeight() / 2 + largeFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
      g.drawString(pos.formattedLongitude(midlet.geoDisplayFormat()), getWidth() / 2, getHeight() / 2 + 2 * largeFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
    } 
  }
  private void drawCompass(Graphics g, TOPositionData pos) {
    g.setColor(0,0,0);
    g.setFont(smallFont);
    g.setColor(0, 0, 0);
    g.drawString("N", centerX, top + 6, Graphics.HCENTER | Graphics.TOP);
    g.drawString("S", centerX, bottom - 6, Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString("W", left + 6, centerY, Graphics.BASELINE | Graphics.LEFT);
    g.drawString("O", right - 6, centerY, Graphics.RIGHT | Graphics.BASELINE);
    double radius = (double)edgeLength / 2.0d;
    // A 360-degree arc inside the square draws the full dial circle.
    g.drawArc(left, top, edgeLength, edgeLength, 90, 360);
    int smallLinelen = 4;
    // Draws 36 ticks, one every 10 degrees, each running 4 pixels inward from the rim.
    for (int i = 0; i < 360; i+=10) {
      g.drawLine(getHandX(i, radius), getHandY(i, radius),
          getHandX(i, radius - smallLinelen), getHandY(i, radius - smallLinelen));
    }
    if(pos != null) {
      int heading = pos.safeHeading();
      g.setColor(200, 50, 50);
      // The pointer is a triangle whose base corners sit 6 degrees on each side of the heading at
      // radius minus 30, with its tip on the heading at radius minus 10.
      g.fillTriangle(getHandX((heading - 6) % 360, radius - 30), getHandY((heading - 6) % 360,
          radius - 30), getHandX((heading + 6) % 360, radius - 30), getHandY((heading + 6) % 360, radius - 30),
          getHandX((heading), radius - 10), getHandY((heading), radius - 10));
    }

    if(pos != null) {
      // The pointer is drawn for any position, but the numbers are drawn only for valid data.
      if(pos.dataValid) {
        g.setColor(0, 0, 0);
        g.setFont(largeFont);
        String headingStr = new StringBuffer(String.valueOf(pos.safeHeading())).append("°").toString();
        String velocityStr = new StringBuffer(String.valueOf(doubleAsString(pos.velocityAsKMH(), 1))).append("km/h").toString();
        String altitudeStr = new StringBuffer(String.valueOf(doubleAsString(pos.altitude(midlet.
            useHeightCorrection()), 1))).append("m").toString();
        // Heading goes one line above the centre, altitude on the centre, and velocity one line
        // below.
        g.drawString(headingStr, centerX, centerY - largeFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(velocityStr, centerX, centerY + largeFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(altitudeStr, centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
      } 
    }
  }
  /**
   * Distance is rounded to two places and top speed to one, and labels are left-aligned while
   * values are right-aligned 3 pixels from the edge.
   */
  private void drawStatistic(Graphics g) {
    g.setColor(200, 200, 240);
    g.fillRect(0, 0, getWidth(), getHeight());
    TOStatisticStore stats = midlet.getStatisticStore();
    g.setFont(smallFont);
    g.setColor(0, 0, 0);
    double distance = TOMathTools.round(stats.distance(), 2);
    double maxVelocity = TOMathTools.round(stats.maxVelocity(), 1);
    g.drawString("Tourdaten", centerX, 5, Graphics.HCENTER | Graphics.TOP);
    String stateString = stats.isRunning() ? "läuft" : "gestoppt";
    int valueXPos = getWidth()-3;
    g.drawString("Tour :",               2, smallFont.getHeight() + 10,     Graphics.LEFT | Graphics.TOP);
    g.drawString(stateString,       valueXPos, smallFont.getHeight() + 10,     Graphics.RIGHT | Graphics.TOP);
    g.drawString("Strecke : ",           2, 2 * smallFont.getHeight() + 10, Graphics.LEFT | Graphics.TOP);
    g.drawString(new StringBuffer(String.valueOf(distance)).append(" km").toString(), valueXPos, 2 * smallFont.getHeight() + 10, Graphics.RIGHT | Graphics.TOP);
    g.drawString(getVelocityStringForStatistic(),  2, 3 * smallFont.getHeight() + 10, Graphics.LEFT | Graphics.TOP);
    g.drawString(new StringBuffer(String.valueOf(maxVelocity)).append(" km/h").toString(),    valueXPos, 3 * smallFont.getHeight() + 10, Graphics.RIGHT | Graphics.TOP);
  }
  /**
   * Picks the longest label that, together with the width of a sample value, is still narrower
   * than the screen; the shortest label is used when none fits.
   */
  private String getVelocityStringForStatistic() {
    String longLabel = "Max. Geschwindigkeit :";
    String shortLabel = "Max. Geschw.:";
    String shortestLabel = "Max :";
    String sampleValue = "100.0 km/h";
    if((smallFont.stringWidth(longLabel) + smallFont.stringWidth(sampleValue)) < getWidth()) {
      return longLabel;
    } else if((smallFont.stringWidth(shortLabel) + smallFont.stringWidth(sampleValue)) < getWidth()) {
      return shortLabel;
    }
    return shortestLabel;
  }
  /**
   * Angle 0 points up and angles grow clockwise; for example, 90 degrees at length 100 gives x =
   * centerX + 100.
   */
  private int getHandX(int angle, double length) {
    double alpha = Math.toRadians(angle);
    return centerX + (int) (Math.sin(alpha) * length);
  }
  /**
   * Cosine is subtracted because screen y grows downward, so angle 0 lands above the centre.
   */
  private int getHandY(int angle, double length) {
    double alpha = Math.toRadians(angle);
    return centerY - (int) (Math.cos(alpha) * length);
  }
  /**
   * Cuts the default decimal string instead of rounding; for example, 12.37 with one place gives
   * "12.3".
   */
  private String doubleAsString(double aDouble, int decimalPlaces) {
    String value = String.valueOf(aDouble);
    int index = value.indexOf(".");
    if(decimalPlaces == 0) {
      return value.substring(0, index+decimalPlaces);
    } else {
      return value.substring(0, index+decimalPlaces + 1);
    }
  }
}
