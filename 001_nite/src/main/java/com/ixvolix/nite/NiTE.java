/*
 * Library-wide setup, teardown and version query; only initialize checks a status, as the other
 * two return none.
 */
package com.ixvolix.nite;

public class NiTE {
	
	public static void initialize() {
		NativeMethods.checkReturnStatus(NativeMethods.niteInitialize());
	}
	
	public static void shutdown() {
		NativeMethods.niteShutdown();
	}
	
	public static Version getVersion() {
		return NativeMethods.niteGetVersion();
	}
}
