package org.openni;

/**
 * Stand-in for the camera SDK's org.openni.Device: an opened depth camera. Only the handle the
 * tracking library is given is kept; each opened device gets a fresh, non-zero one.
 */
public class Device {

	private static long sNextHandle = 1;

	private final long mHandle;

	private Device(long handle) {
		mHandle = handle;
	}

	/**
	 * Opens the (single, simulated) camera.
	 */
	public static synchronized Device open() {
		return new Device(sNextHandle++);
	}

	public long getHandle() {
		return mHandle;
	}
}
