package com.valnezo.midlet;

import javax.microedition.lcdui.Canvas;

/** Canvas for drawing on mobile device display */
public abstract class TOBaseCanvas extends Canvas {
}
