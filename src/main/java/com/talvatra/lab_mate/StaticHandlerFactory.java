/*
 * Wraps an IStaticHandler in an Android Handler that holds it only through a weak reference,
 * forwarding each delivered message to it while it is still reachable and blocking is off.
 */
package com.talvatra.lab_mate;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class StaticHandlerFactory{

	static StaticHandler create(final IStaticHandler targetHandler){
		return new StaticHandler(targetHandler);
	}

	static class StaticHandler extends Handler{
		WeakReference<IStaticHandler> weakRef;
		private boolean b_BlockAllMsgs;

		private StaticHandler(final IStaticHandler targetHandler){
			weakRef = new WeakReference<IStaticHandler>(targetHandler);
		}	

		@Override
		public void handleMessage(final Message msg) {

			// forward only while the target is alive and messages are not blocked
			if (weakRef.get() != null && !b_BlockAllMsgs) {
				weakRef.get().handleMessage(msg);
			}
		}


		/**
		 * While set, delivered messages are discarded rather than kept, so clearing the flag later
		 * does not replay them.
		 */
		public void setBlockAllMsgs(boolean blockAllMsgs)
		{
			b_BlockAllMsgs = blockAllMsgs;
		}




	};

	interface IStaticHandler{
		public void handleMessage(final Message msg);

	};
}
