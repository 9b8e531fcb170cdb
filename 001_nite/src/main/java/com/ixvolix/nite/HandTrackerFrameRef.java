/*
 * Holds one hand tracker frame: a native frame handle with its hand and gesture lists, timestamp,
 * index and depth frame. The constructor adds a native reference to the frame; release drops it
 * once, and finalize calls release as a fallback when the object is collected.
 */
package com.ixvolix.nite;

import java.util.ArrayList;
import java.util.List;

import org.openni.VideoFrameRef;

public class HandTrackerFrameRef {
	
	public long getFrameHandle() {
		return mFrameHandle;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public int getFrameIndex() {
		return mFrameIndex;
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<HandData> getHands() {
		return mHands;
	}
	
	public List<GestureData> getGestures() {
		return mGestures;
	}
	
	public VideoFrameRef getDepthFrame() {
		return mDepthFrame;
	}
	
	public void release() {
		// Zeroing the handle makes any second release, including the one from finalize, do
		// nothing.
		if (mFrameHandle != 0) {
			NativeMethods.checkReturnStatus(NativeMethods.niteHandTrackerFrameRelease(mHandTrackerHandle, mFrameHandle));
			mFrameHandle  = 0;
			mDepthFrame.release();
			mDepthFrame = null;
		}
	}
	
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	private HandTrackerFrameRef(long handTrackerHandle, long frameHandle) {
		NativeMethods.niteHandTrackerFrameAddRef(handTrackerHandle, frameHandle);
		mFrameHandle = frameHandle;
		mHandTrackerHandle = handTrackerHandle;
		mHands = new ArrayList<HandData>();
		mGestures = new ArrayList<GestureData>();
	}
	
	private long mFrameHandle;
	private long mHandTrackerHandle;
	private long mTimestamp;
	private int mFrameIndex;
	private VideoFrameRef mDepthFrame;
	private List<HandData> mHands;
	private List<GestureData> mGestures;
}
