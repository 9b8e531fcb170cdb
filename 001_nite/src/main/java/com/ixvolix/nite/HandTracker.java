/*
 * Wraps one native hand tracker. create builds the object and passes it to native initialization;
 * most later calls send the tracker's handle with their arguments, read results from OutArg
 * holders and turn a nonzero status into an exception through checkReturnStatus. Listeners sit in
 * one static map keyed by tracker, and onFrameReady calls the listener of each tracker whose
 * handle matches the one it is given. destroy drops the listener and shuts the native tracker
 * down, so it belongs after all other calls.
 */
package com.ixvolix.nite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openni.Device;

public class HandTracker {
	
	public interface NewFrameListener {
		abstract public void onNewFrame(HandTracker tracker);
	}
	
	/**
	 * Initializes on the given device's handle; a failing status throws, and the half-built
	 * tracker is then never returned.
	 */
	public static HandTracker create(Device device) {
		HandTracker tracker = new HandTracker();
		NativeMethods.checkReturnStatus(NativeMethods.niteInitializeHandTrackerByDevice(device.getHandle(), tracker));
		return tracker;
	}
	
	public static HandTracker create() {
		HandTracker tracker = new HandTracker();
		NativeMethods.checkReturnStatus(NativeMethods.niteInitializeHandTracker(tracker));
		return tracker;
	}
	
	public void destroy() {
		// Passes the cookie handle saved at initialization so native code can undo the frame
		// callback registration; the tracker's listener goes with it.
		mNewFramesListeners.remove(this);
		NativeMethods.checkReturnStatus(NativeMethods.niteShutdownHandTracker(mHandTrackerHandle, mCookieHandle));
	}
	
	public long getHandle() {
		return mHandTrackerHandle;
	}
	
	/**
	 * The native read fills the holder with the frame object, which is returned as is; the caller
	 * owns it and releases it.
	 */
	public HandTrackerFrameRef readFrame() {
		OutArg<HandTrackerFrameRef> frame = new OutArg<HandTrackerFrameRef>();
		NativeMethods.checkReturnStatus(NativeMethods.niteReadHandTrackerFrame(mHandTrackerHandle, frame));
		return frame.mValue;
	}
	
	public void setSmoothingFactor(float factor) {
		NativeMethods.checkReturnStatus(NativeMethods.niteSetHandSmoothingFactor(mHandTrackerHandle, factor));
	}
	
	public float getSmoothingFactor() {
		OutArg<Float> factor = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteGetHandSmoothingFactor(mHandTrackerHandle, factor));
		return factor.mValue;
	}
	
	/**
	 * Returns the id the native side assigns to the new hand; that id is what stopHandTracking
	 * takes.
	 */
	public short startHandTracking(Point3D<Float> positionOfInterest) {
		OutArg<Short> id = new OutArg<Short>();
		NativeMethods.checkReturnStatus(NativeMethods.niteStartHandTracking(mHandTrackerHandle, positionOfInterest.getX(), positionOfInterest.getY(), positionOfInterest.getZ(), id));
		return id.mValue;
	}
	
	/**
	 * The native stop returns no status, so nothing is checked and an unknown id raises no
	 * exception here.
	 */
	public void stopHandTracking(short id) {
		NativeMethods.niteStopHandTracking(mHandTrackerHandle, id);
	}
	
	/**
	 * put replaces any earlier listener of this tracker, so after two calls only the second
	 * listener is notified.
	 */
	public void addNewFrameListener(NewFrameListener listener) {
		mNewFramesListeners.put(this, listener);
	}
	
	/**
	 * Removes the entry only when its tracker has this handle and the given listener equals the
	 * stored one; otherwise the map is unchanged.
	 */
	public void removeNewFrameListener(NewFrameListener listener) {
		for (java.util.Map.Entry<HandTracker, NewFrameListener> entry : mNewFramesListeners.entrySet()) {
			if (entry.getKey().getHandle() == this.mHandTrackerHandle) {
				if (listener.equals(entry.getValue())) {
					mNewFramesListeners.remove(entry.getKey());
					break;
				}
			}
		}
	}
	
	public void startGestureDetection(GestureType gesture) {
		NativeMethods.checkReturnStatus(NativeMethods.niteStartGestureDetection(mHandTrackerHandle, gesture.toNative()));
	}
	
	public void stopGestureDetection(GestureType gesture) {
		NativeMethods.niteStopGestureDetection(mHandTrackerHandle, gesture.toNative());
	}
	
	public Point2D<Float> convertHandCoordinatesToDepth(Point3D<Float> position) {
		OutArg<Float> x = new OutArg<Float>();
		OutArg<Float> y = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteConvertHandCoordinatesToDepth(getHandle(), 
				position.getX(), position.getY(), position.getZ(), x, y));
		return new Point2D<Float>(x.mValue, y.mValue);
	}
	
	/**
	 * Integer components are unboxed into the x, y and depth int parameters; a null component
	 * throws NullPointerException.
	 */
	public Point2D<Float> convertDepthCoordinatesToHand(Point3D<Integer> position) {
		OutArg<Float> x = new OutArg<Float>();
		OutArg<Float> y = new OutArg<Float>();
		NativeMethods.checkReturnStatus(NativeMethods.niteConvertDepthCoordinatesToHand(getHandle(), 
				position.getX(), position.getY(), position.getZ(), x, y));
		return new Point2D<Float>(x.mValue, y.mValue);
	}
	
	private HandTracker() {
		// The listener map is shared by all trackers; create it only once.
		if (mNewFramesListeners == null) {
			mNewFramesListeners = new ConcurrentHashMap<HandTracker, NewFrameListener>();
		}
	}
	
	/**
	 * Runs the listener of every registered tracker whose handle equals the given one, on whatever
	 * thread calls this method.
	 */
	@SuppressWarnings("unused")
	private static void onFrameReady(long handle) {
		for (java.util.Map.Entry<HandTracker, NewFrameListener> entry : mNewFramesListeners.entrySet()) {
			if (entry.getKey().getHandle() == handle) {
				entry.getValue().onNewFrame(entry.getKey());
			}
		}
	}
	
	/**
	 * No method here assigns it; the tracker object goes to the native initialize call, and later
	 * native calls pass this value.
	 */
	private long mHandTrackerHandle;
	private long mCookieHandle;
	
	/**
	 * Static and shared by all hand trackers; concurrent, as the native callback threads read it
	 * while add or remove calls change it.
	 */
	private static Map<HandTracker, NewFrameListener> mNewFramesListeners;
}
