/*
 * Shows and edits a plain-text maintenance record for the current Bluetooth device, kept as the
 * file "<name>Info" under /sdcard/TSPDA/. The record is filled from that file or from a template
 * when the activity opens, when the load button is pressed, and when the service reports a new
 * connection; the save button writes the editor text back. The activity reaches the controller
 * service by starting it and then through broadcasts: it sends connect, disconnect, send, monitor
 * and status requests, and NotificationReceiver handles the service's replies. The static
 * DEVICE_NAME and DEVICE_ADDR hold the shared device state; setSlaveID and the receiver change
 * them, and the back paths return them to the caller.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class DeviceMaintain extends Activity
{
	// for screen resize
	protected static final int DEFAULT_HEIGHT = 1232;
	/**
	 * Reference layout size. resizeUI divides the real screen size by these values to get a scale
	 * factor.
	 */
	protected static final int DEFAULT_WIDTH = 800;
	/**
	 * Stays 0 until resizeUI runs, then holds the smaller of the width and height ratios.
	 */
	protected float changeSize = 0; // view change ratio	

	/**
	 * Extra keys for the connect and disconnect request broadcasts sent from onActivityResult.
	 */
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String TOAST = "toast";
	/**
	 * INCOMING_MSG, OUTGOING_MSG and ALERT_MSG are the actions NotificationReceiver is registered
	 * for in onCreate.
	 */
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String TEST_ACTION = "TEST_ACTION";
	public static final String ALERT_MSG = "ALERT_MSG";
	public static final String OUTGOING_MSG = "OUTGOING_MSG";
	/**
	 * Preference keys. They are read only through the default SharedPreferences.
	 */
	public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
	public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";

	private static final boolean D = false;
	private static final String TAG = "BluetoothConn";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * DIALOG_ABOUT_INFO below is a showDialog id, not a request code.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_PREF_SETTING = 3;
	private static final int REQUEST_DISCONNECT_DEVICE = 4;
	private static final int REQUEST_ABOUT_INFO = 5;
	private static final int DIALOG_ABOUT_INFO = 6;
	private static final int FILE_DIALOG_REQUEST = 7;

	private BluetoothAdapter mBluetoothAdapter = null;

	private ParameterSetting.Adapter adapter;
	private TextView mTitle;
	private static String versionNo = "1.0.0";
	private ListView mConversationView;
	private Button mSendButton;
	private ArrayAdapter<String> mConversationArrayAdapter;
	private ArrayAdapter fileAdapter;
	private StringBuffer mOutStringBuffer;
	private NotificationReceiver mNotiReceiver; // define broadcast receiver
	private boolean mMonitor = false;
	/**
	 * Default offline marker. onCreate tests for its "離線" part, and the load and save buttons test
	 * for its "裝置" part, so either test treats this value as "no device connected". Because the
	 * field is static, its value outlives a single instance of the activity within the process.
	 */
	public static String DEVICE_NAME = "裝置離線";
	/**
	 * Set and used only by the save button handler.
	 */
	public static File newFile = null;
	public static FileWriter writeFile = null;
	public static String allMsg = "";
	private Hashtable dataMap = new Hashtable();
	private String currentFile = "";
	private String lastTime = "";
	/**
	 * Modbus slave ID of the device, kept as a decimal string. setSlaveID parses it with
	 * Byte.valueOf, so it must be a whole number from -128 to 127.
	 */
	protected static String DEVICE_ADDR = "1";	

	/**
	 * Hands the current name and address back to the caller, so any slave ID changed by setSlaveID
	 * is seen there. The back button in onCreate builds the same result.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", DEVICE_NAME);
		bundle.putString("deviceAddr", DEVICE_ADDR);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	// resize
	public void resizeUI()
	{
		// Reads the real display size in pixels to compare it with the reference layout.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float vWidth = dm.widthPixels;
		float vHeight = dm.heightPixels;

		// Takes the smaller ratio so the scaled text fits both dimensions. For example, 1080x1920
		// gives 1080/800 = 1.35 and 1920/1232 ≈ 1.56, so changeSize becomes 1.35.
		if ((vWidth / DEFAULT_WIDTH) < (vHeight / DEFAULT_HEIGHT))
		{
			changeSize = vWidth / DEFAULT_WIDTH;
		}
		else
		{
			changeSize = vHeight / DEFAULT_HEIGHT;
		}

		TextView text_device = (TextView) findViewById(R.id.deviceName4);
		// Each view's current text size is multiplied by changeSize and set back on that view.
		double newSize = text_device.getTextSize() * changeSize;
		text_device.setTextSize((float) newSize);

		TextView pageName = (TextView) findViewById(R.id.fileSelect);
		newSize = pageName.getTextSize() * changeSize;
		pageName.setTextSize((float) newSize);

		Button back = (Button) findViewById(R.id.back_button3);
		newSize = back.getTextSize() * changeSize;
		back.setTextSize((float) newSize);
		Button load = (Button) findViewById(R.id.loadRecord_button);
		newSize = load.getTextSize() * changeSize;
		load.setTextSize((float) newSize);
		Button save = (Button) findViewById(R.id.saveRecord_button);
		newSize = save.getTextSize() * changeSize;
		save.setTextSize((float) newSize);
		TextView txt = (TextView) findViewById(R.id.fileSelect);
		newSize = txt.getTextSize() * changeSize;
		txt.setTextSize((float) newSize);
		EditText edit = (EditText) findViewById(R.id.editRecord);
		newSize = edit.getTextSize() * changeSize;
		edit.setTextSize((float) newSize);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must be called before setContentView. The custom title layout
		// itself is set only later, through setFeatureInt.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.maintain);

		// The caller passes "deviceName" and "deviceAddr" as extras. Without extras, only the "not
		// connected" alert is shown and the record editor stays empty.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			DEVICE_NAME = bundle.getString("deviceName");
			DEVICE_ADDR = bundle.getString("deviceAddr");
			TextView devName = (TextView) findViewById(R.id.deviceName4);

			// A name that still holds the offline marker means no device is connected, so the name
			// is shown without an address.
			if (DEVICE_NAME.contains("離線"))
			{
				devName.setText(DEVICE_NAME);
				new AlertDialog.Builder(this).setTitle("").setMessage("尚未與裝置連線").setNegativeButton("確定", null).show();
			}
			else
			{
				devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);

				// Date.getYear counts years from 1900 and getMonth starts at 0, which is why 1900
				// and 1 are added to build the year-month-day text used in the template.
				Date date = new Date();
				String dateTime = new StringBuilder().append(date.getYear() + 1900).append("年").append(date.getMonth() + 1).append("月").append(date.getDate())
							.append("日").toString();

				// A null result means the name resolved outside the record folder, so it is
				// handled like a missing file.
				File data = getRecordFile(DEVICE_NAME);
				if (data != null && data.exists()) //判断文件是否存在

				{
					EditText record = (EditText) findViewById(R.id.editRecord);

					BufferedReader br;
					try
					{
						// Appends the file line by line after whatever the editor already holds,
						// adding back the newline that readLine strips.
						br = new BufferedReader(new FileReader(data));

						String line = null;

						try
						{
							line = br.readLine();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}

						// A read error stops the loop with the lines read so far kept, and
						// br.close still runs after the break.
						while (line != null)
						{
							try
							{
								record.append(line + "\n");
								line = br.readLine();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								break;
							}
						}
						br.close();

					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// No saved record exists, so a template is filled with the name, the address
					// and today's date. Because the address is appended without a newline before
					// the note that follows, the note ends up on the same line as the ID.
					new AlertDialog.Builder(this).setTitle("").setMessage("尚無裝置保修紀錄").setNegativeButton("確定", null).show();
					EditText record = (EditText) findViewById(R.id.editRecord);
					record.setText("藍芽連線裝置名稱: " + DEVICE_NAME + "\n");
					record.append("Modbus ID: \n" + DEVICE_ADDR);
					record.append("(注意!Modbus ID若有變更設定，請在此紀錄)\n");
					record.append("安裝地點: " + "\n");
					record.append("保修日期: " + dateTime + "\n");
					record.append("保修紀錄: " + "\n");
				}

			}
		}
		else
		{
			new AlertDialog.Builder(this).setTitle("").setMessage("尚未與裝置連線").setNegativeButton("確定", null).show();
		}
		// Installs the custom title layout. Its title_left_text view is looked up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Set up the custom title
		mTitle = (TextView) findViewById(R.id.title_left_text);

		mTitle.setText(R.string.app_name);

		// register filter (Incoming/Outgoing message)
		IntentFilter mFilter01 = new IntentFilter(INCOMING_MSG);
		// Four separate registrations of the same receiver. onDestroy removes them all with a
		// single unregisterReceiver call.
		IntentFilter mFilter02 = new IntentFilter(OUTGOING_MSG);

		mNotiReceiver = new NotificationReceiver(); // new Broadcast receiver
													// object
		registerReceiver(mNotiReceiver, mFilter01); // register filter
		registerReceiver(mNotiReceiver, mFilter02); // register filter
		registerReceiver(mNotiReceiver, new IntentFilter(ALERT_MSG)); // register filter
		// The service's reply to the "GET_SERIVICE_STATUS_ACTION" broadcast sent in setupChat. The
		// spelling must match on both sides.
		registerReceiver(mNotiReceiver, new IntentFilter("GET_SERIVICE_STATUS_EVENT"));

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null)
		{
			// Without an adapter the activity finishes before any button is wired. The receiver
			// was registered above, so the unregister in onDestroy still has something to remove.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		else
		{
			// Same result as onBackPressed.
			Button back = (Button) findViewById(R.id.back_button3);
			back.setOnClickListener(new OnClickListener()

			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("deviceName", DEVICE_NAME);
					bundle.putString("deviceAddr", DEVICE_ADDR);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			Button loadRecord = (Button) findViewById(R.id.loadRecord_button);
			loadRecord.setOnClickListener(new OnClickListener()

			{
				public void onClick(View v)
				{
					// Refuses while DEVICE_NAME still holds the offline marker, which contains
					// "裝置".
					if (DEVICE_NAME.contains("裝置"))
					{
						new AlertDialog.Builder(DeviceMaintain.this).setTitle("").setMessage("尚未與裝置連線").setNegativeButton("確定", null).show();
					}
					else
					{
						// Unlike onCreate, this path appends the file to the current editor text,
						// so pressing load again repeats the file's lines.
						File data = getRecordFile(DEVICE_NAME);
						if (data != null && data.exists()) //判断文件是否存在

						{
							BufferedReader br;
							try
							{
								Log.e("DEVICE2:", DEVICE_NAME);
								br = new BufferedReader(new FileReader(data));

								String line = null;

								try
								{
									line = br.readLine();
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
								}

								try
								{

									while (line != null)
									{
										EditText record = (EditText) findViewById(R.id.editRecord);
										record.append(line + "\n");
										line = br.readLine(); // 一次读入一行，直到读入
										// null 为文件结束
									}

									br.close();
								}

								catch (IOException e1)
								{
									e1.printStackTrace();
								}

							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}

						}
						else
						{
							// This template uses Date.toString for the date instead of the
							// year-month-day text built in onCreate.
							new AlertDialog.Builder(DeviceMaintain.this).setTitle("").setMessage("尚無此裝置保修紀錄").setNegativeButton("確定", null).show();
							EditText record = (EditText) findViewById(R.id.editRecord);
							record.setText("藍芽連線裝置名稱: " + DEVICE_NAME + "\n");
							record.append("Modbus ID: \n" + DEVICE_ADDR);
							record.append("(注意!Modbus ID若有變更設定，請在此紀錄)\n");
							record.append("安裝地點: " + "\n");
							Date date = new Date();
							record.append("保修日期: " + date + "\n");
							record.append("保修紀錄: " + "\n");

						}

					}

				}
			});
			// Saves the whole editor text as the device's record file.
			Button saveRecord = (Button) findViewById(R.id.saveRecord_button);
			saveRecord.setOnClickListener(new OnClickListener()

			{
				public void onClick(View arg0)
				{
					if (DEVICE_NAME.contains("裝置"))
					{
						new AlertDialog.Builder(DeviceMaintain.this).setTitle("").setMessage("尚未與裝置連線").setNegativeButton("確定", null).show();
					}
					else
					{
						new File("/sdcard/TSPDA/" + DEVICE_NAME + "Info");

						// A null result from getRecordFile is turned into FileNotFoundException,
						// so the save-failure dialog in the catch covers that case too.
						newFile = getRecordFile(DEVICE_NAME);
						try
						{
							if (newFile == null)
							{
								throw new FileNotFoundException(DEVICE_NAME + "Info");
							}
							// FileWriter(File) truncates any existing file, so each save replaces
							// the whole record.
							writeFile = new FileWriter(newFile);
							EditText record = (EditText) findViewById(R.id.editRecord);
							writeFile.write(record.getText().toString());
							writeFile.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							new AlertDialog.Builder(DeviceMaintain.this).setTitle("").setMessage("保修紀錄儲存失敗").setNegativeButton("確定", null).show();
						}
					}

				}
			});

		}
	}

	/**
	 * If Bluetooth is off, setupChat is deferred until the enable request returns RESULT_OK in
	 * onActivityResult. Otherwise it runs on every start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled())
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			setupChat(); // else start up BT connection
		}

	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();

	}

	/**
	 * Builds the message list and the send button, starts the controller service, and asks it for
	 * its current status. The GET_SERIVICE_STATUS_EVENT reply updates the counters and monitor
	 * flag through NotificationReceiver.
	 */
	private void setupChat()
	{
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

		mConversationView = (ListView) findViewById(R.id.in);
		mConversationView.setAdapter(mConversationArrayAdapter);

		// Initialize the send button with a listener that for click events
		mSendButton = (Button) findViewById(R.id.send);
		mSendButton.setOnClickListener(new OnClickListener()

		{
			public void onClick(View arg0)
			{
				TextView view = (TextView) findViewById(R.id.editText);
				String message = view.getText().toString();
				// Empty input is ignored.
				if (message.length() != 0)
				{
					// ask the controller service to send the message
					Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
					// MODE 1 marks MESSAGE as text to send. FILE_DIALOG_REQUEST uses MODE 2, where
					// MESSAGE is a file path.
					i.putExtra("MESSAGE", message);
					i.putExtra("MODE", 1);
					sendBroadcast(i);
					mOutStringBuffer.setLength(0);
					view.setText("");
				}
			}
		});
		// get service status if re-start activity
		Intent startIntent = new Intent(this, BluetoothConnController.class);
		// Starting the service before the status broadcast means there is a running service to
		// answer it.
		startService(startIntent);
		Intent i = new Intent("GET_SERIVICE_STATUS_ACTION");
		sendBroadcast(i);
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes all four filter registrations made in onCreate.
		unregisterReceiver(mNotiReceiver);
	}

	private void ensureDiscoverable()
	{
		// The system discoverability prompt is shown only when the device is not already
		// connectable and discoverable. The requested duration is 300 seconds.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CONNECT_DEVICE:
				if (resultCode == Activity.RESULT_OK)
				{	// Get the device MAC address
					// The chosen device's MAC address. The name is looked up from it, and the
					// address itself is used when the device reports no name.
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Get the Bluetooth device object
					mBluetoothAdapter.getRemoteDevice(address);
					DEVICE_NAME = mBluetoothAdapter.getRemoteDevice(address).getName();
					if (DEVICE_NAME == null)
						DEVICE_NAME = address;

					// clear record
					EditText record = (EditText) findViewById(R.id.editRecord);
					// The record is cleared here because the ALERT_MSG "has connected" path
					// appends the new device's record without clearing.
					record.setText("");

					// send connect request and put RemoteDevice MAC address in intent
					Intent i = new Intent("CONNECT_REQUEST_ACTION");
					// The actual connection is made by the controller service. This activity only
					// learns of it later through ALERT_MSG.
					i.putExtra(DEVICE_ADDRESS, address);
					sendBroadcast(i);
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK)
				{
					// Bluetooth is now enabled, so set up a chat session
					setupChat();
				}
				else
				{
					// User did not enable Bluetooth or an error occurred
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case REQUEST_PREF_SETTING:
				if (resultCode == Activity.RESULT_OK)
				{
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_ECHO_PREF, false);
				}

				break;
			case REQUEST_DISCONNECT_DEVICE:
				if (resultCode == Activity.RESULT_OK)
				{
					// Get the device MAC address for disconnect
					String address = data.getExtras().getString(ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS);

					// send disconnect request and put RemoteDevice MAC address in intent
					Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
					// Asks the service to drop the chosen connection and blanks the device label.
					// DEVICE_NAME itself only changes when a "disconnected" alert arrives.
					i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
					sendBroadcast(i);
					TextView deviceName4 = (TextView) findViewById(R.id.deviceName4);
					deviceName4.setText("");
				}
				break;
			// Sends the chosen file's path to the service with MODE 2.
			case FILE_DIALOG_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					// Get the selected file path and send it
					String result = data.getExtras().getString("RESULT_PATH");
					Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
					i.putExtra("MESSAGE", result);
					i.putExtra("MODE", 2);
					sendBroadcast(i);

				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than DIALOG_ABOUT_INFO returns null.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ABOUT_INFO:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_help).setTitle(R.string.about_title).setMessage(R.string.about_content)
							.setPositiveButton(R.string.about_dialog_ok,
								new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int button)
										{
										}
									}).create();

				break;

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// These items are hidden each time the menu is prepared, so they never show in this
		// activity even though option_menu defines them.
		menu.findItem(R.id.scan).setVisible(false);
		menu.findItem(R.id.disconnect).setVisible(false);
		menu.findItem(R.id.settingMenu).setVisible(false);
		menu.findItem(R.id.deviceAddr).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		boolean status = super.onMenuOpened(featureId, menu);
		menu.findItem(R.id.monitor);
		return status;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.scan:
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				return true;
			case R.id.inquiry:
				Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(settingsIntent);

				return true;
			case R.id.discoverable:
				// Ensure this device is discoverable by others
				ensureDiscoverable();

				return true;
			case R.id.disconnect:
				Intent disconnectIntent = new Intent(this, ConnectedDeviceListActivity.class);
				startActivityForResult(disconnectIntent, REQUEST_DISCONNECT_DEVICE);

				return true;
			case R.id.setting:
				Intent settingIntent = new Intent(this, SettingPreferencActivity.class);
				startActivityForResult(settingIntent, REQUEST_PREF_SETTING);

				return true;
			// Flips the local monitor flag and tells the service the new value.
			// GET_SERIVICE_STATUS_EVENT can later overwrite the flag with the service's own value.
			case R.id.monitor:

				if (mMonitor == false)
				{
					mMonitor = true;
				}
				else
				{
					mMonitor = false;
				}
				// notify Controller Service to enable/disable "MONITOR MODE"
				Intent i = new Intent("START_MONITOR_ACTION");
				i.putExtra("MONITOR_STATUS", mMonitor);
				sendBroadcast(i);
				mTitle = (TextView) findViewById(R.id.title_right_text);

				return true;
			case R.id.file_dialog:
				Intent fileDialog = new Intent(this, FileDialog.class);
				startActivityForResult(fileDialog, FILE_DIALOG_REQUEST);
				return true;
			case R.id.about:
				showDialog(DIALOG_ABOUT_INFO);

				return true;
			// Each of these items passes a fixed slave ID, from "2" to "50", to setSlaveID.
			case R.id.item2:
				setSlaveID("2");               
               
				return true;
			case R.id.item3:
				setSlaveID("3");               
               
				return true;
			case R.id.item4:
				setSlaveID("4");               
               
				return true;
			case R.id.item5:
				setSlaveID("5");               
               
				return true;
			case R.id.item6:
				setSlaveID("6");               
               
				return true;
			case R.id.item7:
				setSlaveID("7");               
               
				return true;
			case R.id.item8:
				setSlaveID("8");               
               
				return true;
			case R.id.item9:
				setSlaveID("9");               
               
				return true;
			case R.id.item10:
				setSlaveID("10");               
               
				return true;
			case R.id.item11:
				setSlaveID("11");               
               
				return true;
			case R.id.item12:
				setSlaveID("12");               
               
				return true;
			case R.id.item13:
				setSlaveID("13");               
               
				return true;
			case R.id.item14:
				setSlaveID("14");               
               
				return true;
			case R.id.item15:
				setSlaveID("15");               
               
				return true;
				case R.id.item16:
					setSlaveID("16");               
	               
				return true;
			case R.id.item17:
				setSlaveID("17");               
               
				return true;
			case R.id.item18:
				setSlaveID("18");               
               
				return true;
			case R.id.item19:
				setSlaveID("19");               
               
				return true;
			case R.id.item20:
				setSlaveID("20");               
               
				return true;
				case R.id.item21:
					setSlaveID("21");               
	               
				return true;
			case R.id.item22:
				setSlaveID("22");               
               
				return true;
			case R.id.item23:
				setSlaveID("23");               
               
				return true;
			case R.id.item24:
				setSlaveID("24");               
               
				return true;
			case R.id.item25:
				setSlaveID("25");               
               
				return true;
				case R.id.item26:
					setSlaveID("26");               
	               
				return true;
			case R.id.item27:
				setSlaveID("27");               
               
				return true;
			case R.id.item28:
				setSlaveID("28");               
               
				return true;
			case R.id.item29:
				setSlaveID("29");               
               
				return true;
			case R.id.item30:
				setSlaveID("30");               
               
				return true;
				case R.id.item31:
					setSlaveID("31");               
	               
				return true;
			case R.id.item32:
				setSlaveID("32");               
               
				return true;
			case R.id.item33:
				setSlaveID("33");               
               
				return true;
			case R.id.item34:
				setSlaveID("34");               
               
				return true;
			case R.id.item35:
				setSlaveID("35");               
               
				return true;
				case R.id.item36:
					setSlaveID("36");               
	               
				return true;
			case R.id.item37:
				setSlaveID("37");               
               
				return true;
			case R.id.item38:
				setSlaveID("38");               
               
				return true;
			case R.id.item39:
				setSlaveID("39");               
               
				return true;
			case R.id.item40:
				setSlaveID("40");               
               
				return true;
			case R.id.item41:
				setSlaveID("41");               
               
				return true;
			case R.id.item42:
				setSlaveID("42");               
               
				return true;
			case R.id.item43:
				setSlaveID("43");               
               
				return true;
			case R.id.item44:
				setSlaveID("44");               
               
				return true;
			case R.id.item45:
				setSlaveID("45");               
               
				return true;
			case R.id.item46:
				setSlaveID("46");               
               
				return true;
			case R.id.item47:
				setSlaveID("47");               
               
				return true;
			case R.id.item48:
				setSlaveID("48");               
               
				return true;
			case R.id.item49:
				setSlaveID("49");               
               
				return true;
			case R.id.item50:
				setSlaveID("50");               
               
				return true;
		}
		return false;
	}
	
	/**
	 * Builds /sdcard/TSPDA/<name>Info and returns null unless its canonical path stays inside the
	 * base folder, or if canonicalising fails. For example, "../x" resolves to /sdcard/xInfo and
	 * is rejected. The separator added to the base path also rejects a sibling such as
	 * /sdcard/TSPDAx.
	 */
	private static File getRecordFile(String deviceName)
	{
		File base = new File("/sdcard/TSPDA/");
		File file = new File(base, deviceName + "Info");
		try
		{
			String basePath = base.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
			{
				return null;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return file;
	}

	/**
	 * Builds a six-byte Modbus function-6 (write single register) frame: the current address,
	 * 0x06, register 29 as high and low bytes, and the new ID as the value. For example,
	 * DEVICE_ADDR "1" and slaveID "5" give {1, 6, 0, 29, 0, 5}. The frame goes to the old address,
	 * and only then is DEVICE_ADDR switched to the new ID and the label updated. Byte.valueOf
	 * throws NumberFormatException for text that is not a number from -128 to 127.
	 */
	public void setSlaveID(String slaveID)
	{
			// Modbus write request: set register 29 to the new slave ID
			byte[] modbus = new byte[] { Byte.valueOf(DEVICE_ADDR), 0x06, 0, 29, 0, Byte.valueOf(slaveID) };
			// Every value here is at most 50, so each byte becomes one ASCII character in the
			// resulting String.
			String writeMessage = new String(modbus);
			Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
			i.putExtra("MESSAGE", "F71");
			i.putExtra("MODE", 1);
			i.putExtra("MODBUS", writeMessage);
			sendBroadcast(i);
			mOutStringBuffer.setLength(0);
			DEVICE_ADDR = slaveID;
			TextView devName = (TextView) findViewById(R.id.deviceName4);
			devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
		}
		
	

	/**
	 * listen to EditText and send the entered text when the editor action
	 * fires
	 */
	private TextView.OnEditorActionListener mWriteListener =
		new TextView.OnEditorActionListener()
			{
				// Sends only on the release of an Enter-style action (IME_NULL with ACTION_UP). It
				// returns true for every action, and unlike the send button it leaves the typed
				// text in place.
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)
					{
						String message = view.getText().toString();
						if (message.length() != 0)
						{
							Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
							i.putExtra("MESSAGE", message);
							i.putExtra("MODE", 1);
							sendBroadcast(i);
							mOutStringBuffer.setLength(0);
						}
					}
					return true;
				}
			};

	/**
	 * 
	 * Broadcast receiver for messages from the controller service
	 * 
	 */

	public class NotificationReceiver extends BroadcastReceiver
	{

		/**
		 * Dispatches on the four registered actions. Each branch reads its data from the intent
		 * extras and updates the labels, the message list or the record.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if (action.equals(INCOMING_MSG))
			{
				intent.getExtras().getString("STR");
				PreferenceManager.getDefaultSharedPreferences(DeviceMaintain.this).getBoolean(KEY_SHOW_RX_PREF, false);
				// COUNTER is the running count shown in the rx label.
				int num = intent.getExtras().getInt("COUNTER");

				mTitle = (TextView) findViewById(R.id.rxLabel);
				mTitle.setText("rx: " + num);
			}
			else if (action.equals(OUTGOING_MSG))
			{
				// Outgoing messages are echoed into the conversation list, and the tx label shows
				// their count.
				String displayMsg = intent.getExtras().getString("STR");
				mConversationArrayAdapter.add(displayMsg);

				int num = intent.getExtras().getInt("COUNTER");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);
			}
			else if (action.equals(ALERT_MSG))
			{
				String displayMsg = intent.getExtras().getString("STR");
				mConversationArrayAdapter.add(displayMsg);
				// A "has connected" alert derives the slave ID from the device name's trailing
				// digits, updates the label, and appends the stored record, or a template if none
				// exists.
				if(displayMsg.contains("has connected"))
				{
					DEVICE_ADDR = getSlaveID(DEVICE_NAME);
					TextView deviceName = (TextView) findViewById(R.id.deviceName4);
		               deviceName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
		               
          
					File data = getRecordFile(DEVICE_NAME);
					if (data != null && data.exists()) //判断文件是否存在
	
					{
						EditText record = (EditText) findViewById(R.id.editRecord);
						
						BufferedReader br;
						try
						{
							br = new BufferedReader(new FileReader(data));
	
							String line = null;
	
							try
							{
								line = br.readLine();
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
							}
	
							while (line != null)
							{
								try
								{
									record.append(line + "\n");
									line = br.readLine();
								}
								catch (IOException e)
								{
									e.printStackTrace();
									break;
								}
							}
							br.close();
	
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						new AlertDialog.Builder(DeviceMaintain.this).setTitle("").setMessage("尚無裝置保修紀錄").setNegativeButton("確定", null).show();
						EditText record = (EditText) findViewById(R.id.editRecord);
						record.setText("藍芽連線裝置名稱: " + DEVICE_NAME + "\n");
						record.append("Modbus ID: \n" + DEVICE_ADDR);
						record.append("(注意!Modbus ID若有變更設定，請在此紀錄)\n");
						record.append("安裝地點: " + "\n");
						Date date = new Date();

						String dateTime = new StringBuilder().append(date.getYear() + 1900).append("年").append(date.getMonth() + 1).append("月").append(date.getDate()).append("日").toString();
						record.append("保修日期: " + dateTime + "\n");
						record.append("保修紀錄: " + "\n");
					}
				}
				// A "disconnected" alert restores the offline marker, so load and save refuse
				// until the next connection.
				if(displayMsg.contains("disconnected"))
				{
					new AlertDialog.Builder(DeviceMaintain.this).setTitle("裝置離線：").setMessage(displayMsg).setNegativeButton("確定", null).show();
					TextView devName = (TextView) findViewById(R.id.deviceName4);
					devName.setText("裝置離線");
					DEVICE_NAME = "裝置離線";
				}
				
				// Display dialog to alert error messages
				if (intent.getExtras().getInt("COUNTER") > 0)
				{
					// Any alert whose COUNTER extra is above 0 is also shown in an error dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(DeviceMaintain.this);
					builder.setIcon(android.R.drawable.stat_notify_error).setTitle("Error").setMessage(displayMsg).setPositiveButton("OK",
						new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int button)
								{
								}
							}).create();
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			else if (action.equals("GET_SERIVICE_STATUS_EVENT"))
			{

				// The status reply carries byte counts for both labels. It is answered after
				// setupChat asks, so the counters survive a restart of the activity.
				int num = intent.getExtras().getInt("TX_BYTES");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);
				num = intent.getExtras().getInt("RX_BYTES");
				mTitle = (TextView) findViewById(R.id.rxLabel);
				mTitle.setText("rx: " + num);

				// Keeps the current flag when the reply has no MONITOR_STATUS extra.
				mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS", mMonitor);
				mTitle = (TextView) findViewById(R.id.title_right_text);

			}

		}
		
		/**
		 * Takes the slave ID from the last two characters of the name, or else from the last one;
		 * the result defaults to "2". For example, "JCC-003" gives "03", which is 3; "SCO-2" gives
		 * "-2", which the abs call turns into 2; "ABC7" fails on "C7" and falls back to "7". A
		 * name shorter than two characters returns "2" with no dialog.
		 */
		private String getSlaveID(String devName)
		{
			String slaveID = "2";
			int len = devName.length();
			
			// SCO-2 or JCC-003 ...
			if(len < 2)
				return slaveID;
			
			String lastStr = devName.substring(len - 2);
			
			try
			{
				int tempID = Integer.parseInt(lastStr);
				// JCC-003, or SCO-2, whose "-2" parses as -2
				if(tempID < 0)
					tempID = Math.abs(tempID);
				slaveID = String.valueOf(tempID);
			}
			catch(NumberFormatException e)
			{				
				// Second attempt, using only the last character. If that also fails, the user is
				// told the default of 2 is being used.
				String lastDigit = devName.substring(len - 1);
				
				try
				{
					int tempID = Integer.parseInt(lastDigit);
					
					slaveID = String.valueOf(tempID);
				}
				catch(NumberFormatException ne)
				{
					new AlertDialog.Builder(DeviceMaintain.this).setTitle("裝置編號辨識：").setMessage("無法辨識裝置編號，預設值為2").setNegativeButton("確定", null).show();
				}
				
			}
	
			return slaveID;
		}
	}

}
