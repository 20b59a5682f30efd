/*
 * Stand-in for com.google.android.hotword.service.IHotwordService, the binder interface of the
 * Google Search app's hotword ("OK Google") service. Google publishes no library for it, so it is
 * written here in the shape the aidl tool generates: one oneway call, code
 * FIRST_CALL_TRANSACTION, with the interface token, the package name and the flag as an int.
 */
package com.google.android.hotword.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHotwordService extends IInterface {
	void requestHotwordDetection(String packageName, boolean detect) throws RemoteException;

	public static abstract class Stub extends Binder implements IHotwordService {
		private static final String DESCRIPTOR = "com.google.android.hotword.service.IHotwordService";
		static final int TRANSACTION_requestHotwordDetection = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IHotwordService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IHotwordService) return (IHotwordService) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_requestHotwordDetection:
				data.enforceInterface(DESCRIPTOR);
				requestHotwordDetection(data.readString(), data.readInt() != 0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IHotwordService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void requestHotwordDetection(String packageName, boolean detect) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					data.writeInt(detect ? 1 : 0);
					remote.transact(TRANSACTION_requestHotwordDetection, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
