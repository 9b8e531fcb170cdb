/*
 * Holds a box as a minimum and a maximum corner point, each boxed into a Point3D from three floats
 * passed to the private constructor.
 */
package com.ixvolix.nite;

public class BoundingBox {
	
	private Point3D<Float> mMin;
	private Point3D<Float> mMax;
	
	public Point3D<Float> getMin() {
		return mMin;
	}

	public Point3D<Float> getMax() {
		return mMax;
	}
	
	@SuppressWarnings("unused")
	private BoundingBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		mMin = new Point3D<Float>(minX, minY, minZ);
		mMax = new Point3D<Float>(maxX, maxY, maxZ);
	}
}
