/*
 * Static probes of the running system for emulator signs: emulator pipe device files, driver and
 * CPU listings, build properties, and a listening adb port in the TCP table. Each probe is
 * independent and returns a boolean. File reads go through readFile, which turns any read failure
 * into an empty string, so a missing file counts as no sign.
 */
package com.oblenex.security;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

/**
 * Signs that the app runs in an emulator rather than on a device.
 */
public final class EmulatorDetector {
	private EmulatorDetector() {
	}

	private static String readFile(String path) {
		try {
			// The \A delimiter makes next() return the whole stream as one token; an empty file
			// has no token and yields "".
			Scanner scanner = new Scanner(new FileInputStream(path), "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return text;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean hasPipes() {
		return new File("/dev/socket/qemud").exists() || new File("/dev/qemu_pipe").exists();
	}

	public static boolean hasQEmuDrivers() {
		return readFile("/proc/tty/drivers").contains("goldfish") || readFile("/proc/cpuinfo").contains("goldfish");
	}

	public static boolean isEmulatorBuild() {
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Android SDK built for")
				|| Build.MODEL.contains("Emulator") || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	// adb over TCP listens on port 5555 (15B3 in /proc/net/tcp, state 0A: listening).
	public static boolean hasEmulatorAdb() {
		for (String line : readFile("/proc/net/tcp").split("\n")) {
			// In a /proc/net/tcp line, field 1 is the local address as hex ip:port and field 3 is
			// the state. The header line fails the port test, and a blank line fails the length
			// test.
			String[] fields = line.trim().split("\\s+");
			if (fields.length > 3 && fields[1].endsWith(":15B3") && "0A".equals(fields[3])) {
				return true;
			}
		}
		return false;
	}
}
