package stubs;

import java.util.Map;

import org.microemu.microedition.ImplementationInitialization;

/**
 * MicroEmulator extension (--impl stubs.GpsTourStandIns) that starts the stand-ins of the GPS tour
 * recorder (008): the Bluetooth GPS receiver (GpsReceiver) and, when http.proxyPort is set, the
 * loopback position server (PositionServer).
 */
public final class GpsTourStandIns implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		try {
			GpsReceiver.start();
			String port = System.getProperty("http.proxyPort");
			if (port != null) {
				PositionServer.start(Integer.parseInt(port));
			}
		} catch (Exception e) {
			throw new RuntimeException("GPS tour stand-ins: " + e, e);
		}
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
