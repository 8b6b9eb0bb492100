/*
 * Holds the signature-info properties of an Office XML digital signature and converts them to and
 * from XML signature objects and references. createObjects builds an object with ID idOfficeObject
 * whose SignatureProperties hold a SignatureInfoV1 element in the digsig namespace. When the
 * signature type is 2 it also builds two objects holding base64 line images. createReferences adds
 * references whose URIs are those object IDs with a # prefix, and checkReferences confirms that a
 * reference list covers the same IDs. loadFromObjectList reverses createObjects: it clears every
 * field, finds the objects by ID and reads each child element back. The Included flag gates all of
 * this.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLProperties;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLReferenceList;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Instances are plain mutable holders: callers set properties, then call createReferences and
 * createObjects while Included and SignatureType are unchanged, so the reference URIs match the
 * object IDs.
 */
public class TElOfficeXMLSignatureInfoV1 extends TObject {
   /**
    * When false, createReferences and createObjects add nothing and checkReferences returns true
    * without looking at the list; loadFromObjectList sets it true only after every required
    * element has been read.
    */
   boolean FIncluded = false;

   String FApplicationVersion;
   int FColorDepth;
   String FDelegateSuggestedSigner;
   String FDelegateSuggestedSigner2;
   String FDelegateSuggestedSignerEmail;
   int FHorizontalResolution;
   /**
    * Written as a ManifestHashAlgorithm element only when non-empty; it defaults to the XML-DSig
    * SHA-1 URI.
    */
   String FManifestHashAlgorithm;
   int FMonitors;
   String FOfficeVersion;
   String FSetupID;
   String FSignatureComments;
   /**
    * Raw bytes, written as base64 text in the SignatureImage element; an empty array by default.
    */
   byte[] FSignatureImage;
   /**
    * Stored and serialized as a plain decimal integer with no range check, unlike the resolution,
    * colour-depth and monitor values.
    */
   int FSignatureProviderDetails;
   String FSignatureProviderId;
   String FSignatureProviderUrl;
   String FSignatureText;
   int FSignatureType;
   int FVerticalResolution;
   String FWindowsVersion;
   /**
    * Both line images are serialized into objects of their own, and only when the signature type
    * is 2.
    */
   byte[] FInvalidSigLnImg;
   byte[] FValidSigLnImg;

   public boolean getIncluded() {
      boolean result = false;
      result = FIncluded;
      return result;
   }

   public void setIncluded(boolean __fpc_newval__) {
      FIncluded = __fpc_newval__;
   }

   public String getApplicationVersion() {
      String result = "";
      result = FApplicationVersion;
      return result;
   }

   public final void setApplicationVersion(String Value) {
      // Null counts as length zero and is stored. A 64-character string passes, while 65
      // characters throws EElOfficeXMLError and leaves the old value in place.
      if ((Value == null ? 0 : Value.length()) <= 64) {
         FApplicationVersion = Value;
      } else {
         throw new EElOfficeXMLError("Version string is too long");
      }
   }

   public int getColorDepth() {
      int result = 0;
      result = FColorDepth;
      return result;
   }

   public final void setColorDepth(int Value) {
      // Zero is accepted as well as positive values; a negative value throws and the field keeps
      // its previous value.
      if (Value >= 0) {
         FColorDepth = Value;
      } else {
         throw new EElOfficeXMLError("A positive integer is expected");
      }
   }

   public String getDelegateSuggestedSigner() {
      String result = "";
      result = FDelegateSuggestedSigner;
      return result;
   }

   public void setDelegateSuggestedSigner(String __fpc_newval__) {
      FDelegateSuggestedSigner = __fpc_newval__;
   }

   public String getDelegateSuggestedSigner2() {
      String result = "";
      result = FDelegateSuggestedSigner2;
      return result;
   }

   public void setDelegateSuggestedSigner2(String __fpc_newval__) {
      FDelegateSuggestedSigner2 = __fpc_newval__;
   }

   public String getDelegateSuggestedSignerEmail() {
      String result = "";
      result = FDelegateSuggestedSignerEmail;
      return result;
   }

   public void setDelegateSuggestedSignerEmail(String __fpc_newval__) {
      FDelegateSuggestedSignerEmail = __fpc_newval__;
   }

   public int getHorizontalResolution() {
      int result = 0;
      result = FHorizontalResolution;
      return result;
   }

   public final void setHorizontalResolution(int Value) {
      // Same rule as setColorDepth: zero or more is stored, negatives throw.
      if (Value >= 0) {
         FHorizontalResolution = Value;
      } else {
         throw new EElOfficeXMLError("A positive integer is expected");
      }
   }

   public String getManifestHashAlgorithm() {
      String result = "";
      result = FManifestHashAlgorithm;
      return result;
   }

   public void setManifestHashAlgorithm(String __fpc_newval__) {
      FManifestHashAlgorithm = __fpc_newval__;
   }

   public int getMonitors() {
      int result = 0;
      result = FMonitors;
      return result;
   }

   public final void setMonitors(int Value) {
      // Same rule as setColorDepth: a count of zero is allowed, negatives throw.
      if (Value >= 0) {
         FMonitors = Value;
      } else {
         throw new EElOfficeXMLError("A positive integer is expected");
      }
   }

   public String getOfficeVersion() {
      String result = "";
      result = FOfficeVersion;
      return result;
   }

   public final void setOfficeVersion(String Value) {
      // Same 64-character limit as setApplicationVersion, with null treated as length zero.
      if ((Value == null ? 0 : Value.length()) <= 64) {
         FOfficeVersion = Value;
      } else {
         throw new EElOfficeXMLError("Version string is too long");
      }
   }

   public String getSetupID() {
      String result = "";
      result = FSetupID;
      return result;
   }

   public void setSetupID(String __fpc_newval__) {
      FSetupID = __fpc_newval__;
   }

   public String getSignatureComments() {
      String result = "";
      result = FSignatureComments;
      return result;
   }

   public final void setSignatureComments(String Value) {
      // The limit here is 255 characters: a 255-character comment is stored, 256 throws.
      if ((Value == null ? 0 : Value.length()) <= 255) {
         FSignatureComments = Value;
      } else {
         throw new EElOfficeXMLError("Signature comments string is too long");
      }
   }

   /**
    * Returns the stored array reference itself, so writes made through the returned array reach
    * this object's field.
    */
   public byte[] getSignatureImage() {
      byte[] result = new byte[0];
      result = FSignatureImage;
      return result;
   }

   public final void setSignatureImage(byte[] Value) {
      // Stores the result of SBUtils.cloneArray for the value, as both line-image setters also do.
      FSignatureImage = SBUtils.cloneArray(Value);
   }

   public int getSignatureProviderDetails() {
      int result = 0;
      result = FSignatureProviderDetails;
      return result;
   }

   public void setSignatureProviderDetails(int __fpc_newval__) {
      FSignatureProviderDetails = __fpc_newval__;
   }

   public String getSignatureProviderId() {
      String result = "";
      result = FSignatureProviderId;
      return result;
   }

   public void setSignatureProviderId(String __fpc_newval__) {
      FSignatureProviderId = __fpc_newval__;
   }

   public String getSignatureProviderUrl() {
      String result = "";
      result = FSignatureProviderUrl;
      return result;
   }

   public final void setSignatureProviderUrl(String Value) {
      // The limit is 2083 characters, checked the same way as the other string limits.
      if ((Value == null ? 0 : Value.length()) <= 2083) {
         FSignatureProviderUrl = Value;
      } else {
         throw new EElOfficeXMLError("Signature provider url string is too long");
      }
   }

   public String getSignatureText() {
      String result = "";
      result = FSignatureText;
      return result;
   }

   public final void setSignatureText(String Value) {
      // The limit is 100 characters; null is stored as if it were empty.
      if ((Value == null ? 0 : Value.length()) <= 100) {
         FSignatureText = Value;
      } else {
         throw new EElOfficeXMLError("Signature text string is too long");
      }
   }

   /**
    * The value 2 switches on the valid and invalid line-image objects and references in
    * createObjects, createReferences and checkReferences; any other value gives only the office
    * object.
    */
   public int getSignatureType() {
      int result = 0;
      result = FSignatureType;
      return result;
   }

   public void setSignatureType(int __fpc_newval__) {
      FSignatureType = __fpc_newval__;
   }

   public int getVerticalResolution() {
      int result = 0;
      result = FVerticalResolution;
      return result;
   }

   public final void setVerticalResolution(int Value) {
      if (Value >= 0) {
         FVerticalResolution = Value;
      } else {
         throw new EElOfficeXMLError("A positive integer is expected");
      }
   }

   public String getWindowsVersion() {
      String result = "";
      result = FWindowsVersion;
      return result;
   }

   public void setWindowsVersion(String __fpc_newval__) {
      FWindowsVersion = __fpc_newval__;
   }

   public byte[] getValidSignatureLnImage() {
      byte[] result = new byte[0];
      result = FValidSigLnImg;
      return result;
   }

   /**
    * Package-visible store used by the public setValidSignatureLnImage wrapper below; the
    * invalid-image pair follows the same pattern.
    */
   final void setValidSigLnImg(byte[] Value) {
      FValidSigLnImg = SBUtils.cloneArray(Value);
   }

   public final void setValidSignatureLnImage(byte[] Value) {
      this.setValidSigLnImg(Value);
   }

   public byte[] getInvalidSignatureLnImage() {
      byte[] result = new byte[0];
      result = FInvalidSigLnImg;
      return result;
   }

   final void setInvalidSigLnImg(byte[] Value) {
      FInvalidSigLnImg = SBUtils.cloneArray(Value);
   }

   public final void setInvalidSignatureLnImage(byte[] Value) {
      this.setInvalidSigLnImg(Value);
   }

   /**
    * Sets the same defaults as clear(): empty strings, zero counts, the SHA-1 manifest hash URI,
    * provider details 9, the provider ID literal, signature type 1 and empty byte arrays. Keep the
    * two in step so a new object and a cleared one look alike.
    */
   public TElOfficeXMLSignatureInfoV1() {
      super();
      this.FIncluded = false;
      this.FApplicationVersion = SBXMLDefs.EmptyXMLString;
      this.FColorDepth = 0;
      this.FDelegateSuggestedSigner = SBXMLDefs.EmptyXMLString;
      this.FDelegateSuggestedSigner2 = SBXMLDefs.EmptyXMLString;
      this.FDelegateSuggestedSignerEmail = SBXMLDefs.EmptyXMLString;
      this.FHorizontalResolution = 0;
      this.FManifestHashAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
      this.FMonitors = 0;
      this.FOfficeVersion = SBXMLDefs.EmptyXMLString;
      this.FSetupID = SBXMLDefs.EmptyXMLString;
      this.FSignatureComments = SBXMLDefs.EmptyXMLString;
      this.FSignatureImage = new byte[0];
      this.FSignatureProviderDetails = 9;
      this.FSignatureProviderId = "{00000000-0000-0000-0000-000000000000}";
      this.FSignatureProviderUrl = SBXMLDefs.EmptyXMLString;
      this.FSignatureText = SBXMLDefs.EmptyXMLString;
      // With type 1, createObjects and createReferences emit only the office object and its
      // reference.
      this.FSignatureType = 1;
      this.FVerticalResolution = 0;
      this.FWindowsVersion = SBXMLDefs.EmptyXMLString;
      this.FInvalidSigLnImg = new byte[0];
      this.FValidSigLnImg = new byte[0];
   }

   /**
    * Each array and string field is put into a one-slot holder and passed to SBUtils.releaseArray
    * or releaseString. The field is then written back from the holder, so it ends up with whatever
    * the release call leaves in the slot. super.Destroy runs last, after every field is handled.
    */
   @Override
   public void Destroy() {
      byte[][] sigImageRef = new byte[1][];
      system.fpc_initialize_array_dynarr(sigImageRef, 0);
      sigImageRef[0] = this.FSignatureImage;
      SBUtils.releaseArray(sigImageRef);
      this.FSignatureImage = sigImageRef[0];
      byte[][] invalidImgRef = new byte[1][];
      system.fpc_initialize_array_dynarr(invalidImgRef, 0);
      invalidImgRef[0] = this.FInvalidSigLnImg;
      SBUtils.releaseArray(invalidImgRef);
      this.FInvalidSigLnImg = invalidImgRef[0];
      byte[][] validImgRef = new byte[1][];
      system.fpc_initialize_array_dynarr(validImgRef, 0);
      validImgRef[0] = this.FValidSigLnImg;
      SBUtils.releaseArray(validImgRef);
      this.FValidSigLnImg = validImgRef[0];
      String[] appVersionRef = new String[1];
      system.fpc_initialize_array_unicodestring(appVersionRef, 0);
      appVersionRef[0] = this.FApplicationVersion;
      SBUtils.releaseString(appVersionRef);
      this.FApplicationVersion = appVersionRef[0];
      String[] delegateSignerRef = new String[1];
      system.fpc_initialize_array_unicodestring(delegateSignerRef, 0);
      delegateSignerRef[0] = this.FDelegateSuggestedSigner;
      SBUtils.releaseString(delegateSignerRef);
      this.FDelegateSuggestedSigner = delegateSignerRef[0];
      String[] delegateSigner2Ref = new String[1];
      system.fpc_initialize_array_unicodestring(delegateSigner2Ref, 0);
      delegateSigner2Ref[0] = this.FDelegateSuggestedSigner2;
      SBUtils.releaseString(delegateSigner2Ref);
      this.FDelegateSuggestedSigner2 = delegateSigner2Ref[0];
      String[] delegateEmailRef = new String[1];
      system.fpc_initialize_array_unicodestring(delegateEmailRef, 0);
      delegateEmailRef[0] = this.FDelegateSuggestedSignerEmail;
      SBUtils.releaseString(delegateEmailRef);
      this.FDelegateSuggestedSignerEmail = delegateEmailRef[0];
      String[] manifestHashRef = new String[1];
      system.fpc_initialize_array_unicodestring(manifestHashRef, 0);
      manifestHashRef[0] = this.FManifestHashAlgorithm;
      SBUtils.releaseString(manifestHashRef);
      this.FManifestHashAlgorithm = manifestHashRef[0];
      String[] officeVersionRef = new String[1];
      system.fpc_initialize_array_unicodestring(officeVersionRef, 0);
      officeVersionRef[0] = this.FOfficeVersion;
      SBUtils.releaseString(officeVersionRef);
      this.FOfficeVersion = officeVersionRef[0];
      String[] setupIdRef = new String[1];
      system.fpc_initialize_array_unicodestring(setupIdRef, 0);
      setupIdRef[0] = this.FSetupID;
      SBUtils.releaseString(setupIdRef);
      this.FSetupID = setupIdRef[0];
      String[] commentsRef = new String[1];
      system.fpc_initialize_array_unicodestring(commentsRef, 0);
      commentsRef[0] = this.FSignatureComments;
      SBUtils.releaseString(commentsRef);
      this.FSignatureComments = commentsRef[0];
      String[] providerIdRef = new String[1];
      system.fpc_initialize_array_unicodestring(providerIdRef, 0);
      providerIdRef[0] = this.FSignatureProviderId;
      SBUtils.releaseString(providerIdRef);
      this.FSignatureProviderId = providerIdRef[0];
      String[] providerUrlRef = new String[1];
      system.fpc_initialize_array_unicodestring(providerUrlRef, 0);
      providerUrlRef[0] = this.FSignatureProviderUrl;
      SBUtils.releaseString(providerUrlRef);
      this.FSignatureProviderUrl = providerUrlRef[0];
      String[] sigTextRef = new String[1];
      system.fpc_initialize_array_unicodestring(sigTextRef, 0);
      sigTextRef[0] = this.FSignatureText;
      SBUtils.releaseString(sigTextRef);
      this.FSignatureText = sigTextRef[0];
      String[] winVersionRef = new String[1];
      system.fpc_initialize_array_unicodestring(winVersionRef, 0);
      winVersionRef[0] = this.FWindowsVersion;
      SBUtils.releaseString(winVersionRef);
      this.FWindowsVersion = winVersionRef[0];
      super.Destroy();
   }

   /**
    * Restores the constructor defaults, including Included set to false. loadFromObjectList calls
    * this first, so elements missing from the input keep these values.
    */
   public final void clear() {
      this.FIncluded = false;
      this.FApplicationVersion = SBXMLDefs.EmptyXMLString;
      this.FColorDepth = 0;
      this.FDelegateSuggestedSigner = SBXMLDefs.EmptyXMLString;
      this.FDelegateSuggestedSigner2 = SBXMLDefs.EmptyXMLString;
      this.FDelegateSuggestedSignerEmail = SBXMLDefs.EmptyXMLString;
      this.FHorizontalResolution = 0;
      this.FManifestHashAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
      this.FMonitors = 0;
      this.FOfficeVersion = SBXMLDefs.EmptyXMLString;
      this.FSetupID = SBXMLDefs.EmptyXMLString;
      this.FSignatureComments = SBXMLDefs.EmptyXMLString;
      this.FSignatureImage = new byte[0];
      this.FSignatureProviderDetails = 9;
      this.FSignatureProviderId = "{00000000-0000-0000-0000-000000000000}";
      this.FSignatureProviderUrl = SBXMLDefs.EmptyXMLString;
      this.FSignatureText = SBXMLDefs.EmptyXMLString;
      this.FSignatureType = 1;
      this.FVerticalResolution = 0;
      this.FWindowsVersion = SBXMLDefs.EmptyXMLString;
      this.FInvalidSigLnImg = new byte[0];
      this.FValidSigLnImg = new byte[0];
   }

   /**
    * URIs must match exactly, so a reference without the leading # is not counted. Order and
    * duplicates in the list make no difference, because each hit only ORs its bit into Found.
    */
   public final boolean checkReferences(TElXMLReferenceList Refs) {
      boolean result = false;
      int i = 0;
      int Found = 0;
      if (!this.FIncluded) {
         result = true;
      } else {
         Found = 0;
         i = 0;

         // Found bits: 1 = office object, 2 = valid line image, 4 = invalid line image
         for (; i < Refs.getCount(); ++i) {
            if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI(), "#idOfficeObject") == 0) {
               Found = Found | 1;
            } else if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI(), "#idValidSigLnImg") == 0) {
               Found = Found | 2;
            } else if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI(), "#idInvalidSigLnImg")
                  == 0) {
               Found = Found | 4;
            }
         }

         // For type 2 all three bits must be present. A list with only #idOfficeObject and
         // #idValidSigLnImg gives Found = 1|2 = 3, and 3 & 7 = 3, which is not 7, so the result is
         // false.
         if (this.getSignatureType() == 2) {
            if ((Found & 7) != 7) {
               result = false;
            } else {
               result = true;
            }
         } else if ((Found & 1) != 1) {
            result = false;
         } else {
            result = true;
         }
      }

      return result;
   }

   /**
    * Adds references in the order office object, valid image, invalid image. Each is typed as an
    * XML-DSig Object and uses the same DigestMethod value, and the URIs are exactly the ones
    * checkReferences looks for.
    */
   public final void createReferences(TElXMLReferenceList Refs, short DigestMethod) {
      TElXMLReference R = null;
      R = null;
      if (this.getIncluded()) {
         R = new TElXMLReference();
         R.setURI("#idOfficeObject");
         R.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
         R.setDigestMethod(DigestMethod);
         Refs.add(R);
         if (this.getSignatureType() == 2) {
            R = new TElXMLReference();
            R.setURI("#idValidSigLnImg");
            R.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
            R.setDigestMethod(DigestMethod);
            Refs.add(R);
            R = new TElXMLReference();
            R.setURI("#idInvalidSigLnImg");
            R.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
            R.setDigestMethod(DigestMethod);
            Refs.add(R);
         }
      }
   }

   /**
    * Target becomes the property's Target. Document creates every node added here. Formatter may
    * be null, in which case addStringElement appends plain text children.
    */
   public final void createObjects(TElXMLObjectList Objects, String Target, TElXMLDOMDocument Document,
         TElXMLCustomFormatter Formatter) {
      // Carries Formatter and Document into the static addStringElement helper.
      CreateObjectsVars nestedvars = new CreateObjectsVars();

      nestedvars.Formatter = Formatter;
      nestedvars.Document = Document;
      TElXMLProperty Prop = null;
      TElXMLObject Obj = null;
      TElXMLDOMElement Element = null;
      TElXMLSignatureProperties SigProps = null;
      Obj = null;
      if (this.getIncluded()) {
         Obj = new TElXMLObject();
         Obj.setID("idOfficeObject");
         Objects.add(Obj);
         Prop = new TElXMLProperty();
         Prop.setID("idOfficeV1Details");
         Prop.setTarget(Target);
         // The property node is a placeholder element named dummy, owned by the property.
         // SignatureInfoV1 is appended beneath it, and loadFromObjectList later searches that
         // node's children for SignatureInfoV1.
         Prop.setPropertyNode(nestedvars.Document.createElement("dummy"));
         Prop.setOwnPropertyNode(true);
         SigProps = new TElXMLSignatureProperties();
         ((TElXMLProperties) SigProps).add(Prop);
         Obj.getDataList().add(SigProps);
         Element = nestedvars.Document
               .createElementNS("http://schemas.microsoft.com/office/2006/digsig", "SignatureInfoV1");
         Prop.getPropertyNode().appendChild(Element);
         // Children are written in this fixed order. Integer fields go through intToStr and the
         // signature image through base64, so every value reaches addStringElement as text.
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "ApplicationVersion",
               this.getApplicationVersion());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "ColorDepth",
               SBStrUtils.intToStr(this.getColorDepth()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "HorizontalResolution",
               SBStrUtils.intToStr(this.getHorizontalResolution()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "Monitors",
               SBStrUtils.intToStr(this.getMonitors()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "OfficeVersion",
               this.getOfficeVersion());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SetupID", this.getSetupID());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureComments",
               this.getSignatureComments());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureImage",
               SBXMLUtils.convertToBase64String(this.getSignatureImage()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureProviderDetails",
               SBStrUtils.intToStr(this.getSignatureProviderDetails()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureProviderId",
               this.getSignatureProviderId());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureProviderUrl",
               this.getSignatureProviderUrl());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureText", this.getSignatureText());
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "SignatureType",
               SBStrUtils.intToStr(this.getSignatureType()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "VerticalResolution",
               SBStrUtils.intToStr(this.getVerticalResolution()));
         TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "WindowsVersion",
               this.getWindowsVersion());
         // The three delegate fields are optional: an empty or null value writes no element. This
         // matches loadFromObjectList, which reads them without requiring them.
         if ((this.getDelegateSuggestedSigner() == null ? 0 : this.getDelegateSuggestedSigner().length()) > 0) {
            TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "DelegateSuggestedSigner",
                  this.getDelegateSuggestedSigner());
         }

         if ((this.getDelegateSuggestedSigner2() == null ? 0 : this.getDelegateSuggestedSigner2().length()) > 0) {
            TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "DelegateSuggestedSigner2",
                  this.getDelegateSuggestedSigner2());
         }

         if ((this.getDelegateSuggestedSignerEmail() == null ? 0 : this.getDelegateSuggestedSignerEmail().length())
               > 0) {
            TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "DelegateSuggestedSignerEmail",
                  this.getDelegateSuggestedSignerEmail());
         }

         // An empty hash algorithm is skipped too; because the default is the SHA-1 URI, the
         // element is written unless a caller sets it to empty.
         if ((this.getManifestHashAlgorithm() == null ? 0 : this.getManifestHashAlgorithm().length()) > 0) {
            TElOfficeXMLSignatureInfoV1.addStringElement(nestedvars, Element, "ManifestHashAlgorithm",
                  this.getManifestHashAlgorithm());
         }

         // Each line image becomes its own object holding one base64 text node. The object IDs are
         // the ones createReferences points at.
         if (this.getSignatureType() == 2) {
            Obj = null;
            Obj = new TElXMLObject();
            Obj.setID("idValidSigLnImg");
            Objects.add(Obj);
            Obj.getDataList().add(nestedvars.Document.createTextNode(SBXMLUtils.convertToBase64String(
                  this.getValidSignatureLnImage())));
            Obj = new TElXMLObject();
            Obj.setID("idInvalidSigLnImg");
            Objects.add(Obj);
            Obj.getDataList().add(nestedvars.Document.createTextNode(SBXMLUtils.convertToBase64String(
                  this.getInvalidSignatureLnImage())));
         }
      }

   }

   /**
    * Creates the child in the digsig namespace. Without a formatter the text is added and the
    * child is appended directly; otherwise the formatter appends the element together with its
    * text.
    */
   static void addStringElement(CreateObjectsVars parentVars, TElXMLDOMElement Parent, String ElementName,
         String Value) {
      TElXMLDOMElement T = null;
      T = null;
      T = parentVars.Document.createElementNS("http://schemas.microsoft.com/office/2006/digsig", ElementName);
      if (parentVars.Formatter == null) {
         SBXMLUtils.addTextToXMLElement(Value, T);
         Parent.appendChild(T);
      } else {
         parentVars.Formatter.appendElementWithText(Parent, T, Value, (short) 0);
      }

   }

   /**
    * A null Objects leaves the cleared defaults in place. When several objects share an ID, the
    * last one in the list wins, because each match overwrites the earlier pick.
    */
   public final void loadFromObjectList(TElXMLObjectList Objects) {
      LoadObjectsVars nestedvars = new LoadObjectsVars();
      TElXMLObject OfficeObj = null;
      TElXMLObject ValidSigLnImgObj = null;
      TElXMLObject InvalidSigLnImgObj = null;
      TElXMLSignatureProperties SigProps = null;
      TElXMLDOMElement Element = null;
      TElXMLDOMElement T = null;
      int i = 0;
      int j = 0;
      this.clear();
      if (Objects != null) {
         OfficeObj = null;
         ValidSigLnImgObj = null;
         InvalidSigLnImgObj = null;
         i = 0;

         for (; i < Objects.getCount(); ++i) {
            if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idOfficeObject") == 0) {
               OfficeObj = Objects.getObject(i);
            } else if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idValidSigLnImg") == 0) {
               ValidSigLnImgObj = Objects.getObject(i);
            } else if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idInvalidSigLnImg")
                  == 0) {
               InvalidSigLnImgObj = Objects.getObject(i);
            }
         }

         // Without an idOfficeObject object, any line-image objects found above are ignored and
         // Included stays false.
         if (OfficeObj != null) {
            Element = null;
            i = 0;

            // Scans the data items in order and takes the first SignatureProperties property whose
            // node has a SignatureInfoV1 child in the digsig namespace; the two breaks stop both
            // loops at that first hit.
            for (; i < OfficeObj.getDataList().getCount(); ++i) {
               if (OfficeObj.getDataList().getItem(i) instanceof TElXMLSignatureProperties) {
                  SigProps = (TElXMLSignatureProperties) OfficeObj.getDataList().getItem(i);
                  j = 0;

                  for (; j < ((TElXMLProperties) SigProps).getCount(); ++j) {
                     Element = SBXMLUtils.findChildElement(((TElXMLProperties) SigProps)
                           .getPropery(j).getPropertyNode(), "SignatureInfoV1",
                           "http://schemas.microsoft.com/office/2006/digsig", "");
                     if (Element != null) {
                        break;
                     }
                  }

                  if (Element != null) {
                     break;
                  }
               }
            }

            if (Element != null) {
               // Re-checks the local name and namespace of the element that was found; a mismatch
               // throws EElOfficeXMLParseError rather than EElOfficeXMLError.
               if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureInfoV1") != 0) {
                  throw new EElOfficeXMLParseError("Invalid XML element");
               }

               if (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),
                     "http://schemas.microsoft.com/office/2006/digsig") != 0) {
                  throw new EElOfficeXMLParseError("Invalid XML element");
               }

               // Each field is copied into a one-slot array, passed to the lookup helper as an
               // in/out value and copied back. The slot keeps its prior value when an optional
               // element is absent.
               String[] appVersionRef = new String[1];
               system.fpc_initialize_array_unicodestring(appVersionRef, 0);
               appVersionRef[0] = this.FApplicationVersion;
               // Lookups passing true throw when their element is missing. Fields read before the
               // throw keep their new values, while Included stays false from clear().
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "ApplicationVersion",
                     appVersionRef, true);
               this.FApplicationVersion = appVersionRef[0];
               int[] colorDepthRef = new int[1];
               colorDepthRef[0] = this.FColorDepth;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element, "ColorDepth", colorDepthRef,
                     true);
               this.FColorDepth = colorDepthRef[0];
               int[] horzResRef = new int[1];
               horzResRef[0] = this.FHorizontalResolution;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element,
                     "HorizontalResolution", horzResRef, true);
               this.FHorizontalResolution = horzResRef[0];
               int[] monitorsRef = new int[1];
               monitorsRef[0] = this.FMonitors;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element, "Monitors", monitorsRef,
                     true);
               this.FMonitors = monitorsRef[0];
               String[] officeVersionRef = new String[1];
               system.fpc_initialize_array_unicodestring(officeVersionRef, 0);
               officeVersionRef[0] = this.FOfficeVersion;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "OfficeVersion",
                     officeVersionRef, true);
               this.FOfficeVersion = officeVersionRef[0];
               String[] setupIdRef = new String[1];
               system.fpc_initialize_array_unicodestring(setupIdRef, 0);
               setupIdRef[0] = this.FSetupID;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "SetupID", setupIdRef, true);
               this.FSetupID = setupIdRef[0];
               String[] commentsRef = new String[1];
               system.fpc_initialize_array_unicodestring(commentsRef, 0);
               commentsRef[0] = this.FSignatureComments;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "SignatureComments",
                     commentsRef, true);
               this.FSignatureComments = commentsRef[0];
               T = null;
               // SignatureImage is looked up directly rather than through a helper because its
               // text is base64 and decodes to bytes. It is required, like the fields before it.
               T = SBXMLUtils.findChildElement(Element, "SignatureImage",
                     "http://schemas.microsoft.com/office/2006/digsig", "");
               if (T == null) {
                  throw new EElOfficeXMLError("Required element is missing (in SignatureInfoV1 element)");
               }

               this.FSignatureImage = SBXMLUtils
                     .convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));
               int[] providerDetailsRef = new int[1];
               providerDetailsRef[0] = this.FSignatureProviderDetails;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element,
                     "SignatureProviderDetails", providerDetailsRef, true);
               this.FSignatureProviderDetails = providerDetailsRef[0];
               String[] providerIdRef = new String[1];
               system.fpc_initialize_array_unicodestring(providerIdRef, 0);
               providerIdRef[0] = this.FSignatureProviderId;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "SignatureProviderId",
                     providerIdRef, true);
               this.FSignatureProviderId = providerIdRef[0];
               String[] providerUrlRef = new String[1];
               system.fpc_initialize_array_unicodestring(providerUrlRef, 0);
               providerUrlRef[0] = this.FSignatureProviderUrl;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "SignatureProviderUrl",
                     providerUrlRef, true);
               this.FSignatureProviderUrl = providerUrlRef[0];
               String[] sigTextRef = new String[1];
               system.fpc_initialize_array_unicodestring(sigTextRef, 0);
               sigTextRef[0] = this.FSignatureText;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "SignatureText", sigTextRef,
                     true);
               this.FSignatureText = sigTextRef[0];
               int[] sigTypeRef = new int[1];
               sigTypeRef[0] = this.FSignatureType;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element, "SignatureType",
                     sigTypeRef, true);
               this.FSignatureType = sigTypeRef[0];
               int[] vertResRef = new int[1];
               vertResRef[0] = this.FVerticalResolution;
               TElOfficeXMLSignatureInfoV1.getAndFindIntegerElement(nestedvars, Element,
                     "VerticalResolution", vertResRef, true);
               this.FVerticalResolution = vertResRef[0];
               String[] winVersionRef = new String[1];
               system.fpc_initialize_array_unicodestring(winVersionRef, 0);
               winVersionRef[0] = this.FWindowsVersion;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "WindowsVersion",
                     winVersionRef, true);
               this.FWindowsVersion = winVersionRef[0];
               // The delegate fields and the manifest hash pass false, so a missing element leaves
               // the cleared default: an empty string, or the SHA-1 URI for the hash algorithm.
               String[] delegateSignerRef = new String[1];
               system.fpc_initialize_array_unicodestring(delegateSignerRef, 0);
               delegateSignerRef[0] = this.FDelegateSuggestedSigner;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "DelegateSuggestedSigner",
                     delegateSignerRef, false);
               this.FDelegateSuggestedSigner = delegateSignerRef[0];
               String[] delegateSigner2Ref = new String[1];
               system.fpc_initialize_array_unicodestring(delegateSigner2Ref, 0);
               delegateSigner2Ref[0] = this.FDelegateSuggestedSigner2;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "DelegateSuggestedSigner2",
                     delegateSigner2Ref, false);
               this.FDelegateSuggestedSigner2 = delegateSigner2Ref[0];
               String[] delegateEmailRef = new String[1];
               system.fpc_initialize_array_unicodestring(delegateEmailRef, 0);
               delegateEmailRef[0] = this.FDelegateSuggestedSignerEmail;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element,
                     "DelegateSuggestedSignerEmail", delegateEmailRef, false);
               this.FDelegateSuggestedSignerEmail = delegateEmailRef[0];
               String[] manifestHashRef = new String[1];
               system.fpc_initialize_array_unicodestring(manifestHashRef, 0);
               manifestHashRef[0] = this.FManifestHashAlgorithm;
               TElOfficeXMLSignatureInfoV1.getAndFindStringElement(nestedvars, Element, "ManifestHashAlgorithm",
                     manifestHashRef, false);
               this.FManifestHashAlgorithm = manifestHashRef[0];
               // Set only after every required element has been read, so a throw above leaves the
               // object marked as not included.
               this.FIncluded = true;
               // Line images are decoded from the text of each object's XML element, and only once
               // the office info was found. A missing image object leaves an empty array, whatever
               // the signature type.
               if (ValidSigLnImgObj != null) {
                  this.FValidSigLnImg = SBXMLUtils.convertFromBase64String(SBXMLUtils
                        .getStrictTextFromXMLElement(((TElXMLCustomElement) ValidSigLnImgObj)
                              .getXMLElement()));
               }

               if (InvalidSigLnImgObj != null) {
                  this.FInvalidSigLnImg = SBXMLUtils.convertFromBase64String(SBXMLUtils
                        .getStrictTextFromXMLElement(((TElXMLCustomElement) InvalidSigLnImgObj)
                              .getXMLElement()));
               }
            }
         }
      }

   }

   /**
    * Searches only the direct children of Element in the digsig namespace and takes the text as
    * getStrictTextFromXMLElement returns it. When the element is absent and RaiseException is
    * false, Value[0] is left as the caller set it.
    */
   static void getAndFindStringElement(LoadObjectsVars parentVars, TElXMLDOMElement Element, String LocalName,
         String[] Value, boolean RaiseException) {
      TElXMLDOMElement T = null;
      T = null;
      T = SBXMLUtils.findChildElement(Element, LocalName, "http://schemas.microsoft.com/office/2006/digsig", "");
      if (T == null) {
         if (RaiseException) {
            throw new EElOfficeXMLError("Required element is missing (in SignatureInfoV1 element)");
         }
      } else {
         Value[0] = SBXMLUtils.getStrictTextFromXMLElement(T);
      }

   }

   /**
    * Same lookup as getAndFindStringElement, but the text is trimmed before strToInt, so a value
    * of " 24 " is stored as 24.
    */
   static void getAndFindIntegerElement(LoadObjectsVars parentVars, TElXMLDOMElement Element, String LocalName,
         int[] Value, boolean RaiseException) {
      TElXMLDOMElement T = null;
      T = null;
      T = SBXMLUtils.findChildElement(Element, LocalName, "http://schemas.microsoft.com/office/2006/digsig", "");
      if (T == null) {
         if (RaiseException) {
            throw new EElOfficeXMLError("Required element is missing (in SignatureInfoV1 element)");
         }
      } else {
         Value[0] = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));
      }

   }

   // State of createObjects shared with its element helper
   static final class CreateObjectsVars {
      TElXMLCustomFormatter Formatter;
      TElXMLDOMDocument Document;
   }

   // State of loadFromObjectList shared with its lookup helpers
   static final class LoadObjectsVars {
   }
}
