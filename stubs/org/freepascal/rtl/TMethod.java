package org.freepascal.rtl;

import java.lang.reflect.Method;

/**
 * Small replacement of the Pascal runtime for the translated code: the (code, data) pair of a
 * method pointer. code is the method to run (null while the pointer is unset), data the object or,
 * for a class method, the Class it runs on.
 */
public class TMethod
{
	public Method code;
	public Object data;
}
