/*
 * Shows a spirit level: a bubble sprite slides up or down with the device's tilt, and the tilt
 * angle is printed in degrees. update averages incoming acceleration and sets a direction sign.
 * The thread started in the constructor runs calcPos and then repaint about every 10 ms, and paint
 * positions the bubble from the resulting angle.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SCanvas extends Canvas implements Runnable
{
    double xAccel, yAccel, zAccel;
    
    double GRAVITY = 9.81;
    double winkel, ax, ay;
    int x=117,y=160;
    int direction, newY;
    
    final int BACKGROUND_COLOR = 0;
    
    Image bg, blase, layer;
    Sprite Sbg,  Sblase, Slayer;
    
    public SCanvas() throws IOException
    {
       
        //Bilder laden
        bg = Image.createImage("/wasserwaage.png");
        blase = Image.createImage("/blase.png");
        layer = Image.createImage("/layer.png");
        
        //Sprites erstellen und blase an mitte Ausrichten
        Sbg = new Sprite(bg, 240, 353);
        Sblase = new Sprite(blase, 21,37);
        Sblase.setRefPixelPosition(x,y);
        Slayer = new Sprite(layer, 240, 353);
        
        //Thread für Loop starten
        new Thread(this).start();
    }
    
    public void run()
    {
        try
        {
            while(true)
            {
                calcPos();
                repaint();      
                Thread.sleep(10);//Delay for loop
            }
        }
        
        catch (InterruptedException j) {}
    }
   
    /**Draw in the canvas*/
    public void paint(Graphics g)
    {
        //Clear the screen.
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        Sbg.paint(g);
        // Drawn at the position set during the previous paint, so each move shows one frame later.
        Sblase.paint(g);
        
        // Two pixels per degree: y 160, winkel 10 and direction -1 give 140, above the centre.
        newY = y + (int)(winkel*2*direction);
        
        Slayer.paint(g);
        
        //Blase nicht oberhalb oder unterhalb der wasserwaage bewegen
        if(newY < 30)
        {
            // Clamped to rows 30 to 286; a newY of 300 is held at 286.
            Sblase.setRefPixelPosition(x, 30);
        }
        else if(newY > 286)
        {
            Sblase.setRefPixelPosition(x, 286);
        }
        else
        {
            Sblase.setRefPixelPosition(x, newY);
        }
        
        //Anzeige vom Grad winkel
        g.setColor(255,255,255);
        // Rounds to tenths: 12.36 plus 0.05 is 12.41, times ten and truncated is 124, giving 12.4.
        double angle = (int)((winkel+0.05)*10)/10.0;
        g.drawString(Double.toString(angle)+"°", 160, 30, Graphics.TOP | Graphics.LEFT);
    }
    
    /**Average new acceleration values into the current ones*/
    public void update(double xAccel_, double yAccel_, double zAccel_)
    {
        // Each new sample halves the weight of older ones: a stored 0 followed by two samples of 2
        // gives 1, then 1.5.
        xAccel = (xAccel + xAccel_) / 2;
        yAccel = (yAccel + yAccel_) / 2;
        zAccel = (zAccel + zAccel_) / 2;
        
        // Negative y acceleration moves the bubble down the screen; otherwise it moves up.
        if (yAccel < 0)
        {
            direction = 1;
        }
        else
        {
            direction = -1;
        }
    }
    
    private void calcPos()
    {
        // Berechnung der benötigten Daten
        GRAVITY = Math.sqrt((xAccel*xAccel) + (yAccel*yAccel) + (zAccel*zAccel));
        ax      = Math.sqrt((xAccel*xAccel) + (zAccel*zAccel));
        ay      = Math.sqrt((yAccel*yAccel) + (zAccel*zAccel));
        // ax/GRAVITY compares the vector without its y part to the whole vector, and the
        // mMath.acos result is scaled by 180/π into degrees.
        winkel  = mMath.acos((ax/GRAVITY)) * 180 / Math.PI;
    }
}
