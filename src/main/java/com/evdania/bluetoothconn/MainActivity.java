/*
 * Serves as the app's home screen: it checks for a Bluetooth adapter, starts the
 * BluetoothConnController service and talks to it only through broadcasts. Outgoing broadcasts
 * carry text, file paths, connect and disconnect requests, monitor toggles and six-byte settings
 * requests. Incoming ones are INCOMING_MSG, OUTGOING_MSG, ALERT_MSG and GET_SERIVICE_STATUS_EVENT,
 * handled by NotificationReceiver, which updates the message list, the tx/rx labels and the device
 * label. The static DEVICE_NAME, DEVICE_ADDR and MAC_ADDR hold the current device; they are passed
 * to the feature screens the buttons open, and onActivityResult reads them back. setupChat must
 * run before any send path, because it creates the message adapter and mOutStringBuffer.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	// TAG
	private static final String TAG = "BluetoothConn";
	// Debug
	private static final boolean D = true;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * onActivityResult switches on these request codes, so each must stay distinct. SYSTEM_STATE
	 * through DEVICE_MAINTAIN all share one branch that reads back the device name and slave
	 * number.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_PREF_SETTING = 3;
	private static final int REQUEST_DISCONNECT_DEVICE = 4;
	private static final int REQUEST_ABOUT_INFO = 5;
	private static final int FILE_DIALOG_REQUEST = 7;
	protected static final int SYSTEM_STATE = 8;
	protected static final int SYSTEM_SETTING = 9;
	protected static final int DATA_DOWNLOAD = 10;
	protected static final int DATA_ANALYSIS = 11;
	protected static final int DEVICE_MAINTAIN = 12;

	// key value with Notification Receiver
	public static final String TEST_ACTION = "TEST_ACTION";
	/**
	 * These action strings are what the receiver is registered for in onCreate, and onReceive
	 * matches them with equals, so the service must send exactly these strings.
	 */
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String OUTGOING_MSG = "OUTGOING_MSG";
	public static final String TOAST = "toast";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";
	/**
	 * MAC_ADDR is set when the scan screen returns a device. onDestroy reads it to ask the service
	 * to drop that connection.
	 */
	public static String MAC_ADDR = "";
	public static final String ALERT_MSG = "ALERT_MSG";
	/**
	 * Both preference keys are read with a default of false, so a preference that was never saved
	 * hides received text and reports echo as off.
	 */
	public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
	public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";

	// ----------------------------------------//
	private static String versionNo = "1.0.0";
	// ----------------------------------------//

	// Default size
	protected static final int DEFAULT_WIDTH = 800;
	protected static final int DEFAULT_HEIGHT = 1232;

	// Layout Views
	private NotificationReceiver mNotiReceiver;
	private ListView mConversationView;
	private Button mSendButton;
	private TextView mTitle;

	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;

	// Device name
	public static String DEVICE_NAME = "";
	/**
	 * DEVICE_ADDR is the slave number as decimal text. Every settings request turns it into the
	 * first byte with Byte.valueOf, so it must parse as a number from -128 to 127 or the send
	 * throws NumberFormatException.
	 */
	public static String DEVICE_ADDR = "1";
	
	/**
	 * This is a showDialog id and is not a request code, so it never reaches onActivityResult.
	 */
	private static final int DIALOG_ABOUT_INFO = 6;
	/**
	 * mMonitor is a local copy of the monitor state. The menu toggles it, and the service's status
	 * event overwrites it.
	 */
	private boolean mMonitor = false;
	
	/**
	 * The menu is kept so that the receiver can call onPrepareOptionsMenu itself when a device
	 * connects, without waiting for the user to open the menu.
	 */
	private Menu mymenu = null;

	/**
	 * isReadSetting is a one-shot flag: the readSetting menu item sets it, and displaySetting
	 * clears it after parsing the next received message.
	 */
	public static boolean isReadSetting = false;

	/**
	 * resizeUI scales the text of the device label and the six feature captions in proportion to
	 * screen width, using DEFAULT_WIDTH as the reference width.
	 */
	public void resizeUI() {
		// 讀取解析度
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float vWidth = dm.widthPixels;
		float hPixels = dm.heightPixels;

		Log.e("text", "Vsize:" + String.valueOf(DEFAULT_WIDTH) + " "
				+ String.valueOf(vWidth));

		// For example, a 1600-pixel-wide screen gives changeSize 2, so a caption whose getTextSize
		// is 20 is set to 40. On an 800-pixel screen every size stays as it is.
		float changeSize = vWidth / DEFAULT_WIDTH; // 比例

		double newSize;
		TextView text_device = (TextView) findViewById(R.id.deviceName);
		newSize = text_device.getTextSize() * changeSize;
		Log.e("text", "size: " + String.valueOf(text_device.getTextSize())
				+ " " + String.valueOf(newSize));
		text_device.setTextSize((float) newSize);

		TextView text_state = (TextView) findViewById(R.id.text_state);
		newSize = text_state.getTextSize() * changeSize;
		text_state.setTextSize((float) newSize);

		TextView text_setting = (TextView) findViewById(R.id.text_setting);
		newSize = text_setting.getTextSize() * changeSize;
		text_setting.setTextSize((float) newSize);

		TextView text_download = (TextView) findViewById(R.id.text_download);
		newSize = text_download.getTextSize() * changeSize;
		text_download.setTextSize((float) newSize);

		TextView text_analyze = (TextView) findViewById(R.id.text_analyze);
		newSize = text_analyze.getTextSize() * changeSize;
		text_analyze.setTextSize((float) newSize);

		TextView text_maintain = (TextView) findViewById(R.id.text_maintain);
		newSize = text_maintain.getTextSize() * changeSize;
		text_maintain.setTextSize((float) newSize);

		TextView text_install = (TextView) findViewById(R.id.text_install);
		newSize = text_install.getTextSize() * changeSize;
		text_install.setTextSize((float) newSize);
	}

	// Called when the activity is first created.
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");

		
		// Set up the window layout
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title has to be requested before setContentView, and its layout can only be
		// attached with setFeatureInt after the content is set, so these three calls must stay in
		// this order.
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// Set up the custom title
		mTitle = (TextView) findViewById(R.id.title_left_text);
		mTitle.setText(R.string.app_name);

		// ///////////////////////////////////////
		// Create the Notification Listener
		IntentFilter mFilter01 = new IntentFilter(INCOMING_MSG);
		IntentFilter mFilter02 = new IntentFilter(OUTGOING_MSG);

		// One receiver instance handles all four actions. It is registered before the adapter
		// check so that onDestroy's unregister always has a matching registration, even when the
		// activity finishes at once.
		mNotiReceiver = new NotificationReceiver();
		registerReceiver(mNotiReceiver, mFilter01);
		registerReceiver(mNotiReceiver, mFilter02);
		registerReceiver(mNotiReceiver, new IntentFilter(ALERT_MSG));
		registerReceiver(mNotiReceiver, new IntentFilter(
				"GET_SERIVICE_STATUS_EVENT"));

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// finish() inside onCreate skips onStart, so the later calls on mBluetoothAdapter are
			// never reached with a null adapter.
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {

			// Each feature has a button and an image that share one listener. The install entry
			// has only a button.
			Button btn_state = (Button) findViewById(R.id.SystemState_button);
			btn_state.setOnClickListener(systemState);

			Button btn_setting = (Button) findViewById(R.id.Setting_button);
			btn_setting.setOnClickListener(systemSetting);

			Button btn_download = (Button) findViewById(R.id.DataDownload_button);
			btn_download.setOnClickListener(dataDownload);

			Button btn_analyze = (Button) findViewById(R.id.DataAnalyze_button);
			btn_analyze.setOnClickListener(dataAnalyze);

			Button btn_maintain = (Button) findViewById(R.id.Maintain_button);
			btn_maintain.setOnClickListener(deviceMaintain);

			Button btn_install = (Button) findViewById(R.id.Install_button);
			btn_install.setOnClickListener(installInfo);

			ImageView img_state = (ImageView) findViewById(R.id.SystemState_img);
			img_state.setOnClickListener(systemState);

			ImageView img_setting = (ImageView) findViewById(R.id.Setting_img);
			img_setting.setOnClickListener(systemSetting);

			ImageView img_download = (ImageView) findViewById(R.id.DataDownload_img);
			img_download.setOnClickListener(dataDownload);

			ImageView img_analyze = (ImageView) findViewById(R.id.DataAnalyze_img);
			img_analyze.setOnClickListener(dataAnalyze);

			ImageView img_maintain = (ImageView) findViewById(R.id.Maintain_img);
			img_maintain.setOnClickListener(deviceMaintain);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			// When Bluetooth is off, setupChat is put off until REQUEST_ENABLE_BT returns
			// RESULT_OK in onActivityResult.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

		}
		// Otherwise, setup the session
		else {
			// This runs on every start, including a return from a feature screen, so the message
			// list is replaced with an empty adapter and the service is started again each time.
			setupChat();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
	}

	/**
	 * Launch the ChatUI.
	 */
	private void setupChat() {
		// Creates the message adapter and mOutStringBuffer that the receiver and every send path
		// use. A send or receive that happens before this has run finds them null.
		Log.d(TAG, "setupChat()");

		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.message);
		mConversationView = (ListView) findViewById(R.id.in);
		mConversationView.setAdapter(mConversationArrayAdapter);

		// Initialize the send button with a listener that for click events
		mSendButton = (Button) findViewById(R.id.send);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send a message using content of the edit text widget
				TextView view = (TextView) findViewById(R.id.editText);
				String message = view.getText().toString();
				// Empty input is ignored and the field is left as it is.
				if (message.length() != 0) {

					// Send message to BluetoothConnController
					Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
					// MODE 1 marks the MESSAGE as text. The file picker result uses MODE 2 with a
					// path instead.
					i.putExtra("MESSAGE", message);
					i.putExtra("MODE", 1);
					sendBroadcast(i);

					mOutStringBuffer.setLength(0);
					view.setText("");
				}
			}
		});

		// Initialize the BluetoothConnController to perform bluetooth
		// connections
		Intent startIntent = new Intent(MainActivity.this,
				BluetoothConnController.class);
		// startService is idempotent for a running service. It is called before the status
		// broadcast so that the service can be the one to answer it.
		startService(startIntent);

		// get most update service status immediately
		Intent i = new Intent("GET_SERIVICE_STATUS_ACTION");
		// The service answers with GET_SERIVICE_STATUS_EVENT, which refreshes the tx/rx labels and
		// mMonitor in the receiver.
		sendBroadcast(i);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (D)
			Log.e(TAG, "-- ON STOP --");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");

		// This balances the registration made in onCreate. It runs even when onCreate finished
		// early, because the receiver was registered before the adapter check.
		unregisterReceiver(mNotiReceiver);

		// Asks the service to drop the device chosen most recently from the scan list. Devices
		// disconnected through the menu do not change MAC_ADDR.
		String address = MAC_ADDR;
		Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
		i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
		sendBroadcast(i);
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		// The system prompt is shown only if the phone is not already connectable and
		// discoverable. It asks for 300 seconds of visibility.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult: requestCode=" + requestCode
					+ ", resultCode=" + resultCode);

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// The address is kept in MAC_ADDR for the disconnect that onDestroy sends later.
				MAC_ADDR = address;
				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// getName can return null for a device whose name is not cached, so the address
				// stands in as the display name.
				DEVICE_NAME = device.getName();
				if (DEVICE_NAME == null)
					DEVICE_NAME = address;
				// Attempt to connect to the device

				Intent i = new Intent("CONNECT_REQUEST_ACTION");
				// The service does the actual connect. This screen learns the outcome later from
				// an ALERT_MSG containing "has connected".
				i.putExtra(DEVICE_ADDRESS, address);

				sendBroadcast(i);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				// Without Bluetooth the screen cannot work, so it closes after the toast.
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_PREF_SETTING:
			if (resultCode == Activity.RESULT_OK) {
				// The echo preference is only read and logged here. Nothing else in this class
				// changes based on it.
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(this);
				boolean isEcho = sharedPref.getBoolean(KEY_ECHO_PREF, false);
				Log.e(TAG, "[onActivityResult] Is Echo = " + isEcho);
			}
			break;
		case REQUEST_ABOUT_INFO:
			if (resultCode == Activity.RESULT_OK) {
				Log.e(TAG, "[onActivityResult] Current version is = "
						+ versionNo);
			}
			break;
		case REQUEST_DISCONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// The address comes from the connected-device list, not from MAC_ADDR, so any one
				// of several connections can be dropped.
				String address = data.getExtras().getString(
						ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS);

				Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
				i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
				sendBroadcast(i);
			}
			break;
		case FILE_DIALOG_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "receive FILE_DIALOG_REQUEST result: " + resultCode);
				// The chosen path is sent as MODE 2, so the service treats MESSAGE as a file to
				// send rather than as text.
				String file = data.getExtras().getString("RESULT_PATH");

				// Send file path to BluetoothConnController
				Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
				i.putExtra("MESSAGE", file);
				i.putExtra("MODE", 2);
				sendBroadcast(i);
			}
			break;
		case SYSTEM_STATE:
		case SYSTEM_SETTING:
		case DATA_DOWNLOAD:
		case DATA_ANALYSIS:
		case DEVICE_MAINTAIN:
			// data is null when a feature screen closes without setting a result. In that case the
			// current device label is kept.
			if (data != null) {
				DEVICE_NAME = data.getExtras().getString("deviceName");
				DEVICE_ADDR = data.getExtras().getString("deviceAddr");

				TextView devName = (TextView) findViewById(R.id.deviceName);
				// A name containing "離線" (offline) is shown on its own, without the ": @"
				// slave-number suffix.
				if (DEVICE_NAME.contains("離線"))
					devName.setText(DEVICE_NAME);
				else
					devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
			}

			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// This method is called once per id. The dialog is saved and
		// reused.
		Dialog dialog;

		// Only DIALOG_ABOUT_INFO builds a dialog. Any other id returns null, so showDialog would
		// have nothing to show for it.
		switch (id) {
		case DIALOG_ABOUT_INFO: {
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_help)
					.setTitle(R.string.about_title)
					.setMessage(R.string.about_content)
					.setPositiveButton(R.string.about_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// no implement here
								}
							}).create();
			break;
		}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		// The menu reference is kept for the receiver's refresh on connect.
		mymenu = menu;
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		
		TextView deviceName = (TextView) findViewById(R.id.deviceName);
		// The device label contains "裝置" (device) only while it reads as offline. At those times
		// the menu offers scan, and the disconnect, device settings and slave-number entries are
		// hidden. The null check on settingMenu guards all four lookups, on the assumption that
		// they sit in the same menu.
		if (deviceName.getText().toString().contains("裝置")) {
			if (menu.findItem(R.id.settingMenu) != null) {
				menu.findItem(R.id.scan).setVisible(true);
				menu.findItem(R.id.disconnect).setVisible(false);
				menu.findItem(R.id.settingMenu).setVisible(false);
				menu.findItem(R.id.deviceAddr).setVisible(false);
			}
		} else {
			if (menu.findItem(R.id.settingMenu) != null) {
				menu.findItem(R.id.scan).setVisible(false);
				menu.findItem(R.id.disconnect).setVisible(true);
				menu.findItem(R.id.settingMenu).setVisible(true);
				menu.findItem(R.id.deviceAddr).setVisible(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onMenuOpened (int featureId, Menu menu) {
		Log.d(TAG, "onMenuOpened");
		
		boolean status = super.onMenuOpened (featureId, menu);
		MenuItem itemMonitor = menu.findItem(R.id.monitor);
		
		return status;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		Intent i = null;
		Builder builder = null;
		
		// Entries that open a screen or dialog return true at once. The slave-number items and
		// settingMenu break out of the switch and reach the final return true, and unknown ids
		// return false so the framework can handle them.
		switch (item.getItemId()) {
		case R.id.scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.inquiry:
			// enter android setting menu
			Intent settingsIntent = new Intent(
					android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(settingsIntent);
			return true;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			return true;
		case R.id.disconnect:

			if (D)
				Log.i(TAG, "[onOptionsItemSelected] R.id.disconnect");
			Intent disconnectIntent = new Intent(this,
					ConnectedDeviceListActivity.class);
			startActivityForResult(disconnectIntent,
					REQUEST_DISCONNECT_DEVICE);
			return true;
		case R.id.setting:
			Intent settingIntent = new Intent(this,
					SettingPreferencActivity.class);
			startActivityForResult(settingIntent, REQUEST_PREF_SETTING);
			return true;
		case R.id.monitor:
			// Only the stop branch retitles the item. Either way the new state is broadcast so
			// that the service can start or stop monitoring.
			if (mMonitor == false) { // will start to monitor
				mMonitor = true;
			} else { // will stop to monitor
				mMonitor = false;
				item.setTitle("Start Monitor");
			}
			i = new Intent("START_MONITOR_ACTION");
			i.putExtra("MONITOR_STATUS", mMonitor);
			sendBroadcast(i);
			// mTitle is reused as a scratch reference to whichever label was last touched, so
			// after this it no longer points to the custom title's left text.
			mTitle = (TextView) findViewById(R.id.title_right_text);
			return true;
		case R.id.file_dialog:
			serverIntent = new Intent(this, FileDialog.class);
			startActivityForResult(serverIntent, FILE_DIALOG_REQUEST);
			return true;
		case R.id.about:
			showDialog(DIALOG_ABOUT_INFO);
			return true;
		// item2 through item50 each pick a slave number and write it to the device through
		// setSlaveID. All of these values fit in one byte.
		case R.id.item2:
			setSlaveID("2");
			break;		
		case R.id.item3:
			setSlaveID("3");
			break;
		case R.id.item4:
			setSlaveID("4");
			break;
		case R.id.item5:
			setSlaveID("5");
			break;		
		case R.id.item6:
			setSlaveID("6");
			break;
		case R.id.item7:
			setSlaveID("7");
			break;
		case R.id.item8:
			setSlaveID("8");
			break;
		case R.id.item9:
			setSlaveID("9");
			break;		
		case R.id.item10:
			setSlaveID("10");
			break;
		case R.id.item11:
			setSlaveID("11");
			break;
		case R.id.item12:
			setSlaveID("12");
			break;
		case R.id.item13:
			setSlaveID("13");
			break;	
		case R.id.item14:
			setSlaveID("14");
			break;
		case R.id.item15:
			setSlaveID("15");
			break;
		case R.id.item16:
			setSlaveID("16");
			break;
		case R.id.item17:
			setSlaveID("17");
			break;		
		case R.id.item18:
			setSlaveID("18");
			break;
		case R.id.item19:
			setSlaveID("19");
			break;
		case R.id.item20:
			setSlaveID("20");
			break;
		case R.id.item21:
			setSlaveID("21");
			break;
		case R.id.item22:
			setSlaveID("22");
			break;
		case R.id.item23:
			setSlaveID("23");
			break;
		case R.id.item24:
			setSlaveID("24");
			break;
		case R.id.item25:
			setSlaveID("25");
			break;
		case R.id.item26:
			setSlaveID("26");
			break;
		case R.id.item27:
			setSlaveID("27");
			break;
		case R.id.item28:
			setSlaveID("28");
			break;
		case R.id.item29:
			setSlaveID("29");
			break;
		case R.id.item30:
			setSlaveID("30");
			break;
		case R.id.item31:
			setSlaveID("31");
			break;
		case R.id.item32:
			setSlaveID("32");
			break;
		case R.id.item33:
			setSlaveID("33");
			break;
		case R.id.item34:
			setSlaveID("34");
			break;
		case R.id.item35:
			setSlaveID("35");
			break;
		case R.id.item36:
			setSlaveID("36");
			break;
		case R.id.item37:
			setSlaveID("37");
			break;
		case R.id.item38:
			setSlaveID("38");
			break;
		case R.id.item39:
			setSlaveID("39");
			break;
		case R.id.item40:
			setSlaveID("40");
			break;
		case R.id.item41:
			setSlaveID("41");
			break;
		case R.id.item42:
			setSlaveID("42");
			break;
		case R.id.item43:
			setSlaveID("43");
			break;
		case R.id.item44:
			setSlaveID("44");
			break;
		case R.id.item45:
			setSlaveID("45");
			break;
		case R.id.item46:
			setSlaveID("46");
			break;
		case R.id.item47:
			setSlaveID("47");
			break;
		case R.id.item48:
			setSlaveID("48");
			break;
		case R.id.item49:
			setSlaveID("49");
			break;
		case R.id.item50:
			setSlaveID("50");
			break;
		// Returning true for this submenu parent lets its child items open. The lookup here has no
		// effect.
		case R.id.settingMenu:
			TextView view = (TextView) findViewById(R.id.deviceName);
			break;
		case R.id.readSetting:
			// The check mark is only flipped for display. Setting isReadSetting before the request
			// makes sure the reply, arriving later as INCOMING_MSG, is routed to displaySetting.
			if (item.isChecked())
				item.setChecked(false);
			else
				item.setChecked(true);
			isReadSetting = true;
			readSetting();
			return true;
		case R.id.rate:
			if (item.isChecked()) {
				item.setChecked(false);
			} else {
				item.setChecked(true);
			}
			
			// The list order is the order shown in the dialog. The byte code comes from matching
			// the label text, not from the index, and "取消" (cancel) matches no rate, so choosing
			// it sends nothing.
			final List<String> rateValue = new ArrayList<String>();
			rateValue.add("9600");
			rateValue.add("14400");
			rateValue.add("19200");
			rateValue.add("38400");
			rateValue.add("56000");
			rateValue.add("57600");
			rateValue.add("115200");
			rateValue.add("128000");
			rateValue.add("取消");				

			builder = new AlertDialog.Builder(this);
			
			
			builder.setItems(rateValue.toArray(new String[rateValue.size()]),
					new DialogInterface.OnClickListener() { // 點下其中一 Item 後觸發
									public void onClick(
											DialogInterface dialog, int which) {
										// which is the tapped row index into rateValue. The
										// contains tests are unambiguous because no rate label is
										// a substring of another.
										String name = rateValue.get(which);
										byte setBit = 0x00;
										
										if (name.contains("9600")) {
											setBit = 0x00;
										} else if (name.contains("14400")) {
											setBit = 0x01;
										} else if (name.contains("19200")) {
											setBit = 0x02;
										} else if (name.contains("38400")) {
											setBit = 0x03;
										} else if (name.contains("56000")) {
											setBit = 0x04;
										} else if (name.contains("57600")) {
											setBit = 0x05;
										} else if (name.contains("115200")) {
											setBit = 0x06;
										} else if (name.contains("128000")) {
											setBit = 0x07;
										} else {
											return;
										}

										// The six bytes are the slave number from DEVICE_ADDR,
										// three fixed bytes, and setBit as the last byte. For
										// example, with DEVICE_ADDR "3" and 19200 chosen, the
										// array is {3, 0x06, 0x00, 0x37, 0x00, 0x02}.
										byte[] request = {Byte.valueOf(DEVICE_ADDR), 0x06, 0x00, 0x37, 0x00, setBit};										
										// The raw bytes travel in the intent as a String built
										// with the platform default charset. MESSAGE carries a
										// separate short tag alongside them.
										String writeMessage = new String(request);
										
										// Send message to
										// BluetoothConnController
										Intent i = new Intent(
												"SEND_MSG_FROM_BT_ACTION");
										i.putExtra("MESSAGE", "C1");
										i.putExtra("MODE", 1);
										i.putExtra("MODBUS", writeMessage);
																				
										sendBroadcast(i);

										// The buffer is cleared, as on every send path, so this
										// callback also relies on setupChat having run.
										mOutStringBuffer.setLength(0);
										
										Toast.makeText(
												getApplicationContext(),
												"Setting - Baud Rate: " + name, 
												Toast.LENGTH_LONG).show();			
										
										// Reopening the options menu lets the user make another
										// setting without reopening it by hand.
										openOptionsMenu();
									}
							}).show();
			
			return true;
		case R.id.parity:
			if (item.isChecked()) {
				item.setChecked(false);
			} else {
				item.setChecked(true);
			}
			
			// The list shows odd parity first, but the codes are assigned by text, so odd is 0x02,
			// even is 0x01 and none is 0x00.
			final List<String> parity = new ArrayList<String>();
			parity.add("8-bit data, odd parity");
			parity.add("8-bit data, even parity");
			parity.add("8-bit data, no parity");
			parity.add("取消");				

			builder = new AlertDialog.Builder(this);
			
			
			builder.setItems(parity.toArray(new String[parity.size()]),
					new DialogInterface.OnClickListener() { // 點下其中一 Item 後觸發
									public void onClick(
											DialogInterface dialog, int which) {
										String name = parity.get(which);
										byte setBit = 0x00;
										
										// "no" is tested first. Neither the odd nor the even label
										// contains "no", so each label maps to exactly one code
										// and "取消" returns without sending.
										if (name.contains("no")) {
											setBit = 0x00;
										} else if (name.contains("even")) {
											setBit = 0x01;
										} else if (name.contains("odd")) {
											setBit = 0x02;											
										} else {
											return;
										}
										
										// This has the same layout as the baud-rate request, with
										// a different fourth byte, so the device stores parity
										// apart from rate.
										byte[] request = {Byte.valueOf(DEVICE_ADDR), 0x06, 0x00, 0x38, 0x00, setBit};								
										String writeMessage = new String(request);
										
										// Send message to
										// BluetoothConnController
										Intent i = new Intent(
												"SEND_MSG_FROM_BT_ACTION");
										i.putExtra("MESSAGE", "C2");
										i.putExtra("MODE", 1);
										i.putExtra("MODBUS", writeMessage);

										sendBroadcast(i);

										mOutStringBuffer.setLength(0);	
										
										Toast.makeText(
												getApplicationContext(),
												"Setting - Parity and Data Selection: " + name, 
												Toast.LENGTH_SHORT).show();							
										
										openOptionsMenu();
									}
							}).show();
			
			return true;
		case R.id.stop:
			if (item.isChecked()) {
				item.setChecked(false);
			} else {
				item.setChecked(true);
			}
			
			// "Two Stop bits" is listed first but maps to 0x01, and "One Stop bit" maps to 0x00.
			final List<String> stop = new ArrayList<String>();
			stop.add("Two Stop bits");
			stop.add("One Stop bit");
			stop.add("取消");				

			builder = new AlertDialog.Builder(this);
			
			
			builder.setItems(stop.toArray(new String[stop.size()]),
					new DialogInterface.OnClickListener() { // 點下其中一 Item 後觸發
									public void onClick(
											DialogInterface dialog, int which) {
										String name = stop.get(which);
										byte setBit = 0x00;
										
										// The tests use the capitalised words, so they match only
										// these labels. The cancel entry falls through to return.
										if (name.contains("One")) {
											setBit = 0x00;
										} else if (name.contains("Two")) {
											setBit = 0x01;																				
										} else {
											return;
										}
										
										byte[] request = {Byte.valueOf(DEVICE_ADDR), 0x06, 0x00, 0x39, 0x00, setBit};								
										String writeMessage = new String(request);

										// Send message to
										// BluetoothConnController
										Intent i = new Intent(
												"SEND_MSG_FROM_BT_ACTION");
										i.putExtra("MESSAGE", "C3");
										i.putExtra("MODE", 1);
										i.putExtra("MODBUS", writeMessage);

										sendBroadcast(i);

										mOutStringBuffer.setLength(0);	
										
										Toast.makeText(
												getApplicationContext(),
												"Setting - Stop Bit Selection: " + name, 
												Toast.LENGTH_SHORT).show();							
										
										openOptionsMenu();
									}
							}).show();
			
			return true;
		case R.id.rename:
			// The rename dialog changes this phone's own Bluetooth name, not the remote device's
			// name. Empty input closes the dialog with no change.
			final View rename_item = LayoutInflater.from(this).inflate(
					R.layout.item_rename, null);
			Builder dialog_rename = new AlertDialog.Builder(this)
					.setTitle(R.string.input_name)
					.setView(rename_item)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									EditText editText = (EditText) rename_item
											.findViewById(R.id.edittext);

									if (editText.getText().toString().length() != 0) {

										// if BT module available
										if (mBluetoothAdapter != null) {
											// The name and address are logged before and after
											// setName so the change can be compared in the log.
											Log.i("setName",
													"localdevicename : "
															+ mBluetoothAdapter
																	.getName()
															+ " localdeviceAddress "
															+ ": "
															+ mBluetoothAdapter
																	.getAddress());
										}
										// ------------Set local device
										// name-----------//
										mBluetoothAdapter
												.setName(editText.getText().toString());
										// ------------Get local device
										// info-----------//
										Log.i("setName",
												"localdevicename : "
														+ mBluetoothAdapter
																.getName()
														+ " localdeviceAddress "
														+ ": "
														+ mBluetoothAdapter
																.getAddress());

										Toast.makeText(
												getApplicationContext(),
												getString(R.string.new_name)
														+ " "
														+ editText.getText()
																.toString(),
												Toast.LENGTH_SHORT).show();
										// The menu is reopened only after a rename that was
										// actually made.
										openOptionsMenu();

									}
								}
							});
			dialog_rename.show();

			return true;
		default:
			return false;
		}
		return true;	
	}
	
	private void readSetting() {
		// This request asks the device for its settings, with a different second and last byte
		// from the writes. The reply is expected as comma-separated numbers, which displaySetting
		// parses while isReadSetting is set.
		byte[] request = {Byte.valueOf(DEVICE_ADDR), 0x03, 0x00, 0x37, 0x00, 0x03};		
		String writeMessage = new String(request);
		// Send message to BluetoothConnController
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", "C1");
		i.putExtra("MODE", 1);
		i.putExtra("MODBUS", writeMessage);
		sendBroadcast(i);
		
		mOutStringBuffer.setLength(0);
	}

	public void setSlaveID(final String slaveID) {
		// The request is addressed with the old DEVICE_ADDR and carries the new number in its last
		// byte. DEVICE_ADDR is updated only afterwards, so later requests go to the new number.
		// Both strings must parse as bytes.
		byte[] request = {Byte.valueOf(DEVICE_ADDR), 0x06, 0x00, 0x1d, 0x00, Byte.valueOf(slaveID)};
		
		String writeMessage = new String(request);

		// Send message to BluetoothConnController
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", "F71");
		i.putExtra("MODE", 1);
		i.putExtra("MODBUS", writeMessage);
		sendBroadcast(i);

		mOutStringBuffer.setLength(0);		
				
		// The label is rewritten as name ": @" number to match the format used on connect.
		DEVICE_ADDR = slaveID;
		TextView devName = (TextView) findViewById(R.id.deviceName);
		devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
	}

	// ---------------------------------------------------------------------------------
	// Monitor Broadcast Notification
	// ---------------------------------------------------------------------------------
	public class NotificationReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// All four registered actions arrive here on the main thread, so touching the views is
			// allowed. Any other action is only logged.
			String action = intent.getAction();
			String displayMsg = "";

			Log.e(TAG, "** ON RECEIVE **" + action);

			if (action.equals(INCOMING_MSG)) {
				displayMsg = intent.getExtras().getString("STR");

				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				// The preference only decides whether received text is added to the list. The rx
				// counter and the settings parsing happen either way.
				boolean isSet = sharedPref.getBoolean(KEY_SHOW_RX_PREF, false);
				
				if (isSet) {
					mConversationArrayAdapter.add(displayMsg);
				}

				int num = intent.getExtras().getInt("COUNTER");
				mTitle = (TextView) findViewById(R.id.rxLabel);
				mTitle.setText("rx: " + num);

				// While a settings read is pending, the next received message is treated as the
				// settings reply, whatever its content.
				if (isReadSetting) {
					displaySetting(displayMsg);
				}
			} else if (action.equals(OUTGOING_MSG)) {
				// extract String fragment
				displayMsg = intent.getExtras().getString("STR");
				// update ui
				mConversationArrayAdapter.add(displayMsg);

				int num = intent.getExtras().getInt("COUNTER");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);

			} else if (action.equals(ALERT_MSG)) {
				// extract String fragment
				displayMsg = intent.getExtras().getString("STR");
				// update ui
				mConversationArrayAdapter.add(displayMsg);

				Log.d(TAG,
						displayMsg + "counter = "
								+ mConversationArrayAdapter.getCount());

				// Connection state is detected from the alert text itself. On connect, the slave
				// number is taken from the end of the device name.
				if (displayMsg.contains("has connected")) {
					DEVICE_ADDR = getSlaveID(DEVICE_NAME);
					TextView deviceName = (TextView) findViewById(R.id.deviceName);
					deviceName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
					
					// Calling onPrepareOptionsMenu directly makes the menu show the
					// connected-state entries without waiting for the menu to open.
					if (mymenu != null)
						onPrepareOptionsMenu(mymenu);
				}

				// On disconnect the label and DEVICE_NAME become "裝置離線" (device offline). The "裝置"
				// in that text is what onPrepareOptionsMenu checks, and the "離線" is what
				// onActivityResult checks.
				if (displayMsg.contains("disconnected")) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("裝置離線：")
							.setMessage(displayMsg)
							.setNegativeButton("確定", null)
							.show();

					((TextView) findViewById(R.id.deviceName)).setText("裝置離線");
					DEVICE_NAME = "裝置離線"; // Device Name
				}

				// A positive COUNTER in an alert marks it as an error, so it is shown in a modal
				// dialog as well as being added to the list.
				if (intent.getExtras().getInt("COUNTER") > 0) {
					Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					AlertDialog alert = builder
							.setIcon(android.R.drawable.stat_notify_error)
							.setTitle("Error")
							.setMessage(displayMsg)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
										}

									}).create();
					builder.create();
					alert.show();
				}

			} else if (action.equals("GET_SERIVICE_STATUS_EVENT")) {
				// The status event gives running byte totals, which overwrite whatever the
				// per-message counters showed.
				int num = intent.getExtras().getInt("TX_BYTES");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);

				num = intent.getExtras().getInt("RX_BYTES");
				mTitle = (TextView) findViewById(R.id.rxLabel);
				mTitle.setText("rx: " + num);

				// The current value is the default, so a status event without MONITOR_STATUS
				// leaves mMonitor as it is.
				mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS",
						mMonitor);
				mTitle = (TextView) findViewById(R.id.title_right_text);
				Log.d(TAG, mTitle.getText().toString());
				
				
			} else {
				Log.e(TAG, "another action: " + action);
			}
		}

		private void displaySetting(String displayMsg) {
			String settingStr = "";
			
			// The message must hold at least three comma-separated decimal integers. Fewer parts
			// throw ArrayIndexOutOfBoundsException and non-numeric text throws
			// NumberFormatException; in both cases isReadSetting stays set.
			String[] setting = displayMsg.split(",");
			
			int rate = Integer.valueOf(setting[0]);
			int parity = Integer.valueOf(setting[1]);
			int stop = Integer.valueOf(setting[2]);
			
			// For example, "6,1,0" gives 115200, even parity and one stop bit. A code outside a
			// table adds no line for that setting.
			switch(rate) {
			case 0x00:
				settingStr = "Baud Rate is 9600.\n\n";
				break;
			case 0x01:
				settingStr = "Baud Rate is 14400.\n\n";
				break;
			case 0x02:
				settingStr = "Baud Rate is 19200.\n\n";
				break;
			case 0x03:
				settingStr = "Baud Rate is 38400.\n\n";
				break;
			case 0x04:
				settingStr = "Baud Rate is 56000.\n\n";
				break;
			case 0x05:
				settingStr = "Baud Rate is 57600.\n\n";
				break;
			case 0x06:
				settingStr = "Baud Rate is 115200.\n\n";
				break;
			case 0x07:
				settingStr = "Baud Rate is 128000.\n\n";
				break;
			default:
				break;
			}	
			
			switch(parity) {
			case 0x00:
				settingStr += "Parity and Data Selection is 8-bit data, no parity.\n\n";
				break;
			case 0x01:
				settingStr += "Parity and Data Selection is 8-bit data, even parity.\n\n";
				break;
			case 0x02:
				settingStr += "Parity and Data Selection is 8-bit data, odd parity.\n\n";				
				break;
			default:
				break;
			}	
			
			switch(stop) {
			case 0x00:
				settingStr += "Stop Bit Selection is One Stop bit.\n\n";
				break;
			case 0x01:
				settingStr += "Stop Bit Selection is Two Stop bits.\n\n";
				break;
			default:
				break;
			}			
				
			new AlertDialog.Builder(MainActivity.this)
			.setTitle("RS485 Connection Settings：")
			.setMessage(settingStr)
			.setNegativeButton("確定", null)
			.show();
			
			// The flag is cleared only after a successful parse, so later messages are shown
			// normally.
			isReadSetting = false;
		}

		/**
		 * getSlaveID derives the slave number from the last one or two characters of a device
		 * name. Names shorter than two characters give "2".
		 */
		private String getSlaveID(String devName) {
			int len = devName.length();
			String slaveID;

			if (len < 2)
				return "2";
			// For example, "Meter12" gives "12", and "Meter-7" parses "-7", which is made positive
			// as "7".
			slaveID = devName.substring(len - 2);
			// is number?

			int id = 0;
			try {
				id = Integer.parseInt(slaveID);
				if (id < 0)
					id = Math.abs(id);
			} catch (NumberFormatException e) {
				// If the last two characters are not a number, as in "Unit A5", only the last
				// character is tried, giving "5". If that also fails, as with an address ending in
				// "3F", a dialog says the number is unreadable and "2" is used.
				slaveID = devName.substring(len - 1);
				try {
					id = Integer.parseInt(slaveID);
				} catch (NumberFormatException e2) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("裝置編號辨識：")
							.setMessage("無法辨識裝置編號，預設值為2")
							.setNegativeButton("確定", null)
							.show();

					return "2";
				}
			}
			return String.valueOf(id);
		}
	}

	// ---------------------------------------------------------------------------------
	// Information Dialog Handler
	// ---------------------------------------------------------------------------------
	View.OnClickListener systemState = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intents = new Intent(MainActivity.this, SystemState.class);
			// The test compares references, not text, so the extras are attached once DEVICE_NAME
			// has been assigned any string other than its initial literal.
			if (DEVICE_NAME != "") {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", DEVICE_NAME);
				bundle.putString("deviceAddr", DEVICE_ADDR);
				intents.putExtras(bundle);
			}
			// Each feature screen is expected to return the extras deviceName and deviceAddr.
			// onActivityResult copies them back into the static fields and the label.
			startActivityForResult(intents, SYSTEM_STATE);
		}
	};

	View.OnClickListener systemSetting = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intents = new Intent(MainActivity.this,
					ParameterSetting.class);
			if (DEVICE_NAME != "") {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", DEVICE_NAME);
				bundle.putString("deviceAddr", DEVICE_ADDR);
				intents.putExtras(bundle);
			}

			startActivityForResult(intents, SYSTEM_SETTING);
		}
	};

	View.OnClickListener dataDownload = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "+++ datadownload +++" + DEVICE_NAME);

			Intent intents = new Intent(MainActivity.this, DataDownload.class);
			if (DEVICE_NAME != "") {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", DEVICE_NAME);
				bundle.putString("deviceAddr", DEVICE_ADDR);
				intents.putExtras(bundle);
			}

			startActivityForResult(intents, DATA_DOWNLOAD);
		}
	};

	View.OnClickListener dataAnalyze = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "+++ data analyze +++" + DEVICE_NAME);

			Intent intents = new Intent(MainActivity.this, DataAnalysis.class);
			if (DEVICE_NAME != "") {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", DEVICE_NAME);
				bundle.putString("deviceAddr", DEVICE_ADDR);
				intents.putExtras(bundle);
			}

			startActivityForResult(intents, DATA_ANALYSIS);
		}
	};

	View.OnClickListener deviceMaintain = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "+++ data analyze +++" + DEVICE_NAME);

			Intent intents = new Intent(MainActivity.this, DeviceMaintain.class);
			if (DEVICE_NAME != "") {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", DEVICE_NAME);
				bundle.putString("deviceAddr", DEVICE_ADDR);
				intents.putExtras(bundle);
			}

			startActivityForResult(intents, DEVICE_MAINTAIN);
		}
	};

	View.OnClickListener installInfo = new View.OnClickListener() {
		public void onClick(View v) {

			Uri uri = Uri
					.parse("https://install-guide.example/folderview?id=FOLDER_ID");
			// This hands the install-guide address to whatever app handles ACTION_VIEW, usually a
			// browser.
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
	};

	// The action listener for the EditText widget, to listen for the enter key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// The listener handles only a key-up of the enter key, reported as IME_NULL. The actionId
		// test comes first, so event, which can be null for other actions, is dereferenced only in
		// that case.
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();

				// Empty text is consumed without being sent.
				if (message.length() == 0)
					return true;

				// Send message to BluetoothConnController
				Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
				i.putExtra("MESSAGE", message);
				i.putExtra("MODE", 1);
				sendBroadcast(i);

				mOutStringBuffer.setLength(0);

			}

			Log.i(TAG, "END onEditorAction");
			return true;
		}
	};
}
