/*
 * Declares the native entry points of the library loaded in the static block, plus the bit flags
 * that the data classes test in state words and the status codes that checkReturnStatus turns into
 * exceptions. Methods returning int report a status that callers pass to checkReturnStatus; void
 * methods return none, so their callers check nothing. Outputs come back through OutArg holders,
 * and the tracker arguments are the long handles that the tracker classes keep.
 */
package com.ixvolix.nite;

class NativeMethods {
	
	/**
	 * Pose state bits; PoseData tests IN_POSE, ENTER and EXIT with masks, so one state word can
	 * hold several of them.
	 */
	public final static int NITE_POSE_STATE_DETECTING = 0x01;
	public final static int NITE_POSE_STATE_IN_POSE = 0x02;
	public final static int NITE_POSE_STATE_ENTER = 0x04;
	public final static int NITE_POSE_STATE_EXIT = 0x08;
	
	/**
	 * User state bits, tested by UserData with masks; a state of 0x03 reads as both visible and
	 * new.
	 */
	public final static int NITE_USER_STATE_VISIBLE = 0x01;
	public final static int NITE_USER_STATE_NEW = 0x02;
	public final static int NITE_USER_STATE_LOST = 0x04;
	
	/**
	 * Gesture state bits; GestureData tests only IN_PROGRESS and COMPLETED.
	 */
	public final static int NITE_GESTURE_STATE_NEW = 0x01;
	public final static int NITE_GESTURE_STATE_IN_PROGRESS = 0x02;
	public final static int NITE_GESTURE_STATE_COMPLETED = 0x04;
	
	/**
	 * LOST is zero rather than a bit, which is why HandData compares the state to it by equality.
	 */
	public final static int NITE_HAND_STATE_LOST = 0x00;
	public final static int NITE_HAND_STATE_NEW = 0x01;
	public final static int NITE_HAND_STATE_TRACKED = 0x02;
	public final static int NITE_HAND_STATE_TOUCHING_FOV = 0x04;
	
	/**
	 * Native status codes, as checkReturnStatus handles them.
	 */
	private final static int STATUS_OK = 0;
    private final static int STATUS_ERROR = 1;
    private final static int STATUS_BAD_USER_ID = 2;
    private final static int STATUS_OUT_OF_FLOW = 3;
    
    /**
     * Each status maps to one exception type: bad user id to UnsupportedOperationException, out of
     * flow to IllegalStateException, and error or any unknown code, such as 9, to a plain
     * RuntimeException. None of them carries a message.
     */
    static void checkReturnStatus(int status) {
    	switch (status) {
    	case STATUS_OK:
    		return;
    	case STATUS_ERROR:
    		throw new RuntimeException();
    	case STATUS_BAD_USER_ID:
    		throw new UnsupportedOperationException();
    	case STATUS_OUT_OF_FLOW:
    		throw new IllegalStateException();
    	default:
    		throw new RuntimeException();
    	}
    }
	
	public static native int niteInitialize();
	public static native void niteShutdown();
	public static native Version niteGetVersion();
	
	// User tracker API.
	public static native int niteInitializeUserTracker(UserTracker tracker);
	public static native int niteInitializeUserTrackerByDevice(long deviceHandle, UserTracker tracker);
	public static native int niteShutdownUserTracker(long tracker, long cookieHandle);
	public static native int niteStartSkeletonTracking(long tracker, short id);
	public static native void niteStopSkeletonTracking(long tracker, short id);
	public static native boolean niteIsSkeletonTracking(long tracker, short id);
	public static native int niteSetSkeletonSmoothing(long tracker, float factor);
	public static native int niteGetSkeletonSmoothing(long tracker, OutArg<Float> factor);
	public static native int niteStartPoseDetection(long tracker, short userId, int poseType);
	public static native void niteStopPoseDetection(long tracker, short userId, int poseType);
	public static native void niteStopAllPoseDetection(long tracker, short userId);
	public static native int niteReadUserTrackerFrame(long tracker, OutArg<UserTrackerFrameRef> frame);
	public static native int niteUserTrackerFrameAddRef(long tracker, long frameHandle);
	public static native int niteUserTrackerFrameRelease(long tracker, long frameHandle);
	
	// Hand tracker API.
	public static native int niteInitializeHandTracker(HandTracker tracker);
	public static native int niteInitializeHandTrackerByDevice(long deviceHandle, HandTracker tracker);
	public static native int niteShutdownHandTracker(long tracker, long cookieHandle);
	public static native int niteStartHandTracking(long tracker, float x, float y, float z, OutArg<Short> id);
	public static native void niteStopHandTracking(long tracker, short id);
	public static native void niteStopAllHandTracking(long tracker);
	public static native int niteSetHandSmoothingFactor(long tracker, float factor);
	public static native int niteGetHandSmoothingFactor(long tracker, OutArg<Float> factor);
	public static native int niteReadHandTrackerFrame(long tracker, OutArg<HandTrackerFrameRef> frame);
	public static native int niteHandTrackerFrameAddRef(long tracker, long frameHandle);
	public static native int niteHandTrackerFrameRelease(long tracker, long frameHandle);
	public static native int niteStartGestureDetection(long tracker, int gestureType);
	public static native void niteStopGestureDetection(long tracker, int gestureType);
	public static native void niteStopAllGestureDetection(long tracker);
	
	/**
	 * The depth-to-joint and depth-to-hand forms take int pixel coordinates and an int depth, the
	 * reverse forms take float positions; each writes x and y into two holders.
	 */
	public static native int niteConvertJointCoordinatesToDepth(long tracker, float x, float y, float z, OutArg<Float> outX, OutArg<Float> outY);
	public static native int niteConvertDepthCoordinatesToJoint(long tracker, int x, int y, int depth, OutArg<Float> outX, OutArg<Float> outY);
	public static native int niteConvertHandCoordinatesToDepth(long tracker, float x, float y, float z, OutArg<Float> outX, OutArg<Float> outY);
	public static native int niteConvertDepthCoordinatesToHand(long tracker, int x, int y, int depth, OutArg<Float> outX, OutArg<Float> outY);
	
	static {
		// Runs when the class is first used, so the library is loaded before any native call; if
		// loading fails, UnsatisfiedLinkError is thrown.
		System.loadLibrary("NiTE2.jni");
	}
}
