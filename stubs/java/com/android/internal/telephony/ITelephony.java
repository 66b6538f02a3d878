// Stand-in for the hidden telephony interface whose endCall() SDK 35 no longer has, for compiling IncomingCallReceiver.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	boolean endCall() throws RemoteException;
}
