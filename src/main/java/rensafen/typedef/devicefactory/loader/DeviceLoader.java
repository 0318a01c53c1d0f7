/*
 * Builds a Device from a file path or an input stream by handing a fresh Device to DddParser. Both
 * overloads return null for a null argument; the path overload also returns null when the file
 * cannot be opened, and the stream overload when the parser reports failure.
 */
package rensafen.typedef.devicefactory.loader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rensafen.typedef.device.Device;

public class DeviceLoader {

	private final static String TAG = DeviceLoader.class.getSimpleName();

	public static Device load(String url) {
		Device device = null;

		if (null != url) {
			FileInputStream is;
			try {
				is = new FileInputStream(url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return device;
			}
			device = load(is);
		}

		return device;
	}

	public static Device load(InputStream in) {
		Device device = null;

		if (null != in) {
			device = new Device();
			DddParser parser = new DddParser();
			boolean success = parser.parse(device, in);
			if (!success) {
				// Callers get null rather than a Device the parser reported as not successfully
				// filled.
				device = null;
			}
		}

		return device;
	}
}
