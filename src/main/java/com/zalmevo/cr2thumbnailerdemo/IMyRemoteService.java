/*
 * Declares a Binder interface with five commands that take lists of ImageInfo plus width, quality,
 * destination and sender values, along with the marshalling that carries them between processes.
 * Callers get an instance through Stub.asInterface, which returns the local object inside one
 * process or a Proxy that packs the arguments into a Parcel. On the receiving side Stub.onTransact
 * reads the Parcel back in the same order Proxy wrote it and calls the abstract method a service
 * subclass implements. Calls are synchronous because transact gets flags 0, and an exception the
 * framework records in the reply is rethrown by readException.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.os.IInterface;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.util.List;

public interface IMyRemoteService extends IInterface {
	
	void StopAll(int sender)
            throws android.os.RemoteException;
	void deleteFiles(List<ImageInfo> lst,int sender)
            throws android.os.RemoteException;
	void createShare(List<ImageInfo> lst,int jpgwidth,boolean upscale,int quality,int sender)
            throws android.os.RemoteException;
	void createBitmap(List<ImageInfo> lst,int jpgwidth,String destpath,boolean upscale,int quality,int sender)
            throws android.os.RemoteException;
	void createBackup (List<ImageInfo> lst,String destpath,int sender)
            throws android.os.RemoteException;

	/**
	 * Service-side base: a subclass implements the five methods, and incoming transactions reach
	 * them through onTransact.
	 */
	abstract public static class Stub extends android.os.Binder implements
			IMyRemoteService {
		/**
		 * Token written by every Proxy call and checked by enforceInterface; both sides need the
		 * same string or the call is rejected.
		 */
		private static final String DESCRIPTOR = "com.zalmevo.cr2thumbnailerdemo.IMyRemoteService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMyRemoteService interface, generating
		 * a proxy if needed.
		 */
		public static IMyRemoteService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface finds the Stub only when obj lives in this process, so calls
			// then skip Parcel marshalling.
			if (((iin != null) && (iin instanceof IMyRemoteService))) {
				return ((IMyRemoteService) iin);
			}
			// Otherwise obj belongs to another process, and every call goes through a Proxy.
			return new IMyRemoteService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and have to match on both sides; renumbering them
		 * on one side only would dispatch a call to the wrong method.
		 */
		static final int TRANSACTION_StopAll = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);			 
		static final int TRANSACTION_deleteFiles = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_createShare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_createBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_createBackup = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4); 

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {

			switch (code) {
			// Answers a descriptor query with DESCRIPTOR and needs no token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_StopAll: 
			{
			
				// Each case checks the token first, so a Parcel from another interface throws
				// before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				int sender = data.readInt();	 
				this.StopAll(sender);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_deleteFiles: 
			{				
				data.enforceInterface(DESCRIPTOR);
				// createTypedArrayList rebuilds each element through ImageInfo.CREATOR and pairs
				// with writeTypedList in the Proxy; a list sent as null arrives as null.
				List<ImageInfo> lst =
                        data.createTypedArrayList(ImageInfo.CREATOR);
				int sender = data.readInt();
				this.deleteFiles(lst,sender);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createShare: 
			{				
				data.enforceInterface(DESCRIPTOR);
				List<ImageInfo> lst = data.createTypedArrayList(ImageInfo.CREATOR);				
				int jpgwidth = data.readInt();
				// Booleans cross as ints, 1 for true and 0 for false, and any nonzero value reads
				// back as true.
				boolean upscale = (0 != data.readInt());
				int quality = data.readInt();
				int sender = data.readInt();	
				this.createShare(lst,jpgwidth,upscale,quality,sender);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createBitmap: 
			{				
				data.enforceInterface(DESCRIPTOR);
				List<ImageInfo> lst = data.createTypedArrayList(ImageInfo.CREATOR);				
				int jpgwidth = data.readInt();
				// destpath sits between jpgwidth and upscale, matching the write order in
				// Proxy.createBitmap; both orders must change together.
				String destpath = data.readString();
				boolean upscale = (0 != data.readInt());
				int quality = data.readInt();
				int sender = data.readInt();	
				this.createBitmap(lst,jpgwidth,destpath,upscale,quality,sender);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createBackup: 
			{			
				data.enforceInterface(DESCRIPTOR);
				List<ImageInfo> lst = data.createTypedArrayList(ImageInfo.CREATOR);					
				String destpath = data.readString();
				int sender = data.readInt();	
				this.createBackup(lst,destpath,sender);
				reply.writeNoException();
				return true;
			}
			}
			// Other codes, including framework ones, go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMyRemoteService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void StopAll( int sender)
					throws android.os.RemoteException {
				// Both Parcels come from the pool and are recycled in finally, so they go back
				// even when transact throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);					 
					_data.writeInt(sender);
					mRemote.transact(Stub.TRANSACTION_StopAll, _data, _reply, 0);
					// Rethrows an exception recorded in the reply; after writeNoException on the
					// Stub side it returns normally.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void deleteFiles(List<ImageInfo> lst,int sender)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(lst);
					_data.writeInt(sender);
					mRemote.transact(Stub.TRANSACTION_deleteFiles, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void createShare( List<ImageInfo> lst, int jpgwidth,boolean upscale,int quality, int sender)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);					
					_data.writeTypedList(lst);
					_data.writeInt(jpgwidth);
					_data.writeInt(((upscale)?(1):(0)));
					_data.writeInt(quality);
					_data.writeInt(sender);
					mRemote.transact(Stub.TRANSACTION_createShare, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public void createBitmap(List<ImageInfo> lst, int jpgwidth,String destpath,boolean upscale,int quality, int sender)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);					
					_data.writeTypedList(lst);
					_data.writeInt(jpgwidth);
					_data.writeString(destpath);
					_data.writeInt(((upscale)?(1):(0)));
					_data.writeInt(quality);
					_data.writeInt(sender);
					mRemote.transact(Stub.TRANSACTION_createBitmap, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public void createBackup(List<ImageInfo> lst,String destpath, int sender)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);					
					_data.writeTypedList(lst);
					_data.writeString(destpath);
					_data.writeInt(sender);
					mRemote.transact(Stub.TRANSACTION_createBackup, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
		
}
