package com.ixvolix.nite;

import java.util.NoSuchElementException;

public enum JointType {
	/**
	 * Values match native joint codes and also index the joint array in Skeleton
	 * (NITE_JOINT_COUNT joints).
	 */
	HEAD(0),
	NECK(1),
	LEFT_SHOULDER(2),
	RIGHT_SHOULDER(3),
	LEFT_ELBOW(4),
	RIGHT_ELBOW(5),
	LEFT_HAND(6),
	RIGHT_HAND(7),
	TORSO(8),
	LEFT_HIP(9),
	RIGHT_HIP(10),
	LEFT_KNEE(11),
	RIGHT_KNEE(12),
	LEFT_FOOT(13),
	RIGHT_FOOT(14);
	
	public int toNative() {
		return mValue;
	}
	
	/**
	 * Unknown values throw instead of returning null.
	 */
	public static JointType fromNative(int value) {
		for (JointType type : JointType.values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		throw new NoSuchElementException();
	}
	
	/**
	 * Each constant needs a distinct value: fromNative returns the first match, so a repeated
	 * value would hide the later constant.
	 */
	private final int mValue;
	
	private JointType(int value) {
		mValue = value;
	}
}
