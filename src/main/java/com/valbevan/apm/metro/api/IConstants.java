package com.valbevan.apm.metro.api;

/**
 * Provides various constants that are used by MetroCore
 */
public interface IConstants {
	/* Enable detailed debug */
	public static final String CONFIG_DEBUG = "__INTERGRAL_APM_METRO_DEBUG";
	
	/**
	 * Used to startup the periodic updater thread in external cycle mode, the updater thread
	 * will only cycle when the method cycleNow() is invoked.
	 */
	public static final String CONFIG_EXTERNAL_CYCLE = "__INTERGRAL_APM_METRO_EXTERNALLY_CYCLED";
}
