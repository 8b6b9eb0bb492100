/*
 * Builds and checks the set of package parts and relationships that an Open XML package signature
 * covers, on top of a base handler that holds the package (FPackage), the signed-entry list
 * (FSignedParts) and the attached signature view. collectDocumentParts walks internal,
 * non-optional relationships outward from the package root. addDocument turns that walk into
 * signed-part and signed-relationship entries, and isDocumentSigned repeats the same walk to test
 * that every entry is covered. Core properties need their own add and check methods because their
 * relationship type counts as optional. A signature line view is mirrored into a
 * TElOfficeXMLSignatureInfoV1 object, which also serves the custom reference and object hooks.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLReferenceList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignatureHandler extends TElOfficeOpenXMLBaseSignatureHandler
{
/**
 * Gathers, into Parts, every existing part reachable from the package root through internal
 * relationships whose type is not optional. The first loop seeds the list from root relationships,
 * and the second walks the list breadth-first. For example, a root relationship to
 * /word/document.xml adds that part, and its relationship target "styles.xml" is then resolved
 * against that part's path to /word/styles.xml.
 */
final void collectDocumentParts(TElStringList Parts)
{
String partName = "";
TElOfficePackagePart part = null;
TElOfficeOpenXMLRelationship rel = null;
int i = 0;
int j = 0;
for (i = 0; i <= (FPackage.getRelationships().getCount()  -  1); i++)
{
rel = FPackage.getRelationships().getRelationship(i);
/* Skip relationships that are optional */
if (isOptionalRelationshipType(rel.getRelationshipType()))
{
continue;
}
/* Don't include external relationships */
if (rel.getTargetMode().fpcOrdinal() != 0)
{
continue;
}
// Root relationship targets are resolved against "/" so that every entry in Parts is an absolute
// part URI and duplicate checks compare like with like.
partName = SBOfficeXMLCore.resolveRelativePartURI("/",SBOfficeXMLCore.convertPartIRIToURI(rel.getTarget()));
// The indexOf test keeps each part listed once, which also stops cyclic relationships from looping
// forever. Targets naming parts absent from the package are dropped.
if (Parts.indexOf(partName) < 0  &&  FPackage.getPart(partName) != null)
{
Parts.add(partName);
}
}
// Parts.getCount() is re-read on each pass, so parts appended inside this loop are visited too,
// which gives the transitive closure.
for (i = 0; i <= (Parts.getCount()  -  1); i++)
{
part = FPackage.getPart(Parts.getString(i));
for (j = 0; j <= (part.getRelationships().getCount()  -  1); j++)
{
rel = part.getRelationships().getRelationship(j);
/* Skip relationships that are optional */
if (isOptionalRelationshipType(rel.getRelationshipType()))
{
continue;
}
/* Don't include external relationships */
if (rel.getTargetMode().fpcOrdinal() != 0)
{
continue;
}
// A part's relationship targets are relative to that part's own location, not to the root.
partName = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(part.getURI()),SBOfficeXMLCore.convertPartIRIToURI(rel.getTarget()));
if (Parts.indexOf(partName) < 0  &&  FPackage.getPart(partName) != null)
{
Parts.add(partName);
}
}
}
}

/**
 * Returns true when RelType equals any of the seven listed types (signature, origin and
 * certificate links, extended and core properties, custom XML and its properties). A zero result
 * from the compare means the strings are equal, so the combined condition is false only when no
 * type matches.
 */
final boolean isOptionalRelationshipType(String RelType)
{
boolean result = false;
result = (system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml") != 0 && system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps") != 0) ? false : true;
return result;
}

public final TElOfficeOpenXMLSignatureLine getSignatureLine()
{
TElOfficeOpenXMLSignatureLine result = null;
// Any view type other than a signature line yields null.
result = (FSignatureView instanceof TElOfficeOpenXMLSignatureLine) ? (TElOfficeOpenXMLSignatureLine)FSignatureView : null;
return result;
}

protected boolean checkCustomReferences(TElXMLReferenceList Refs)
{
boolean result = false;
result = FSignatureInfoV1.checkReferences(Refs);
return result;
}

protected void createCustomObjects(TElXMLObjectList Objects, String Target, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
FSignatureInfoV1.createObjects(Objects, Target, Document, Formatter);
}

protected void createCustomReferences(TElXMLReferenceList Refs)
{
FSignatureInfoV1.createReferences(Refs,getDigestMethod());
}

protected void loadCustomObjects(TElXMLObjectList Objects)
{
FSignatureInfoV1.loadFromObjectList(Objects);
}

/**
 * A signature line view is copied into the signature info and marked included. The line's ID
 * becomes the setup ID that isAttachedToSignatureView later compares against. Other view types go
 * to the base handler.
 */
protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
{
TElOfficeOpenXMLSignatureLine SigLine = null;
if (!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
{
super.attachToSignatureView(ASignatureView);
}
else
{
SigLine = (TElOfficeOpenXMLSignatureLine)ASignatureView;
getSignatureInfoV1().setIncluded(true);
getSignatureInfoV1().setSetupID(SigLine.getID());
String signatureProviderId = SigLine.getSignatureProviderId();
// Falls back to a fixed default provider id when the line has none, so the stored provider id is
// never empty.
if (signatureProviderId == null || signatureProviderId.length() <= 0)
{
getSignatureInfoV1().setSignatureProviderId("{00000000-0000-0000-0000-000000000000}");
}
else
{
getSignatureInfoV1().setSignatureProviderId(SigLine.getSignatureProviderId());
}
getSignatureInfoV1().setSignatureProviderUrl(SigLine.getSignatureProviderUrl());
getSignatureInfoV1().setDelegateSuggestedSigner(SigLine.getSuggestedSigner());
getSignatureInfoV1().setDelegateSuggestedSigner2(SigLine.getSuggestedSigner2());
getSignatureInfoV1().setDelegateSuggestedSignerEmail(SigLine.getSuggestedSignerEmail());
FSignatureView = ASignatureView;
}
}

protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
{
if (!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
{
super.detachFromSignatureView(ASignatureView);
}
else
{
// Clearing the setup ID is what makes isAttachedToSignatureView stop matching this line.
getSignatureInfoV1().setSetupID("");
FSignatureView = null;
}
}

protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
{
boolean result = false;
if (!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
{
result = false;
}
else
{
// True only when the info is included and its setup ID equals the line's ID, for example after
// attachToSignatureView was called with that same line.
result = (getSignatureInfoV1().getIncluded() && system.fpc_unicodestr_compare_equal(getSignatureInfoV1().getSetupID(),((TElOfficeOpenXMLSignatureLine)ASignatureView).getID()) == 0) ? true : false;
}
return result;
}

protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat )
{
boolean result = false;
// True only when the format's ordinal is 2 and RelType is the digital-signature/signature type.
// Every other combination is false.
result = (DocumentFormat.fpcOrdinal() != 2 || system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") != 0) ? false : true;
return result;
}

public TElOfficeOpenXMLSignatureHandler(TObject Owner)
{
	super(Owner);
}

public void Destroy()
{
// reset runs first, while FSignatureInfoV1 is still non-null, so its contents are cleared before
// it is freed.
reset();
// The one-element array lets freeAndNil null the reference, and copying os[0] back leaves the
// field null. reset checks for null, so a reset after this point skips the info object.
Object[] os = new Object[1];
os[0] = FSignatureInfoV1;
SBUtils.freeAndNil(os);
FSignatureInfoV1 = (TElOfficeXMLSignatureInfoV1)os[0];
super.Destroy();
}

public static String getName__fpcvirtualclassmethod__(Class c )
{
String result = "";
result = "Open XML Digital Signature";
return result;
}

public void reset()
{
super.reset();
if (FSignatureInfoV1 != null)
{
FSignatureInfoV1.clear();
}
}

public void addCoreProperties()
{
TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
TElOfficeOpenXMLRelationship Rel = null;
TElOfficePackagePart Part = null;
// Signed entries become fixed once the signature is calculated, so changes are refused.
if (getIsCalculated())
{
throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
}
if (FPackage != null)
{
Rel = FPackage.getRelationships().getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
// Proceeds only for an internal core-properties relationship with a non-empty target. Otherwise
// the call silently adds nothing.
if (Rel != null  &&  Rel.getTargetMode().fpcOrdinal() == 0  &&  Rel.getTarget() != null  &&  Rel.getTarget().length() != 0)
{
Part = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/",SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
if (Part != null)
{
addPart(Part);
}
// Reuses the signed relationship entry for the root if one exists, so calling this after
// addDocument adds the ID to the same "/_rels/.rels" entry rather than creating a second one.
SignedRelPart = getSignedRelationshipPartByPartURI("/");
if (SignedRelPart == null)
{
SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this,SBOfficeXMLCore.getRelationshipURI("/"),"application/vnd.openxmlformats-package.relationships+xml","/");
FSignedParts.add(SignedRelPart);
}
// The relationship ID is recorded even when the target part was not found.
SignedRelPart.addSourceId(Rel.getID());
}
}
else
{
throw new EElOfficeSecurityError("The signature handler is not attached to a document");
}
}

public void addDocument()
{
TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
String relType = "";
int i = 0;
int j = 0;
TElStringList IncludeParts = null;
TElOfficePackagePart Part = null;
if (getIsCalculated())
{
throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
}
if (FPackage != null)
{
// The root relationship entry lists every non-optional root relationship by ID. It is added even
// if no ID qualifies, and unlike collectDocumentParts it does not filter external targets.
SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this,"/_rels/.rels","application/vnd.openxmlformats-package.relationships+xml","/");
for (i = 0; i <= (FPackage.getRelationships().getCount()  -  1); i++)
{
if (!isOptionalRelationshipType(FPackage.getRelationships().getRelationship(i).getRelationshipType()))
{
SignedRelPart.addSourceId(FPackage.getRelationships().getRelationship(i).getID());
}
}
FSignedParts.add(SignedRelPart);
IncludeParts = new TElStringList();
try
{
collectDocumentParts(IncludeParts);
for (i = 0; i <= (IncludeParts.getCount()  -  1); i++)
{
Part = FPackage.getPart(IncludeParts.getString(i));
// A relationship entry is built only for parts that have relationships. It is kept only if at
// least one non-optional ID was recorded, and is freed otherwise.
if (Part.getRelationships().getCount() > 0)
{
SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this,SBOfficeXMLCore.getRelationshipURI(Part.getURI()),"application/vnd.openxmlformats-package.relationships+xml",Part.getURI());
for (j = 0; j <= (Part.getRelationships().getCount()  -  1); j++)
{
relType = Part.getRelationships().getRelationship(j).getRelationshipType();
if (!isOptionalRelationshipType(relType))
{
SignedRelPart.addSourceId(Part.getRelationships().getRelationship(j).getID());
}
}
if (SignedRelPart.getSourceIdCount() <= 0)
{
Object[] os = new Object[1];
os[0] = SignedRelPart;
SBUtils.freeAndNil(os);
SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)os[0];
}
else
{
FSignedParts.add(SignedRelPart);
}
}
// Every collected part is itself signed, whether or not it has relationships.
FSignedParts.add(new TElOfficeOpenXMLSignedPart(this,Part.getURI(),Part.getContentType()));
}
}
finally
{
// The finally block frees the temporary list even when a part lookup or entry creation throws.
Object[] os = new Object[1];
os[0] = IncludeParts;
SBUtils.freeAndNil(os);
IncludeParts = (TElStringList)os[0];
}
}
else
{
throw new EElOfficeSecurityError("The signature handler is not attached to a document");
}
}

/**
 * Returns true only when the root relationship entry exists, the core-properties relationship is
 * internal with a non-empty target, the target part exists and is signed, and the root entry lists
 * that relationship's ID. If the part is missing, the result stays false.
 */
public boolean isCorePropertiesSigned()
{
boolean result = false;
TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
TElOfficePackagePart Part = null;
TElOfficeOpenXMLRelationship Rel = null;
if (FPackage != null)
{
result = false;
SignedRelPart = getSignedRelationshipPartByPartURI("/");
if (SignedRelPart != null)
{
Rel = FPackage.getRelationships().getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
if (Rel != null  &&  Rel.getTargetMode().fpcOrdinal() == 0  &&  Rel.getTarget() != null  &&  Rel.getTarget().length() != 0)
{
Part = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/",SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
if (Part != null)
{
result = isPartSigned(Part);
}
result = (!result || !SignedRelPart.hasSourceId(Rel.getID())) ? false : true;
}
}
}
else
{
throw new EElOfficeSecurityError("The signature handler is not attached to a document");
}
return result;
}

public boolean isDocumentSigned()
{
boolean result = false;
TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
String relType = "";
int i = 0;
int j = 0;
TElStringList IncludeParts = null;
TElOfficePackagePart Part = null;
if (FPackage != null)
{
result = false;
SignedRelPart = getSignedRelationshipPartByPartURI("/");
if (SignedRelPart != null)
{
for (i = 0; i <= (FPackage.getRelationships().getCount()  -  1); i++)
{
relType = FPackage.getRelationships().getRelationship(i).getRelationshipType();
if (!isOptionalRelationshipType(relType))
{
// An entry with neither source types nor source IDs covers every relationship. Otherwise an
// unsigned, non-optional relationship must match by type or by ID, and a miss returns false at
// once.
if ((SignedRelPart.getSourceTypeCount() > 0  ||  SignedRelPart.getSourceIdCount() > 0) && !SignedRelPart.hasSourceType(relType) && !SignedRelPart.hasSourceId(FPackage.getRelationships().getRelationship(i).getID()))
{
return result;
}
}
}
// Without a root relationship entry the method returns false without walking the parts.
IncludeParts = new TElStringList();
try
{
// The same walk as addDocument, so any part that addDocument would sign must be signed here too.
collectDocumentParts(IncludeParts);
for (i = 0; i <= (IncludeParts.getCount()  -  1); i++)
{
Part = FPackage.getPart(IncludeParts.getString(i));
/* Check the part itself */
if (!isPartSigned(Part))
{
// The early returns inside try still run the finally block that frees IncludeParts.
return result;
}
/* Check part's relationships */
if (Part.getRelationships().getCount() > 0)
{
SignedRelPart = getSignedRelationshipPartByPartURI(Part.getURI());
for (j = 0; j <= (Part.getRelationships().getCount()  -  1); j++)
{
relType = Part.getRelationships().getRelationship(j).getRelationshipType();
if (!isOptionalRelationshipType(relType))
{
/* Not optional, not signed - no go */
if (SignedRelPart == null)
{
return result;
}
/* Not signed - no go */
if ((SignedRelPart.getSourceTypeCount() > 0  ||  SignedRelPart.getSourceIdCount() > 0) && !SignedRelPart.hasSourceType(relType) && !SignedRelPart.hasSourceId(Part.getRelationships().getRelationship(j).getID()))
{
return result;
}
}
}
}
}
// Reached only when every root relationship, part and part relationship has passed its check.
result = true;
}
finally
{
Object[] os = new Object[1];
os[0] = IncludeParts;
SBUtils.freeAndNil(os);
IncludeParts = (TElStringList)os[0];
}
}
}
else
{
throw new EElOfficeSecurityError("The signature handler is not attached to a document");
}
return result;
}

public TElOfficeXMLSignatureInfoV1 getSignatureInfoV1()
{
TElOfficeXMLSignatureInfoV1 result = null;
result = FSignatureInfoV1;
return result;
}

protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat )
{
boolean result = false;
result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c,Version,DocumentFormat);
return result;
}

protected static boolean isSignatureTypeSupported(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat)
{
boolean result = false;
result = TElOfficeOpenXMLBaseSignatureHandler.isSignatureTypeSupported(c,RelType,DocumentFormat);
return result;
}

private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
{
public VirtualClassMethodProcVar(TMethod meth)
{
super(meth);
}

public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes)
{
super(inst, methodName, argTypes);
}

public VirtualClassMethodProcVar()
{
}

public final TElOfficeOpenXMLSignatureHandler invoke()
{
TElOfficeOpenXMLSignatureHandler result = null;
result = (TElOfficeOpenXMLSignatureHandler)invokeObjectFunc(new Object[0]);
return result;
}
}

/* Dispatches to the class's own create__fpcvirtualclassmethod__ implementation */
public static TElOfficeOpenXMLSignatureHandler create(Class c)
{
// pv starts unbound and receives a deep copy of the procvar bound to c's
// create__fpcvirtualclassmethod__ (looked up with a Class parameter). Calling invoke then runs the
// implementation chosen by c rather than always this class's.
VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
Class<?>[] argTypes = new Class<?>[] { Class.class };
new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
TElOfficeOpenXMLSignatureHandler result = pv.invoke();
return result;
}

public static TElOfficeOpenXMLSignatureHandler create__fpcvirtualclassmethod__(Class c )
{
TElOfficeOpenXMLSignatureHandler result = null;
// Uses the ownerless constructor, so the new handler has no owner.
result = new TElOfficeOpenXMLSignatureHandler();
return result;
}

public static String getName(Class c)
{
String result = "";
result = TElOfficeOpenXMLBaseSignatureHandler.getName(c);
return result;
}

protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
{
boolean result = false;
result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported(c,Version,DocumentFormat);
return result;
}

static
{
fpc_init_typed_consts_helper();
}

public TElOfficeOpenXMLSignatureHandler()
{
	super();
}

public static void fpc_init_typed_consts_helper()
{
}

/**
 * Each handler creates its own info object. The signature line and the custom reference and object
 * hooks all read and write it, reset clears it, and Destroy frees it and sets this field to null.
 */
TElOfficeXMLSignatureInfoV1 FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();
}
/* TElOfficeOpenXMLSignatureHandler */
