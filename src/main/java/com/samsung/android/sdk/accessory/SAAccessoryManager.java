package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides methods to connect or disconnect to a accessory.
 * This class can't be instantiated, the getDefaultInstance() method will return (and create if necessary) 
 * an object of this class which can be used to use the methods defined by this class.
 */

public class SAAccessoryManager {

	static final String ACTION_ACCESSORY_ATTACHED	= "android.accessory.device.action.ATTACHED";
	static final String ACTION_ACCESSORY_DETACHED 	= "android.accessory.device.action.DETACHED";
	
	private static final String EXTRA_ACCESSORY	= "accessory";
	private static final String EXTRA_ERROR_CODE 	= "errorcode";
	
	/**
	 * Standard error - permission
	 */
	private static final int ERROR_PERMISSION 							= 2;
	
	/**
	 * int - error code indicates that the accessory is not paired.
	 */
	public static final int ERROR_ACCESSORY_NOT_PAIRED 					= 0x90000015;
	
	/**
	 * int - error code indicates that the accessory is not connected.
	 */ 
		
	public static final int ERROR_ACCESSORY_NOT_CONNECTED 				= 0x90000010;
	
	/**
	 * int - error code indicates that the connect operation failed.
	 */
	public static final int ERROR_SOCKET_CONNECT_FAILED					= 0xa0000007;
	
	/**
	 * Closing the socket has failed.
	 */
	public static final int ERROR_SOCKET_CLOSE_FAILED					= 0xa0000008;
	
	/**
	 * int - error code indicates that the local operation is already in progress.
	 * 
	 */
	public static final int ERROR_OPERATION_IN_PROGRESS 				= 0x90000013;
	
	/**
	 * int - error code indicates that the accessory is already connected.
	 * 
	 */
	public static final int ERROR_ACCESSORY_ALREADY_CONNECTED 			= 0x9000000F;

	/**
	 * int - error code indicates that the connection to the accessory was closed after socket 
	 * corruption
	 */
	public static final int ACCESSORY_DISCONNECTED_PACKET_CORRUPTION 	= 0x00000100;
	
	/**
	 * int - error code indicates that the connection to the accessory was closed normally
	 */
	public static final int ACCESSORY_DISCONNECTED_NORMAL				= 0x00000101;
	
	/**
	* Accessory manager operation error codes/action notification
	*/

	/**
	 * Error code for accessory framework internal error
	 */
	public static final int ERROR_FATAL	= 2048;
	
	/**
	 * Error code for Socket Creation Failed
	 */
	public static final int ERROR_SOCKET_CREATION_FAILED = 0xA0000005;
	
	/**
	 * Error code for Socket Read/Write Failed
	 */
	public static final int ERROR_SOCKET_READ_WRITE_FAILED = 0xA000000C;
	
	/**
	 * Error code for an incompatible Accessory Framework
	 */
	public static final int ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE	= 0xA000000D;
	
	private static String TAG = "SAAccessoryManager";
	private static SAAccessoryManager mOnlyInstance;
	private Context mContext;
	private ConntionEventReceiver mConnectionEventReceiver;
	private volatile boolean mIsConnected = false; 
	
	/**
	 * interface - accessory callback listener
	 */
	public interface AccessoryEventListener{
		
		/**
		  * This method will be invoked when a accessory is successfully connected
		 */
		public void onAccessoryConnected(SAPeerAccessory peerAccessory);
		
		/**
		* This method will be invoked when the accessory is disconnected.
		* The errorCode argument states the reason of the disconnection.
		*/
		public void onAccessoryDisconnected(SAPeerAccessory peerAccessory, int errorCode);
		
		/**
		*  This method will be invoked when there is any error related to the accessory.
		*/
		public void onError(SAPeerAccessory peerAccessory, int error);
		
	};
	
	/**
	 * Transport types
	 */
	
	/**
	 * Indicates wifi transport.
	 */
	public static final int TRANSPORT_WIFI = 1;
	/**
	 * Indicates Bluetooth transport
	 */
	public static final int TRANSPORT_BT = 2;
	/**
	 * Indicates BLE transport
	 */
	public static final int TRANSPORT_BLE = 3;
	/**
	 * Indicates USB transport
	 */
	public static final int TRANSPORT_USB = 4;
	
	/**
	 * Private constructor to prevent instantiation
	 */
	private SAAccessoryManager(Context context) {
		mContext = context;
	}
	
	/**
	 * This API will allow applications to request a connection to other devices.
	 * The permission "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN" is required
	 * while making use of this API.
	 *
	 * @throws IllegalArgumentException for invalid input arguments
	 * @param transport one of the TRANSPORT_* values
	 *
	 */
	public void connect(String address, int transport) throws IOException {
		Log.i(TAG, "connect:" + address + " Transport:" + transport);
		
		validateTransportDetails(address, transport);
		
		// The adapter is always fetched with the singleton's context, so this requires
		// getDefaultInstance to have been called first.
		SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
		if (uAdapter != null) {
			int result = uAdapter.connect(address, transport);
			// Zero means only that the framework accepted the request. The actual connection is
			// reported later through onAccessoryConnected. ERROR_PERMISSION becomes a
			// SecurityException, and every other code becomes an IOException.
			if(result == 0){
				Log.d(TAG, "Connect requested successfully for address:" + address + " Transport Type:" + transport );
			} else if (result == ERROR_PERMISSION) {
				throw new SecurityException("com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN Permission is required to call connect/disconnect");
			} else {
				throw new IOException("Connect request failed"); 
			}
		} else {
			throw new IOException("Connect:Accessory Framework does not support Accessory Manager features.");
		}
	}
	
	/**
	 * This API will allow applications to request a disconnection from other devices.
	 * The permission "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN" is required
	 * while making use of this API.
	 *
	 * @throws IllegalArgumentException for invalid input arguments
	 * @param transport one of the TRANSPORT_* values
	 */
	public void disconnect(String address, int transport) throws IOException{
		Log.d(TAG, "disconnect:" + address + " Transport:" + transport);
		
		validateTransportDetails(address, transport);
		
		SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
		
		if (uAdapter != null ) {
			int result = uAdapter.disconnect(address, transport);
			if (result == 0){
				Log.d(TAG, "Disconnect requested successfully for address:" + address + " Transport Type:" + transport );
			} else if (result == ERROR_PERMISSION) {
				throw new SecurityException("com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN Permission is required to call connect/disconnect");
			}	else {
				throw new IOException("Disconnect request failed"); 
			}
		} else {
			throw new IOException("Disconnect:Accessory Framework does not support Accessory Manager features.");
		}
	}
	
	/**
	 * This API will fetch the currently connected accessory instances
	 * @return returns List of SAPeerAccessory instances of the connected peer accessories, or null
	 * if the Accessory Framework is not available
	 */
	public List<SAPeerAccessory> getConnectedAccessories(){
		List<SAPeerAccessory> peerAccessoriesList = null;
		Log.d(TAG, "connectedAccessories");
		
		SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
		
		if(uAdapter != null){
			// A null list from the adapter gives an empty list. This method returns null only when
			// no adapter is available.
			List<SAAccessory> saAccessories = uAdapter.getConnectedAccessories();
			peerAccessoriesList = new ArrayList<SAPeerAccessory>();
			
			if (saAccessories != null){
				for (SAAccessory savedAccssory: saAccessories) {
					peerAccessoriesList.add(new SAPeerAccessory(savedAccssory));
				}
			}
		}
		return peerAccessoriesList;
	}
	
	
	/**
	 * This API will release the SAAccessoryManager instance and free up resources it might use.
	 */
	public void release() {
		Log.d(TAG, "release");
		
		// Only a bound instance releases the shared adapter. Clearing the flag makes the next
		// getDefaultInstance call build a new instance, although mOnlyInstance itself stays set.
		if (mOnlyInstance.mIsConnected) {
			SAGenericAdapter.release();
			mOnlyInstance.mIsConnected = false;
		}
			
	}
	
	
	/**
	 * This API will return an instance of SAAccessoryManager.
	 * @param ctx context
	 * @param listener listener to register
	 * @throws IllegalArgumentException for invalid input arguments
	 * @throws SsdkUnsupportedException exception for unsupported feature
	 */
	public static SAAccessoryManager getDefaultInstance(Context ctx, AccessoryEventListener listener) 
		throws SsdkUnsupportedException {

		if (ctx == null || listener == null) {
			throw new IllegalArgumentException("Invalid argmument input.");
		}
		
		// An existing instance is reused only once its background bind has set mIsConnected.
		// Before that, or after release(), a fresh instance, receiver and bind thread replace it,
		// and the old listener no longer receives events.
		if (mOnlyInstance != null && mOnlyInstance.mIsConnected == true) {
			if (mOnlyInstance.mConnectionEventReceiver != null) {
				mOnlyInstance.mConnectionEventReceiver.updateCallback(listener);
			}
		} else {
			// The SDK must be initialized before SASdkConfig is read. A config failure is reported
			// as SsdkUnsupportedException code 2, and a framework version below 2 as code 3.
			SA sSdk = new SA();
			sSdk.initialize(ctx);
			SASdkConfig config;
            try {
                    config = new SASdkConfig(ctx);
            } catch (SAException e) {
                    throw new SsdkUnsupportedException(e.getMessage(), 2);
            }
			
			if (config.getFrameworkVersion() < 2) {
				Log.e(TAG, "Accessory Framework: version:" + config.getFrameworkVersion() +" does not support AccessoryManager features.");
				throw new SsdkUnsupportedException("Accessory Framework: version:" + config.getFrameworkVersion() +" does not support AccessoryManager features.", 3);
			}
			final SAAccessoryManager instance = new SAAccessoryManager(ctx);
			mOnlyInstance = instance;
			// With no Handler, the ResultReceiver runs onReceiveResult on whatever thread delivers
			// the result, not on the caller's thread, so listener methods must not assume the main
			// thread.
			mOnlyInstance.mConnectionEventReceiver = new ConntionEventReceiver(null, listener);
			// Binding to the framework adapter is done off the calling thread, for this instance.
			// Only the instance that is still the current one registers its receiver.
			new Thread(new Runnable() {
				public void run() {
					SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(instance.mContext);
					if (uAdapter != null) {
						instance.mIsConnected = true;
						synchronized (SAAccessoryManager.class) {
							if (instance == mOnlyInstance) {
								uAdapter.registerAccessoryCallback(instance.mConnectionEventReceiver);
							}
						}
					} else {
						instance.mIsConnected = false;
					}
				}
			}).start();
		}
		
		return mOnlyInstance;
	}
	
	private void validateTransportDetails(String address, int transport) {
		
		// This check runs before the transport check, so a null or empty address is rejected even
		// when the transport value is also invalid.
		if (address == null  || address.length() == 0) {
			throw new IllegalArgumentException("Invalid transport address");
		}
		
		switch (transport) {
		case TRANSPORT_BT:
			// BT addresses need six pairs of uppercase hex digits separated by ':' or '-', and the
			// two separators may be mixed. "00:1A:7D:DA:71:13" passes, while "00:1a:7d:da:71:13"
			// is rejected. Other transports only need a non-empty address.
			Pattern intArrayPattern = Pattern.compile("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$");
			Matcher matcher = intArrayPattern.matcher(address);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Invalid BT Address:" + address);
			}
		break;
		
		case TRANSPORT_WIFI:
		break;
		
		case TRANSPORT_BLE:
		break;
		
		case TRANSPORT_USB:
		break;
		
		default:
			throw new IllegalArgumentException("Invalid transport type:" + transport);
		}
	}

	/* Customized Result Receiver */
	private static final class ConntionEventReceiver extends ResultReceiver {
		
		/**
		 * These result codes are the ones the framework sends for attach and detach events.
		 * ERROR_FATAL arrives through the same resultCode.
		 */
		private static final int DEVICE_ATTACHED 	= 114;
		private static final int DEVICE_DETACHED 	= 115;
		
		private AccessoryEventListener mEventCallback;
		
		public ConntionEventReceiver(Handler handler, AccessoryEventListener eventCb) {
			super(handler);
			mEventCallback = eventCb;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Parcel parcel = null;
			// The accessory arrives as raw Parcel bytes. The read position is reset to 0 after
			// unmarshalling so the creator reads from the start. The parcel is recycled in finally
			// even if the creator throws.
			byte[] parcelData = resultData.getByteArray(EXTRA_ACCESSORY);
			if (parcelData != null) {
				SAAccessory accessory = null;
				try {
					parcel = Parcel.obtain();				
					parcel.unmarshall(parcelData, 0, parcelData.length);
					parcel.setDataPosition(0);
					accessory = SAAccessory.CREATOR.createFromParcel(parcel);
				} finally {
					if (parcel != null) {
						parcel.recycle();
					}
				}
				if (accessory != null) {
					if (mEventCallback != null) {
						switch (resultCode) {
							case DEVICE_ATTACHED:
								Log.d(TAG, " onReceiveResult: DEVICE_ATTACHED");
								mEventCallback.onAccessoryConnected(new SAPeerAccessory(accessory));
								break;
								
							case DEVICE_DETACHED:
								// Bundle.getInt returns 0 when the framework sends no error code.
								int disconnectReason = resultData.getInt(EXTRA_ERROR_CODE);
								Log.d(TAG, " onReceiveResult: DEVICE_DETACHED and error code 0x" + Integer.toHexString(disconnectReason));
								mEventCallback.onAccessoryDisconnected(new SAPeerAccessory(accessory), disconnectReason);
								break;
							
							case ERROR_FATAL:
								Log.w(TAG, "Accessory Framework has died / disconnetced");
								//SA Platform has died; just send a null for the peer so as to make sure app is not blocked.
								mEventCallback.onError(null, resultCode);
								break;
								
							// Any other result code that carries an accessory is reported to
							// onError with that peer.
							default:
								Log.d(TAG, " onReceiveResult: onError and result code 0x" + Integer.toHexString(resultCode));
								mEventCallback.onError(new SAPeerAccessory(accessory), resultCode);
						}
					}
				} else {
					Log.e(TAG, "Unamrshalling accessory instance failed.");
				}
			} else if (resultCode == ERROR_FATAL) {
				Log.w(TAG, "Accessory Framework has died / disconnetced");
				//SA Platform has died; just send a null for the peer so as to make sure app is not blocked.
				mEventCallback.onError(null, resultCode);
			} else {
				Log.e(TAG, "No accessory instance to unmarshall.");
			}
		}
		
		public void updateCallback(AccessoryEventListener eventCallback) {
			// Passing null stops all event delivery. A listener equal to the current one is kept
			// as is.
			if (eventCallback == null) {
				mEventCallback = null;
			}
			else if (!eventCallback.equals(mEventCallback)){
				mEventCallback = eventCallback;
			}
		}
		
	}
	
	/**
	 * Socket is going to be closed
	 */
	/*package*/static final int SOCKET_DISCONNECTION_REQUESTED = 0;
	
	/**
	 * Socket connection is requested
	 */
	/*package*/static final int SOCKET_CONNECTION_REQUESTED 	= 0;
}
