/*
 * Keeps an ordered list of signing messages and turns it into a big-endian binary record: a magic
 * number, a version and a count, then for each message a one-byte tag followed by the message's
 * own fields. saveToStream picks the tag from the runtime class, so a response gets TAG_RESPONSE
 * and any other message gets TAG_REQUEST. loadFromStream maps each tag back to a new request or
 * response object and lets that object read its own fields.
 */
package ObnoRix.Base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.freepascal.rtl.TObject;

/**
 * The state of an asynchronous signature: the requests a signer produced and, once a signing
 * service has answered, its responses. It travels to the service and back through
 * saveToStream/loadFromStream.
 */
public class TElDCAsyncState extends TObject
{
  private static final int STATE_MAGIC = 0x44434153; // "DCAS"
  private static final int STATE_VERSION = 1;
  private static final byte TAG_REQUEST = 1;
  private static final byte TAG_RESPONSE = 2;

  protected final java.util.ArrayList<TElDCBaseMessage> FMessages = new java.util.ArrayList<TElDCBaseMessage>();

  public void addMessage(TElDCBaseMessage Msg)
  {
    FMessages.add(Msg);
  }

  public int getCount()
  {
    int result;
    result = FMessages.size();
    return result;
  }

  public TElDCBaseMessage getMessage(int Index)
  {
    TElDCBaseMessage result;
    result = FMessages.get(Index);
    return result;
  }

  /** The first message of the given class (or a subclass), or null. */
  public TElDCBaseMessage findMessageByType(Class MsgClass)
  {
    TElDCBaseMessage result = null;
    for (TElDCBaseMessage Msg : FMessages)
      if (MsgClass.isInstance(Msg))
      {
        result = Msg;
        break;
      }
    return result;
  }

  public void saveToStream(OutputStream Stream)
  {
    try
    {
      DataOutputStream Out = new DataOutputStream(Stream);
      Out.writeInt(STATE_MAGIC);
      Out.writeInt(STATE_VERSION);
      Out.writeInt(FMessages.size());
      for (TElDCBaseMessage Msg : FMessages)
      {
        // Tag and class must agree with the branches in loadFromStream, since the tag alone
        // decides which class reads the following bytes.
        Out.writeByte(Msg instanceof TElDCOperationResponseMessage ? TAG_RESPONSE : TAG_REQUEST);
        Msg.write(Out);
      }
      // Flushing the DataOutputStream flushes through to Stream, which is left open for the
      // caller.
      Out.flush();
    }
    catch (IOException e)
    {
      throw new EObnoRixError("Failed to save asynchronous state", e);
    }
  }

  /** Replaces the messages of this state with those read from Stream. */
  public void loadFromStream(InputStream Stream)
  {
    java.util.ArrayList<TElDCBaseMessage> Loaded = new java.util.ArrayList<TElDCBaseMessage>();
    try
    {
      DataInputStream In = new DataInputStream(Stream);
      // A wrong magic or version, or a stream that ends early, fails the load before any message
      // is read.
      if (In.readInt() != STATE_MAGIC || In.readInt() != STATE_VERSION)
        throw new EObnoRixError("Invalid asynchronous state data");
      // A negative count makes the loop run zero times, giving an empty list.
      int Count = In.readInt();
      for (int i = 0; i < Count; i++)
      {
        byte Tag = In.readByte();
        TElDCBaseMessage Msg;
        if (Tag == TAG_REQUEST)
          Msg = new TElDCOperationRequestMessage();
        else if (Tag == TAG_RESPONSE)
          Msg = new TElDCOperationResponseMessage();
        else
          throw new EObnoRixError("Invalid asynchronous state data");
        Msg.read(In);
        Loaded.add(Msg);
      }
    }
    catch (IOException e)
    {
      throw new EObnoRixError("Invalid asynchronous state data", e);
    }
    // The old messages are replaced only after every message has been read, so a failed load
    // leaves them unchanged.
    FMessages.clear();
    FMessages.addAll(Loaded);
  }
}
