/*
 * Builds short byte requests addressed to the slave number held in DEVICE_ADDR and hands them, as
 * broadcasts, to a BluetoothConnController service it starts. The activity never touches a socket
 * itself. Replies come back as broadcasts to the inner NotificationReceiver, which updates the
 * message list and tx/rx labels and tracks through isSD whether the device reported a card. On a
 * reply containing "nd", it reads /mnt/sdcard/TSPDA/download and splits it into one local file per
 * TXT line. An UpdateThread poll sends a card query every 30 seconds; setupChat or a "has
 * connected" alert starts it, and back, disconnect or destroy stop it, always by stopThread
 * followed by interrupt. The card buttons do nothing until a reply sets isSD, and the device name
 * and address live in static fields that go back to the caller in the result Intent.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DataDownload extends Activity 
{
	/**
	 * Scale factor that resizeUI computes from the screen size against the 800x1232 reference in
	 * DEFAULT_WIDTH and DEFAULT_HEIGHT; vWidth and vHeight keep the measured pixel counts.
	 */
	protected float changeSize = 0;
	protected float vWidth = 0;
	protected float vHeight = 0;
	protected static final int DEFAULT_WIDTH = 800;
	protected static final int DEFAULT_HEIGHT = 1232;
	  
	private static final String TAG = "BluetoothConn";
	private static final boolean D = false;

	/**
	 * Action names matched by the receiver filters in onCreate; INCOMING_MSG, OUTGOING_MSG and
	 * ALERT_MSG carry the text in the STR extra and a count in COUNTER.
	 */
	public static final String TEST_ACTION = "TEST_ACTION";
	public static final String OUTGOING_MSG= "OUTGOING_MSG";
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String TOAST = "toast";
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String ALERT_MSG = "ALERT_MSG";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";
	public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";
	public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_PREF_SETTING = 3;
	private static final int REQUEST_DISCONNECT_DEVICE = 4;
	private static final int REQUEST_ABOUT_INFO = 5;
	private static final int FILE_DIALOG_REQUEST = 7;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; it is not one of the request
	 * codes matched in onActivityResult.
	 */
	private static final int DIALOG_ABOUT_INFO = 6;
	private static String versionNo = "1.0.0";
	
	/**
	 * Static, so shared across instances; onCreate overwrites both from the launching Intent's
	 * extras, and both go back to the caller in the result bundle. DEVICE_ADDR must hold a decimal
	 * number from -128 to 127, because every request starts with Byte.valueOf(DEVICE_ADDR), which
	 * throws NumberFormatException otherwise.
	 */
	public static String DEVICE_NAME = "裝置離線";
	public static String DEVICE_ADDR = "1";
	
	/**
	 * Static so the writer opened for one TXT entry in FileDownload is still reachable on the next
	 * receiver call; FileDownload closes any open writer before opening another.
	 */
	private static File newFile = null;
	private static FileWriter writeFile = null;
	
	public static String allMsg = "";
	
	private TextView mTitle = null;
	private ListView mConversationView;
	private Button mSendButton;
	private ArrayAdapter<String> mConversationArrayAdapter;
	private BluetoothAdapter mBluetoothAdapter = null;
	private NotificationReceiver mNotiReceiver = null;
	/**
	 * Monitor toggle; flipped by the monitor menu item and overwritten from MONITOR_STATUS when
	 * the service status event arrives.
	 */
	private boolean mMonitor = false;
	/**
	 * Created in setupChat and recreated by each checkSD call; the send paths call setLength(0) on
	 * it, so they depend on setupChat having run first.
	 */
	private StringBuffer mOutStringBuffer = null;
	
	/**
	 * Root for all local files: FileDownload reads its listing from this folder and writes each
	 * listed file here, and FileRename renames within it.
	 */
	private String filePath = "/mnt/sdcard/TSPDA";
	private File baseDir = new File(filePath);
	/**
	 * Set while copying one listed file if any of its data lines contains "N"; cleared each time
	 * that file is closed, so it marks only the file being written.
	 */
	private boolean txtNG = false;
	
	/**
	 * Becomes true only when an incoming reply contains V0001001 and false on V0001000; every card
	 * button handler does nothing while it is false.
	 */
	private boolean isSD = false;
	/**
	 * Set only by the delete-all button; while it is true, any incoming reply containing "nd" ends
	 * onReceive before the listing is read or the message shown. The format, config and download
	 * buttons clear it.
	 */
	private boolean deleteFlag = false;
	
	
	/**
	 * Stops the poll first so checkSD stops broadcasting once the screen closes, then returns the
	 * current name and address so the caller sees any slave ID chosen here.
	 */
	@Override
	public void onBackPressed()
	{
		if (task != null) {
			task.stopThread();
			t.interrupt();
		}
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", DEVICE_NAME);
 	    bundle.putString("deviceAddr",DEVICE_ADDR);
 	    
	    //將Bundle物件assign給intent
	    i.putExtras(bundle);

	    //設定Activity回傳值
		setResult(RESULT_OK, i);
			
		finish();
	}
	
	/**
	 * Called from the poll thread every 30 seconds. Builds the six-byte query {address, 4, 0, 9,
	 * 0, 1} and sends it as the MODBUS extra of a SEND_MSG_FROM_BT_ACTION broadcast, with "SD
	 * Card" as MESSAGE and MODE 1. NotificationReceiver sets isSD from the reply. Always returns
	 * false.
	 */
	private boolean checkSD()
	{
		mOutStringBuffer = new StringBuffer("");
	    	
		mOutStringBuffer.setLength(0);  
	    	
		byte[] request = {Byte.valueOf(DEVICE_ADDR), 4, 0, 9, 0, 1};
	    	
	   	// 16-bit value over the six request bytes. ByteBuffer is big-endian by default, so
	   	// putShort stores the high byte at index 0: for 0x1A2B, hi is 0x1A and lo is 0x2B.
	   	short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
	   	ByteBuffer crcBuf = ByteBuffer.allocate(2);
	   	crcBuf.putShort(crc16);
	   	byte hi = crcBuf.get(0);
	   	byte lo = crcBuf.get(1);
	    	
		// The request travels as a String built with the platform default charset; the service
		// receives this string, not the byte array.
		String writeMessage = new String(request);

    	byte[] req = writeMessage.getBytes();
    	String displayMsg = ""; 
    	// Hex trace of the request: each byte goes through Integer.toHexString without padding, so
    	// {1, 4, 0, 9, 0, 1} becomes "140901", and the two checksum bytes are then appended as
    	// two-digit pairs. A negative byte would show as eight digits, for example ffffff80.
    	for (int i = 0 ; i < request.length ; i++) 
    	{
    		displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
    	}
    	
    	String checksumHi = String.format("%02x", hi);
    	String checksumLo = String.format("%02x", lo);
    	displayMsg = displayMsg.concat(checksumHi + checksumLo);

		String message = "SD Card";  
		
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", message);
		i.putExtra("MODE", 1);
		i.putExtra("MODBUS", writeMessage);
		sendBroadcast(i);
			
		// Reset out string buffer to zero
		mOutStringBuffer.setLength(0);
		
	  	return false;
	}

	/**
	 * Takes the smaller of the width and height ratios so that text scales by the tighter
	 * dimension. On a 1080x1920 screen the ratios are 1.35 and about 1.56, so changeSize is 1.35.
	 * Each listed view's current getTextSize() value is multiplied by it and passed to
	 * setTextSize(float).
	 */
	public void resizeUI(){
		 DisplayMetrics dm = new DisplayMetrics();
		 Display d = getWindowManager().getDefaultDisplay();
		 d.getMetrics(dm);
		 vWidth = dm.widthPixels;
		 vHeight = dm.heightPixels;
		 if ((vWidth / DEFAULT_WIDTH) < (vHeight / DEFAULT_HEIGHT)) {
			 changeSize = (vWidth / DEFAULT_WIDTH);
		 }else {
			 changeSize = (vHeight / DEFAULT_HEIGHT);
		 }
		
		TextView text_device = (TextView) findViewById(R.id.deviceName3);
		double newSize = text_device.getTextSize() * changeSize;
		text_device.setTextSize((float) newSize);
		
		TextView pageName = (TextView) findViewById(R.id.fileSelect);
		newSize = pageName.getTextSize() * changeSize;
		pageName.setTextSize((float) newSize);
		
		Button back = (Button) findViewById(R.id.back_button5);
		newSize = back.getTextSize() * changeSize;
		back.setTextSize((float) newSize);
		
		Button format = (Button) findViewById(R.id.format_button);
		newSize = format.getTextSize() * changeSize;
		format.setTextSize((float) newSize);
		
		Button delete = (Button) findViewById(R.id.delete_button);
		newSize = delete.getTextSize() * changeSize;
		delete.setTextSize((float) newSize);
		
		Button config = (Button) findViewById(R.id.config_button);
		newSize = config.getTextSize() * changeSize;
		config.setTextSize((float) newSize);	
		
		Button download = (Button) findViewById(R.id.download_button);
		newSize = download.getTextSize() * changeSize;
		download.setTextSize((float) newSize);			
	}
	
	/**
	 * Takes the name and address from the extras, registers one receiver for four actions and
	 * wires the buttons. The receiver is registered before the Bluetooth check, so it stays
	 * registered even when the screen finishes for lack of an adapter; onDestroy unregisters it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.download);
		    
		Bundle bundle = this.getIntent().getExtras();
		
		if (bundle != null) {
			DEVICE_NAME = bundle.getString("deviceName");
			DEVICE_ADDR = bundle.getString("deviceAddr");
			
			TextView devName = (TextView)findViewById(R.id.deviceName3);
			// A name containing 離線 is the value the disconnect alert sets, so no address suffix is
			// shown with it.
			if (DEVICE_NAME.contains("離線")) {
				devName.setText(DEVICE_NAME);
			} else {
				devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
			}
		}
		
	    // Set up the custom title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);    
        mTitle = (TextView) findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        
        // All four filters lead to the same NotificationReceiver, which branches on the action
        // string.
        IntentFilter mFilter01 = new IntentFilter(INCOMING_MSG);
        IntentFilter mFilter02 = new IntentFilter(OUTGOING_MSG);
        
		mNotiReceiver = new NotificationReceiver();
		registerReceiver(mNotiReceiver, mFilter01);
		registerReceiver(mNotiReceiver, mFilter02);
		registerReceiver(mNotiReceiver, new IntentFilter(ALERT_MSG));
		registerReceiver(mNotiReceiver, new IntentFilter("GET_SERIVICE_STATUS_EVENT"));
		
		// Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
        	
			Button back = (Button) findViewById(R.id.back_button5);
			back.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Same steps as onBackPressed: stop the poll, return the name and address,
					// finish.
					if (task != null) {
						task.stopThread();
						t.interrupt();
					}
					Intent i = new Intent();
					Bundle bundle = new Bundle();
	
					bundle.putString("deviceName", DEVICE_NAME);
			 	    bundle.putString("deviceAddr", DEVICE_ADDR);
			 	    
			 	    //將Bundle物件assign給intent
			 	    i.putExtras(bundle);
			 	  						
				    //設定Activity回傳值
						setResult(RESULT_OK, i);
					
					finish();									
				}
			});			
			
			Button formatSD = (Button) findViewById(R.id.format_button);
			formatSD.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Acts only after the device reported a card. Clears deleteFlag and the list,
					// then asks for confirmation. Only the positive button broadcasts the
					// {address, 6, 0, 32, 0, 1} request with label V0320001 and shows the wait
					// toast.
					if (isSD == true) {
						deleteFlag = false;
						ListView inList = (ListView) findViewById(R.id.in);	
						mConversationArrayAdapter.clear();
						inList.setAdapter(mConversationArrayAdapter);
						allMsg = "";
	 	    	
						byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 32, 0, 1};
	 	    	
						final short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
						ByteBuffer crcBuf = ByteBuffer.allocate(2);
						crcBuf.putShort(crc16);
						byte hi = crcBuf.get(0);
						byte lo = crcBuf.get(1);
	 	    	
						// Final because the dialog's click listener captures it and sends it
						// later, after the user confirms.
						final String writeMessage = new String(request);
	
						byte[] req = writeMessage.getBytes();
						String displayMsg = ""; 
						for (int i = 0 ; i < request.length ; i++) {
							displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
						}
	 	    	
						String checksumHi = String.format("%02x", hi);
						String checksumLo = String.format("%02x", lo);
						displayMsg = displayMsg.concat(checksumHi + checksumLo);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(DataDownload.this);
						builder.setIcon(android.R.drawable.ic_delete).
								setTitle("SD卡格式化").
	 		                    setMessage("SD卡格式化?").
								setPositiveButton("確定", new DialogInterface.OnClickListener() {
								
						        @Override
								public void onClick(DialogInterface dialog, int button) {
						        	String message = "V0320001";  
								
									Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
									i.putExtra("MESSAGE", message);
									i.putExtra("MODE", 1);
									i.putExtra("MODBUS", writeMessage);
									sendBroadcast(i);
								
								    // Reset out string buffer to zero
									mOutStringBuffer.setLength(0);
									// The toast lasts about 200 seconds and is cut short only by
									// the cancel scheduled inside toast; a later reply containing
									// "format" is not added to the list.
									toast(200000, "SD CARD 格式化，請稍候...");
								
						        }
					    	}).setNegativeButton("取消", null).create();
							builder.create().show();
					}
				}
			});
	    
			Button deleteAll = (Button) findViewById(R.id.delete_button);
			deleteAll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){  	
					// Sets deleteFlag before sending, so that while it stays set any incoming
					// reply containing "nd" is dropped instead of starting a listing read. The
					// request is {address, 6, 0, 34, 0, 1} with label V0340001, sent only after
					// confirmation.
					if (isSD == true) {
						deleteFlag = true;
	 	    	
						ListView inList = (ListView) findViewById(R.id.in);	
						mConversationArrayAdapter.clear();
						inList.setAdapter(mConversationArrayAdapter);
						allMsg = "";
	 	    	
						byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 34, 0, 1};
	 	    	
						final short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
						ByteBuffer crcBuf = ByteBuffer.allocate(2);
						crcBuf.putShort(crc16);
						byte hi = crcBuf.get(0);
						byte lo = crcBuf.get(1);
	 	    	
						final String writeMessage = new String(request);
	
						byte[] req = writeMessage.getBytes();
						String displayMsg = ""; 
						for (int i = 0 ; i < request.length ; i++) 
						{
							displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
						}
	 	    	
						String checksumHi = String.format("%02x", hi);
						String checksumLo = String.format("%02x", lo);
						displayMsg = displayMsg.concat(checksumHi + checksumLo);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(DataDownload.this);
						builder.setIcon(android.R.drawable.ic_delete).
								setTitle("刪除所有檔案").
	 		                    setMessage("刪除所有檔案?").
								setPositiveButton("確定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int button) {
        							String message = "V0340001";  
								
									Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
									i.putExtra("MESSAGE", message);
									i.putExtra("MODE", 1);
									i.putExtra("MODBUS", writeMessage);
									sendBroadcast(i);
								
								    // Reset out string buffer to zero
									mOutStringBuffer.setLength(0);
						        }
					    	}).setNegativeButton("取消", null).create();
							builder.create().show();
					}
				}
			});

			Button configFile = (Button) findViewById(R.id.config_button);
			configFile.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){    	
					// Sends {address, 6, 0, 30, 0, 1} with label V0300001 at once, with no
					// confirmation dialog. The message is a fixed eight-character label, so the
					// length check passes.
					if (isSD == true) {
						deleteFlag = false;
						
						byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 30, 0, 1};
	    	
						final short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
						ByteBuffer crcBuf = ByteBuffer.allocate(2);
						crcBuf.putShort(crc16);
						byte hi = crcBuf.get(0);
						byte lo = crcBuf.get(1);
	    	
						final String writeMessage = new String(request);

						byte[] req = writeMessage.getBytes();
						String displayMsg = ""; 
						for (int i = 0 ; i < request.length ; i++) 
						{
							displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
						}
	     	
						String checksumHi = String.format("%02x", hi);
						String checksumLo = String.format("%02x", lo);
						displayMsg = displayMsg.concat(checksumHi + checksumLo);
						
						String message = "V0300001";
					
						if (message.length() != 0)
						{
	
							ListView inList = (ListView) findViewById(R.id.in);	
							mConversationArrayAdapter.clear();
							inList.setAdapter(mConversationArrayAdapter);
							allMsg = "";
	    	    	
							Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
							i.putExtra("MESSAGE", message);
							i.putExtra("MODE", 1);
							i.putExtra("MODBUS", writeMessage);
							sendBroadcast(i);
	    	    	
							// Reset out string buffer to zero
							mOutStringBuffer.setLength(0);
						}
					}
				}
			});
   
			Button downloadData = (Button) findViewById(R.id.download_button);
			downloadData.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){  
					// Sends {address, 6, 0, 31, 0, 1} with label V0310001 right away, after
					// clearing the list. Because deleteFlag is cleared, a later reply containing
					// "nd" makes NotificationReceiver read the listing file.
					if (isSD == true) {  
						deleteFlag = false;
						byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 31, 0, 1};
	    	
						final short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
						ByteBuffer crcBuf = ByteBuffer.allocate(2);
						crcBuf.putShort(crc16);
						byte hi = crcBuf.get(0);
						byte lo = crcBuf.get(1);
	     	
						final String writeMessage = new String(request);
	
						byte[] req = writeMessage.getBytes();
						String displayMsg = ""; 
						for (int i = 0 ; i < request.length ; i++) 
						{
							displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
						}
	     	
						String checksumHi = String.format("%02x", hi);
						String checksumLo = String.format("%02x", lo);
						displayMsg = displayMsg.concat(checksumHi + checksumLo);		
	     	
						String message = "V0310001";  
						
						ListView inList = (ListView) findViewById(R.id.in);	
						mConversationArrayAdapter.clear();
						inList.setAdapter(mConversationArrayAdapter);
						allMsg = "";
					
						Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
						i.putExtra("MESSAGE", message);
						i.putExtra("MODE", 1);
						i.putExtra("MODBUS", writeMessage);
						sendBroadcast(i);
					
					    // Reset out string buffer to zero
						mOutStringBuffer.setLength(0);
					}
				}	
			});
			
			Button correctionDev = (Button) findViewById(R.id.correction_button);
			correctionDev.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Sends {address, 6, 0, 17, 0, 1} with label V0170001. Unlike the other card
					// buttons it leaves deleteFlag as it was, so after a delete-all, replies
					// containing "nd" stay suppressed until another card button clears it.
					if (isSD == true) {
						byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 17, 0, 1};
	    	
						final short crc16 = ModbusRTU.ModRTU_CRC(request, request.length);
						ByteBuffer crcBuf = ByteBuffer.allocate(2);
						crcBuf.putShort(crc16);
						byte hi = crcBuf.get(0);
						byte lo = crcBuf.get(1);
	    	
						final String writeMessage = new String(request);

						byte[] req = writeMessage.getBytes();
						String displayMsg = ""; 
						for (int i = 0 ; i < request.length ; i++) 
						{
							displayMsg = displayMsg.concat(Integer.toHexString(req[i])); 	  	
						}
	     	
						String checksumHi = String.format("%02x", hi);
						String checksumLo = String.format("%02x", lo);
						displayMsg = displayMsg.concat(checksumHi + checksumLo);
						
						String message = "V0170001";  
						
						ListView inList = (ListView) findViewById(R.id.in);	
						mConversationArrayAdapter.clear();
						inList.setAdapter(mConversationArrayAdapter);
						allMsg = "";
					
						Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
						i.putExtra("MESSAGE", message);
						i.putExtra("MODE", 1);
						i.putExtra("MODBUS", writeMessage);
						sendBroadcast(i);
					
					    // Reset out string buffer to zero
						mOutStringBuffer.setLength(0);
					}
				}	
			});		
        }	
	}
	

	
	/**
	 * Shows msg at 1.35 times normal size for roughly millisec. The loop creates and shows
	 * ceil(millisec / 2000) toasts in one pass, not on a timer: toast(10000, ...) makes five, and
	 * millisec of 0 or less makes none. Only the first pass posts a cancel, delayed by millisec.
	 * That cancel acts on whatever toasts[0] holds by then, which is the last toast created; the
	 * one-element array lets the Runnable see that later value. It needs a Looper thread because
	 * it creates a Handler.
	 */
	public void toast(final int millisec, final String msg)
	{
		SpannableStringBuilder biggerText = new SpannableStringBuilder(msg);
		biggerText.setSpan(new RelativeSizeSpan(1.35f), 0, msg.length(), 0);
		
		// Re-show the toast every 2 seconds and cancel it once millisec has passed
		Handler handler = null;
		final Toast[] toasts = new Toast[1];
		for(int i = 0; i < millisec; i+=2000) {
			toasts[0] = Toast.makeText(this, biggerText, Toast.LENGTH_SHORT);
			toasts[0].show();
			if (handler == null) {
				handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	toasts[0].cancel(); 
		            }
		        }, millisec);
			}
		}
	}
	
	
	/**
	 * Runs on every return to the foreground, so setupChat repeats each time while Bluetooth is
	 * on; when Bluetooth is off, setupChat waits for the REQUEST_ENABLE_BT result.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		} else {
			setupChat();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	/**
	 * Setup the data transfer
	 */
	private void setupChat() {
		
		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		// Each setupChat call gives the list a fresh adapter, so rows shown before the screen was
		// stopped are dropped.
		mConversationView = (ListView) findViewById(R.id.in);
		mConversationView.setAdapter(mConversationArrayAdapter);
		
		// Initialize the send button with a listener that for click events
		mSendButton = (Button) findViewById(R.id.send);
		// Broadcasts the typed text with MODE 1 and no MODBUS extra, then clears the field; empty
		// text sends nothing.
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view = (TextView) findViewById(R.id.editText);
				String message = view.getText().toString();
				if (message.length() != 0)
				{
					Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
					i.putExtra("MESSAGE", message);
					i.putExtra("MODE", 1);
					sendBroadcast(i);
					
					
					// Reset out string buffer to zero and clear the edit text field
					mOutStringBuffer.setLength(0);
					view.setText("");
				}
			}
		});
		
		// Start the BluetoothConnController service and ask for its status
		Intent startIntent = new Intent(DataDownload.this, BluetoothConnController.class);
		// Asks for the controller to run, then broadcasts a status request; the receiver fills the
		// tx and rx labels from the GET_SERIVICE_STATUS_EVENT it handles.
		startService(startIntent);
		
		Intent i = new Intent("GET_SERIVICE_STATUS_ACTION");
		sendBroadcast(i);
		 
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
		
        // The SD poll starts only when a device is named. Otherwise it starts on the "has
        // connected" alert. A poll left from an earlier start is stopped first.
        if (!DEVICE_NAME.contains("離線")) {
        	if (task != null) {
        		task.stopThread();
        		t.interrupt();
        	}
    		task = new UpdateThread();
    		t = new Thread(task);
    		t.start();
        }
		
	}

	
	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
        super.onStop();
    }
	
	/**
	 * Stops the poll and unregisters the receiver registered in onCreate; after this no reply
	 * updates this screen.
	 */
	@Override
	public void onDestroy() {
		  
		super.onDestroy();
		
		if (task != null) {
			task.stopThread();
			t.interrupt();
		}
		
		// Un-register broadcast listeners
        unregisterReceiver(mNotiReceiver);
	}
	  
	/**
	 * Requests 300 seconds of discoverability only when the adapter is not already connectable and
	 * discoverable.
	 */
	private void ensureDiscoverable() {
	    if (mBluetoothAdapter.getScanMode() !=
	        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
	        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
	        startActivity(discoverableIntent);
	    }
	}

	
	/**
	 * Handles the results of the activities started from this screen
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    // Each case acts only on RESULT_OK. REQUEST_ENABLE_BT alone also acts on other results, by
	    // finishing the screen when Bluetooth stays off.
	    switch (requestCode) {
	    case REQUEST_CONNECT_DEVICE:
	        // When DeviceListActivity returns with a device to connect
	        if (resultCode == Activity.RESULT_OK) {
	            // Get the device MAC address
	            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            // Get the BLuetoothDevice object
	            mBluetoothAdapter.getRemoteDevice(address);
	            
	            // The name is taken from the remote device, or is its address when it has none.
	            // The connect itself is requested by broadcasting the address.
	            BluetoothDevice dataDevice = mBluetoothAdapter.getRemoteDevice(address);
	            DEVICE_NAME = dataDevice.getName();
	            if (DEVICE_NAME == null)
	            	DEVICE_NAME = address;
	            
	            // The screen does not wait for the connect; a later ALERT_MSG containing "has
	            // connected" sets DEVICE_ADDR from the name and starts the poll.
	            Intent i = new Intent("CONNECT_REQUEST_ACTION");
	    		i.putExtra(DEVICE_ADDRESS, address);
	    		sendBroadcast(i);
	        }
	        break;
	        
	    case REQUEST_ENABLE_BT:
	        // When the request to enable Bluetooth returns
	        if (resultCode == Activity.RESULT_OK) {
	            // Bluetooth is now enabled, so set up a session
	            setupChat();
	        } else {
	            // User did not enable Bluetooth or an error occurred
	            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	            finish();
	        }
	        break;
	        
	    case REQUEST_PREF_SETTING:
	    	if (resultCode == Activity.RESULT_OK) {
	    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    		settings.getBoolean(KEY_ECHO_PREF, false);
	    	}
	    	break;
	    
	    case REQUEST_DISCONNECT_DEVICE:
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	    		String address = data.getExtras()
                        .getString(ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS);
	    		
	    		// The device label is cleared here at once, while DEVICE_NAME keeps its value
	    		// until a "disconnected" alert arrives.
	    		Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
	    		i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
	    		sendBroadcast(i);
	    		((TextView) findViewById(R.id.deviceName3)).setText("");
	    	}
	    	break;
	    case FILE_DIALOG_REQUEST:
	    	if (resultCode == Activity.RESULT_OK) 
	    	{
	    		// The path chosen in FileDialog is sent with MODE 2 and no MODBUS extra, unlike
	    		// the MODE 1 requests.
	    		String file = data.getExtras().getString("RESULT_PATH");
	    		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
				i.putExtra("MESSAGE", file);
				i.putExtra("MODE", 2);
				sendBroadcast(i);
	    	}
	    	break;
	    }
	    	
	}
		/**
		 * Builds the about dialog for DIALOG_ABOUT_INFO; any other id returns null.
		 */
		@Override
		protected Dialog onCreateDialog(int id) 
		{		
			
	        Dialog dialog;
	        
	        switch(id) 
	        {
	            case DIALOG_ABOUT_INFO:
	            	dialog = new AlertDialog.Builder(this).
	        					setIcon(R.drawable.ic_menu_help).
	        					setTitle(R.string.about_title).
	        					setMessage(R.string.about_content).
	        					setPositiveButton(R.string.about_dialog_ok, new DialogInterface.OnClickListener() {
	        					
	        						@Override
	        						public void onClick(DialogInterface dialog, int button) {}
	        					}).create();
	            	break;
	            default:
	                dialog = null;
	        }
        
	        return dialog;
	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// These four entries are hidden each time the menu is prepared, so they can't be picked
		// from this screen's menu.
		menu.findItem(R.id.scan).setVisible(false);
		menu.findItem(R.id.disconnect).setVisible(false);
		menu.findItem(R.id.settingMenu).setVisible(false);
		menu.findItem(R.id.deviceAddr).setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean status = super.onMenuOpened(featureId, menu);
		menu.findItem(R.id.monitor);
		
		return status;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){	
		// Each handled item returns true; unknown ids return false so the platform can handle
		// them. Items item2 to item50 pick the slave ID that matches their number.
		switch (item.getItemId()) {
		case R.id.scan:
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		
		case R.id.inquiry:
			Intent settingsIntent = new Intent(
					android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			// 開啟藍芽系統設定介面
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
			
		// Flips mMonitor and broadcasts the new value in MONITOR_STATUS.
		case R.id.monitor:
			if (!mMonitor) {
				mMonitor = true;
			} else {
				mMonitor = false;
			}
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
		// Slave ID selection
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
	 * Sends {current address, 6, 0, 29, 0, new ID} with label F71, then switches DEVICE_ADDR. The
	 * order matters: the request goes to the slave at the old address, and only later requests,
	 * including the next checkSD poll, use the new one. For setSlaveID("12") while DEVICE_ADDR is
	 * "2", the bytes are {2, 6, 0, 29, 0, 12}.
	 */
	public void setSlaveID(String slaveID) {
		byte[] request = {Byte.valueOf(DEVICE_ADDR), 6, 0, 29, 0, Byte.valueOf(slaveID)};
    	
		String writeMessage = new String(request);
		
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", "F71");
		i.putExtra("MODE", 1);
		i.putExtra("MODBUS", writeMessage);
		sendBroadcast(i);
			
		// Reset out string buffer to zero
		mOutStringBuffer.setLength(0);
		
		DEVICE_ADDR = slaveID;
		TextView devName = (TextView)findViewById(R.id.deviceName3);
		devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
	}
	
	/**
	 * Sends the field text on key-up of the return key; actionId is checked first, so event is
	 * read only when actionId is IME_NULL. Returns true for every action and, unlike the send
	 * button, leaves the field as it is.
	 */
	private TextView.OnEditorActionListener mWriteListener =
        new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                if (message.length() != 0)
    			{
    				Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
    				i.putExtra("MESSAGE", message);
    				i.putExtra("MODE", 1);
    				sendBroadcast(i);
    				
    				
    				// Reset out string buffer to zero
    				mOutStringBuffer.setLength(0);
    			}
            }
            return true;
        }
    };
    
    

	/**
	 * This class is broadcast receiver and implement 
	 * displaying data into right window
	 *
	 */
	public class NotificationReceiver extends BroadcastReceiver
	{	
		/**
		 * Runs on the main thread for each of the four registered actions. Each branch reads the
		 * STR extra, or the byte totals for the status event, and updates the list, the labels or
		 * the dialogs.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Holds the names of listed files that had a line containing "N"; it stays empty
			// unless FileDownload runs, and FileRename then splits "" into one empty name that
			// fileInBase rejects.
			String ngFile = "";
			
			if(action.equals(INCOMING_MSG))
			{
				String displayMsg = intent.getExtras().getString("STR");
				
				// The two card replies are checked before the content filters. On V0001001 the
				// text is blanked, but it still reaches the final branch: it holds no "nd",
				// FileRename("") changes nothing, and an empty row is added to the list.
				if (displayMsg.contains("V0001001")) {
					isSD = true;
					displayMsg = "";
				}
				
				// The result Intent is prepared but the screen is not finished; the text becomes
				// the no-card message, which passes through the same filters and is added to the
				// list.
				if (displayMsg.contains("V0001000")) {
					isSD = false;
					toast(10000, "裝置內無SD Card");
					Intent i = new Intent();
					Bundle bundle = new Bundle();

					bundle.putString("deviceName", DEVICE_NAME);
		 	    	bundle.putString("deviceAddr", DEVICE_ADDR);
		 	   
		 	    	//將Bundle物件assign給intent
		 	    	i.putExtras(bundle);
		 	   
		 	    	//設定Activity回傳值
			 		DataDownload.this.setResult(RESULT_OK, i);
					displayMsg = "裝置內無SD Card";
				}
				
				// The checks run in order and use contains, so a reply holding both "format" and
				// "delete" counts only as a format reply.
				if (displayMsg.contains("format")) {
					// Format replies are not shown
				}
				else if (displayMsg.contains("delete")) {
					new AlertDialog.Builder(DataDownload.this).setTitle("刪除所有檔案：").setMessage("刪除完成").setNegativeButton("確定", null).show();
				}
				else if (displayMsg.contains("config")) {
					new AlertDialog.Builder(DataDownload.this).setTitle("產生config檔：").setMessage("產生config檔完成").setNegativeButton("確定", null).show();
				}
				else {
				
					// Any reply containing "nd" triggers the listing read. With deleteFlag set,
					// onReceive returns here, so neither the row nor the rx label is updated. An
					// IOException from FileDownload, such as a missing listing file, is printed
					// and leaves ngFile empty.
					if (displayMsg.contains("nd")) {
						if (deleteFlag == false) {
							try {
								ngFile = FileDownload();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							return;
						}
					}
					// Runs for every reply in this branch, not only for listings; with an empty
					// ngFile it renames nothing.
					FileRename(ngFile);	
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DataDownload.this);
					settings.getBoolean(KEY_SHOW_RX_PREF, false);
				
					mConversationArrayAdapter.add(displayMsg);				
				
					int num = intent.getExtras().getInt("COUNTER");
					mTitle = (TextView) findViewById(R.id.rxLabel);
					mTitle.setText("rx: " + num);
				}
			}
			else if(action.equals(OUTGOING_MSG))
			{
				String displayMsg = intent.getExtras().getString("STR");
				// Echo of the sent text; COUNTER is shown as the running tx total.
				mConversationArrayAdapter.add(displayMsg);
				
				int num = intent.getExtras().getInt("COUNTER");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);
				
			}
			else if(action.equals(ALERT_MSG))
			{
				String displayMsg = intent.getExtras().getString("STR");
				mConversationArrayAdapter.add(displayMsg);
				// On connect, the slave ID is taken from the device name and the 30 s SD poll
				// starts, in place of any poll already running.
				if (displayMsg.contains("has connected"))
				{
					DEVICE_ADDR = getSlaveID(DEVICE_NAME);
					TextView deviceName = (TextView) findViewById(R.id.deviceName3);
					deviceName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
					
					if (task != null) {
						task.stopThread();
						t.interrupt();
					}
					task = new UpdateThread();
					t = new Thread(task);
					t.start();
				}
				
				// Resets DEVICE_NAME to the value onCreate checks for and stops the poll;
				// DEVICE_ADDR keeps the last slave ID.
				if (displayMsg.contains("disconnected"))
				{
					new AlertDialog.Builder(DataDownload.this).setTitle("裝置離線：").setMessage(displayMsg).setNegativeButton("確定", null).show();
					DEVICE_NAME = "裝置離線";
					TextView deviceName = (TextView) findViewById(R.id.deviceName3);
					deviceName.setText("裝置離線");
					
					if (task != null) {
						task.stopThread();
						t.interrupt();
					}
				}
				
				int num = intent.getExtras().getInt("COUNTER");
				
				// A positive COUNTER marks the alert as an error, shown in its own dialog on top
				// of any connect or disconnect dialog above.
				if (num > 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DataDownload.this);
					builder.setIcon(android.R.drawable.stat_notify_error).
							setTitle("Error").
 		                    setMessage(displayMsg).
							setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int button) {

							}
						}).create();
				
						builder.create().show();
				}
				
			}
			else if(action.equals("GET_SERIVICE_STATUS_EVENT"))
			{
				// The status answer carries byte totals in TX_BYTES and RX_BYTES, written to the
				// same labels the message counts use.
				int num = intent.getExtras().getInt("TX_BYTES");
				mTitle = (TextView) findViewById(R.id.txLabel);
				mTitle.setText("tx: " + num);
				
				num = intent.getExtras().getInt("RX_BYTES");
				mTitle = (TextView) findViewById(R.id.rxLabel);
				mTitle.setText("rx: " + num);
				
				// The service's monitor flag replaces the local one; when the extra is absent the
				// current value is kept.
				mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS", mMonitor);
				mTitle = (TextView) findViewById(R.id.title_right_text);
			}
		}
		
		/**
		 * Reads the slave ID from the last two characters of the device name, falling back to the
		 * last one. "Meter12" gives "12". "DevA7" fails on "A7" and gives "7". "Unit07" gives "7"
		 * because idToStr prints the parsed int. "X-5" gives "-5" because parseInt accepts a sign.
		 * Names shorter than two characters give "2", and names with no trailing digit give "2"
		 * after an alert.
		 */
		private String getSlaveID(String devName)
		{
			int len = devName.length();
			String lastStr;
			if (len < 2) {
				return "2";
			} else {
				lastStr = devName.substring(len-2);
				try {
					return idToStr(Integer.parseInt(lastStr));
				} catch (NumberFormatException e) {
					lastStr = devName.substring(len-1);
					try {
						return idToStr(Integer.parseInt(lastStr));
					} catch (NumberFormatException error) {
						new AlertDialog.Builder(DataDownload.this).setTitle("裝置編號辨識：").setMessage("無法辨識裝置編號，預設值為2").setNegativeButton("確定", null).show();
						return "2";
					}
				}

			}		
		}
		
		private String idToStr(int id) {
			return String.valueOf(id);
		}
		
		/**
		 * Reads the listing line by line. A line containing "TXT" starts a local file of that
		 * name, a line containing "nd" is skipped, and every other line is appended to the current
		 * file; reading stops at end of file or at a line containing "No". For the listing
		 * "A.TXT", "1,2", "3,N", "B.TXT", "4,5", "End", A.TXT gets two lines and is flagged, B.TXT
		 * gets one, and the result is "A.TXT ". It shows the names in a dialog, deletes the
		 * listing and returns the flagged names, separated by spaces.
		 */
		private String FileDownload() throws IOException
		{
			String ngFile = "";
			
			String fileName = null;
			
			File fin = new File("/mnt/sdcard/TSPDA/download");
			BufferedReader br = new BufferedReader(new FileReader(fin));	
	    	String filePath = "/mnt/sdcard/TSPDA";
	    	File baseDir = new File(filePath);
	    	if (!baseDir.isDirectory()) {
	    		baseDir.mkdir();
	    	}
	    		    
	    	String line = br.readLine();
		    	
	    	String fileItem = "";
		    	
	    	// An empty listing shows the no-data alert and returns "" without deleting the listing
	    	// file.
	    	if (line == null) {
			    br.readLine();
				new AlertDialog.Builder(DataDownload.this).setTitle("檔案下載：").setMessage("裝置內尚無資料").setNegativeButton("確定", null).show();
				
				br.close();
				return ngFile;
			}
			// Branch order matters: a "TXT" line is never written as data, and a line holding "nd"
			// is dropped even if it also holds "N".
			while (line != null && !line.contains("No"))
			{
			    if (line.contains("TXT")) 
			    {	
			    	// writeFile is static, so a writer left open by an earlier listing is also
			    	// closed here. txtNG is cleared after each close, so the flag covers one file
			    	// at a time; fileName still names the file just closed.
			    	if (writeFile != null) {
			    		writeFile.close();
			    		
			    		if(txtNG == true) {
			    			ngFile = ngFile.concat(fileName + " ");
			    			txtNG = false;
			    		}	
			    	}
			    	
			    	fileName = line;
			    	
			    	// When the line holds a space, its last character is dropped, e.g. "A.TXT "
			    	// becomes "A.TXT". fileItem and ngFile hold the names separated by spaces, so
			    	// split(" ") later yields one entry per name.
			    	if (fileName.indexOf(" ") != -1) {
			    		fileName = line.substring(0, line.length()-1);
			    	}
			    	fileItem = fileItem.concat(fileName + " ");
		    		
		    		// A name that resolves outside the base folder, such as "../x.TXT", gets no
		    		// writer, so its data lines are skipped until the next TXT line and it is
		    		// never flagged.
		    		newFile = fileInBase(baseDir, fileName);
		    		if (newFile != null) {
		    			try {
							writeFile = new FileWriter(newFile);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
		    		} else {
		    			writeFile = null;
		    		}
		    		
			    } else if(line.contains("nd")) {
			    	// End marker, nothing to write
			    }
			    else if (line != null && writeFile != null) {
			    		
			    		try {
			    			// Any "N" in a data line flags the whole current file for the N-
			    			// prefix in FileRename.
			    			if (line.contains("N")) { 
			    				txtNG = true;
			    			}
			    			writeFile.write(line + "\n");	
			    		} catch (IOException e1) {
							e1.printStackTrace();
						}
			    	}
		    	
			    	line = br.readLine();
			    }
				
			    br.close();
			    
			    // Closes the last file, which no later TXT line closed, and applies its flag the
			    // same way.
			    if (writeFile != null) {
			    	writeFile.close();
			    		
			    	if(txtNG == true) {
		    			ngFile = ngFile.concat(fileName + " ");
		    			txtNG = false;
		    		}	
			    }
			    
			    // fileItem is still the original "" literal when no TXT line was read, since
			    // concat runs only on TXT lines, so the identity comparison matches exactly that
			    // case.
			    if (fileItem == "") {
					new AlertDialog.Builder(DataDownload.this).setTitle("檔案列表：").setMessage("裝置內尚無資料").setNegativeButton("確定", null).show();
				}
			    else {
			    	// Each name ends with a space and split drops the trailing empty string, so
			    	// "A.TXT B.TXT " yields two list items.
			    	String[] saveItem = fileItem.split(" ");
			    	new AlertDialog.Builder(DataDownload.this).setTitle("檔案列表：").setItems(saveItem, null).setNegativeButton("確定", null).show();	
			    }
			    // After this delete, the next "nd" reply needs a new listing file; without one,
			    // FileReader throws and onReceive prints the error.
			    fin.delete();
			    
			    return ngFile;
		  }
		  
		/**
		 * Prefixes each flagged name with "N-" inside filePath, turning A.TXT into N-A.TXT. Both
		 * paths go through fileInBase, so a name resolving outside the folder, or the empty name
		 * from splitting "", is skipped. A false result from renameTo is ignored.
		 */
		private void FileRename(String ngFile)
		{
			String[] renameFile = ngFile.split(" ");
			
			File dir = new File(filePath);
			for(int i = 0; i < renameFile.length; i++) {
				File oldFile = fileInBase(dir, renameFile[i]);
				File newFile = fileInBase(dir, "N-" + renameFile[i]);
				
				if (oldFile != null && newFile != null) {
					oldFile.renameTo(newFile);
				}
			}
		}
		
		/**
		 * Returns the file only if its canonical path lies strictly inside dir. The separator
		 * appended to the base rejects siblings that share a prefix, such as /mnt/sdcard/TSPDA2/x,
		 * and also rejects the folder itself, which is where the empty name resolves. Any
		 * IOException while resolving gives null.
		 */
		private File fileInBase(File dir, String name)
		{
			File f = new File(dir, name);
			try {
				String base = dir.getCanonicalPath() + File.separator;
				return f.getCanonicalPath().startsWith(base) ? f : null;
			} catch (IOException e) {
				return null;
			}
		}

	}
	/**
	 * Calls checkSD and then sleeps 30 seconds, until stopThread clears isRunning. Callers call
	 * stopThread before interrupt: the interrupt ends the sleep early, the catch restores the
	 * interrupt status, and the loop then sees isRunning false and exits. If the thread were
	 * interrupted while isRunning was still true, every later sleep would throw at once and
	 * checkSD would run without a pause.
	 */
	public class UpdateThread implements Runnable {
		private boolean isRunning = true;
		
		public UpdateThread() {
		}
		
		@Override
		public void run() {
		    while (isRunning) { 
		    	checkSD();
				try {
		    		Thread.sleep(30000);
		    	} catch (InterruptedException e) {
		    		Thread.currentThread().interrupt();
		    	}
		    }
		}
		
		public void stopThread() {
			isRunning = false;
		}
	}
	/**
	 * The current poll and its thread; every start site stops any existing pair before replacing
	 * both, so the previous poll is told to stop before a new one starts.
	 */
	UpdateThread task = null;
	Thread t = null;
}
