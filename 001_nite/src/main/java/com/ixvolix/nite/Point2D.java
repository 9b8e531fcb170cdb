/*
 * Holds an x and a y value with no setters; only code in this package can construct one.
 */
package com.ixvolix.nite;

public class Point2D<T> {
	
	Point2D(T x, T y) {
		mX = x;
		mY = y;
	}
	
	public T getX() {
		return mX;
	}
	
	public T getY() {
		return mY;
	}
	
	private T mX;
	private T mY;
}
