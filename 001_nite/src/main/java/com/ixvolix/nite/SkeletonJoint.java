package com.ixvolix.nite;

/**
 * Built only by the native-called constructor. No setters exist, so a joint never changes after it
 * is created.
 */
public class SkeletonJoint {
	
	private JointType mJointType;
	private Point3D<Float> mPosition;
	private float mPositionConfidence;
	
	public JointType getJointType() {
		return mJointType;
	}
	
	public Point3D<Float> getPosition() {
		return mPosition;
	}
	
	/**
	 * 0 when the position is not known, up to 1 when it is tracked.
	 */
	public float getPositionConfidence() {
		return mPositionConfidence;
	}
	
	/**
	 * Private constructor called only from native code.
	 */
	@SuppressWarnings("unused")
	private SkeletonJoint(int type, float positionX, float positionY, float positionZ, float positionConfidence) {
		// Throws NoSuchElementException if native code passes a joint type with no matching
		// constant.
		mJointType = JointType.fromNative(type);
		mPosition = new Point3D<Float>(positionX, positionY, positionZ);
		// Stored as passed with no range check, so the 0 to 1 range rests on the native caller.
		mPositionConfidence = positionConfidence;
	}
}
