/*
 * Maps each gesture kind to the int used by the native calls; fromNative scans all constants in
 * turn and throws NoSuchElementException when none matches.
 */
package com.ixvolix.nite;

import java.util.NoSuchElementException;

public enum GestureType {
	WAVE(0),
	CLICK(1),
	HAND_RAISE(2);
	
	public int toNative() {
		return mValue;
	}
	
	public static GestureType fromNative(int value) {
		for (GestureType type : GestureType.values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		throw new NoSuchElementException();
	}
	
	private final int mValue;
	
	private GestureType(int value) {
		mValue = value;
	}
}
