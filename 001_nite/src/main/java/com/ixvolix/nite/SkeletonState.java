/*
 * Maps tracking states, including calibration failures by body part, to native ints; fromNative
 * scans all eight constants and throws NoSuchElementException for any other value, such as 8.
 */
package com.ixvolix.nite;

import java.util.NoSuchElementException;

public enum SkeletonState {
	NONE(0),
	CALIBRATING(1),
	TRACKED(2),
	CALIBRATION_ERROR_NOT_IN_POSE(3),
	CALIBRATION_ERROR_HANDS(4),
	CALIBRATION_ERROR_HEAD(5),
	CALIBRATION_ERROR_LEGS(6),
	CALIBRATION_ERROR_TORSO(7);
	
	public int toNative() {
		return mValue;
	}
	
	public static SkeletonState fromNative(int value) {
		for (SkeletonState state : SkeletonState.values()) {
			if (state.mValue == value) {
				return state;
			}
		}
		throw new NoSuchElementException();
	}
	
	private final int mValue;
	
	private SkeletonState(int value) {
		mValue = value;
	}
}
