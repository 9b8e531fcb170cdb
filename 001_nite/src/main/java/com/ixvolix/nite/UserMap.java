/*
 * Holds a user map image as a byte buffer with its width, height and stride.
 */
package com.ixvolix.nite;

import java.nio.ByteBuffer;

public class UserMap {
	
	/**
	 * Returns the stored buffer itself, so position or limit changes by one caller are seen by the
	 * next.
	 */
	public ByteBuffer getPixels() {
		return mPixels;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public int getStride() {
		return mStride;
	}
	
	private ByteBuffer mPixels;
	private int mWidth;
	private int mHeight;
	private int mStride;
	
	@SuppressWarnings("unused")
	private UserMap(ByteBuffer pixels, int width, int height, int stride) {
		mPixels = pixels;
		mWidth = width;
		mHeight = height;
		mStride = stride;
	}
}
