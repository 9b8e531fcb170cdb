/*
 * Holds one gesture report: its type, the current position and a state word whose bit flags the
 * completion and progress queries test with masks.
 */
package com.ixvolix.nite;

public class GestureData {
	
	private GestureType mType;
	private Point3D<Float> mCurrentPosition;
	private int mState;
	
	public GestureType getType() {
		return mType;
	}
	
	public Point3D<Float> getCurrentPosition() {
		return mCurrentPosition;
	}
	
	public boolean isComplete() {
		return (mState & NativeMethods.NITE_GESTURE_STATE_COMPLETED) != 0;
	}
	
	public boolean isInProgress() {
		return (mState & NativeMethods.NITE_GESTURE_STATE_IN_PROGRESS) != 0;
	}
	
	@SuppressWarnings("unused")
	private GestureData(int type, float positionX, float positionY, float positionZ, int state) {
		mType = GestureType.fromNative(type);
		mCurrentPosition = new Point3D<Float>(positionX, positionY, positionZ);
		mState = state;
	}

}
