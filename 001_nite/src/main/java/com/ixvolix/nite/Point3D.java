package com.ixvolix.nite;

public class Point3D<T> {
	
	/**
	 * Values are boxed, so getters return wrapper objects.
	 */
	public Point3D(T x, T y, T z) {
		mX = x;
		mY = y;
		mZ = z;
	}
	
	public T getX() {
		return mX;
	}
	public T getY() {
		return mY;
	}
	public T getZ() {
		return mZ;
	}
	private T mX;
	private T mY;
	private T mZ;
}
