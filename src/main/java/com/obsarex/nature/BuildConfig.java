package com.obsarex.nature;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
