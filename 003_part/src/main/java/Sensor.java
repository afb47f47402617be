/*
 * Opens the first user-context acceleration sensor and forwards each x, y and z reading to the
 * canvas's update. The constructor must run init before connect, since connect opens the URL of
 * the sensor that init selected. disconnect closes the connection and clears it so connect can
 * open it again.
 */
import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class Sensor implements DataListener
{
    //Private variables
    private SensorConnection m_conn = null;
    private int m_sensitivity = 0;
    private int m_samples = 0;
    private static Data[] data;
    
    //Public
    public double m_accX;
    public double m_accY;
    public double m_accZ;
    public int m_delta = 0;
    public SensorInfo m_sensorInfo;
    public SCanvas waage; //reference to main program
    
    /**
     * Sensor initializer
     * @param samples
     * @param sensitivity
     * @param w main program
     */
    public Sensor(int samples, int sensitivity, SCanvas w)
    {
        //Initialize variables
        m_sensitivity = sensitivity;
        m_samples = samples;
        // With a sensitivity of 1000 this is 1; a sensitivity of 0 throws ArithmeticException.
        m_delta = 1000/sensitivity;
        waage = w;
        
        init();//Initialize the gesterkennung accelerometer
        connect(true);//Connect 
    }
    
    /**Initialize the gesterkennung*/
    public boolean init()
    {
        SensorInfo[] infoArr = null;
        infoArr = SensorManager.findSensors("acceleration", "user");
        if(infoArr != null && infoArr.length > 0)
        {
            m_sensorInfo = infoArr[0];
            return true;
        }
        // If no sensor is found, m_sensorInfo stays null; the constructor ignores this result.
        return false;
    }
    
    /** 
     * Connect to gesterkennung
     * @param supportsCallback supports callbacks
     */
    public void connect(boolean supportsCallback)
    {
        try
        {
            if(m_conn == null)
            {
                // If init found nothing, getUrl on null throws, the catch swallows it, and m_conn
                // stays null.
                m_conn = (SensorConnection)Connector.open(m_sensorInfo.getUrl());
                if(supportsCallback)
                {
                    // m_samples is the listener's buffer size; with 1, each callback carries one
                    // value per channel.
                    m_conn.setDataListener(this, m_samples);
                }
            }
        }
        catch(Exception e){}
    }
    
    //Disconnect from the accelerometer
    public void disconnect()
    {
        try
        {
            m_conn.close();
            m_conn.removeDataListener();
            // Cleared so a later connect opens a fresh connection.
            m_conn = null;
        }
        catch(Exception e){}
    }
   
    //gesterkennung data received
    public void dataReceived(SensorConnection conn, Data[] data, boolean error)
    {
        // Channels 0, 1 and 2 are taken as x, y and z, using the first buffered value of each.
        m_accX = data[0].getDoubleValues()[0];
        m_accY = data[1].getDoubleValues()[0];
        m_accZ = data[2].getDoubleValues()[0];
        waage.update(m_accX, m_accY, m_accZ);
    }
}
