package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

import org.freepascal.rtl.TObject;

/**
 * One transform of a reference (a ds:Transform element). transformData takes binary data, a
 * node or a node list and returns what it produced: xtoData (FTransformedData), xtoNode
 * (FTransformedNode) or xtoNodes (FTransformedNodes).
 */
public abstract class TElXMLTransform extends TObject
{
	public static final short xtoData = 1;
	public static final short xtoNode = 2;
	public static final short xtoNodes = 4;

	public TElXMLDOMNode FReferenceNode;
	public TElXMLDOMNode[] FReferenceNodes;
	public String FTransformAlgorithmURI = "";
	public EnumSet<$SBXMLTransform$$InternEnum$1> FTransformProperties = EnumSet.noneOf($SBXMLTransform$$InternEnum$1.class);
	public TElXMLDOMNode FTransformedNode;
	public TElXMLDOMNodeList FTransformedNodes;
	public byte[] FTransformedData;

	public abstract short transformData(byte[] Data);

	public abstract short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference);

	public abstract short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference);

	/** Drops the output of the last transformData. */
	public void clearData()
	{
		FReferenceNode = null;
		FReferenceNodes = null;
		FTransformedNode = null;
		FTransformedNodes = null;
		FTransformedData = null;
	}

	/** Drops the output and the parameters read by loadFromXML. */
	public void clear()
	{
		clearData();
		FTransformAlgorithmURI = "";
	}

	@Override
	public void Destroy()
	{
		clearData();
		super.Destroy();
	}

	/** The algorithm URI written to the Transform element: the one set, else the class default. */
	public String getTransformAlgorithmURI()
	{
		String result = FTransformAlgorithmURI;
		if (result == null || result.isEmpty())
			result = getDefaultTransformAlgorithmURI(getClass());
		return result;
	}

	public void setTransformAlgorithmURI(String Value)
	{
		FTransformAlgorithmURI = Value;
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class _cls)
	{
		String result = "";
		return result;
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class _cls, String Algorithm)
	{
		boolean result = getDefaultTransformAlgorithmURI(_cls).equals(Algorithm);
		return result;
	}

	/** The default algorithm URI of the transform class _cls (virtual class method). */
	public static String getDefaultTransformAlgorithmURI(Class _cls)
	{
		String result = (String)invokeClassMethod(_cls, "getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__", new Class[] {Class.class}, new Object[] {_cls});
		return result;
	}

	/** Whether the transform class _cls implements Algorithm (virtual class method). */
	public static boolean isTransformAlgorithmSupported(Class _cls, String Algorithm)
	{
		boolean result = (Boolean)invokeClassMethod(_cls, "isTransformAlgorithmSupported__fpcvirtualclassmethod__", new Class[] {Class.class, String.class}, new Object[] {_cls, Algorithm});
		return result;
	}

	/** Calls the static method Name declared by _cls or its nearest superclass. */
	private static Object invokeClassMethod(Class _cls, String Name, Class[] ParamTypes, Object[] Args)
	{
		for (Class C = _cls; C != null; C = C.getSuperclass())
		{
			Method M;
			try
			{
				M = C.getDeclaredMethod(Name, ParamTypes);
			}
			catch (NoSuchMethodException e)
			{
				continue;
			}
			try
			{
				M.setAccessible(true);
				return M.invoke(null, Args);
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException)e.getCause();
				throw new EElXMLError(String.valueOf(e.getCause()));
			}
			catch (IllegalAccessException e)
			{
				throw new EElXMLError(e.getMessage());
			}
		}
		throw new EElXMLError("No " + Name + " in " + _cls.getName());
	}

	/** Reads the algorithm URI from a ds:Transform element; subclasses read their parameters. */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		FTransformAlgorithmURI = Element.getAttribStrings("Algorithm");
	}

	/** A new ds:Transform element (not yet appended) carrying the algorithm URI. */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.DSIG_NS, "Transform");
		result.setAttribStrings("Algorithm", getTransformAlgorithmURI());
		return result;
	}
}
