package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Client of a time-stamp authority (RFC 3161). A concrete client sends the hash to its
 * authority and returns the time-stamp token it answers.
 */
public abstract class TElCustomTSPClient extends TObject
{
	/**
	 * Time-stamps a hash.
	 *
	 * @param HashAlgorithm the algorithm of Hash (SBConstants.SB_ALGORITHM_DGST_*).
	 * @param Hash the hash of the data to time-stamp.
	 * @return the DER encoding of the TimeStampToken (a CMS ContentInfo) whose message imprint is Hash.
	 */
	public abstract byte[] timestamp(int HashAlgorithm, byte[] Hash);
}
