/*
 * Holds one user report: id, bounding box, center of mass, a state word with bit flags, a skeleton
 * and a pose array indexed by pose type.
 */
package com.ixvolix.nite;

public class UserData {
	
	public short getId() {
		return mId;
	}
	
	public BoundingBox getBoundingBox() {
		return mBoundingBox;
	}
	
	public Point3D<Float> getCenterOfMass() {
		return mCenterOfMass;
	}
	
	public boolean isNew() {
		return (mState & NativeMethods.NITE_USER_STATE_NEW) != 0;
	}
	
	public boolean isVisible() {
		return (mState & NativeMethods.NITE_USER_STATE_VISIBLE) != 0;
	}
	
	public boolean isLost() {
		return (mState & NativeMethods.NITE_USER_STATE_LOST) != 0;
	}
	
	public Skeleton getSkeleton() {
		return mSkeleton;
	}
	
	public PoseData[] getPoses() {
		return mPoses;
	}
	
	/**
	 * Indexes by the pose's native value, so PSI reads element 0 and CROSSED_HANDS element 1; the
	 * array needs both elements.
	 */
	public PoseData getPoses(PoseType poseType) {
		return mPoses[poseType.toNative()];
	}
	
	private short mId;
	private BoundingBox mBoundingBox;
	private Point3D<Float> mCenterOfMass;
	private int mState;
	private Skeleton mSkeleton;
	private PoseData[] mPoses;
	/**
	 * Matches the two PoseType constants whose native values index mPoses.
	 */
	private static final int NITE_POSE_COUNT = 2;
	
	@SuppressWarnings("unused")
	private UserData(short id, BoundingBox boundingBox, float comX, float comY, float comZ, int state, Skeleton skeleton, PoseData[] poses) {
		mId = id;
		mBoundingBox = boundingBox;
		// Only the center-of-mass floats are boxed into a new Point3D; the box, skeleton and pose
		// array are stored as given.
		mCenterOfMass = new Point3D<Float>(comX, comY, comZ);
		mState = state;
		mSkeleton = skeleton;
		mPoses = poses;
	}
}
