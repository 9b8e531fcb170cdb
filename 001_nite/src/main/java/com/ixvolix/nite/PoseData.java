/*
 * Holds one pose report: its type and a state word whose bit flags the held, entered and exited
 * queries test.
 */
package com.ixvolix.nite;

public class PoseData {
	
	private PoseType mPoseType;
	private int mState;
	
	public PoseType getPoseType() {
		return mPoseType;
	}
	
	public boolean isHeld() {
		return (mState & NativeMethods.NITE_POSE_STATE_IN_POSE) != 0;
	}
	
	public boolean isEntered() {
		return (mState & NativeMethods.NITE_POSE_STATE_ENTER) != 0;
	}
	
	public boolean isExited() {
		return (mState & NativeMethods.NITE_POSE_STATE_EXIT) != 0;
	}
	
	@SuppressWarnings("unused")
	private PoseData(int poseType, int state) {
		// An unknown pose int throws NoSuchElementException from fromNative.
		mPoseType = PoseType.fromNative(poseType);
		mState = state;
	}
}
