/*
 * Mutable holder through which a native call returns a value into mValue.
 */
package com.ixvolix.nite;

class OutArg<T> {
	public T mValue;
}
