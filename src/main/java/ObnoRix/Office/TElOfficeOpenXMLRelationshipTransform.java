/*
 * Implements an XML transform that cuts a relationships element down to the entries selected by
 * relationship type or by relationship id, then reserializes them sorted by id. The selectors are
 * two string lists without duplicates. Loading fills them from RelationshipReference and
 * RelationshipsGroupReference children, and saving writes them back as those children. Each
 * transformData overload clears earlier output, sends every input through transformNode and
 * records the result with a reference node that defaults to the input's parent. transformNode
 * parses the element into a relationships collection, marks matches, deletes the rest and returns
 * a new element in the same document, or null on any failure.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XMLSecurity.$SBXMLTransform$$InternEnum$1;
import ObnoRix.XMLSecurity.SBXMLTransform;
import ObnoRix.XMLSecurity.TElXMLTransform;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLRelationshipTransform extends TElXMLTransform 
{
	/**
	 * Relationship ids to keep; addSourceId never adds an empty or repeated id.
	 */
	TElStringList FSourceIds;
	/**
	 * Relationship types to keep; any relationship whose type equals one of these is kept whatever
	 * its id.
	 */
	TElStringList FSourceTypes;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public final int getSourceIdCount()
	{
		int result;
		result = 0;
		result =  this.FSourceIds.getCount();
		return result;
	}
	
	public final int getSourceTypeCount()
	{
		int result;
		result = 0;
		result =  this.FSourceTypes.getCount();
		return result;
	}
	
	public final String getSourceId(int Index)
	{
		String result;
		result = "";
		result =  this.FSourceIds.getString(Index);
		return result;
	}
	
	public final String getSourceType(int Index)
	{
		String result;
		result = "";
		result =  this.FSourceTypes.getString(Index);
		return result;
	}
	
	
	/**
	 * The clone gets the same algorithm URI and its own lists filled with the same strings, so
	 * later edits to one transform's selectors leave the other unchanged.
	 */
	protected TElXMLTransform clone_2()
	{
		TElXMLTransform result = null;
		TElOfficeOpenXMLRelationshipTransform Transform = null;
		int i = 0;
		Transform = new TElOfficeOpenXMLRelationshipTransform();
		Transform.setTransformAlgorithmURI(this.FTransformAlgorithmURI);
		int stop = this.FSourceIds.getCount() - 1;
		i = 0;
		// Decrementing i before the do/while runs the body once for each index from 0 to stop; the
		// outer test skips the loop when the list is empty.
		if (stop >= i) 
		{
			i --;
			do 
			{
				i ++;
				Transform.FSourceIds.add(this.FSourceIds.getString(i));
			}
			while (!(stop <= i));
		}
		
		stop = this.FSourceTypes.getCount() - 1;
		i = 0;
		if (stop >= i) 
		{
			i --;
			do 
			{
				i ++;
				Transform.FSourceTypes.add(this.FSourceTypes.getString(i));
			}
			while (!(stop <= i));
		}
		
		result = Transform;
		return result;
	}
	
	
	
	//&override;
	public TElOfficeOpenXMLRelationshipTransform()
	{
		// Replaces the inherited property set with a set holding only tpC14NCommutative.
		system.fpc_enumset_copy(EnumSet.of($SBXMLTransform$$InternEnum$1.tpC14NCommutative), this.FTransformProperties);
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
	}
	
	//&override;
	public void Destroy()
	{
		// Each list is freed through a one-element holder so freeAndNil can clear the reference,
		// and the field takes the holder's value back.
		Object[] typesHolder = new Object[] {FSourceTypes};
		SBUtils.freeAndNil(typesHolder);
		FSourceTypes = (TElStringList) typesHolder[0];
		Object[] idsHolder = new Object[] {FSourceIds};
		SBUtils.freeAndNil(idsHolder);
		FSourceIds = (TElStringList) idsHolder[0];
		super.Destroy();
	}
	
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(java.lang.Class _cls)
	{
		String result;
		result = "";
		result = SBOfficeXMLCore.ooxmlTransformRelationship.getDefaultVersion();
		return result;
	}
	
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(java.lang.Class _cls, String Algorithm)
	{
		boolean result;
		result = false;
		result = SBOfficeXMLCore.ooxmlTransformRelationship.isEqual(Algorithm);
		return result;
	}
	
	
	
	//&override;
	public void clear()
	{
		super.clear();
		this.FSourceIds.clear();
		this.FSourceTypes.clear();
	}
	
	
	
	
	public final int addSourceId(String SourceId)
	{
		String s;
		int result;
		s = "";
		result = 0;
		s = SourceId;
		// A null or empty id returns -1 and adds nothing; an id already present returns its
		// existing index, so adding rId1 twice returns the same index both times.
		if (((s == null) ? 0 : s.length()) > 0) 
		{
			result = this.FSourceIds.indexOf(s);
			if (result < 0)
				result = this.FSourceIds.add(s);
			String[] holder = new String[] {s};
			SBUtils.releaseString(holder);
			s = holder[0];
		}
		else
			result = -1;
		return result;
	}
	
	public final int addSourceType(String SourceType)
	{
		String s;
		int result;
		s = "";
		result = 0;
		s = SourceType;
		// Same rules as addSourceId, applied to the type list.
		if (((s == null) ? 0 : s.length()) > 0) 
		{
			result = this.FSourceTypes.indexOf(s);
			if (result < 0)
				result = this.FSourceTypes.add(s);
			String[] holder = new String[] {s};
			SBUtils.releaseString(holder);
			s = holder[0];
		}
		else
			result = -1;
		return result;
	}
	
	
	public final void deleteSourceId(int Index)
	{
		this.FSourceIds.removeAt(Index);
	}
	
	public final void deleteSourceType(int Index)
	{
		this.FSourceTypes.removeAt(Index);
	}
	
	
	//&override;
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Element must be non-null here, since its children are read directly after the base
		// loader runs.
		super.loadFromXML(Element);
		TElXMLDOMNode Node = null;
		Node = Element.getFirstChild();
		while (Node != null) 
		{
			// Each child in the digital-signature namespace adds one selector:
			// RelationshipReference gives its SourceId and RelationshipsGroupReference gives its
			// SourceType, and the add methods drop empty or repeated values.
			if ((Node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "RelationshipReference") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/digital-signature") == 0))
			{
				this.addSourceId(((TElXMLDOMElement) Node).getAttribStrings("SourceId"));
			}
			else
			{
				if ((Node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "RelationshipsGroupReference") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/digital-signature") == 0))
					this.addSourceType(((TElXMLDOMElement) Node).getAttribStrings("SourceType"));
				else
				{
					// Comments and text, including whitespace between elements, are skipped; any
					// other node, such as a foreign element or a processing instruction, stops the
					// load with an error.
					if (!((Node.getNodeType() == org.w3c.dom.Node.COMMENT_NODE) || (Node.getNodeType() == org.w3c.dom.Node.TEXT_NODE)))
						throw new EElXMLError("Invalid XML element.");
				}
			}
			Node = Node.getNextSibling();
		}
	}
	
	
	//&override;
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Child = null;
		// Children go under the element built by the base class: all id references first, then all
		// type references, each in list order.
		result = super.saveToXML(Document, Formatter);
		int stop = this.getSourceIdCount() - 1;
		int i = 0;
		if (stop >= i) 
		{
			i --;
			do 
			{
				i ++;
				Child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "RelationshipReference");
				Child.setAttribStrings("SourceId", this.getSourceId(i));
				// Without a formatter the child is appended directly; with one, placement is left
				// to Formatter.appendElement.
				if (Formatter == null)
					result.appendChild(Child);
				else
					Formatter.appendElement(result, Child);
			}
			while (!(stop <= i));
		}
		
		stop = this.getSourceTypeCount() - 1;
		i = 0;
		if (stop >= i) 
		{
			i --;
			do 
			{
				i ++;
				Child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "RelationshipsGroupReference");
				Child.setAttribStrings("SourceType", this.getSourceType(i));
				if (Formatter == null)
					result.appendChild(Child);
				else
					Formatter.appendElement(result, Child);
			}
			while (!(stop <= i));
		}
		
		return result;
	}
	
	
	//&override;
	public short transformData(byte[] Data)
	{
		short result;
		TElXMLDOMDocument Doc = null;
		result = 0;
		this.clearData();
		// The overloads return 1 for binary data, 2 for a single node and 4 for a node list; once
		// parsing succeeds, this path returns the single-node overload's 2.
		result = 1;
		try 
		{
			try 
			{
				Doc = SBXMLTransform.loadDocumentFromData(Data);
				result = this.transformData(Doc.getDocumentElement(), null);
			}
			finally
			{
				// The parsed document is freed in finally whether or not the transform succeeded.
				Object[] docHolder = new Object[] {Doc};
				SBUtils.freeAndNil(docHolder);
				Doc = (TElXMLDOMDocument) docHolder[0];
			}
		}
		
		catch (java.lang.Exception __Ex)
		{
			// Any failure while parsing or transforming is rethrown as a transform error carrying
			// the original message.
			throw new EElXMLTransformError("Cann't apply {0} transform to binary data. ({1})", new Object[] {"C14N", __Ex.getMessage()});
		}
		return result;
	}
	
	
	//&override;
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result;
		result = 0;
		this.clearData();
		result = 2;
		// A null node returns 2 with no transformed node set.
		if (Node == null)
			return result;
		this.FTransformedNode = this.transformNode(Node);
		// Without an explicit reference, the node's parent serves as the reference.
		if (Reference == null)
			this.FReferenceNode = Node.getParentNode();
		else
			this.FReferenceNode = Reference;
		return result;
	}
	
	
	//&override;
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Root = null;
		int i = 0;
		result = 0;
		this.clearData();
		result = 4;
		// A null or empty list returns 4 with nothing transformed.
		if ((Nodes == null) || (Nodes.getLength() <= 0))
			return result;
		Root = Nodes.getItem(0);
		Root = (TElXMLDOMNode) Root.getOwnerDocument();
		// A detached container element, created in the first node's document, collects every
		// transformed result as a child, and the result list is built over it.
		Root = ((TElXMLDOMDocument) Root).createElement(" ");
		this.FTransformedNodes = new TElXMLDOMNodeList(Root, true);
		// The reference array is sized to the input count so that index i matches input i.
		this.FReferenceNodes = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(this.FReferenceNodes, new TElXMLDOMNode[Nodes.getLength()], false, true);
		int stop = Nodes.getLength() - 1;
		i = 0;
		if (stop >= i) 
		{
			i --;
			do 
			{
				i ++;
				Node = this.transformNode(Nodes.getItem(i));
				// Inputs that are not elements, or that fail to parse as relationships, give null
				// and are skipped, so their reference entries are not assigned here.
				if (Node == null)
					continue;
				Root.appendChild(Node);
				// A null or empty Reference array makes each input's parent its reference;
				// otherwise Reference is read at the same index, so it needs at least as many
				// entries as Nodes.
				if ((Reference == null ? 0 : Reference.length) <= 0)
				{
					Node = Nodes.getItem(i).getParentNode();
					this.FReferenceNodes[i] = Node;
				}
				else
					this.FReferenceNodes[i] = Reference[i];
			}
			while (!(stop <= i));
		}
		
		return result;
	}
	
	
	
	public final TElXMLDOMNode transformNode(TElXMLDOMNode Node)
	{
		TElXMLDOMNode result = null;
		boolean[] includeRels = new boolean[0];
		String sourceValue = "";
		TElOfficeOpenXMLRelationships Rels = null;
		int i = 0;
		int j = 0;
		includeRels = new boolean[0];
		// A node that is not an element gives null without any parsing.
		if (!(Node instanceof TElXMLDOMElement))
		{
			result = null;
			return result;
		}
		Rels = new TElOfficeOpenXMLRelationships();
		try 
		{
			Rels.loadFromXML((TElXMLDOMElement) Node);
			// One flag per relationship, all false at first; a relationship is kept once any
			// selector marks it.
			includeRels = (boolean[]) system.fpc_setlength_dynarr_generic(includeRels, new boolean[Rels.getCount() - 0], false, true);
			// Types are matched first and ids second, each as an exact string comparison, and
			// flags already set are skipped. Example: with type T and id rId3, relationships rId1
			// (T), rId2 (U) and rId3 (U) keep rId1 and rId3.
			int stop = this.getSourceTypeCount() - 1;
			i = 0;
			if (stop >= i) 
			{
				i --;
				do 
				{
					i ++;
					sourceValue = this.getSourceType(i);
					int stop2 = Rels.getCount() - 1;
					j = 0;
					if (stop2 >= j) 
					{
						j --;
						do 
						{
							j ++;
							if (!includeRels[j])
							{
								if (system.fpc_unicodestr_compare_equal(Rels.getRelationship(j).getRelationshipType(), sourceValue) == 0)
								{
									includeRels[j] = true;
								}
							}
						}
						while (!(stop2 <= j));
					}
				}
				while (!(stop <= i));
			}
			stop = this.getSourceIdCount() - 1;
			i = 0;
			if (stop >= i) 
			{
				i --;
				do 
				{
					i ++;
					sourceValue = this.getSourceId(i);
					int stop2 = Rels.getCount() - 1;
					j = 0;
					if (stop2 >= j) 
					{
						j --;
						do 
						{
							j ++;
							if (!includeRels[j])
							{
								if (system.fpc_unicodestr_compare_equal(Rels.getRelationship(j).getID(), sourceValue) == 0)
								{
									includeRels[j] = true;
								}
							}
						}
						while (!(stop2 <= j));
					}
				}
				while (!(stop <= i));
			}
			// remove relationships not selected by any source type or id, from the end
			i = Rels.getCount() - 1;
			if (i >= 0) 
			{
				// Deleting from the last index down keeps the flag array aligned with the
				// remaining indices; with no selectors at all, every relationship is removed and
				// an empty collection is saved.
				i ++;
				do 
				{
					i --;
					if (!includeRels[i])
					{
						Rels.delete(i);
					}
				}
				while (!(i <= 0));
			}
			// Sorting by id makes the output order independent of the input order.
			Rels.sortRelationshipsById();
			result = ((TElXMLCustomElement) Rels).saveToXML(Node.getOwnerDocument());
		}
		catch (java.lang.Throwable __Ex)
		{
			result = null;
		}
		// Cleanup runs on both the success and the failure path: the collection, the flag array
		// and the last compared string are each released through holders.
		Object[] relsHolder = new Object[] {Rels};
		SBUtils.freeAndNil(relsHolder);
		Rels = (TElOfficeOpenXMLRelationships) relsHolder[0];
		boolean[][] includeHolder = new boolean[][] {includeRels};
		SBUtils.releaseArray(includeHolder);
		includeRels = includeHolder[0];
		String[] valueHolder = new String[] {sourceValue};
		SBUtils.releaseString(valueHolder);
		sourceValue = valueHolder[0];
		return result;
	}
	
	
	public static TElOfficeOpenXMLRelationshipTransform create__fpcvirtualclassmethod__(java.lang.Class _cls)
	{
		TElOfficeOpenXMLRelationshipTransform result = null;
		result = new TElOfficeOpenXMLRelationshipTransform();
		return result;
	}
	
	private static final class __fpc_virtualclassmethod_pv_t449 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t449(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t449(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t449()
		{
			super();
		}
		
		public final TElOfficeOpenXMLRelationshipTransform invoke()
		{
			TElOfficeOpenXMLRelationshipTransform result = null;
			result = (TElOfficeOpenXMLRelationshipTransform) this.invokeObjectFunc(new Object[0]);
			return result;
		}
		
	}
	public static TElOfficeOpenXMLRelationshipTransform create(java.lang.Class _cls)
	{
		TElOfficeOpenXMLRelationshipTransform result = null;
		__fpc_virtualclassmethod_pv_t449 pv = new __fpc_virtualclassmethod_pv_t449();
		// Binds create__fpcvirtualclassmethod__ on _cls by name in a procedure-variable wrapper,
		// copies that binding into pv and invokes it to get the instance.
		new __fpc_virtualclassmethod_pv_t449(_cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	public static String getDefaultTransformAlgorithmURI(java.lang.Class _cls)
	{
		String result;
		result = "";
		// Passes _cls to the base class's class-level lookup.
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(_cls);
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported(java.lang.Class _cls, String Algorithm)
	{
		boolean result;
		result = false;
		result = TElXMLTransform.isTransformAlgorithmSupported(_cls, Algorithm);
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
