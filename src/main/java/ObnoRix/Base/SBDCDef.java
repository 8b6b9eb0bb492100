package ObnoRix.Base;

/**
 * Entry point of the remote (asynchronous) signing classes.
 */
public final class SBDCDef
{
  private static final TElDCRequestFactory G_DefaultFactory = new TElDCRequestFactory();

  /** The shared factory that builds the requests a signing service answers. */
  public static TElDCRequestFactory defaultDCRequestFactory()
  {
    TElDCRequestFactory result;
    result = G_DefaultFactory;
    return result;
  }

  private SBDCDef()
  {
  }
}
