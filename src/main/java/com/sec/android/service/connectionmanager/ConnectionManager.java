/*
 * Runs the connection manager as an Android service. It waits for an enabled Bluetooth adapter,
 * then builds the controllers, the dispatcher and the publisher, and offers them to clients
 * through the IConnectionManager binder. onCreate creates only the subscriber manager and starts
 * polling the adapter once a second. initialize runs once the adapter is on, or when a start
 * intent carries STATE_ON, and it sets CM_INIT_FLAG last. Client requests arrive on binder threads
 * through mStub and go into the MessageDispatcher queue, while events and command responses go
 * into the MessagePublisher queue. The static context and instance let other classes reach the
 * service, and terminate tears down whatever initialize built.
 */
package com.sec.android.service.connectionmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.IConnectionManager;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.discovery.BluetoothScanner;
import com.sec.android.service.connectionmanager.discovery.LeNBluetoothScanner;
import com.sec.android.service.connectionmanager.discovery.OnlyBluetoothScanner;
import com.sec.android.service.connectionmanager.policy.PolicyDecision;
import com.sec.android.service.connectionmanager.util.DLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager extends Service implements ControlCallback {

	/**
	 * Shared pool that any class can submit background work to; a cached pool creates threads as
	 * they are needed and reuses idle ones.
	 */
	public static ExecutorService excutor = Executors.newCachedThreadPool();

	private static String TAG = "ConnectionManager";
	private static String companyName = "samsung";

	private static final int MSG_BT_ADAPTER_ENABLE_RETRY = 101;
	
    /**
     * Volatile because it is written during initialize and read by mStub methods that run on
     * binder threads.
     */
    private volatile boolean CM_INIT_FLAG = false;

	/**
	 * The static context and instance are read and written under mContextMutex so that callers on
	 * other threads see a consistent value.
	 */
	private static Context mContext = null;
	private static ConnectionManager mInstance = null;
	private static Object mContextMutex = new Object();
	
	// Controller
	private DiscoveryController mDiscoveryController = null;
	private ConnectionController mConnectionController = null;
	private WearableState mWearableState = null;
	private MessageDispatcher mMessageDispatcher = null;
	private MessagePublisher mMessagePublisher = null;
	private ServiceController mServiceController = null;
	private BTEventHandler mBTEventHandler = null;
	private SubscriberManager mSubscriberManager = null;
	
	private PolicyDecision mPolicyDecision = null;
	private DataExchanger mDataExchanger = null;
	
	private BluetoothManager mBtManager = null;
	/**
	 * Counts every startConnectionManager call, including the first one from onCreate, and limits
	 * the one-second retries.
	 */
	private int mBtAdapterEnableRetryCount = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so
	 * retries run there rather than on binder threads.
	 */
	private Handler selfHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_BT_ADAPTER_ENABLE_RETRY:
					// Example: onCreate makes attempt 1, and each retry adds one. After attempt 30
					// reschedules, this check sees 30 and stops, so there are at most 30 attempts
					// about a second apart.
					if (mBtAdapterEnableRetryCount < 30)
						startConnectionManager();
					break;
			}
		}
	};
	
	@Override
	public void onCreate() {
		DLog.d_service(TAG, "onCreate..");
		
		// mContext must be set before startConnectionManager, which reads it to get the Bluetooth
		// system service.
		synchronized (mContextMutex) {
			mContext = this.getApplicationContext();
		}
        // Only the subscriber manager exists before Bluetooth is on, which is why subscribeEvent
        // works before initialization.
        preInitialize();
        startConnectionManager();		
		super.onCreate();	
	}

	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		DLog.d_service(TAG, ".");
		
		if (intent != null) {
			boolean isStateOn = intent.getBooleanExtra ("STATE_ON", false);
			DLog.d_service(TAG, "bluetooth state on intent received.");
			// A start intent can initialize the service directly when Bluetooth comes on after the
			// polling retries have run out or stopped.
			if (isStateOn && !isCMInit()) {
				DLog.d_service(TAG, "connection manager initialize!");
				initialize();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		DLog.d_service(TAG, "onBind..");
		
		// Returns null, and so refuses the bind, when the intent has no action.
		return bindServiceManager(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		DLog.d_service(TAG, "onRebind..");
		
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		DLog.d_service(TAG, "onUnbind..");
		
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		DLog.d_service(TAG, "onDestroy..");
		terminate();
		
		super.onDestroy();
	}
	
    private void startConnectionManager() {
		// Incremented before anything else so that both retry paths below count toward the limit.
		mBtAdapterEnableRetryCount++;
		BluetoothAdapter mBtAdapter = null;
		// API 18 and later read the adapter from BluetoothManager; older releases use the static
		// default adapter.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			DLog.d_service(TAG, "BluetoothAdapter BluetoothManager.getSystemService() used on BT version 4.3 up..");
			// The manager is looked up once and reused by later retries.
			if (mBtManager == null)
				mBtManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			
			if (mBtManager != null) mBtAdapter = mBtManager.getAdapter();
			else {
                DLog.d_service(TAG, " failed to retrieve BluetoothManager");
                DLog.v_service(TAG, "BT Manager is not ready, Trying after 1 sec delay,"
                        + " trial count = " + mBtAdapterEnableRetryCount);
                Message msg = selfHandler.obtainMessage(MSG_BT_ADAPTER_ENABLE_RETRY);
                selfHandler.sendMessageDelayed(msg, 1000);
                // Returns without initializing; the delayed message calls this method again.
                return;
            }

		} else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DLog.d_service(TAG, "BluetoothAdapter getDefaultAdapter() used on BT version 4.2 below..");
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// A null adapter schedules no retry, so the service stays uninitialized unless a STATE_ON
		// start intent arrives.
		if (mBtAdapter == null) {
            DLog.d_service(TAG, " mBtAdapter is null");
        } else if (mBtAdapter.isEnabled()) {
            DLog.v_service(TAG, "BT Adapter is enabled, initializing the CM ");
            initialize();
        } else {
            DLog.v_service(TAG, "BT Adapter is not enabled, Trying after 1 sec delay,"
                    + " trial count = " + mBtAdapterEnableRetryCount);
            Message msg = selfHandler.obtainMessage(MSG_BT_ADAPTER_ENABLE_RETRY);
            selfHandler.sendMessageDelayed(msg, 1000);
        }
	}
	
    /**
     * Publishes the state through publishEvent, which drops the event while mMessagePublisher is
     * null; initialize calls this only after the publisher has started.
     */
    public void notifyCmState(String state) {
        DLog.d_service(TAG, "Notify CM initializing completed");
        Bundle bundle = new Bundle();
       bundle.putString("BUNDLE_CMKEY_STRING_CM_STATE", state);
        publishEvent(CMCommand.EVENT_CM_SERVICE_STATE, bundle);
    }

    private void setCMInitFlag() {
        CM_INIT_FLAG = true;
    }

    private boolean isCMInit() {
        return CM_INIT_FLAG;
    }

    private void preInitialize() {
        mSubscriberManager = new SubscriberManager(this);
    }
	
	private void initialize() {
		// mInstance is published even when initialization has already happened, so getInstance
		// returns this service.
		synchronized (mContextMutex) {
			mContext = getApplicationContext();
			mInstance = this;
		}
		
		if (isCMInit()) {
		    DLog.d_service(TAG, "CM already initialized");
		    return;
		}
		
        DLog.setVersion(getVersion());
        DLog.v_service(TAG, "SDK version : " + android.os.Build.VERSION.SDK_INT);
        
        mDataExchanger = new DataExchanger(this);
        mDataExchanger.initialize();
        
        mWearableState = new WearableState(this);
        
        mPolicyDecision = PolicyDecision.getInstance();
        loadRulePaser();
        
        // The BLE module policy is looked up for the running SDK level; only the exact value
        // ENABLE turns LE handling on.
        boolean btLeEnable = false;
		if (mPolicyDecision != null) {
			String BLEPolicy = mPolicyDecision.getPolicy(android.os.Build.VERSION.SDK_INT, "BLE", "MODULE_POLICY");
			if (BLEPolicy != null && BLEPolicy.equals("ENABLE")) {
				DLog.d_service(TAG, "initialize BTEventHandler policy");
				btLeEnable = true;
			}
		}

		mBTEventHandler = new BTEventHandler(this, btLeEnable);

		mConnectionController = new ConnectionController(this);
		
		BluetoothScanner scanner = null;
		if (mPolicyDecision != null) {
			if (mPolicyDecision.getPolicy(android.os.Build.VERSION.SDK_INT, 
					"BLE", 
					"MODULE_POLICY").equals("ENABLE")) {
				DLog.d_service(TAG, "initialize LeNBluetoothScanner policy");
				// The LE scanner takes its callback from mBTEventHandler, so the event handler
				// must be built before the scanner.
				scanner = new LeNBluetoothScanner(getCMMainLooper(), mBTEventHandler.getLeScanCallback());
			} else {
				scanner = new OnlyBluetoothScanner(getCMMainLooper());
			}
		}

		mDiscoveryController = new DiscoveryController(this, scanner);
		mServiceController = new ServiceController(this);
		mMessagePublisher = new MessagePublisher(this);
		mMessageDispatcher = new MessageDispatcher(this);
		
		// Both queues start before auto connection restarts and before the init flag is set.
		mMessagePublisher.start();
		mMessageDispatcher.start();
		
		mConnectionController.restartAutoConnection();

		// Registers this service as the ControlCallback, so events from the handler reach
		// onReceivedEvent.
		mBTEventHandler.registerCallback(this, "CONNECTIONMANAGER");

		// Set last, so that client calls on binder threads find the dispatcher
		setCMInitFlag();
        notifyCmState(BTEvent.CMState.CM_AVAILABLE.name());
	}
		
	/**
	 * Reverses initialize. Each component is terminated and nulled, so the getters return null
	 * afterwards and publishEvent and requestCommand drop their messages.
	 */
	private void terminate() {
		mInstance = null;
		// A Bluetooth retry still pending would initialize the ended service
		selfHandler.removeMessages(MSG_BT_ADAPTER_ENABLE_RETRY);

		if (!isCMInit()) {
			// Bluetooth was never on: only the subscriber manager was created
			mSubscriberManager.terminate();
			mSubscriberManager = null;
			return;
		}

		// These steps run only when initialize completed, because only then do all of these fields
		// exist.
		mDataExchanger.terminate();
		mDataExchanger = null;

		// The dispatcher and publisher are only told to stop through their flags; they are not
		// joined here.
		mMessageDispatcher.setStopFlag();
		mMessageDispatcher = null;

		mMessagePublisher.setStopFlag();
		mMessagePublisher = null;

		mWearableState = null;
		
		mDiscoveryController.terminate();
		mDiscoveryController = null;

		mConnectionController.terminate();
		mConnectionController = null;

		mServiceController.terminate();
		mServiceController = null;
		
		mBTEventHandler.terminate();
		mBTEventHandler = null;

		mSubscriberManager.terminate();
		mSubscriberManager = null;

		mPolicyDecision = null;
	}

	/**
	 * Every bind with a non-null action gets the same mStub, whatever the action is.
	 */
	private IBinder bindServiceManager(Intent intent) 
	{
		String action = intent.getAction();
		
		IBinder ibinder = null;
		
		if (action == null) {
			DLog.d_service(TAG, "intent.getAction() == null!");
		} else {
			DLog.d_service(TAG, "Intent Action Name: " + intent.getAction());
			ibinder = mStub;
		}
		
		return ibinder;
	}

    public DiscoveryController getDiscoveryController() {
        return mDiscoveryController;
    }

    public ConnectionController getConnectionController() {
        return mConnectionController;
    }

    public ServiceController getServiceController() {
        return mServiceController;
    }

    public WearableState getWearableState() {
        return mWearableState;
    }

    public BTEventHandler getBTEventHandler() {
        return mBTEventHandler;
    }

    public MessagePublisher getMessagePublisher() {
        return mMessagePublisher;
    }

    public SubscriberManager getSubscriberManager() {
        return mSubscriberManager;
    }
    
    public DataExchanger getDataExchanger() {
        return mDataExchanger;
    }

	public static Context getContext() {
		synchronized (mContextMutex) {
			return mContext;
		}
	}

	/**
	 * Reads the main looper of the stored application context; it depends on onCreate having set
	 * mContext.
	 */
	public static Looper getCMMainLooper() {
		synchronized (mContextMutex) {
			return mContext.getMainLooper();
		}
	}
	
	public static ConnectionManager getInstance() {
		synchronized (mContextMutex) {
			return mInstance;
		}
	}

	private void loadRulePaser() {
		if (mPolicyDecision != null)
			mPolicyDecision.init(this);
	}
	
	/**
	 * Queues a command from inside the service. It has message ID -1 and no reply messenger, and
	 * it is silently dropped while the dispatcher is null, that is before initialize or after
	 * terminate.
	 */
	public void requestCommand(int cmdID, Bundle bundle) {
		// message type 2: request command
		CVMessage message = new CVMessage(2,
				cmdID, bundle);
		message.setMsgID(-1);
		message.setMessenger(null); // SetMessenger is not necessary for
									// requestCommand

		if (mMessageDispatcher != null) {
			DLog.d_service(TAG, "internal request command : " + cmdID);
			mMessageDispatcher.putQ(message);
		}
	}
	
    /**
     * Queues an event for subscribers; it is silently dropped while the publisher is null.
     */
    public void publishEvent(int eventID, Bundle bundle) {
        // message type 4: event
        CVMessage message = new CVMessage(4, eventID, bundle);
        
        if (mMessagePublisher != null) {
            DLog.d_service(TAG, "publishEvent : " + eventID);
            mMessagePublisher.putQ(message);
        }
    }	

	/**
	 * The binder entry points. The request methods fail with RemoteException until initialization
	 * ends, so clients never reach a null dispatcher.
	 */
	private IConnectionManager.Stub mStub = new IConnectionManager.Stub() {

				@Override
				public boolean requestAsync(String requester, CVMessage message)
						throws RemoteException {
					DLog.d_service(TAG, "requestAsync : " + requester);
					if(!isCMInit()) {
                        DLog.d_service(TAG, "[MSG] connection manager was not initialized.");
                        throw new RemoteException();
					}
					return requestAsyncCmd(requester, message);
				}

				@Override
                public CVMessage requestSync ( String requester, CVMessage message) throws RemoteException {
					DLog.d_service(TAG, "requestSync : " + requester);
					if(!isCMInit()) {
						DLog.d_service(TAG, "[MSG] connection manager was not initialized.");
						throw new RemoteException();
					}
					return requestSyncCmd(requester, message);
				}

				@Override
                public boolean subscribeEvent ( String subscriber, CVMessage message ) throws RemoteException {
					DLog.d_service(TAG, "[MSG] subscribeEvent : " + subscriber + ", " + message);
					return requestEventSubscription(subscriber, message);
				}

				@Override
                public void unsubscribeEvent ( String subscriber, CVMessage message ) throws RemoteException {
					DLog.d_service(TAG, "[MSG] unsubscribeEvent : " + subscriber + ", " + message);
					requestEventUnsubscription(subscriber, message);
				}
	};
	
	private boolean requestAsyncCmd(String requester, CVMessage message) {
		// Asynchronous requests go into the dispatcher queue, and the return value reports whether
		// queuing succeeded.
		return mMessageDispatcher.putQ(message);
	}
	
	private CVMessage requestSyncCmd(String requester, CVMessage message) {
		// The call blocks the binder thread until the dispatcher returns the response message.
		return mMessageDispatcher.requestSync(message);
	}

	private boolean requestEventSubscription(String subscriber, CVMessage message) {
		DLog.d_service(TAG, "[MSG] requestEventSubscription : " + subscriber + ", " + message );
		// The subscriber is identified by the Messenger carried in the message; the subscriber
		// name is only logged.
		return mSubscriberManager.registerEventSubscriber(message.getMessenger());
	}
	
	private void requestEventUnsubscription(String subscriber, CVMessage message) {
		DLog.d_service(TAG, "[MSG] requestEventUnsubscription : " + subscriber + ", " + message );
		mSubscriberManager.unregisterEventSubscriber(message.getMessenger());
	}
	
    /**
     * Builds the version name followed by the version code in brackets; for example, name 2.0 with
     * code 5 gives "2.0[5]". It falls back to "unknown" on any failure.
     */
    private String getVersion() {
        String version = "unknown";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                   this.getPackageName(), 0);
            version = packageInfo.versionName + "[" + packageInfo.versionCode
                    + "]";
        } catch (PackageManager.NameNotFoundException e) {
            DLog.w_service(TAG, "Couldn't find Connection Manager!!");
        } catch (Exception e) {
            DLog.w_service(TAG, "Couldn't find Connection Manager!!");
        }
        return version;
    }

    public String getCompanyName() {
        return companyName;
    }
	
	/**
	 * Acts only when the intent extras hold "plugin" equal to "Gear1". It then stops this service
	 * and kills its own process, so nothing after the kill runs.
	 */
	private void killSelfProcess(Intent intent) {
		Bundle bIntent = intent.getExtras() ;
		if ( bIntent == null ) {
			return;
		}

		String sModule = bIntent.getString("plugin");

		if ( "Gear1".equals(sModule)) {

			Intent startIntent = new Intent(this, ConnectionManager.class);
			getApplicationContext().stopService(startIntent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Every event the BTEventHandler delivers is checked only for the self-kill request.
	 */
	@Override
	public void onReceivedEvent(int eventID, Bundle bundle, Intent passIntent) {
		killSelfProcess(passIntent);
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		Thread logThread = new Thread() {
			@Override
			public void run() {
				if (!logfileDump()) {
					DLog.w_service(TAG, "Copy log file failed!!!");
				}
			}
		};
		logThread.start();
		super.dump(fd, writer, args);
	}

	/**
	 * Copies dumpState-CM.log from Android/CMLog on external storage into the log directory there.
	 * It returns false when the source is missing or any step throws.
	 */
	private boolean logfileDump() {
		boolean ret = true;
		String fileLogDir = Environment.getExternalStorageDirectory().toString()
				+ "/Android/CMLog/";
		String filedumpDir = Environment.getExternalStorageDirectory().toString()
				+ "/log/";
		String filePath = fileLogDir + "dumpState-CM.log";
		String dumppath = filedumpDir + "dumpState-CM.log";
		File logfile = new File(filePath);
		File dumpFile = new File(dumppath);
		try {
			if (!logfile.exists()) {
				ret = false;
			} else {
				File fileDir = new File(filedumpDir);
				fileDir.mkdirs();

				// An existing dump file is replaced. transferFrom starting at position 0 then
				// writes the whole source size.
				if (dumpFile.exists()) {
					dumpFile.delete();
					dumpFile.createNewFile();
				}
				try (FileChannel src = new FileInputStream(logfile).getChannel();
						FileChannel dst = new FileOutputStream(dumpFile).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				} catch (Exception e) {
					DLog.w_service(TAG, "Coudn't dump log files");
					ret = false;
				}
			}
		} catch (Exception e) {
			DLog.w_service(TAG, "Coudn't dump log files");
			ret = false;
		}
		return ret;

	}

}
