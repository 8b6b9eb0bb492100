package ObnoRix.XML;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8; its byte order mark is EF BB BF.
 */
public class TElXMLUTF8Codec extends TElXMLCodec
{
	protected Charset getCharset()
	{
		Charset result = null;
		result = StandardCharsets.UTF_8;
		return result;
	}
}
