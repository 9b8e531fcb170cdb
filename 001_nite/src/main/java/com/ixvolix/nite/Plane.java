/*
 * Holds a plane as a point and a normal vector, each boxed into a Point3D from three floats by the
 * private constructor.
 */
package com.ixvolix.nite;

public class Plane {

	public Point3D<Float> getPoint() {
		return mPoint;
	}
	public Point3D<Float> getNormal() {
		return mNormal;
	}
	private Point3D<Float> mPoint;
	private Point3D<Float> mNormal;
	
	@SuppressWarnings("unused")
	private Plane(float pX, float pY, float pZ, float nX, float nY, float nZ) {
		mPoint = new Point3D<Float>(pX, pY, pZ);
		mNormal = new Point3D<Float>(nX, nY, nZ);
	}
}
