package org.freepascal.rtl;

/**
 * Small replacement of the Pascal runtime for the translated code: the root object class.
 * Free releases the object by calling its Destroy, which subclasses override to release what they own.
 */
public class TObject
{
	public void Destroy()
	{
	}

	public void Free()
	{
		Destroy();
	}
}
