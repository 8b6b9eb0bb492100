/*
 * Holds an ordered, owning list of package relationship entries and converts it to and from a
 * "Relationships" XML element in the package relationships namespace. loadFromXML empties the list
 * and rebuilds it from matching child elements, while saveToXML builds a new element and asks each
 * entry to serialise itself. The add, insert, create and delete methods set the inherited modified
 * flag. getIsModified also reports changes made inside any entry. Entries removed by delete, clear
 * or Destroy are freed, so callers must not keep using them after that.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLRelationships extends TElOfficeOpenXMLElement
{
  /**
   * Owns the relationship objects it holds; each is freed when removed through delete or clear.
   */
  ArrayList  FRelationships = new ArrayList();

  static
  {
    fpc_init_typed_consts_helper();
  }

  public final int getCount()
  {
    int _result = 0;
    _result = FRelationships.getCount();
    return _result;
  }

  public final TElOfficeOpenXMLRelationship getRelationship(int Index)
  {
    TElOfficeOpenXMLRelationship _result = null;
    // Valid indexes run from 0 to Count - 1; with three entries, index 3 or -1 throws.
    if ((Index < 0) || (getCount() <= Index))
    {
      Object[] tempVar = new Object[1];
      tempVar[0] = Index;
      throw new EElOfficeXMLError("Index out of bounds (%d).", tempVar);
    }
    _result = (TElOfficeOpenXMLRelationship)(FRelationships.getItem(Index));
    return _result;
  }

  /**
   * Returns true when this object's own flag is set, or else as soon as any entry reports a
   * change.
   */
  public boolean getIsModified()
  {
    boolean _result = false;
    _result = super.getIsModified();
    if (!_result)
    {
      for (int stop = FRelationships.getCount() - 1, i = 0; i <= stop; i++)
      {
        if (((TElOfficeOpenXMLRelationship)(FRelationships.getItem(i))).getIsModified())
        {
          _result = true;
          break;
        }
      }
    }
    return _result;
  }

  /**
   * Only a false value is pushed down to every entry; true marks just this collection.
   */
  public void setIsModified(boolean Value)
  {
    super.setIsModified(Value);
    if (!Value)
    {
      for (int stop = FRelationships.getCount() - 1, i = 0; i <= stop; i++)
      {
        ((TElOfficeOpenXMLRelationship)(FRelationships.getItem(i))).setIsModified(false);
      }
    }
  }

  public void Destroy()
  {
    // Entries are freed through the list before the list itself is released, since clear needs the
    // list to iterate.
    clear();
    Object[] tempVar = new Object[1];
    tempVar[0] = FRelationships;
    SBUtils.freeAndNil(tempVar);
    FRelationships = (ArrayList)(tempVar[0]);
    super.Destroy();
  }

  public final int add(TElOfficeOpenXMLRelationship ARelationship)
  {
    int _result = 0;
    // A null argument stores nothing and returns -1; otherwise the result is the new item's index.
    if (ARelationship == null)
      _result = -1;
    else
      _result = FRelationships.add(ARelationship);
    super.FModified = true;
    return _result;
  }

  public final int add(String ID, String Target, String RelationshipType)
  {
    int _result = 0;
    TElOfficeOpenXMLRelationship Rel = null;
    Rel = new TElOfficeOpenXMLRelationship();
    Rel.setID(ID);
    Rel.setTarget(Target);
    Rel.setRelationshipType(RelationshipType);
    // Entries added this way are always internal targets; use createRelationship to choose another
    // mode.
    Rel.setTargetMode(TSBOfficeOpenXMLTargetMode.tmInternal);
    _result = add(Rel);
    return _result;
  }

  public final void insert(int Index, TElOfficeOpenXMLRelationship ARelationship)
  {
    FRelationships.insert(Index, ARelationship);
    super.FModified = true;
  }

  public final void delete(int Index)
  {
    if ((Index < 0) || (getCount() <= Index))
    {
      Object[] tempVar = new Object[1];
      tempVar[0] = Index;
      throw new EElOfficeXMLError("Index out of bounds (%d).", tempVar);
    }
    ((TElOfficeOpenXMLRelationship)(FRelationships.getItem(Index))).Free();
    FRelationships.removeAt(Index);
    super.FModified = true;
  }

  public void clear()
  {
    super.clear();
    for (int stop = FRelationships.getCount() - 1, i = 0; i <= stop; i++)
    {
      ((TElOfficeOpenXMLRelationship)(FRelationships.getItem(i))).Free();
      // Each slot is nulled right after its object is freed, so the list never holds a freed
      // reference when it is cleared.
      FRelationships.setItem(i, null);
    }
    FRelationships.clear();
  }

  /**
   * Unlike add, this returns the new entry itself rather than its index, and it accepts any target
   * mode.
   */
  public final TElOfficeOpenXMLRelationship createRelationship(String Target, TSBOfficeOpenXMLTargetMode TargetMode, String RelationshipType, String ID)
  {
    TElOfficeOpenXMLRelationship _result = null;
    TElOfficeOpenXMLRelationship R = null;
    R = new TElOfficeOpenXMLRelationship();
    R.setTarget(Target);
    R.setTargetMode(TargetMode);
    R.setRelationshipType(RelationshipType);
    R.setID(ID);
    FRelationships.add(R);
    super.FModified = true;
    _result = R;
    return _result;
  }

  public final TElOfficeOpenXMLRelationship getRelationshipById(String ID)
  {
    TElOfficeOpenXMLRelationship _result = null;
    _result = null;
    // Linear search that returns the first entry whose ID matches, or null when none does.
    for (int stop = FRelationships.getCount() - 1, i = 0; i <= stop; i++)
    {
      if (system.fpc_unicodestr_compare_equal(((TElOfficeOpenXMLRelationship)(FRelationships.getItem(i))).getID(), ID) == 0)
      {
        _result = (TElOfficeOpenXMLRelationship)(FRelationships.getItem(i));
        break;
      }
    }
    return _result;
  }

  public final TElOfficeOpenXMLRelationship getRelationshipByType(String RelType)
  {
    TElOfficeOpenXMLRelationship _result = null;
    _result = null;
    // Returns only the first entry of the given type, even if several share it.
    for (int stop = FRelationships.getCount() - 1, i = 0; i <= stop; i++)
    {
      if (system.fpc_unicodestr_compare_equal(((TElOfficeOpenXMLRelationship)(FRelationships.getItem(i))).getRelationshipType(), RelType) == 0)
      {
        _result = (TElOfficeOpenXMLRelationship)(FRelationships.getItem(i));
        break;
      }
    }
    return _result;
  }

  public final void sortRelationshipsById()
  {
    TRelationshipSortById RelationshipSortById = null;
    RelationshipSortById = new TRelationshipSortById();
    // Reorders the list in place using the ID comparator.
    FRelationships.sort(RelationshipSortById);
  }

  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMNode Node;
    TElOfficeOpenXMLRelationship Relationship = null;
    // Clearing happens before the null check, so a failed load still leaves the collection empty.
    clear();
    if (Element == null) throw new EElOfficeXMLParseError("No XML element available");

    if (!((Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Relationships") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") != 0))
    {
      throw new EElOfficeXMLParseError("Invalid XML element");
    }
    FXMLElement = Element;
    Node = ((TElXMLDOMNode)Element).getFirstChild();
    while (Node != null)
    {
      // Node type 1 is an element node; text, comments and elements with another name or namespace
      // are skipped.
      if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Relationship") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") == 0))
      {
        Relationship = new TElOfficeOpenXMLRelationship();
        try
        {
          Relationship.loadFromXML(((TElXMLDOMElement)Node));
          FRelationships.add(Relationship);
        }
        catch (Throwable e)
        {
          // A relationship that fails to load is freed before the error is rethrown, but entries
          // loaded before it stay in the list.
          Object[] tempVar = new Object[1];
          tempVar[0] = Relationship;
          SBUtils.freeAndNil(tempVar);
          Relationship = (TElOfficeOpenXMLRelationship)(tempVar[0]);
          throw e;
        }
      }
      Node = Node.getNextSibling();
    }
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement _result = null;
    TElXMLDOMElement T = null;
    if (Document == null) throw new EElOfficeXMLError("No XML document available");

    // Each call creates a new element and records it as the current XML element, replacing any
    // earlier one.
    _result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships", "Relationships");
    FXMLElement = _result;
    for (int stop = getCount() - 1, i = 0; i <= stop; i++)
    {
      // Without a formatter each entry's element is appended directly; with one, the formatter
      // handles the appending.
      if (Formatter == null)
      {
        T = ((TElXMLCustomElement)getRelationship(i)).saveToXML(Document);
        ((TElXMLDOMNode)_result).appendChild(T);
      }
      else
        Formatter.appendElement(_result, getRelationship(i), Document);
    }
    return _result;
  }

  public static void fpc_init_typed_consts_helper() {}

}
