/*
 * Holds one tracked hand: its id, its position and a state word whose flags the boolean queries
 * test.
 */
package com.ixvolix.nite;

public class HandData {
	
	private short mId;
	private Point3D<Float> mPosition;
	private int mState;
	
	public short getId() {
		return mId;
	}
	
	public Point3D<Float> getPosition() {
		return mPosition;
	}
	
	public boolean isNew() {
		return (mState & NativeMethods.NITE_HAND_STATE_NEW) != 0;
	}
	
	/**
	 * The lost state is zero rather than a bit, so it is tested by equality, not by mask: state 0
	 * gives true, state 0x02 gives false.
	 */
	public boolean isLost() {
		return mState == NativeMethods.NITE_HAND_STATE_LOST;
	}
	
	public boolean isTracking() {
		return (mState & NativeMethods.NITE_HAND_STATE_TRACKED) != 0;
	}
	
	public boolean isTouchingFov() {
		return (mState & NativeMethods.NITE_HAND_STATE_TOUCHING_FOV) != 0;
	}
	
	@SuppressWarnings("unused")
	private HandData(short id, float positionX, float positionY, float positionZ, int state) {
		mId = id;
		mPosition = new Point3D<Float>(positionX, positionY, positionZ);
		mState = state;
	}
}
