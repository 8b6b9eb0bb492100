/*
 * Holds one package relationship entry (an id, a type string, a target and an internal or external
 * mode) and converts it to and from a Relationship element in the package relationships namespace.
 * Each setter sets the inherited modified flag, and clear resets every field to empty strings and
 * internal mode. loadFromXML clears first, checks the element's local name and namespace, then
 * reads the Id, Type, Target and TargetMode attributes. saveToXML builds a fresh element from the
 * current fields and binds it as the current element.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLRelationship extends TElOfficeOpenXMLElement 
{
	String FID; //type string
	String FRelType; //type string
	String FTarget; //type string
	TSBOfficeOpenXMLTargetMode FTargetMode;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public final void setID(String Value)
	{
		this.FID = Value;
		// Every setter here sets the inherited modified flag as well as storing the value.
		super.FModified = true;
	}
	
	final void setRelType(String Value)
	{
		this.FRelType = Value;
		super.FModified = true;
	}
	
	public final void setTarget(String Value)
	{
		this.FTarget = Value;
		super.FModified = true;
	}
	
	public final void setTargetMode(TSBOfficeOpenXMLTargetMode Value)
	{
		this.FTargetMode = Value;
		super.FModified = true;
	}
	
	
	
	public TElOfficeOpenXMLRelationship()
	{
		FID = SBXMLDefs.EmptyXMLString;
		FRelType = SBXMLDefs.EmptyXMLString;
		FTarget = SBXMLDefs.EmptyXMLString;
		// A new relationship points to an internal target until told otherwise.
		this.FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
	}
	
	public void Destroy()
	{
		// Each string goes through a one-element holder so releaseString can replace the
		// reference; the field then takes back whatever the holder contains.
		String[] idHolder = new String[] {FID};
		SBUtils.releaseString(idHolder);
		FID = idHolder[0];
		String[] relTypeHolder = new String[] {FRelType};
		SBUtils.releaseString(relTypeHolder);
		FRelType = relTypeHolder[0];
		String[] targetHolder = new String[] {FTarget};
		SBUtils.releaseString(targetHolder);
		FTarget = targetHolder[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		this.FID = SBXMLDefs.EmptyXMLString;
		this.FRelType = SBXMLDefs.EmptyXMLString;
		this.FTarget = SBXMLDefs.EmptyXMLString;
		this.FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
	}
	
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Because clearing comes first, a rejected element leaves the object in its reset state
		// rather than with values from an earlier load.
		this.clear();
		if (Element != null) 
		{
			if (!((Element instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Relationship") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") == 0)))
				throw new EElOfficeXMLParseError("Invalid XML element");
			FXMLElement = Element;
			this.FID = Element.getAttribStrings("Id");
			this.FRelType = Element.getAttribStrings("Type");
			this.FTarget = Element.getAttribStrings("Target");
			// Only the exact string External selects external mode; Internal, a differently cased
			// spelling or any other value yields internal.
			if (system.fpc_unicodestr_compare_equal(Element.getAttribStrings("TargetMode"), "External") != 0)
				this.FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
			else
				this.FTargetMode = TSBOfficeOpenXMLTargetMode.tmExternal;
		}
		else
			throw new EElOfficeXMLParseError("No XML element available");
	}
	
	
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result = null;
		if (Document != null) 
		{
			Result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships", "Relationship");
			// The new element replaces whatever element an earlier load or save had bound.
			FXMLElement = Result;
			Result.setAttribStrings("Id", this.FID);
			Result.setAttribStrings("Type", this.FRelType);
			Result.setAttribStrings("Target", this.FTarget);
			// A target mode with ordinal 1 writes External and every other mode writes Internal,
			// so unlike loading, the attribute is written in both cases.
			if (this.FTargetMode.fpcOrdinal() != 1)
				Result.setAttribStrings("TargetMode", "Internal");
			else
				Result.setAttribStrings("TargetMode", "External");
		}
		else
			throw new EElOfficeXMLError("No XML document available");
		return Result;
	}
	
	
	
	/** 
	* ID of the relationship.
	*/
	public String getID()
	{
		String result;
		result = "";
		result = this.FID;
		return result;
	}
	/** 
	* Type of resource targetted by the relationship.
	*/
	public String getRelationshipType()
	{
		String result;
		result = "";
		result = this.FRelType;
		return result;
	}
	
	public final void setRelationshipType(String Value)
	{
		// Goes through setRelType so the modified flag is set too.
		setRelType(Value);
	}
	
	/** 
	* Path to resource targetted by the relationship.
	*/
	public String getTarget()
	{
		String result;
		result = "";
		result = this.FTarget;
		return result;
	}
	
	/** 
	* Defines whether the target is internal or external.
	*/
	public TSBOfficeOpenXMLTargetMode getTargetMode()
	{
		TSBOfficeOpenXMLTargetMode result;
		result = TSBOfficeOpenXMLTargetMode.tmInternal;
		result = this.FTargetMode;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
