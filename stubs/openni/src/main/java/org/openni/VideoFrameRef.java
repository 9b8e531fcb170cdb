package org.openni;

/**
 * Stand-in for the camera SDK's org.openni.VideoFrameRef: the depth frame a tracker frame was
 * computed from. The native stand-in builds one per tracker frame; it carries no pixels, so
 * release() has nothing to give back.
 */
public class VideoFrameRef {

	/** Called only from native code. */
	VideoFrameRef() {
	}

	public void release() {
	}
}
