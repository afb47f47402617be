package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Where the server is: the app properties Server-Host and Server-Port of the suite manifest.
 */
public final class Config
{
    final String host;
    final int port;

    public Config(MIDlet midlet)
    {
        host = midlet.getAppProperty("Server-Host");
        String value = midlet.getAppProperty("Server-Port");
        port = value == null ? 0 : Integer.parseInt(value.trim());
    }

    final String getUrl()
    {
        return "socket://" + host + ":" + port;
    }
}
