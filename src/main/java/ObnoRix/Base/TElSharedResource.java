package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

/**
 * A read/write lock: many readers or one writer. Each waitToRead or waitToWrite is ended by done
 * in the same thread.
 */
public class TElSharedResource extends TObject
{
	private final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	public void waitToRead()
	{
		FLock.readLock().lock();
	}

	public void waitToWrite()
	{
		FLock.writeLock().lock();
	}

	/** Ends the access the current thread took last (write access if it holds it, else read access). */
	public void done()
	{
		if (FLock.isWriteLockedByCurrentThread())
			FLock.writeLock().unlock();
		else
			FLock.readLock().unlock();
	}
}
