import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Wasserwaage extends MIDlet implements CommandListener,Runnable
{
    private SCanvas canvas;
    private Sensor sensor;
    
    //Create Exit command
    private Command exitCommand = new Command("Exit", Command.EXIT , 0);

    //Destroy app
    protected void destroyApp(boolean unconditional){}
    
    //Pause app
    protected void pauseApp(){}
    
    //Startapp
    protected void startApp() throws MIDletStateChangeException
    {              
        // The canvas is built only on the first start, while no sensor exists.
        if(sensor == null)
        {          
            try
            {
                //Create a new Canvas instance
                canvas = new SCanvas();
                
                //Set the canvas to display
                Display.getDisplay(this).setCurrent(canvas);            
                
                //Add the exit command to the canvas
                canvas.addCommand(exitCommand);
                
                //Use this class for commands
                canvas.setCommandListener(this);
             
                new Thread(this).start();
            }
            
            catch(IOException j)
            {
                System.out.println("Failed to load canvas!");
                destroyApp(true);
            }
        }     
        // The Sensor is created only on the first startApp and is kept across resumes.
        if(sensor == null)
            sensor = new Sensor(1,1000, canvas);
    }

     //Run Method
    public void run(){}
    
    //Command action
    public void commandAction(Command c, Displayable s)
    {
        //Exit command disconnects the accelerometer, and exits the program.
        if(c.getCommandType() == Command.EXIT)
        {
            // The sensor is disconnected before notifyDestroyed so that callbacks stop reaching
            // the canvas.
            sensor.disconnect();
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
