/*
 * Defines a one-method Binder interface that logs a thread id, tag and message. Its Stub is what
 * receivers extend: it unpacks each incoming log transaction and forwards it to log, and it passes
 * other codes to Binder.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LogService: other processes add "tag: message" lines to crash reports.
 */
public interface ILogService extends IInterface {
    void log(int tid, String tag, String message) throws RemoteException;

    abstract class Stub extends Binder implements ILogService {
        private static final String DESCRIPTOR = "com.qihoo.safe.clonemaster.analytics.ILogService";
        static final int TRANSACTION_log = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The caller must write the descriptor, which enforceInterface checks, then an int and
            // two strings in that order, because they are read back positionally.
            if (code == TRANSACTION_log) {
                data.enforceInterface(DESCRIPTOR);
                log(data.readInt(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
