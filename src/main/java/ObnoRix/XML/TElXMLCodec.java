package ObnoRix.XML;

import java.nio.charset.Charset;

import org.freepascal.rtl.TObject;

/**
 * The character encoding a document is saved in (TElXMLDOMDocument.saveToStream), and whether a
 * byte order mark precedes it (by default it does).
 */
public abstract class TElXMLCodec extends TObject
{
	boolean FWriteBOM = true;

	protected abstract Charset getCharset();

	public void setWriteBOM(boolean Value)
	{
		FWriteBOM = Value;
	}
}
