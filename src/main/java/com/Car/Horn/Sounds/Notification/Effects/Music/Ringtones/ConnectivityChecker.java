package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device is on a network, without a Context to ask. */
public class ConnectivityChecker
{
	/** True while a network interface other than loopback is up */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// The enumeration is null when no interface is found.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();

				// Only the interface state is checked. Nothing is sent, so an up interface may
				// still reach no server.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so none is up
		}

		return false;
	}
}
