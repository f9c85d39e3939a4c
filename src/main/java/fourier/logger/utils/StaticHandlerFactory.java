/*
 * Builds Handler subclasses that pass each message on to an IStaticHandler held only through a
 * WeakReference, so a pending message never keeps its target reachable. A message is dropped when
 * the target has been garbage-collected or after setBlockAllMsgs(true) has been called.
 */
package fourier.logger.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandlerFactory
{
	public static StaticHandler create(IStaticHandler weakHandler)
	{
		return new StaticHandler(weakHandler);
	}

	public static class StaticHandler extends Handler
	{
		WeakReference<IStaticHandler> weakRef;
		/**
		 * Starts false, so messages are delivered until a caller switches blocking on.
		 */
		private boolean b_BlockAllMsgs;
		
		
		private StaticHandler (IStaticHandler weakHandler)
		{
			weakRef = new WeakReference<IStaticHandler>(weakHandler);
		}

		@Override
		public void handleMessage (Message msg)
		{
			// The message is silently discarded, not queued, whenever the target is gone or
			// blocking is on.
			if (weakRef.get() == null || b_BlockAllMsgs)
				return;

			weakRef.get().handleMessage(msg);
		}

		public void setBlockAllMsgs(boolean b_BlockAllMsgs)
        {
	        this.b_BlockAllMsgs = b_BlockAllMsgs;
        }

	}

	public static interface IStaticHandler
	{
		void handleMessage(Message msg);
	}
}
