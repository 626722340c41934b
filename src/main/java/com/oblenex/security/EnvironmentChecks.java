package com.oblenex.security;

import android.content.Context;

import java.io.FileDescriptor;

/**
 * Signs of app analysis tools: installed analysis or hooking packages and a taint-tracking
 * runtime.
 */
public final class EnvironmentChecks {
	private static final String[] ANALYSIS_PACKAGES = {
		"org.appanalysis", "de.robv.android.xposed.installer", "com.saurik.substrate"
	};

	private EnvironmentChecks() {
	}

	public static boolean hasAppAnalysisPackage(Context context) {
		for (String name : ANALYSIS_PACKAGES) {
			try {
				context.getPackageManager().getPackageInfo(name, 0);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	public static boolean hasTaintClass() {
		try {
			Class.forName("dalvik.system.Taint");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// A taint-tracking runtime adds a name to FileDescriptor.
	public static boolean hasTaintMemberVariables() {
		try {
			FileDescriptor.class.getDeclaredField("name");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
