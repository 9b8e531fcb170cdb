/*
 * Maps each pose kind to its native int, which UserData also uses as an array index; fromNative
 * scans the constants and throws NoSuchElementException when none matches.
 */
package com.ixvolix.nite;

import java.util.NoSuchElementException;

public enum PoseType {
	PSI(0),
	CROSSED_HANDS(1);
	
	public int toNative() {
		return mValue;
	}
	
	public static PoseType fromNative(int value) {
		for (PoseType type : PoseType.values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		throw new NoSuchElementException();
	}
	
	private final int mValue;
    
    private PoseType(int value) {
    	mValue = value;
    }
}
