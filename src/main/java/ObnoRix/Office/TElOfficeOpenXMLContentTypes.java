/*
 * Holds the package's content-type table as two lists, Default entries and Override entries, read
 * from and written to a Types element in the Office Open XML content-types namespace. loadFromXML
 * clears both lists, checks the root, and sorts each element child into one list by its local
 * name. saveToXML builds a fresh Types element holding all defaults followed by all overrides,
 * going through a formatter when one is given. The modified state is this element's own flag
 * combined with every entry's flag, and clearing that state cascades to each entry.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLContentTypes extends TElOfficeOpenXMLElement {
    TElOfficeOpenXMLDefaultList FDefaults;
    TElOfficeOpenXMLOverrideList FOverrides;

    public TElOfficeOpenXMLContentTypes() {
    	super();
        FDefaults = new TElOfficeOpenXMLDefaultList();
        FOverrides = new TElOfficeOpenXMLOverrideList();
    }

    /**
     * Returns true as soon as the own flag or any single entry reports a change; defaults are
     * scanned before overrides, and the first hit ends the scan. With both lists empty the result
     * is just the inherited flag.
     */
    public boolean getIsModified() {
        int i;
        boolean result;
        result = super.getIsModified();
        if (!result) {
            for (i = 0; i <= (FDefaults.getCount() - 1); i++)
                if (FDefaults.getDefault(i).getIsModified()) {
                    result = true;
                    return result;
                }
            for (i = 0; i <= (FOverrides.getCount() - 1); i++)
                if (FOverrides.getOverride(i).getIsModified()) {
                    result = true;
                    return result;
                }
        }
        return result;
    }

    /**
     * Only false is pushed down, so marking this element saved marks every entry saved too; true
     * sets just the own flag, which is already enough for getIsModified to report true.
     */
    public void setIsModified(boolean value) {
        int i;
        super.setIsModified(value);
        if (!value) {
            for (i = 0; i <= (FDefaults.getCount() - 1); i++)
                FDefaults.getDefault(i).setIsModified(false);
            for (i = 0; i <= (FOverrides.getCount() - 1); i++)
                FOverrides.getOverride(i).setIsModified(false);
        }
    }

    public void Destroy() {
        {
            // The one-element array lets freeAndNil change the reference, and whatever it leaves
            // in slot 0 is written back to the field; both lists are handled before super.Destroy.
            Object[] defaults = new Object[] { FDefaults };
            SBUtils.freeAndNil(defaults);
            FDefaults = (TElOfficeOpenXMLDefaultList)defaults[0];
        }
        {
            Object[] overrides = new Object[] { FOverrides };
            SBUtils.freeAndNil(overrides);
            FOverrides = (TElOfficeOpenXMLOverrideList)overrides[0];
        }
        super.Destroy();
    }

    public void clear() {
        super.clear();
        FDefaults.clear();
        FOverrides.clear();
    }

    public void loadFromXML(TElXMLDOMElement element) {
        TElXMLDOMNode node;
        TElOfficeOpenXMLDefault defaultItem;
        TElOfficeOpenXMLOverride overrideItem;
        defaultItem = null;
        overrideItem = null;
        // State is cleared before any check, so a null or rejected element still leaves both lists
        // empty.
        clear();
        if (element != null) {
            if (!(element instanceof TElXMLDOMElement)||(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)element).getLocalName() , "Types")!=0)||(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)element).getNamespaceURI() , "http://schemas.openxmlformats.org/package/2006/content-types")!=0))
                throw new EElOfficeXMLParseError("Invalid XML element");
            FXMLElement = element;
            node = ((TElXMLDOMNode)element).getFirstChild();
            while (node != null) {
                // Only element nodes (type 1) are taken, and other node kinds and unknown names
                // are skipped. Input order is not kept across the lists: Default, Override,
                // Default loads as two defaults and one override, which saveToXML writes back as
                // Default, Default, Override.
                if ((node.getNodeType() == 1)&&(system.fpc_unicodestr_compare_equal(node.getLocalName() , "Default")==0)) {
                    defaultItem = new TElOfficeOpenXMLDefault();
                    try {
                        defaultItem.loadFromXML((TElXMLDOMElement)node);
                        FDefaults.add(defaultItem);
                    }
                    catch (Throwable e)
                    {
                        // The entry that failed to load was never added, so it is released here
                        // before the error is rethrown; entries added before it stay in the lists.
                        Object[] item = new Object[] { defaultItem };
                        SBUtils.freeAndNil(item);
                        defaultItem = (TElOfficeOpenXMLDefault)item[0];
                        throw e;
                    }
                }
                else
                if ((node.getNodeType() == 1)&&(system.fpc_unicodestr_compare_equal(node.getLocalName() , "Override")==0)) {
                    overrideItem = new TElOfficeOpenXMLOverride();
                    try {
                        overrideItem.loadFromXML((TElXMLDOMElement)node);
                        FOverrides.add(overrideItem);
                    }
                    catch (Throwable e)
                    {
                        Object[] item = new Object[] { overrideItem };
                        SBUtils.freeAndNil(item);
                        overrideItem = (TElOfficeOpenXMLOverride)item[0];
                        throw e;
                    }
                }
                node = node.getNextSibling();
            }
        }
        else
            throw new EElOfficeXMLParseError("No XML element available");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter) {
    	TElXMLDOMElement result;
        TElXMLDOMElement t = null;
        int i;
        if (document != null) {
            result = document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Types");
            // The kept element is repointed to the new one on every save, replacing any element
            // kept from loading.
            FXMLElement = result;
            for (i = 0; i <= (FDefaults.getCount() - 1); i++) {
                // Without a formatter each entry builds its own element, which is appended
                // directly; with a formatter, placement is left to it.
                if (formatter == null) {
                    t = ((TElXMLCustomElement)(FDefaults.getDefault(i))).saveToXML(document);
                    ((TElXMLDOMNode)result).appendChild(t);
                }
                else
                    formatter.appendElement(result, FDefaults.getDefault(i), document);
            }
            for (i = 0; i <= (FOverrides.getCount() - 1); i++) {
                if (formatter == null) {
                    t = ((TElXMLCustomElement)(FOverrides.getOverride(i))).saveToXML(document);
                    ((TElXMLDOMNode)result).appendChild(t);
                }
                else
                    formatter.appendElement(result, FOverrides.getOverride(i), document);
            }
        }
        else
            throw new EElOfficeXMLError("No XML document available");
        return result;
    }

    public TElOfficeOpenXMLDefaultList getDefaults() {
        TElOfficeOpenXMLDefaultList result = null;
        result = FDefaults;
        return result;
    }

    public TElOfficeOpenXMLOverrideList getOverrides() {
        TElOfficeOpenXMLOverrideList result = null;
        result = FOverrides;
        return result;
    }

}
