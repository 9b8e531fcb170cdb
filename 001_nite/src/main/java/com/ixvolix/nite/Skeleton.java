/*
 * Holds a skeleton state and an array of joints that getJoint indexes by the joint type's native
 * value.
 */
package com.ixvolix.nite;

public class Skeleton {
	
	public SkeletonJoint[] getJoints() {
		return mJoints;
	}
	
	public SkeletonJoint getJoint(JointType type) {
		// A native value at or beyond the array length throws ArrayIndexOutOfBoundsException.
		return mJoints[type.toNative()];
	}
	
	public SkeletonState getState() {
		return mState;
	}
	
	private SkeletonJoint[] mJoints;
	private SkeletonState mState;
	private final static int NITE_JOINT_COUNT = 15;
	
	@SuppressWarnings("unused")
	private Skeleton(SkeletonJoint[] joints, int state) {
		mJoints = joints;
		mState = SkeletonState.fromNative(state);
	}
}
