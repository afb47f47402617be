/*
 * Shows a spirit level: update() stores three-axis acceleration readings and takes a direction
 * from the sign of y, a background thread keeps deriving the tilt angle from them and repainting,
 * and paint() moves the bubble by that angle and prints it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SCanvas extends Canvas
implements Runnable {
	
	double xLocalA, yLocalA, zLocalA;
	
	double xGlobalA, yGlobalA, GRAVITY = 9.81;
	double winkel;
	int x = 247;
	int y = 273;
	
	int newY;
	
	//-1 oder 1
	int direction;
	
	final int BACKGROUND_COLOR = 0;

	Image bg;
	Image blase;
	Image layer;
	
	Sprite Sbg;
	Sprite Sblase;
	Sprite Slayer;

	public SCanvas()
	throws IOException {
	bg = Image.createImage("/wasserwaage.png");
	blase = Image.createImage("/blase.png");
	layer = Image.createImage("/layer.png");
		
	Sbg = new Sprite(bg, 480, 700);
	Sblase = new Sprite(blase, 48, 154);
	Sblase.setRefPixelPosition(x, y);
	Slayer = new Sprite(layer, 480, 700);
	
	new Thread(this).start();
}

	public void run() {
		try {
			while (true) {
				calcPos();
				repaint();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
		}
	}

	public void paint(Graphics g) {
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0,getWidth(),getHeight());
		Sbg.paint(g);
		Sblase.paint(g);

		// Three pixels per degree, with the sign taken from direction. For example, 10° with
		// direction -1 gives 273 - 30 = 243.
		newY = y + (int) (winkel * 3 * direction);
		Slayer.paint(g);

		// The bubble is moved after it has been drawn, so the new position shows on the next
		// repaint.
		if(newY < 73){
			Sblase.setRefPixelPosition(x,73);//Minimal
		} else if( newY > 469){
			Sblase.setRefPixelPosition(x,469);//Max
		} else{
			Sblase.setRefPixelPosition(x,newY);
		}
		//Winkel auf eine Nachkommastelle gerundet anzeigen
		g.setColor(255, 255, 255);
		// Adding 0.05 and then truncating rounds to one decimal. For example, 12.37 becomes 124,
		// which is shown as 12.4.
		double osaufrunden = (int)((winkel+0.05)*10);
		g.drawString(Double.toString(osaufrunden/10) + "°", 320, 80, 20);
	}


	public void update(double xLocalA, double yLocalA, double zLocalA) {
		this.xLocalA = xLocalA;
		this.yLocalA = yLocalA;
		this.zLocalA = zLocalA;
		
		if(this.yLocalA<0){
			direction = -1;
		}else{
			direction =1;
		}
	}	
	
	private void calcPos(){
		GRAVITY = Math.sqrt(xLocalA*xLocalA+yLocalA*yLocalA+zLocalA*zLocalA);
		//Horizontale
		xGlobalA = Math.sqrt(xLocalA*xLocalA+zLocalA*zLocalA);
		
		// Converted from radians to degrees.
		winkel = mMath.acos(xGlobalA/GRAVITY) * 180/Math.PI;
		
	}

}
