package com.oblenex.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Integrity checks of the installed package and the device, with a log that the application
 * writes to files/log.txt.
 */
public final class Security {
	public static final String lineBreak = "\n";

	/**
	 * SHA-1 of the release signing certificate. These sources hold no release fingerprint, so no
	 * build made from them is authentic.
	 */
	private static final String RELEASE_SHA1 = null;

	public final Context context;
	public final StringBuilder log = new StringBuilder();

	public Security(Context context) {
		this.context = context;
	}

	public static String getDeviceInfo() {
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
	}

	public boolean isCyanogenMod() {
		String build = (Build.DISPLAY + " " + Build.VERSION.INCREMENTAL + " " + Build.HOST).toLowerCase(Locale.ENGLISH);
		return build.contains("cyanogen") || new File("/system/framework/org.cyanogenmod.platform.jar").exists();
	}

	// A rooted device: a test-keys build, an su binary or a superuser app.
	public boolean isCompromised() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	// True when a signing certificate of the package has the given SHA-1 (hex, any case).
	public boolean nvIsAuthenticSignature(String packageName, String sha1Hex) {
		if (packageName == null || sha1Hex == null) {
			return false;
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures == null) {
				return false;
			}
			for (Signature signature : info.signatures) {
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					hex.append(String.format(Locale.US, "%02x", b & 0xff));
				}
				if (hex.toString().equalsIgnoreCase(sha1Hex)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean nvIsAuthenticMySignature(String packageName) {
		return nvIsAuthenticSignature(packageName, RELEASE_SHA1);
	}

	// Hands the attachment to a mail app; false when no app takes the intent.
	public boolean sendEmail(String to, String subject, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}
}
