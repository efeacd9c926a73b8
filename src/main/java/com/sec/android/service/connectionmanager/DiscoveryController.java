/*
 * Mediates Bluetooth scanning between callers and BluetoothScanner. CMD_START_SCAN and
 * CMD_STOP_SCAN arrive through a Worker, run on ConnectionManager's shared executor and are
 * answered with a SUCCESS or FAIL bundle. Events from BTEventHandler are filtered before being
 * republished: added devices must carry the wearable flag and pass once per scan, using a
 * mutex-guarded address set that every start-scan clears. Scan-finished is passed on only once the
 * scanner reports that it is no longer scanning.
 */
package com.sec.android.service.connectionmanager;

import android.content.Intent;
import android.os.Bundle;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.discovery.BluetoothScanner;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.TreeSet;

public class DiscoveryController extends ControlMessageHandler implements ControlCallback {
	
	private static String TAG = "DiscoveryController";
	
	private Object mFoundDeviceSetMutex = null;
	private TreeSet<String> mFoundDeviceSet = null;
	
	private BluetoothScanner mBluetoothScanner = null;
	
	private BTEventHandler mBtEventHandler = null;
	
	public DiscoveryController(ConnectionManager cm, BluetoothScanner scanner){
		super(cm);
		mBluetoothScanner = scanner;
		
		mFoundDeviceSetMutex = new Object();
		mFoundDeviceSet = new TreeSet<String>();
		
		mBtEventHandler = getConnectionManager().getBTEventHandler();
		mBtEventHandler.registerCallback(this, "DISCOVERYCONTROLLER");
	}
	
	public void terminate(){
	}
	
	@Override
	protected Worker createWorker() {
		return new DiscoveryControlWorker();
	}
	
	@Override
	public void onReceivedEvent(int event, Bundle extras, Intent _intent) {
		DLog.d_service(TAG, "Receive Event (" + event + ")");
		notify2Subscriber(event, extras);
	}

	private void resetFoundDevice(){
		synchronized (mFoundDeviceSetMutex) {
			mFoundDeviceSet.clear();
		}
	}

	/**
	 * Adds an unseen address and returns false; returns true for a repeat and also for a null
	 * address, so a flagged device without an address is dropped.
	 */
	private boolean isDuplicatedDevice(String address){
		boolean res = false;
		synchronized (mFoundDeviceSetMutex) {
			if(address != null && !mFoundDeviceSet.contains(address)){
				mFoundDeviceSet.add(address);
			}
			else{
				res = true;
			}
		}
		return res;
	}
	
	private void notify2Subscriber(int event, Bundle extras){
		
		// Events without extras or without a device bundle fall through and are published
		// unchanged.
		if((event == CMCommand.EVENT_DEVICE_ADDED) && (extras != null)){
			Bundle wearableDeviceOut = extras.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
			if(null != wearableDeviceOut){
				String address = wearableDeviceOut.getString("BUNDLE_STRING_ADDRESS");
				if(!wearableDeviceOut.getBoolean("BUNDLE_BOOLEAN_WEARABLECODE")){
					return;
				}
				// Duplicate check.
				if(isDuplicatedDevice(address)){
					return;
				}
			}
		}else if((event == CMCommand.EVENT_SCAN_FINISHED)
				&&(mBluetoothScanner == null || mBluetoothScanner.isScanning())){
			// scan finish is only passed on once the scanner has stopped
			return;
		}
		
		getConnectionManager().publishEvent(event, extras);
	}
	
	private class DiscoveryControlWorker extends Worker{
		
		@Override
		public void work(final CVMessage message){
			// Commands run on the shared executor, off the worker's thread, so the response is
			// sent from the executor thread.
			ConnectionManager.excutor.execute(new Runnable(){
				public void run(){	
					int cmdFromCaller = message.getCmdID();
	
					switch (cmdFromCaller) {
						case CMCommand.CMD_START_SCAN:
							requestStartScan();
							break;
						case CMCommand.CMD_STOP_SCAN:
							requestStopScan();
							break;
						default:
							break;
					}
				}
				
				private void requestStartScan(){
					// Clearing first lets devices seen in an earlier scan be reported again in
					// this one.
					resetFoundDevice();
					
					Bundle resBundle = new Bundle();
					boolean res = false;
					if(null != mBluetoothScanner){
						res = mBluetoothScanner.startScan();
					}
					// A missing scanner counts as failure, so the caller still gets a FAIL
					// response.
					if(true == res){
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
								"SUCCESS" );
					}else{
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
								"FAIL" );
					}
					response(resBundle);
				}
				
				private void requestStopScan(){
					Bundle resBundle = new Bundle();
					boolean res = false;
					if(null != mBluetoothScanner){
						res = mBluetoothScanner.stopScan();
					}
					if(true == res){
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
								"SUCCESS" );
					}else{
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
								"FAIL" );
					}
					response(resBundle);
				}
		    });
		}
	}

}
