/*
 * Wraps one native user tracker. create builds the object and passes it to native initialization;
 * most later calls send the tracker's handle, read outputs from OutArg holders and turn a failing
 * status into an exception through checkReturnStatus. Listeners sit in one static map keyed by
 * tracker, and onFrameReady notifies each tracker whose handle matches. destroy drops the listener
 * and shuts the native tracker down, so it belongs after all other calls.
 */
package com.ixvolix.nite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openni.Device;

public class UserTracker {
	
	public interface NewFrameListener {
		abstract public void onNewFrame(UserTracker tracker);
	}
	
	/**
	 * Initializes on the device's handle; a failing status throws before the tracker is returned.
	 */
	public static UserTracker create(Device device) {
		UserTracker tracker = new UserTracker();
		NativeMethods.checkReturnStatus(NativeMethods.niteInitializeUserTrackerByDevice(device.getHandle(), tracker));
		return tracker;
	}

	public static UserTracker create() {
		UserTracker tracker = new UserTracker();
		NativeMethods.checkReturnStatus(NativeMethods.niteInitializeUserTracker(tracker));
		return tracker;
	}
	
	public void destroy() {
		// The saved cookie lets native shutdown undo the frame callback registration; the tracker's
		// listener goes with it.
		mNewFramesListeners.remove(this);
		NativeMethods.checkReturnStatus(NativeMethods.niteShutdownUserTracker(getHandle(), mCookieHandle));
	}
	
	/**
	 * The native read fills the holder with the frame object, which is returned as is.
	 */
	public UserTrackerFrameRef readFrame() {
		OutArg<UserTrackerFrameRef> frame = new OutArg<UserTrackerFrameRef>();
		NativeMethods.checkReturnStatus(NativeMethods.niteReadUserTrackerFrame(getHandle(), frame));
		return frame.mValue;
	}
	
	public void setSkeletonSmoothingFactor(float factor) {
		NativeMethods.checkReturnStatus(NativeMethods.niteSetSkeletonSmoothing(getHandle(), factor));
	}
	
	public float getSkeletonSmoothingFactor() {
		OutArg<Float> factor = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteGetSkeletonSmoothing(getHandle(), factor));
		return factor.mValue;
	}
	
	/**
	 * A bad user id status from the native side surfaces as UnsupportedOperationException through
	 * checkReturnStatus.
	 */
	public void startSkeletonTracking(short userId) {
		NativeMethods.checkReturnStatus(NativeMethods.niteStartSkeletonTracking(getHandle(), userId));
	}
	
	/**
	 * No status comes back, so stopping an unknown id raises nothing here.
	 */
	public void stopSkeletonTracking(short userId) {
		NativeMethods.niteStopSkeletonTracking(getHandle(), userId);
	}
	
	/**
	 * The pose type is passed as its native int: 0 for PSI, 1 for CROSSED_HANDS.
	 */
	public void startPoseDetection(short userId, PoseType poseType) {
		NativeMethods.checkReturnStatus(NativeMethods.niteStartPoseDetection(getHandle(), userId, poseType.toNative()));
	}
	
	public void stopPoseDetection(short userId, PoseType poseType) {
		NativeMethods.niteStopPoseDetection(getHandle(), userId, poseType.toNative());
	}
	
	/**
	 * One listener per tracker: put replaces any earlier listener of this tracker.
	 */
	public void addNewFrameListener(NewFrameListener listener) {
		mNewFramesListeners.put(this, listener);
	}
	
	/**
	 * Removes the entry only when its tracker has this handle and its listener equals the given
	 * one.
	 */
	public void removeNewFrameListener(NewFrameListener listener) {
		for (java.util.Map.Entry<UserTracker, NewFrameListener> entry : mNewFramesListeners.entrySet()) {
			if (entry.getKey().getHandle() == this.mUserTrackerHandle) {
				if (listener.equals(entry.getValue())) {
					mNewFramesListeners.remove(entry.getKey());
					break;
				}
			}
		}
	}
	
	public Point2D<Float> convertJointCoordinatesToDepth(Point3D<Float> position) {
		OutArg<Float> x = new OutArg<Float>();
		OutArg<Float> y = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteConvertJointCoordinatesToDepth(getHandle(), 
				position.getX(), position.getY(), position.getZ(), x, y));
		return new Point2D<Float>(x.mValue, y.mValue);
	}
	
	/**
	 * Integer components are unboxed to ints, the last going in as depth; a null component throws
	 * NullPointerException.
	 */
	public Point2D<Float> convertDepthCoordinatesToJoint(Point3D<Integer> position) {
		OutArg<Float> x = new OutArg<Float>();
		OutArg<Float> y = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteConvertDepthCoordinatesToJoint(getHandle(), 
				position.getX(), position.getY(), position.getZ(), x, y));
		return new Point2D<Float>(x.mValue, y.mValue);
	}
	
	public long getHandle() {
		return mUserTrackerHandle;
	}
	
	private UserTracker() {
		// The listener map is shared by all trackers; create it only once.
		if (mNewFramesListeners == null) {
			mNewFramesListeners = new ConcurrentHashMap<UserTracker, NewFrameListener>();
		}
	}
	
	/**
	 * Called with a native handle; runs the listener of every registered tracker whose handle
	 * equals it, on the calling thread.
	 */
	@SuppressWarnings("unused")
	private static void onFrameReady(long handle) {
		for (java.util.Map.Entry<UserTracker, NewFrameListener> entry : mNewFramesListeners.entrySet()) {
			if (entry.getKey().getHandle() == handle) {
				entry.getValue().onNewFrame(entry.getKey());
			}
		}
	}
	
	/**
	 * No method here assigns it; the tracker object goes to the native initialize call, and later
	 * native calls pass this value.
	 */
	private long mUserTrackerHandle;
	private long mCookieHandle;
	/**
	 * Shared by all user trackers; concurrent, as the native callback threads read it while add or
	 * remove calls change it.
	 */
	private static Map<UserTracker, NewFrameListener> mNewFramesListeners;
}
