/*
 * Stand-in for com.ss.noti.INotiService, the binder interface of the separate notification-count
 * app (package com.ss.noti), whose AIDL no registry serves. Written in the shape the aidl tool
 * generates, with the transaction codes in the order getCount, getText, resetAllCounts; the
 * remote app's own order cannot be checked here.
 */
package com.ss.noti;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotiService extends IInterface {
	int getCount(String packageName) throws RemoteException;

	String getText(String packageName, int index) throws RemoteException;

	void resetAllCounts() throws RemoteException;

	public static abstract class Stub extends Binder implements INotiService {
		private static final String DESCRIPTOR = "com.ss.noti.INotiService";
		static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getText = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_resetAllCounts = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INotiService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof INotiService) return (INotiService) local;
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
			case TRANSACTION_getCount: {
				data.enforceInterface(DESCRIPTOR);
				int result = getCount(data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getText: {
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				String result = getText(packageName, data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_resetAllCounts:
				data.enforceInterface(DESCRIPTOR);
				resetAllCounts();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements INotiService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getCount(String packageName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					remote.transact(TRANSACTION_getCount, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getText(String packageName, int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					data.writeInt(index);
					remote.transact(TRANSACTION_getText, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void resetAllCounts() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_resetAllCounts, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
