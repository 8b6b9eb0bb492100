package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMDocument;

import java.io.ByteArrayInputStream;

/**
 * Registry of the transform classes that references read from ds:Transform elements (the C14N
 * transform is built in; others, such as the OPC relationship transform, register themselves).
 */
public class SBXMLTransform
{
	private static final java.util.ArrayList<Class> FTransformClasses = new java.util.ArrayList<Class>();

	static
	{
		FTransformClasses.add(TElXMLC14NTransform.class);
	}

	public static synchronized void registerTransformClass(Class TransformClass)
	{
		if (!FTransformClasses.contains(TransformClass))
			FTransformClasses.add(TransformClass);
	}

	public static synchronized void unregisterTransformClass(Class TransformClass)
	{
		FTransformClasses.remove(TransformClass);
	}

	/** A new transform of the last registered class that supports Algorithm, or null. */
	static synchronized TElXMLTransform createTransform(String Algorithm)
	{
		TElXMLTransform result = null;
		for (int i = FTransformClasses.size() - 1; i >= 0 && result == null; i--)
		{
			Class C = FTransformClasses.get(i);
			if (TElXMLTransform.isTransformAlgorithmSupported(C, Algorithm))
			{
				try
				{
					result = (TElXMLTransform)C.getDeclaredConstructor().newInstance();
				}
				catch (ReflectiveOperationException e)
				{
					throw new EElXMLError("Cannot create transform " + C.getName() + ": " + e);
				}
			}
		}
		return result;
	}

	/** Parses XML data into a new document; the caller frees it. */
	public static TElXMLDOMDocument loadDocumentFromData(byte[] Data)
	{
		TElXMLDOMDocument result = new TElXMLDOMDocument();
		result.loadFromStream(new TElMemoryStream(new ByteArrayInputStream(Data)));
		return result;
	}
}
