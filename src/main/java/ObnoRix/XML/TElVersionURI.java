package ObnoRix.XML;

/**
 * A URI that exists in several versions (for example a namespace that changed between drafts):
 * new content is written with the default version, and any version is accepted when reading.
 */
public class TElVersionURI
{
	private final String FURI;
	private final String FDefaultVersion;
	private final String[] FVersions;

	public TElVersionURI(String URI, String DefaultVersion, String[] Versions)
	{
		FURI = URI;
		FDefaultVersion = DefaultVersion;
		FVersions = (Versions == null) ? new String[0] : Versions.clone();
	}

	public String getDefaultVersion()
	{
		String result = "";
		result = FDefaultVersion;
		return result;
	}

	/**
	 * True when Value is the URI itself or one of its versions (compared exactly).
	 */
	public boolean isEqual(String Value)
	{
		boolean result = false;
		result = FURI.equals(Value);
		for (int i = 0; !result && (i < FVersions.length); i++)
			result = FVersions[i].equals(Value);
		return result;
	}
}
