/*
 * Stand-in camera (a device, not rebuilt): the system's UsbManager as the app sees it with the
 * stand-in camera plugged in. Registered as a Robolectric shadow in robolectric.properties.
 */
package camera;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;

@Implements(UsbManager.class)
public class CameraUsbManager {

	@Implementation
	protected HashMap<String, UsbDevice> getDeviceList() {
		HashMap<String, UsbDevice> m = new HashMap<String, UsbDevice>();
		if (Camera.folder() != null) m.put(Camera.device().getDeviceName(), Camera.device());
		return m;
	}

	/** Answers as the system does when the user allows the app to use the camera. */
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		return device == Camera.device() && Camera.folder() != null ? Shadow.newInstanceOf(UsbDeviceConnection.class) : null;
	}
}
