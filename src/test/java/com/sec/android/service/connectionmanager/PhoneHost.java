/*
 * Builds a Robolectric phone around the service. The constructor registers the framework and agent
 * bindings and the headset and PAN proxies. A test then sets up devices, calls boot, which
 * delivers BOOT_COMPLETED, starts and binds the service and subscribes a client, and then sends
 * commands. Every client message carries one Messenger, whose handler sorts answers into responses
 * and events. The stack's broadcasts are played by bondState, headsetState and similar methods,
 * and the watch's messages pass through the framework object. await, awaitAdvancing and settle run
 * the main looper while giving the service's own threads real time. shutdown must run after each
 * test to undo the static state left behind.
 */
package com.sec.android.service.connectionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAccessoryFramework;
import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.IConnectionManager;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.recovery.ReConnectHandler;
import com.sec.android.service.connectionmanager.recovery.SmLEAutoConnectHandler;
import com.sec.android.service.connectionmanager.recovery.StandardAutoConnectHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part, which on a phone the OS does, for the start example and the tests: the
 * Bluetooth adapter and its profile proxies, the accessory framework package and its stand-in,
 * the agent service, the boot that starts the service, and a client bound to it. It also plays the
 * Bluetooth stack (the broadcasts a phone sends) and the watch (through the framework stand-in).
 */
public class PhoneHost {
	/**
	 * Set as the adapter's own address in the constructor.
	 */
	public static final String PHONE_ADDRESS = "00:11:22:33:44:55";
	public static final String HFP_UUID = "0000111E-0000-1000-8000-00805F9B34FB";
	public static final String SAP_UUID = "a49eb41e-cb06-495c-9f4f-bb80a90cdf00";
	/**
	 * The action that boot binds the service with.
	 */
	public static final String ACTION = "com.sec.android.api.iface.IConnectionManager";

	/**
	 * Captured at class load, so shutdown can restore the values after makersPhone or a test
	 * changes them.
	 */
	private static final String MANUFACTURER = Build.MANUFACTURER;
	private static final int SDK_INT = Build.VERSION.SDK_INT;

	public final Application context = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Served to binds for the framework package's intent; tests also use it to attach accessories,
	 * report agent errors and pass messages to and from the watch.
	 */
	public final SAAccessoryFramework framework = SAAccessoryFramework.start(context);
	public final SAAgentService agent;
	/**
	 * Shadow instances that the constructor registers as the adapter's profile proxies, so the
	 * service gets these same objects.
	 */
	public final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
	public final BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);
	/**
	 * setBondedDevices replaces the adapter's whole set, so this set keeps every bonded device and
	 * is copied in after each change.
	 */
	private final Set<BluetoothDevice> mBonded = new HashSet<BluetoothDevice>();

	/**
	 * Stay null until boot has started the service.
	 */
	public ServiceController<ConnectionManager> serviceController;
	public ConnectionManager service;
	public IConnectionManager cm;

	/** What the client's Messenger got: responses (type 3) and events (type 4). */
	public final List<CVMessage> responses = new ArrayList<CVMessage>();
	public final List<CVMessage> events = new ArrayList<CVMessage>();
	/**
	 * The handler runs on the main looper, so messages are delivered during idle(). The class
	 * loader is set before unparceling so the CVMessage class can be found. A message with a
	 * response key goes to responses; anything else goes to events.
	 */
	public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			data.setClassLoader(CVMessage.class.getClassLoader());
			if (data.containsKey("RES_MSG_KEY")) {
				responses.add((CVMessage) data.getParcelable("RES_MSG_KEY"));
			} else {
				events.add((CVMessage) data.getParcelable("EVT_MSG_KEY"));
			}
		}
	});
	/**
	 * Ids start at 1 and only grow, so response(msgId) finds one answer per request.
	 */
	private long mNextMsgId = 1;
	/**
	 * sentToWatch appends what the framework hands over, so this holds every message sent so far,
	 * in order.
	 */
	public final List<byte[]> sent = new ArrayList<byte[]>();

	/**
	 * The order is needed: the framework package must be installed and its bind mapped before the
	 * service's accessory manager binds it. The agent's binder is registered before any bind to
	 * the agent component.
	 */
	public PhoneHost() {
		// what the threads of an earlier service may have bound after it ended
		SAGenericAdapter.release();
		shadowOf(adapter).setAddress(PHONE_ADDRESS);
		shadowOf(adapter).setEnabled(true);
		// The global Bluetooth setting is set on to match the enabled adapter.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, 1);

		PackageInfo frameworkPackage = new PackageInfo();
		frameworkPackage.packageName = "com.samsung.accessory";
		frameworkPackage.versionCode = 2;
		shadowOf(context.getPackageManager()).installPackage(frameworkPackage);
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ISAGenFrameworkManager.class.getName()).setPackage("com.samsung.accessory"),
				new ComponentName("com.samsung.accessory", "com.samsung.accessory.FrameworkService"), framework);
		// Makes bindService call onServiceConnected at once, so bindings complete without the
		// looper; unbinding does not call onServiceDisconnected.
		shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true);
		shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);

		// The agent service is built once, and its binder is served for every bind to its
		// component.
		agent = Robolectric.buildService(SAAgentService.class).create().get();
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, SAAgentService.class), agent.onBind(null));

		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
	}

	/**
	 * A watch that this phone has seen: its class is a wrist watch, and it offers HFP and the
	 * accessory protocol (SAP).
	 */
	public BluetoothDevice watch(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// For a 17-character address, the substring from index 12 is the last two octets with
		// their colon, so the name is "Watch " plus five characters.
		shadowOf(device).setName("Watch " + address.substring(12));
		shadowOf(device).setBluetoothClass(bluetoothClass(BluetoothClass.Device.WEARABLE_WRIST_WATCH));
		shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(HFP_UUID), ParcelUuid.fromString(SAP_UUID)});
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
		// Makes createBond on this device report success; DevicesTest turns this off to see a
		// refused pairing.
		shadowOf(device).setCreatedBond(true);
		return device;
	}

	public BluetoothDevice bondedWatch(String address) {
		BluetoothDevice device = watch(address);
		setBonded(device, true);
		return device;
	}

	public void setBonded(BluetoothDevice device, boolean bonded) {
		shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		if (bonded) {
			mBonded.add(device);
		} else {
			mBonded.remove(device);
		}
		// The adapter gets a copy, so later changes to mBonded do not reach it until the next
		// call.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(mBonded));
	}

	/** A watch that was connected before the service started, as the service saved it. */
	public void lastConnected(String address) {
		// Writes a one-address set with commit, which stores it at once and replaces any earlier
		// set.
		context.getSharedPreferences("PREF_NAME_CONNECTED_WEARABLE", 0).edit()
				.putStringSet("PREF_KEY_CONNECTED_WEARABLE", new HashSet<String>(java.util.Arrays.asList(address))).commit();
	}

	/**
	 * Builds a BluetoothClass from a parcel holding just the class int, rewinding to position 0
	 * before reading it back.
	 */
	public static BluetoothClass bluetoothClass(int deviceClass) {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(deviceClass);
		parcel.setDataPosition(0);
		BluetoothClass bluetoothClass = BluetoothClass.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return bluetoothClass;
	}

	/**
	 * The maker's own phone: its Build.MANUFACTURER, and its BLE auto-connect service running.
	 */
	public void makersPhone() {
		// Changed by reflection; shutdown puts back the value captured at class load.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
		ActivityManager.RunningServiceInfo bleService = new ActivityManager.RunningServiceInfo();
		bleService.service = new ComponentName("com.samsung.ble", "com.samsung.ble.BleAutoConnectService");
		// The ActivityManager shadow then lists the BLE auto-connect service as running.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(bleService));
	}

	/**
	 * Delivers BOOT_COMPLETED to the manifest's receiver, creates the service it started, binds it
	 * with the manifest's action and subscribes the client. Null when nothing was started.
	 */
	public IConnectionManager boot() throws Exception {
		// The receiver runs only when the looper idles, and only then is there a start intent for
		// startService to pick up.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		if (!startService()) {
			return null;
		}
		cm = bind(new Intent(ACTION));
		// Subscribes with a message carrying the Messenger, so events from here on reach the
		// events list.
		cm.subscribeEvent("test", message(CMCommand.CMD_UNKNOWN, null));
		return cm;
	}

	/**
	 * Starts the service as a broadcast asked, as the OS does: creates it the first time, then
	 * hands it the start command.
	 */
	public boolean startService() {
		// Takes the next start intent the context recorded; without one, nothing was started and
		// boot returns null.
		Intent started = shadowOf(context).getNextStartedService();
		if (started == null) {
			return false;
		}
		// The service is created only once; a later start reuses it and sends only the start
		// command.
		if (serviceController == null) {
			serviceController = Robolectric.buildService(ConnectionManager.class, started).create();
			service = serviceController.get();
		}
		serviceController.withIntent(started).startCommand(0, 1);
		idle();
		// Waits until the accessory manager has registered its listener, so framework callbacks
		// are not lost.
		awaitAccessoryListener();
		return true;
	}

	public IConnectionManager bind(Intent intent) {
		IBinder binder = service.onBind(intent);
		// A null binder means the service refused the intent, and the client is then null.
		return binder == null ? null : IConnectionManager.Stub.asInterface(binder);
	}

	/** Waits until the app's accessory manager has bound the framework and registered its listener. */
	public void awaitAccessoryListener() {
		// Done as soon as the accessory manager has no singleton, or once the framework's receiver
		// map holds a listener.
		await(() -> ReflectionHelpers.getStaticField(SAAccessoryManager.class, "mOnlyInstance") == null
				|| !((Map<?, ?>) ReflectionHelpers.getField(framework, "mReceivers")).isEmpty());
	}

	/** Ends the service and what it left in the process. */
	public void shutdown() {
		// Runs only if boot started the service.
		if (service != null) {
			service.onDestroy();
		}
		// Clears the singletons so the next test builds fresh ones against its own framework and
		// context.
		ReflectionHelpers.setStaticField(SAAccessoryManager.class, "mOnlyInstance", null);
		SAGenericAdapter.release();
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", MANUFACTURER);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK_INT);
		ReflectionHelpers.setStaticField(ReConnectHandler.class, "pInstance", null);
		ReflectionHelpers.setStaticField(StandardAutoConnectHandler.class, "pInstance", null);
		ReflectionHelpers.setStaticField(SmLEAutoConnectHandler.class, "pInstance", null);
	}

	// The client

	public CVMessage message(int cmdId, Bundle bundle) {
		// Requests are type 2; each gets the next id and the shared Messenger.
		CVMessage message = new CVMessage(2, cmdId, bundle);
		message.setMsgID(mNextMsgId++);
		message.setMessenger(messenger);
		return message;
	}

	/**
	 * Sends a command and waits for its response.
	 */
	public CVMessage request(int cmdId, Bundle bundle) throws Exception {
		CVMessage message = message(cmdId, bundle);
		cm.requestAsync("test", message);
		// Blocks until the answer with this id arrives, or fails after await's 10 s.
		return awaitResponse(message.getMsgID());
	}

	public CVMessage awaitResponse(final long msgId) {
		await(() -> response(msgId) != null);
		return response(msgId);
	}

	public CVMessage response(long msgId) {
		for (CVMessage response : new ArrayList<CVMessage>(responses)) {
			if (response.getMsgID() == msgId) {
				return response;
			}
		}
		return null;
	}

	/**
	 * Null when the answer's bundle has no error type, as the GATT request shows.
	 */
	public static String errorType(CVMessage response) {
		return response.getBundle().getString("BUNDLE_CMKEY_STRING_ERRORTYPE");
	}

	/** How many of the service's log lines hold the text. */
	public static int logs(String text) {
		// Counts matching lines under the service's log tag, so a line logged twice counts 2.
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectionManager")) {
			if (item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}

	public static Bundle deviceRequest(BluetoothDevice device, String serviceType) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", BluetoothDeviceConverter.convertToItemBundle(device));
		// A null type leaves the key out entirely, unlike the DevicesTest helper, which stores
		// null.
		if (serviceType != null) {
			bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", serviceType);
		}
		return bundle;
	}

	/** The events with this id that the client got so far. */
	public List<CVMessage> events(int eventId) {
		List<CVMessage> found = new ArrayList<CVMessage>();
		for (CVMessage event : new ArrayList<CVMessage>(events)) {
			if (event.getCmdID() == eventId) {
				found.add(event);
			}
		}
		return found;
	}

	/** The addresses of the accessories the framework has attached, as the app's SDK reads them. */
	public List<String> attachedAccessories() {
		List<String> addresses = new ArrayList<String>();
		try {
			// Reads through the same accessory manager the service uses, with the service's
			// callback; the SDK's unsupported exception fails the test.
			for (SAPeerAccessory accessory : SAAccessoryManager.getDefaultInstance(context,
					service.getBTEventHandler().getAccessoryEventCallback()).getConnectedAccessories()) {
				addresses.add(accessory.getAddress());
			}
		} catch (SsdkUnsupportedException e) {
			throw new AssertionError(e);
		}
		return addresses;
	}

	/** The types of the messages the phone sent to the watch so far; the messages are in sent. */
	public List<Byte> sentToWatch() {
		// Appends what the framework hands over, then reports each message's first byte as its
		// type; for example the two-byte tethering answer counts as its response type.
		sent.addAll(framework.takeSentToWatch());
		List<Byte> types = new ArrayList<Byte>();
		for (byte[] message : sent) {
			types.add(message[0]);
		}
		return types;
	}

	/** The watch's message, as its agent sends it. */
	public void watchSends(byte... message) {
		// Sent on the agent's channel, then the looper runs so the service handles it at once.
		framework.sendToPhone(SAAgentService.CHANNEL_ID, message);
		idle();
	}

	/** The service state events so far, as "SERVICETYPE STATE". */
	public List<String> serviceEvents() {
		List<String> found = new ArrayList<String>();
		for (CVMessage event : events(CMCommand.EVENT_SERVICE_STATE_CHANGED)) {
			Bundle data = event.getBundle();
			// For example "SPP CONNECTED" or "ALL DISCONNECTED", the type and state joined by one
			// space.
			found.add(data.getString("BUNDLE_CMKEY_STRING_SERVICETYPE") + " " + data.getString("BUNDLE_CMKEY_STRING_SERVICESTATE"));
		}
		return found;
	}

	/** A bonded watch, with the service booted and all of the watch's services connected. */
	public BluetoothDevice connectedWatch(String address) throws Exception {
		BluetoothDevice watch = bondedWatch(address);
		boot();
		connectAll(watch);
		return watch;
	}

	/**
	 * Asks for all of the watch's services, plays the stack and the watch through each step (see
	 * playConnectAll) and waits for the ALL CONNECTED event. Returns the request.
	 */
	public CVMessage connectAll(BluetoothDevice watch) throws Exception {
		// The request is sent asynchronously so that this method can play the stack and the watch
		// while the service works.
		CVMessage request = message(CMCommand.CMD_CONNECT, deviceRequest(watch, "ALL"));
		cm.requestAsync("test", request);
		playConnectAll(watch, true);
		await(() -> serviceEvents().contains("ALL CONNECTED"));
		return request;
	}

	/**
	 * The stack's and the watch's part in connecting all services: the accessory attaches when
	 * the service asks the framework, the watch answers the feature exchange (with its auto-lock
	 * setting), and the headset connects when the service asks for it.
	 */
	public void playConnectAll(final BluetoothDevice watch, boolean autoLock) {
		// Each step waits for the service's move before playing the answer. The shadow already
		// reports the headset connected when the service asks, yet the state broadcast is still
		// needed for the service to act on it.
		awaitAdvancing(() -> sentToWatch().contains(DataBuilder.FEATURE_EXCHANGE_REQUEST));
		watchSends(featureExchangeAnswer(watch.getAddress(), autoLock, FeatureExchangeItem.BLUETOOTH_VER_40_P));
		awaitAdvancing(() -> headset.getConnectionState(watch) == BluetoothProfile.STATE_CONNECTED);
		headsetState(watch, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
	}

	/** The watch's answer to the feature exchange request. */
	public static byte[] featureExchangeAnswer(String address, boolean autoLock, int bluetoothVersion) {
		// The layout is: the response type, the auto-lock byte, the address item type, its length
		// and bytes, then the version item type, length 4 and a 4-byte int. That makes the address
		// length plus 10 bytes, so a 17-character address gives 27. ByteBuffer writes the int
		// big-endian.
		byte[] addressBytes = address.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(addressBytes.length + 10).put(DataBuilder.FEATURE_EXCHANGE_RESPONSE)
				.put((byte) (autoLock ? 1 : 0)).put(FeatureExchangeItem.TYPE_ADDRESS).put((byte) addressBytes.length)
				.put(addressBytes).put(FeatureExchangeItem.TYPE_BLUETOOTH_VERSION).put((byte) 4)
				.putInt(bluetoothVersion).array();
	}

	// Time and threads

	/** Runs what is due on the main looper. */
	public void idle() {
		// Runs only tasks due at the current looper time; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public void advance(long millis) {
		// Moves the looper clock forward and runs the tasks that fall due, in order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until the condition holds, giving the service's threads real time.
	 */
	public void await(BooleanSupplier condition) {
		// A deadline of 10 s of real time. Each turn runs the looper, checks the condition, then
		// sleeps 5 ms so the service's other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * As await, but lets 100 ms pass on the main looper at each turn, for the steps the service
	 * delays.
	 */
	public void awaitAdvancing(BooleanSupplier condition) {
		// Each turn advances the clock 100 ms before checking, so a step delayed by 1 s is reached
		// after about ten turns.
		await(() -> {
			advance(100);
			return condition.getAsBoolean();
		});
	}

	/** Gives the service's threads some real time, running the main looper meanwhile. */
	public void settle() {
		// Runs for 300 ms of real time with a final idle, so the tests can assert that nothing
		// more arrives.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	// The Bluetooth stack

	public void broadcast(Intent intent) {
		// Idles right after sending, so the receivers have run when this returns.
		context.sendBroadcast(intent);
		idle();
	}

	public void found(BluetoothDevice device, short rssi) {
		// The device's own class goes in the extras, together with the given signal strength.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass())
				.putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
	}

	/** The adapter's discovery ends. */
	public void discoveryFinished() {
		// Discovery is cancelled on the adapter before the finished broadcast, so both agree when
		// the service looks.
		adapter.cancelDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	public void bondState(BluetoothDevice device, int previous, int state) {
		// The bonded set is updated first, so the service sees the new state on the adapter when
		// the broadcast arrives.
		setBonded(device, state == BluetoothDevice.BOND_BONDED);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	public void headsetState(BluetoothDevice device, int previous, int state) {
		// The shadow reports the new state before the broadcast, so getConnectionState already
		// agrees when the service reacts.
		shadowOf(headset).addDevice(device, state);
		broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
				.putExtra(BluetoothProfile.EXTRA_STATE, state));
	}

	public void aclDisconnected(BluetoothDevice device, int reason, int linkType) {
		// Reason and link type go under the extra keys written out here.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra("android.bluetooth.device.extra.DISCONNECTION_REASON", reason)
				.putExtra("android.bluetooth.device.extra.LINKTYPE", linkType));
	}

	public void adapterState(int state) {
		// The adapter state is set before the broadcast, so the two agree.
		shadowOf(adapter).setState(state);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}
}
