package com.belrirex.lib.json;

/**
 * Interface to customize the conversion of xsi:type attributes to objects.
 */
public interface XMLXsiTypeConverter<T> {
	/**
	 * Convert a string representation to an object.
	 * 
	 * @param string the string representation
	 * @return the object representation
	 */
	public T convert(String string);
}
