package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Small replacement of the Pascal runtime for the translated code: a procedure variable (event or
 * method pointer) that invokes its target method by reflection.
 * The target is either an object, whose instance method is called, or a Class, whose static
 * "virtual class method" name(Class, ...) is looked up on that class first and then on its
 * superclasses (so the most derived declaration wins) and called with the Class as first argument.
 */
public class FpcBaseProcVarType
{
	public TMethod method = new TMethod();

	public FpcBaseProcVarType()
	{
	}

	public FpcBaseProcVarType(TMethod m)
	{
		method.code = m.code;
		method.data = m.data;
	}

	/**
	 * argTypes are the parameter types of the method as declared (for a class method they start
	 * with Class.class). Private and protected methods are found too.
	 */
	public FpcBaseProcVarType(Object target, String methodName, Class[] argTypes)
	{
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(methodName, argTypes);
				m.setAccessible(true);
				method.code = m;
				method.data = target;
				return;
			}
			catch (NoSuchMethodException e)
			{
				// look further up
			}
		}
		throw new IllegalArgumentException("Method not found: " + methodName + " on " + target);
	}

	/**
	 * Copies this method pointer into dest.
	 */
	public void fpcDeepCopy(FpcBaseProcVarType dest)
	{
		dest.method.code = method.code;
		dest.method.data = method.data;
	}

	/**
	 * Calls the target with args (boxed primitives are unboxed) and returns its result (null for
	 * void). An exception thrown by the target propagates unchanged.
	 */
	public Object invokeObjectFunc(Object[] args)
	{
		Method m = method.code;
		Object self = method.data;
		Object[] a = args;
		if (Modifier.isStatic(m.getModifiers()))
		{
			a = new Object[args.length + 1];
			a[0] = self;
			System.arraycopy(args, 0, a, 1, args.length);
			self = null;
		}
		try
		{
			return m.invoke(self, a);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
