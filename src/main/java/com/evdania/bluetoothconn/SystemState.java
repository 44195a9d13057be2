/*
 * Shows live relay readings and a temperature for one Modbus slave reached over Bluetooth, and
 * lets the user poll it, switch between 觸發值 and 立即值 views, and change serial and slave-ID
 * settings. Every request is a six-byte frame addressed by DEVICE_ADDR. It is packed into an
 * Intent with MESSAGE, MODE and MODBUS extras and broadcast as SEND_MSG_FROM_BT_ACTION to
 * BluetoothConnController, which setupChat starts. Replies come back as INCOMING_MSG broadcasts to
 * NotificationReceiver, which appends them to allMsg; at exactly 34 characters parseMessage splits
 * them into the lR..rT fields and redraws the table. Polling runs once from the update button or
 * repeatedly in an UpdateThread every threadTime ms, and every path that leaves or resets the page
 * stops that thread first.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity's fields are read and written by the UI callbacks, the broadcast receiver and the
 * UpdateThread worker alike. Most state lives in plain fields rather than in the views, so redraw
 * methods such as updateTable can repaint the table without any new reading.
 */
public class SystemState extends Activity {

    private static final boolean D = false;
    // Debugging
    private static final String TAG = "BluetoothConn";
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PREF_SETTING = 3;
    private static final int REQUEST_DISCONNECT_DEVICE = 4;
    private static final int REQUEST_ABOUT_INFO = 5;
    private static final int FILE_DIALOG_REQUEST = 7;
    private static final int LOADFILE_RESULT_CODE = 8;
    private static final int SAVEFILE_RESULT_CODE = 9;
    
    // Layout Views
    private TextView mTitle;
    private Button mSendButton;
    private Button mUpdateButton;
    private ListView mConversationView;
    
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    
    // BroadcastReceiver for BluetoothConnController events
    private NotificationReceiver mNotiReceiver;
    /**
     * Action strings used as IntentFilter actions. onCreate registers one receiver for
     * INCOMING_MSG, OUTGOING_MSG and ALERT_MSG, plus the literal GET_SERIVICE_STATUS_EVENT, and
     * onReceive compares actions against these same constants.
     */
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String TEST_ACTION = "TEST_ACTION";
    
    // Key names
    public static final String TOAST = "toast";
    /**
     * DEVICE_NAME and DEVICE_ADDR are static, so they outlive one activity instance and are shared
     * by every SystemState in the process. DEVICE_ADDR holds the slave ID as decimal text and
     * becomes byte 0 of every frame through Byte.valueOf, so it must parse within -128..127 or
     * each send throws NumberFormatException before broadcasting. A name containing 離線 marks the
     * offline state in onCreate and reloadPage.
     */
    public static String DEVICE_NAME = "裝置離線";
    public static String DEVICE_ADDR = "1";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";
    public static boolean CH_ADC = false;
    
    // Monitor mode of the connected device
    private boolean mMonitor = false;
    
    // Preference keys
    public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";
    public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
    
    // Context
    private Context mContext;
    
    /**
     * type picks which of the two value types the device reports and triggers a mode-switch write.
     * timeInterval picks the polling interval and converts it into threadTime.
     */
    private Spinner type;
    private Spinner timeInterval;
    
    // For adding Spinner values
    private ArrayAdapter<String> listAdapter;
    
    // Type to be selected
    private String[] typeList = {
        "觸發值",
        "立即值"
    };
   
    private static String versionNo = "1.0.0";
    
    
    // BluetoothAdapter instance
    private BluetoothAdapter mBluetoothAdapter = null;
    
    
    // Defined window default size in standard android mobile phone screen and text size
    protected static final int DEFAULT_WIDTH = 800;
    protected static final int DEFAULT_HEIGHT = 1232;
    protected static final int DEFAULT_TEXT_SIZE = 20;
    
    // Customized change ratio and change size
    protected float changeSize =0;
    
    
    // Determine autoUpdate time & time to be selected
    private String[] timeList = {"0.6", "0.7", "0.8", "0.9", "1.0", "2.0", "4.0", "8.0", "16.0", "32.0", "64.0"};
    /**
     * Current value type. It starts as 觸發值 and is overwritten from the type spinner, from the
     * toggle button's text and again at the start of every autoUpdate; autoUpdate and parseMessage
     * both branch on whether it contains 立即值.
     */
    private String typeSelected = "觸發值";
    private String timeSelected = "";
    /**
     * Sleep between polling rounds in milliseconds, computed as seconds × 1000, so "2.0" gives
     * 2000 and "0.6" gives 600. The 5000 start value holds only until the time spinner or the
     * timer dialog sets it.
     */
    private int threadTime = 5000;
    
    /**
     * Slices of the last 34-character reply: B1Msg and B2Msg hold the two 13-character blocks in
     * 立即值 mode, C4Msg and C6Msg hold them in 觸發值 mode, and A1Msg holds the final 8 characters that
     * carry the temperature digits.
     */
    private String B1Msg = "";
    private String B2Msg = "";
    private String C4Msg = "";
    private String C6Msg = "";
    private String A1Msg = "";
    /**
     * Last shown three-character readings, lX for the left side and rX for the right side, for
     * phases R, S and T. AlarmState compares against the literal "000" to pick its first-reading
     * branch, and updateTable repaints the cells straight from these fields.
     */
    private String lR = "000";
    private String lS = "000";
    private String lT = "000";
    private String rR = "000";
    private String rS = "000";
    private String rT = "000";
    
    private Boolean DISCONNECTED = false;
    // Dialog id
    private static final int DIALOG_ABOUT_INFO = 6;
    
    
    
    /**
     * Update thread
     */
    UpdateThread task = null;
    /**
     * task and t are always created together when the auto-update box is checked. Every stop path
     * runs autoUpdateChecked = false, task.stopThread(), then t.interrupt(), in that order, so the
     * loop finds isRunning false when the interrupt wakes it from sleep.
     */
    Thread t = null;
    
    
    
    /**
     * Stop auto update and return the device info to the caller
     */
    @Override
    public void onBackPressed() {
        // Polling is stopped before finishing so the worker does not keep calling autoUpdate for a
        // page that is gone. The current name and slave ID then go back to the caller as
        // deviceName and deviceAddr extras with RESULT_OK.
        if(task != null) {
            autoUpdateChecked = false; 
            task.stopThread();
            t.interrupt();
        }
        
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", DEVICE_NAME);
        bundle.putString("deviceAddr", DEVICE_ADDR);
        i.putExtras(bundle);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
    
    /**
     * Resize UI according to Display Metrics
     */
    public void resizeUI(){
        
        // The scale factor is the smaller of width/800 and height/1232, so the layout fits in both
        // directions. For a 1080×1920 screen that is min(1.35, 1.558) = 1.35, and every listed
        // text size and most button widths and heights are multiplied by it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float vWidth = dm.widthPixels;
        float vHeight = dm.heightPixels;
        if(vWidth/DEFAULT_WIDTH < vHeight/DEFAULT_HEIGHT){
            changeSize = vWidth/DEFAULT_WIDTH;
        }
        else{
            changeSize = vHeight/DEFAULT_HEIGHT;
        }
        
        // Setting sub title
        TextView text_device = (TextView) this.findViewById(R.id.deviceName1); 
        // Each size is read back from the view and multiplied in place, so the factor compounds if
        // resizeUI runs more than once on the same views.
        double newSize = text_device.getTextSize()*changeSize;
        text_device.setTextSize((float)newSize);
        
        // Setting page title
        TextView pageName = (TextView) this.findViewById(R.id.fileSelect);
        newSize = pageName.getTextSize()*changeSize;
        pageName.setTextSize((float)newSize);
        
        // Setting back button
        Button back = (Button) this.findViewById(R.id.back_button3);
        newSize = back.getTextSize()*changeSize;
        back.setTextSize((float)newSize); 
        
        // Setting temperature
        TextView temperature = (TextView) this.findViewById(R.id.temperature);
        newSize = temperature.getTextSize()*changeSize;
        temperature.setTextSize((float)newSize);
        
        // Setting subtitle of relay output
        TextView alertText = (TextView) this.findViewById(R.id.textView3);
        newSize = alertText.getTextSize()*changeSize;
        alertText.setTextSize((float)newSize);
        
        // Setting L_red Button
        Button LredR = (Button) this.findViewById(R.id.L_redButtonR);
        newSize = LredR.getTextSize()*changeSize;
        LredR.setTextSize((float)newSize);
        
        newSize = LredR.getWidth()*changeSize;
        LredR.setWidth((int)newSize);
        
        newSize = LredR.getHeight()*changeSize;
        LredR.setHeight((int)newSize);
        
        Button LredS = (Button) this.findViewById(R.id.L_redButtonS);
        newSize = LredS.getTextSize()*changeSize;
        LredS.setTextSize((float)newSize);
        
        newSize = LredS.getWidth()*changeSize;
        LredS.setWidth((int)newSize);
        
        newSize = LredS.getHeight()*changeSize;
        LredS.setHeight((int)newSize);
        
        Button LredT = (Button) this.findViewById(R.id.L_redButtonT);
        newSize = LredT.getTextSize()*changeSize;
        LredT.setTextSize((float)newSize);
        
        newSize = LredT.getWidth()*changeSize;
        LredT.setWidth((int)newSize);
        
        newSize = LredT.getHeight()*changeSize;
        LredT.setHeight((int)newSize);
        
        // Setting R_red Button
        Button RredR = (Button) this.findViewById(R.id.R_redButtonR);
        newSize = RredR.getTextSize()*changeSize;
        RredR.setTextSize((float)newSize);
        
        newSize = RredR.getWidth()*changeSize;
        RredR.setWidth((int)newSize);
        
        newSize = RredR.getHeight()*changeSize;
        RredR.setHeight((int)newSize);
        
        Button RredS = (Button) this.findViewById(R.id.R_redButtonS);
        newSize = RredS.getTextSize()*changeSize;
        RredS.setTextSize((float)newSize);
        
        newSize = RredS.getWidth()*changeSize;
        RredS.setWidth((int)newSize);
        
        newSize = RredS.getHeight()*changeSize;
        RredS.setHeight((int)newSize);
        
        Button RredT = (Button) this.findViewById(R.id.R_redButtonT);
        newSize = RredT.getTextSize()*changeSize;
        RredT.setTextSize((float)newSize);
        
        newSize = RredT.getWidth()*changeSize;
        RredT.setWidth((int)newSize);
        
        newSize = RredT.getHeight()*changeSize;
        RredT.setHeight((int)newSize);
        
        // Setting L_alarm Button
        
        Button LgreenR = (Button) this.findViewById(R.id.L_alarmButtonR);
        newSize = LgreenR.getTextSize()*changeSize;
        LgreenR.setTextSize((float)newSize);
        
        newSize = LgreenR.getWidth()*changeSize;
        LgreenR.setWidth((int)newSize);
        
        newSize = LgreenR.getHeight()*changeSize;
        LgreenR.setHeight((int)newSize);
        
        Button LgreenS = (Button) this.findViewById(R.id.L_alarmButtonS);
        newSize = LgreenS.getTextSize()*changeSize;
        LgreenS.setTextSize((float)newSize);
        
        newSize = LgreenS.getWidth()*changeSize;
        LgreenS.setWidth((int)newSize);
        
        newSize = LgreenS.getHeight()*changeSize;
        LgreenS.setHeight((int)newSize);
        
        Button LgreenT = (Button) this.findViewById(R.id.L_alarmButtonT);
        newSize = LgreenT.getTextSize()*changeSize;
        LgreenT.setTextSize((float)newSize);
        
        newSize = LgreenT.getWidth()*changeSize;
        
        
        LgreenT.setWidth(10);
        newSize = LgreenT.getHeight()*changeSize;
        
        
        LgreenT.setHeight(10);
        
        // Setting R_alarm Button
        
        Button RgreenR = (Button) this.findViewById(R.id.R_alarmButtonR);
        newSize = RgreenR.getTextSize()*changeSize;
        RgreenR.setTextSize((float)newSize);
        
        newSize = RgreenR.getWidth()*changeSize;
        RgreenR.setWidth((int)newSize);
        
        newSize = RgreenR.getHeight()*changeSize;
        RgreenR.setHeight((int)newSize);
        
        Button RgreenS = (Button) this.findViewById(R.id.R_alarmButtonS);
        newSize = RgreenS.getTextSize()*changeSize;
        RgreenS.setTextSize((float)newSize);
        
        newSize = RgreenS.getWidth()*changeSize;
        RgreenS.setWidth((int)newSize);
        
        newSize = RgreenS.getHeight()*changeSize;
        RgreenS.setHeight((int)newSize);
        
        Button RgreenT = (Button) this.findViewById(R.id.R_alarmButtonT);
        newSize = RgreenT.getTextSize()*changeSize;
        RgreenT.setTextSize((float)newSize);
        
        newSize = RgreenT.getWidth()*changeSize;
        
        RgreenT.setWidth(10);
        newSize = RgreenT.getHeight()*changeSize;
        
        
        RgreenT.setHeight(10);
        
        // Setting L/R text of relay output
        
        TextView leftText = (TextView) this.findViewById(R.id.leftTextView);
        newSize = leftText.getTextSize()*changeSize;
        leftText.setTextSize((float)newSize);
        
        TextView rightText = (TextView) this.findViewById(R.id.rightTextView);
        newSize = rightText.getTextSize()*changeSize;
        rightText.setTextSize((float)newSize);
        
        // Setting R,S,T of relay output
        
        TextView Rt = (TextView) this.findViewById(R.id.R);
        newSize = Rt.getTextSize()*changeSize;
        Rt.setTextSize((float)newSize);
        
        TextView St = (TextView) this.findViewById(R.id.S);
        newSize = St.getTextSize()*changeSize;
        St.setTextSize((float)newSize);
        
        TextView Tt = (TextView) this.findViewById(R.id.T);
        newSize = Tt.getTextSize()*changeSize;
        Tt.setTextSize((float)newSize);
        
        // Setting L text of relay output
        
        TextView leftTable = (TextView) this.findViewById(R.id.leftTable);
        newSize = leftTable.getTextSize()*changeSize;
        leftTable.setTextSize((float)newSize);
        
        TextView lR = (TextView) this.findViewById(R.id.L_textViewR);
        newSize = lR.getTextSize()*changeSize;
        lR.setTextSize((float)newSize);
        
        TextView lS = (TextView) this.findViewById(R.id.L_textViewS);
        newSize = lS.getTextSize()*changeSize;
        lS.setTextSize((float)newSize);
        
        TextView lT = (TextView) this.findViewById(R.id.L_textViewT);
        newSize = lT.getTextSize()*changeSize;
        lT.setTextSize((float)newSize);
        
        // Setting R text of relay output
        TextView rightTable = (TextView) this.findViewById(R.id.rightTable);
        newSize = rightTable.getTextSize()*changeSize;
        rightTable.setTextSize((float)newSize);
        
        TextView rR = (TextView) this.findViewById(R.id.R_textViewR);
        newSize = rR.getTextSize()*changeSize;
        rR.setTextSize((float)newSize);
        
        TextView rS = (TextView) this.findViewById(R.id.R_textViewS);
        newSize = rS.getTextSize()*changeSize;
        rS.setTextSize((float)newSize);
        
        TextView rT = (TextView) this.findViewById(R.id.R_textViewT);
        newSize = rT.getTextSize()*changeSize;
        rT.setTextSize((float)newSize);
        
        // Setting 自動更新時間 text
        TextView setTime = (TextView) this.findViewById(R.id.setAutoTime);
        newSize = setTime.getTextSize()*changeSize;
        setTime.setTextSize((float)newSize);

        // Setting 秒 text
        TextView sec = (TextView) this.findViewById(R.id.sec); 
        newSize = sec.getTextSize()*changeSize;
        sec.setTextSize((float)newSize);
        
        // Setting autoUpdate checkbox
        CheckBox autoUpdate = (CheckBox) this.findViewById(R.id.autoUpdate);
        newSize = autoUpdate.getTextSize()*changeSize;
        autoUpdate.setTextSize((float)newSize);
        
        // Setting update button
        Button update = (Button) this.findViewById(R.id.update);
        newSize = update.getTextSize()*changeSize;
        update.setTextSize((float)newSize);
        
        // Setting reset button
        Button reset = (Button) this.findViewById(R.id.reset);
        newSize = reset.getTextSize()*changeSize;
        reset.setTextSize((float)newSize);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable window feature bars
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        
        // requestWindowFeature just above has to run before setContentView, which the framework
        // requires for window features. The custom title layout is attached later by setFeatureInt
        // once the content exists.
        setContentView(R.layout.system_state);
        
        // Get intent Bundle
        Bundle bundle = getIntent().getExtras();
        // The launching activity passes deviceName and deviceAddr. Without extras, the static
        // defaults or values left by an earlier instance stay in effect. A name containing 離線 is
        // shown bare; any other is shown as name: @id, e.g. "Meter07" with address "7" shows
        // "Meter07: @7".
        if(bundle != null) {
            DEVICE_NAME = bundle.getString("deviceName");
            DEVICE_ADDR = bundle.getString("deviceAddr");
            
            TextView devName = (TextView) findViewById(R.id.deviceName1);
            if(DEVICE_NAME.contains("離線")) {
                devName.setText(DEVICE_NAME);
            } else {
                devName.setText(DEVICE_NAME+": @"+DEVICE_ADDR);
            }
            
        }
        
        // Set up custom title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        mTitle = (TextView) findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        
        // Register for broadcast
        IntentFilter mFilter01 = new IntentFilter(INCOMING_MSG);
        // One receiver instance is registered under four separate filters. onDestroy unregisters
        // it once, which removes all four registrations. Registration happens before the Bluetooth
        // check, so even the early finish below leaves a receiver that onDestroy removes.
        IntentFilter mFilter02 = new IntentFilter(OUTGOING_MSG);
        mNotiReceiver = new NotificationReceiver();
        registerReceiver(mNotiReceiver, mFilter01);
        registerReceiver(mNotiReceiver, mFilter02);
        // Register for broadcast on BluetoothConnController status
        IntentFilter alertFilter = new IntentFilter(ALERT_MSG);
        registerReceiver(mNotiReceiver, alertFilter);
        IntentFilter statusFilter = new IntentFilter("GET_SERIVICE_STATUS_EVENT");
        registerReceiver(mNotiReceiver, statusFilter);
  
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // With no adapter the activity closes at once, and the return skips all listener and
            // spinner setup below.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else{
            // Update button
            mUpdateButton = (Button) findViewById(R.id.update);
            // Runs one polling round directly on the UI thread, the same work UpdateThread repeats
            // on its worker.
            mUpdateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    autoUpdate();
                }
            });
            
            mContext = getApplicationContext();
            
            /**
             * 
             * Spinner Control
             * 
             */
            
            type = (Spinner) findViewById(R.id.type_spinner);
            
            // This adapter is replaced by typeItems at the end of onCreate, which installs the
            // same two entries with the stock spinner layouts. setSelection(0, true) starts on
            // 觸發值.
            listAdapter=new ArrayAdapter<String>(SystemState.this, R.layout.spinner, typeList);
            type.setAdapter(listAdapter);
            type.setSelection(0, true);
            
            // Spinner listeners
            
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                // Choosing a type writes value 1 to register 1 (立即值) or register 2 (觸發值) using
                // function code 6, the Modbus single-register write. The 立即值 path also resets all
                // twelve relay buttons to their phase letters. Each path then blocks the UI thread
                // for 500 ms before allMsg is cleared and the table is redrawn from the stored
                // readings.
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    typeSelected=typeList[position];
                    type.setSelection(position,true);
                    
                    if(typeSelected=="立即值"){
                        
                        Button lR_alarm = (Button) findViewById(R.id.L_alarmButtonR);
                        lR_alarm.setText("R");
                        Button Red_lR = (Button) findViewById(R.id.L_redButtonR);
                        Red_lR.setText("R");
                        
                        Button lS_alarm = (Button) findViewById(R.id.L_alarmButtonS);
                        lS_alarm.setText("S");
                        Button Red_lS = (Button) findViewById(R.id.L_redButtonS);
                        Red_lS.setText("S");
                        
                        Button lT_alarm = (Button) findViewById(R.id.L_alarmButtonT);
                        lT_alarm.setText("T");
                        Button Red_lT = (Button) findViewById(R.id.L_redButtonT);
                        Red_lT.setText("T");
                        
                        Button rR_alarm = (Button) findViewById(R.id.R_alarmButtonR);
                        rR_alarm.setText("R");
                        Button Red_rR = (Button) findViewById(R.id.R_redButtonR);
                        Red_rR.setText("R");
                        
                        Button rS_alarm = (Button) findViewById(R.id.R_alarmButtonS);
                        rS_alarm.setText("S");
                        Button Red_rS = (Button) findViewById(R.id.R_redButtonS);
                        Red_rS.setText("S");
                        
                        Button rT_alarm = (Button) findViewById(R.id.R_alarmButtonT);
                        rT_alarm.setText("T");
                        Button Red_rT = (Button) findViewById(R.id.R_redButtonT);
                        Red_rT.setText("T");
                        
                        // Frame layout: slave ID, function code, two-byte register number,
                        // two-byte value, high byte first as in Modbus. Here that is {DEVICE_ADDR,
                        // 6, 0, 1, 0, 1}. MODE 1 is used for every frame on this page; MODE 2
                        // appears only for the file path in onActivityResult.
                        String message = "V0011000";
                        byte[] request = new byte[6];
                        // Byte.valueOf parses DEVICE_ADDR as decimal; a non-numeric ID, or one
                        // outside -128..127, throws here before anything is broadcast.
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 1;
                        request[4] = 0;
                        request[5] = 1;
                        String writeMessage = new String(request);
                        
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", message);
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        // sendBroadcast returns at once, and any reply arrives later as
                        // INCOMING_MSG. The buffer cleared next is created only in setupChat, so
                        // this path relies on onStart having run setupChat with Bluetooth enabled.
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        
                        // This sleep runs on the UI thread, so the screen stays frozen for the 500
                        // ms.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    if(typeSelected=="觸發值"){ 
                        String message = "V0031000";
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 2;
                        request[4] = 0;
                        request[5] = 1;
                        String writeMessage = new String(request);
                        
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", message);
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing allMsg drops any half-collected reply so the next 34 characters
                    // start fresh. updateTable then repaints the six cells from lR..rT without
                    // waiting for a new reading.
                    allMsg="";                                                               
                    updateTable();
                }
                
                public void onNothingSelected(AdapterView<?> view) {
                    
                    
                }
                
                
                // Copies the six stored readings into the table cells; the toggle listener below
                // keeps an identical copy for its own use.
                public void updateTable() {
                    
                    TextView lR_TextView = (TextView) findViewById(R.id.L_textViewR);
                    lR_TextView.setText(lR);
                    TextView lS_TextView = (TextView) findViewById(R.id.L_textViewS);
                    lS_TextView.setText(lS);
                    TextView lT_TextView = (TextView) findViewById(R.id.L_textViewT);
                    lT_TextView.setText(lT);
                    
                    TextView rR_TextView = (TextView) findViewById(R.id.R_textViewR);
                    rR_TextView.setText(rR);
                    TextView rS_TextView = (TextView) findViewById(R.id.R_textViewS);
                    rS_TextView.setText(rS);
                    TextView rT_TextView = (TextView) findViewById(R.id.R_textViewT);
                    rT_TextView.setText(rT);
                    
                }
                
            });
            
            // check autoUpdate checkBox and implement listener and build in thread
            
            CheckBox autoUpdate = (CheckBox) findViewById(R.id.autoUpdate);
            autoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {   
                // Listener
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Each check starts a fresh UpdateThread on a new Thread, and unchecking stops
                    // the current one. autoUpdateChecked mirrors the box state.
                    if(isChecked)
                    {
                        autoUpdateChecked = true;
                        
                        task = new UpdateThread();
                        t = new Thread(task);
                        t.start();
                        
                    }
                    else
                    {
                        autoUpdateChecked = false;
                        task.stopThread();
                        t.interrupt();
                    }
                }
                
                // Offers eight interval choices and writes the pick into timeSelected and both
                // labels; picking 4.0 shows 自動更新時間 4.0 sec. Unlike the timer button's dialog, it
                // leaves threadTime as it was.
                private void intervalSetting() {
                    List<String> timer = new ArrayList<String>();
                    timer.add("0.9");
                    timer.add("1.0");
                    timer.add("2.0");
                    timer.add("4.0");
                    timer.add("8.0");
                    timer.add("16.0");
                    timer.add("32.0");
                    timer.add("64.0");
                    
                    new AlertDialog.Builder(SystemState.this).setItems(timer.toArray(new String[timer.size()]), new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int which) {
                            final String name = timer.get(which);
                            timeSelected = name;
                            
                            TextView timerText = (TextView) findViewById(R.id.setAutoTime); 
                            timerText.setText("自動更新時間 "+ name +" sec");
                            CheckBox autoUpdate = (CheckBox) findViewById(R.id.autoUpdate);
                            autoUpdate.setText("自動更新時間 "+ name +" sec");
                        }
                    }).show();
                    
                }
            });
            
            timeInterval = (Spinner) findViewById(R.id.time_spinner);
            
            listAdapter=new ArrayAdapter<String>(this, R.layout.spinner, timeList);
            listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeInterval.setAdapter(listAdapter);
            // Index 5 of timeList is "2.0", so the time spinner opens on two seconds.
            timeInterval.setSelection(5, true);
            
            timeInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    timeSelected=timeList[position];
                    // Seconds to milliseconds: "0.9" becomes 900 and "64.0" becomes 64000. A
                    // running UpdateThread reads threadTime afresh before every sleep, so a new
                    // choice applies from the next wait.
                    threadTime = (int)(Float.parseFloat(timeSelected)*1000);
                    timeInterval.setSelection(position,true);
                }
                
                public void onNothingSelected(AdapterView<?> view) {
                    
                }
            });
            
            
            // Add back button function
            Button back = (Button) findViewById(R.id.back_button3);
            // onClicked listener
            back.setOnClickListener(new View.OnClickListener() {
                // Same exit as onBackPressed, plus clearing allMsg so a half-collected reply is
                // not left behind.
                public void onClick(View v) {
                    if(task != null) {
                        autoUpdateChecked = false; 
                        task.stopThread();
                        t.interrupt();
                    }
                    allMsg="";
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceName", DEVICE_NAME);
                    bundle.putString("deviceAddr", DEVICE_ADDR);
                    i.putExtras(bundle);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
            
            // Add reset button function
            Button reset = (Button) findViewById(R.id.reset);
            reset.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    // Writes value 1 to register 16 with function code 6 and sends the text
                    // V0160001 with it. No reply handling is specific to this write, so any answer
                    // simply lands in allMsg.
                    byte[] request = new byte[6];
                    request[0] = Byte.valueOf(DEVICE_ADDR);
                    request[1] = 6;
                    request[2] = 0;
                    request[3] = 16;
                    request[4] = 0;
                    request[5] = 1;
                    String writeMessage = new String(request);
                    String message = "V0160001";
                    Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                    i.putExtra("MESSAGE", message);
                    i.putExtra("MODE", 1);
                    i.putExtra("MODBUS", writeMessage);
                    sendBroadcast(i);
                    // Reset out string buffer to zero
                    mOutStringBuffer.setLength(0);
                }
            });
            
            // Add timer button function
            Button setTimer = (Button) findViewById(R.id.timerBtn);
            setTimer.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // Offers a shorter list than timeList, starting at 0.9 s, so 0.6–0.8 can only
                    // be chosen from the spinner.
                    List<String> timer = new ArrayList<String>();
                    timer.add("0.9");
                    timer.add("1.0");
                    timer.add("2.0");
                    timer.add("4.0");
                    timer.add("8.0");
                    timer.add("16.0");
                    timer.add("32.0");
                    timer.add("64.0");
                    new AlertDialog.Builder(SystemState.this).setItems(timer.toArray(new String[timer.size()]), new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int which) {
                            final String name = timer.get(which);
                            timeSelected = name;
                            // Unlike intervalSetting, this also sets threadTime; choosing 8.0
                            // gives 8000 ms. A running worker picks it up after its current sleep
                            // ends.
                            threadTime = (int)(Float.parseFloat(timeSelected)*1000);
                            
                            TextView timerText = (TextView) findViewById(R.id.setAutoTime); 
                            timerText.setText("自動更新時間 "+ name +" sec");
                            
                            CheckBox autoUpdate = (CheckBox) findViewById(R.id.autoUpdate);
                            autoUpdate.setText("自動更新時間 "+ name +" sec");
                        }
                    }).show();
                    
                }
            });
            
            // Add toggle button function to switch between trigger and instant values
            final ToggleButton toggleValue = (ToggleButton) findViewById(R.id.toggleButton1);
            toggleValue.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    
                    // Reads the toggle's current label into typeSelected and tests with contains,
                    // so the label may carry text beyond the value-type word. It then sends the
                    // same two mode writes as the type spinner, including the 500 ms UI-thread
                    // pause.
                    typeSelected = toggleValue.getText().toString();
                    
                    if(typeSelected.contains("立即值")){
                        
                        Button lR_alarm = (Button) findViewById(R.id.L_alarmButtonR);
                        lR_alarm.setText("R");
                        Button Red_lR = (Button) findViewById(R.id.L_redButtonR);
                        Red_lR.setText("R");
                        
                        Button lS_alarm = (Button) findViewById(R.id.L_alarmButtonS);
                        lS_alarm.setText("S");
                        Button Red_lS = (Button) findViewById(R.id.L_redButtonS);
                        Red_lS.setText("S");
                        
                        Button lT_alarm = (Button) findViewById(R.id.L_alarmButtonT);
                        lT_alarm.setText("T");
                        Button Red_lT = (Button) findViewById(R.id.L_redButtonT);
                        Red_lT.setText("T");
                        
                        Button rR_alarm = (Button) findViewById(R.id.R_alarmButtonR);
                        rR_alarm.setText("R");
                        Button Red_rR = (Button) findViewById(R.id.R_redButtonR);
                        Red_rR.setText("R");
                        
                        Button rS_alarm = (Button) findViewById(R.id.R_alarmButtonS);
                        rS_alarm.setText("S");
                        Button Red_rS = (Button) findViewById(R.id.R_redButtonS);
                        Red_rS.setText("S");
                        
                        Button rT_alarm = (Button) findViewById(R.id.R_alarmButtonT);
                        rT_alarm.setText("T");
                        Button Red_rT = (Button) findViewById(R.id.R_redButtonT);
                        Red_rT.setText("T");
                        
                        String message = "V0011000";
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 1;
                        request[4] = 0;
                        request[5] = 1;
                        String writeMessage = new String(request);
                        
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", message);
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    if(typeSelected.contains("觸發值")){
                        String message = "V0031000";
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 2;
                        request[4] = 0;
                        request[5] = 1;
                        String writeMessage = new String(request);
                        
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", message);
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // As in the spinner listener, clearing allMsg discards any partial reply
                    // collected under the old mode before the cells are repainted.
                    allMsg="";                                                              
                    updateTable();
                    
                }
                
                public void updateTable() {
                    
                    TextView lR_TextView = (TextView) findViewById(R.id.L_textViewR);
                    lR_TextView.setText(lR);
                    TextView lS_TextView = (TextView) findViewById(R.id.L_textViewS);
                    lS_TextView.setText(lS);
                    TextView lT_TextView = (TextView) findViewById(R.id.L_textViewT);
                    lT_TextView.setText(lT);
                    
                    TextView rR_TextView = (TextView) findViewById(R.id.R_textViewR);
                    rR_TextView.setText(rR);
                    TextView rS_TextView = (TextView) findViewById(R.id.R_textViewS);
                    rS_TextView.setText(rS);
                    TextView rT_TextView = (TextView) findViewById(R.id.R_textViewT);
                    rT_TextView.setText(rT);
                    
                }
                
                
            });
            
            
            // Fill the type spinner
            typeItems();
            
            
        }
    }
    
    // Get the values from typeList and set them into the spinner
    private void typeItems() {
        // spinner's object
        Spinner typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        
        // Copies typeList into a list and installs it with stock spinner layouts, replacing the
        // adapter set earlier in onCreate. The selection listener is attached to the spinner, not
        // the adapter, so it stays in effect.
        List<String> allTypes = new ArrayList<String>();
        for(int i=0;i<typeList.length;i++){
            allTypes.add(typeList[i]);
        }
        
        // Spinner drop down elements
        ArrayAdapter<String> arrayTypes = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                allTypes
                );
        
        // Drop down layout style - list view with radio button
        arrayTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        typeSpinner.setAdapter(arrayTypes);   
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if(mBluetoothAdapter != null) {
            // onStart runs on every return to the page, so with Bluetooth on setupChat runs again.
            // That recreates the conversation adapter, dropping its old lines, and re-sends the
            // status request. With Bluetooth off, the result of the enable dialog is handled under
            // REQUEST_ENABLE_BT.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                // Otherwise, setup the session
            } else {
                setupChat();
            }
        }
        
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }
    
    /**
     * Set up the UI and background components for chat session.
     */
    private void setupChat() { 

        // Save the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        // The conversation adapter is created here, so NotificationReceiver's add calls need
        // setupChat to have run before messages arrive.
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);
        
        // Start services for broadcasting
        Intent startIntent = new Intent(this, BluetoothConnController.class);
        // startService on an already running service only delivers another start command and does
        // not create a second instance.
        startService(startIntent);
        
        
        //Get latest status of BluetoothConnController
        Intent i = new Intent("GET_SERIVICE_STATUS_ACTION");
        // onReceive handles the matching GET_SERIVICE_STATUS_EVENT by copying its tx and rx counts
        // into the labels and its monitor flag into mMonitor.
        sendBroadcast(i);
        
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
        
    }
    /**
     * Mirrors the auto-update checkbox, and every stop path clears it.
     */
    private Boolean autoUpdateChecked = false;
    /**
     * Reply text collected across INCOMING_MSG broadcasts. It is cleared at the start of each
     * polling round, after a successful parse and on mode changes.
     */
    public String allMsg = "";
    
    /**
     * Calls autoUpdate and then sleeps threadTime ms, repeating until stopThread clears isRunning.
     * autoUpdate therefore runs on this worker thread, not on the UI thread.
     */
    public class UpdateThread implements Runnable{
        private boolean isRunning = true;
        
        public void run() 
        {
            while(isRunning)
            {
                autoUpdate();
                // An interrupt cuts the sleep short and the interrupt flag is restored. Because
                // callers clear isRunning before interrupting, the loop then ends; were isRunning
                // still true, every later sleep would throw at once while the restored flag stays
                // set.
                try { 
                    Thread.sleep(threadTime); 
                } catch (InterruptedException e) {
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                } 
            }
        }
        
        public void stopThread()
        {
            isRunning = false;
        }
    }
    
    /**
     * One polling round sends three read requests with function code 4, back to back, without
     * waiting for replies. The first depends on the toggle text: 立即值 reads 12 registers from 43,
     * otherwise 8 registers from 21. Then come 1 register at 0 and 2 registers at 25. parseMessage
     * expects the replies to total exactly 34 characters in allMsg.
     */
    public void autoUpdate(){
        // Clearing first drops any partial or overlong reply from the previous round, so a buffer
        // that skipped past 34 characters blocks parsing for at most one round.
        allMsg="";
        final ToggleButton toggleValue = (ToggleButton) findViewById(R.id.toggleButton1);
        // The toggle's label, not the spinner, decides the first request, and it overwrites
        // typeSelected on each round.
        typeSelected = toggleValue.getText().toString();
        
        String message = "";    
        byte[] request;
        if(typeSelected.contains("立即值")){
            message = "V0011000";
            // Build Modbus read request
            request = new byte[6];
            // Same layout as the write frames: slave ID, function code, start register high and
            // low, register count high and low.
            request[0] = Byte.valueOf(DEVICE_ADDR);
            request[1] = 4;
            request[2] = 0;
            request[3] = 43;
            request[4] = 0;
            request[5] = 12;
            
            short crc16 = 0x00;
            // ModbusRTU.ModRTU_CRC is given the six request bytes. putShort writes in ByteBuffer's
            // default big-endian order, so index 0 holds the high byte and index 1 the low byte.
            crc16 = ModbusRTU.ModRTU_CRC(request,request.length);
            
            ByteBuffer crcBuf = java.nio.ByteBuffer.allocate(2);
            crcBuf.putShort(crc16);
            
            // Get High / Low byte
            byte hi = crcBuf.get(0);
            byte lo = crcBuf.get(1);
            
            String writeMessage = new String(request);
            byte[] req = writeMessage.getBytes();
            
            String displayMsg = "";
            
            // Hex text without padding: for slave 1 the frame {1, 4, 0, 43, 0, 12} gives 1, 4, 0,
            // 2b, 0, c, joined as "1402b0c".
            for(int j=0;j<req.length;j++) {
                
                displayMsg = displayMsg.concat(Integer.toHexString(req[j]));
            }
            
            // %02x on a byte always yields two digits, and a negative byte prints as its unsigned
            // value, so -1 gives ff.
            String checksumHi = String.format("%02x", hi);
            String checksumLo = String.format("%02x", lo);
            
            displayMsg.concat(checksumHi + checksumLo);
            Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
            i.putExtra("MESSAGE", message);
            i.putExtra("MODE", 1);
            // MODBUS carries only the six bytes in writeMessage; hi and lo are formatted into
            // local strings and are not put into the intent.
            i.putExtra("MODBUS", writeMessage);
            sendBroadcast(i);
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            
            
        }
        else{
            // In 觸發值 mode the first read goes out with an empty MESSAGE text.
            message = "";
            request = new byte[6];
            request[0] = Byte.valueOf(DEVICE_ADDR);
            request[1] = 4;
            request[2] = 0;
            request[3] = 21;
            request[4] = 0;
            request[5] = 8;
            
            short crc16 = 0x00;
            crc16 = ModbusRTU.ModRTU_CRC(request,request.length);
            
            ByteBuffer crcBuf = java.nio.ByteBuffer.allocate(2);
            crcBuf.putShort(crc16);
            
            // Get High / Low byte
            byte hi = crcBuf.get(0);
            byte lo = crcBuf.get(1);
            
            String writeMessage = new String(request);
            byte[] req = writeMessage.getBytes();
            
            String displayMsg = "";
            
            for(int j=0;j<req.length;j++) {
                
                displayMsg = displayMsg.concat(Integer.toHexString(req[j]));
            }
            
            String checksumHi = String.format("%02x", hi);
            String checksumLo = String.format("%02x", lo);
            
            displayMsg.concat(checksumHi + checksumLo);
            Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
            i.putExtra("MESSAGE", message);
            i.putExtra("MODBUS", writeMessage);
            i.putExtra("MODE", 1);
            sendBroadcast(i);
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            
        }
        
        
        // Both remaining reads share this MESSAGE text, whatever the mode.
        message = "V0001000";
        
        
        // Build Modbus read request
        request = new byte[6];
        // Reads one register starting at 0 from the current slave.
        request[0] = Byte.valueOf(DEVICE_ADDR);
        request[1] = 4;
        request[2] = 0;
        request[3] = 0;
        request[4] = 0;
        request[5] = 1;
        
        short crc16 = 0x00;
        crc16 = ModbusRTU.ModRTU_CRC(request,request.length);
        
        ByteBuffer crcBuf = java.nio.ByteBuffer.allocate(2);
        crcBuf.putShort(crc16);
        
        // Get High / Low byte
        byte hi = crcBuf.get(0);
        byte lo = crcBuf.get(1);
        
        String writeMessage = new String(request);
        byte[] req = writeMessage.getBytes();
        
        String displayMsg = "";
        
        for(int j=0;j<req.length;j++) {
            
            displayMsg = displayMsg.concat(Integer.toHexString(req[j]));
        }
        
        String checksumHi = String.format("%02x", hi);
        String checksumLo = String.format("%02x", lo);
        
        displayMsg.concat(checksumHi + checksumLo);
        
        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
        i.putExtra("MESSAGE", message);
        i.putExtra("MODE", 1);
        i.putExtra("MODBUS", writeMessage);
        sendBroadcast(i);
        // Reset out string buffer to zero
        mOutStringBuffer.setLength(0);
        
        
        
        // Build Modbus read request
        request = new byte[6];
        // Reads two registers starting at 25. The request, crc16, crcBuf, hi, lo and the strings
        // are reused from the previous frame, and each is fully reassigned before use.
        request[0] = Byte.valueOf(DEVICE_ADDR);
        request[1] = 4;
        request[2] = 0;
        request[3] = 25;
        request[4] = 0;
        request[5] = 2;
        
        // Recomputed for the new frame; the previous request's CRC is not carried over.
        crc16 = ModbusRTU.ModRTU_CRC(request,request.length);
        
        crcBuf = java.nio.ByteBuffer.allocate(2);
        crcBuf.putShort(crc16);
        
        // Get High / Low byte
        hi = crcBuf.get(0);
        lo = crcBuf.get(1);
        
        writeMessage = new String(request);
        req = writeMessage.getBytes();
        displayMsg = "";
        
        for(int j=0;j<req.length;j++) {
            
            displayMsg = displayMsg.concat(Integer.toHexString(req[j]));
        }
        
        checksumHi = String.format("%02x", hi);
        checksumLo = String.format("%02x", lo);
        
        displayMsg.concat(checksumHi + checksumLo);
        
        
        i = new Intent("SEND_MSG_FROM_BT_ACTION");
        i.putExtra("MESSAGE", message);
        i.putExtra("MODE", 1);
        i.putExtra("MODBUS", writeMessage);
        sendBroadcast(i);
        // Reset out string buffer to zero
        mOutStringBuffer.setLength(0);
        
    }
    
    
    @Override
    public synchronized void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stopping the worker first keeps it from calling autoUpdate on a destroyed activity.
        // Unregistering below pairs with the four registrations in onCreate; without it the system
        // reports the receiver as leaked along with the activity.
        if(task != null) {
            autoUpdateChecked = false; 
            task.stopThread();
            t.interrupt();
        }
        
        // Unregister broadcast listener
        unregisterReceiver(mNotiReceiver);
    }
    
    private void ensureDiscoverable() {
        // The system is asked only when the adapter is not already connectable and discoverable,
        // and the extra requests 300 seconds of discoverability.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }
    
    /**
     * The action listener for the EditText widget, to listen for the return key
     */
    private TextView.OnEditorActionListener mWriteListener =
        new TextView.OnEditorActionListener() {
        // IME_NULL with ACTION_UP is the Enter key being released. The raw text is sent as MESSAGE
        // with MODE 1 and no MODBUS frame, and empty text sends nothing. Returning true consumes
        // every editor action, including those that send nothing.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                if( message.length() != 0 ) {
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
    
    // Reset the page to the offline state
    public void reloadPage() {
        
        // Runs when a disconnect is reported or chosen. It stops polling, blanks the temperature,
        // puts both spinners back on their first entries and returns the name to 裝置離線. The stored
        // readings lR..rT are left as they were.
        if(task != null) {
            autoUpdateChecked = false; 
            task.stopThread();
            t.interrupt();
        }
        
        // 溫度值顯示
        TextView temperature = (TextView) this.findViewById(R.id.temperature);
        temperature.setText("   現在溫度 : ");
        // If a spinner was not already on index 0, this change runs its listener. For timeInterval
        // that means "0.6" and a threadTime of 600 ms; for type it means a 觸發值 mode write to the
        // current DEVICE_ADDR.
        timeInterval.setSelection(0);
        type.setSelection(0);
        
        // Setting autoUpdate checkbox
        CheckBox autoUpdate = (CheckBox) this.findViewById(R.id.autoUpdate);
        // Unchecking a checked box runs the checkbox listener, which calls stopThread and
        // interrupt again; repeating them changes nothing further.
        autoUpdate.setChecked(false);
        autoUpdateChecked = false;
        
        TextView text_device = (TextView) this.findViewById(R.id.deviceName1); 
        text_device.setText("裝置離線");
        DEVICE_NAME = "裝置離線";
    }
    
    // Handle incoming notification
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(INCOMING_MSG)) {
                // Message received from the device
                String displayMsg = intent.getExtras().getString("STR");
                // The show-rx preference only controls whether the text appears in the
                // conversation list; the reply is appended to allMsg either way.
                boolean isSet = PreferenceManager.getDefaultSharedPreferences(SystemState.this).getBoolean(KEY_SHOW_RX_PREF, false);
                allMsg +=  displayMsg;
                // Parse allMsg String once a full response has arrived
                if(allMsg.length() == 34){
                    try {
                        parseMessage(allMsg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isSet){
                    mConversationArrayAdapter.add(displayMsg); 
                    
                }
                
                int num = intent.getExtras().getInt("COUNTER");
                // mTitle is repointed to the rx label here and to other views below, so after the
                // first message it no longer refers to the custom title text.
                mTitle = (TextView) findViewById(R.id.rxLabel);   
                mTitle.setText("rx: "+num);
            } else if(action.equals(OUTGOING_MSG)) {
                // From local device 
                String displayMsg = intent.getExtras().getString("STR");
                mConversationArrayAdapter.add(displayMsg);
                int num = intent.getExtras().getInt("COUNTER");
                mTitle = (TextView) findViewById(R.id.txLabel);   
                mTitle.setText("tx: "+num);
            }
            else if(action.equals(ALERT_MSG)){
                String displayMsg = intent.getExtras().getString("STR");
                mConversationArrayAdapter.add(displayMsg);
                // On connect the slave ID is taken from the trailing digits of DEVICE_NAME through
                // getSlaveID and shown after the name.
                if(displayMsg.contains("has connected")){
                    DEVICE_ADDR = getSlaveID(DEVICE_NAME);
                    TextView deviceName = (TextView) findViewById(R.id.deviceName1); 
                    deviceName.setText(DEVICE_NAME+": @"+DEVICE_ADDR);
                }
                // A disconnect resets the page, shows an offline dialog and sets the table text to
                // 000. The stored lR..rT fields keep their old values until the next parse.
                if(displayMsg.contains("disconnected")) {
                    reloadPage();
                    new AlertDialog.Builder(SystemState.this)
                    .setTitle("裝置離線：")
                    .setMessage(displayMsg)
                    .setNegativeButton("確定",null)
                    .show();
                    
                    refreshTable();
                    
                } 
                
                
                // Display error dialog message
                int num = intent.getExtras().getInt("COUNTER");
                // A COUNTER above 0 on an alert is treated as an error and shown in a modal dialog
                // with the alert text.
                if(num > 0) {
                    AlertDialog.Builder builder =  new AlertDialog.Builder(SystemState.this);
                    builder.setIcon(android.R.drawable.stat_notify_error)
                    .setTitle("Error")
                    .setMessage(displayMsg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
                    AlertDialog msgBox = builder.create();
                    msgBox.show();
                }
                
            }
            // Service status event
            else if(action.equals("GET_SERIVICE_STATUS_EVENT")){
                // TX_BYTES
                int num = intent.getExtras().getInt("TX_BYTES");
                mTitle = (TextView) findViewById(R.id.txLabel);   
                mTitle.setText("tx: "+num);
                // RX_BYTES
                num = intent.getExtras().getInt("RX_BYTES");
                mTitle = (TextView) findViewById(R.id.rxLabel);
                mTitle.setText("rx: "+num);
                // Get monitor status
                mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS", mMonitor);
                mTitle = (TextView) findViewById(R.id.title_right_text);
            }
        }
        
        /**
         * Takes the last two characters as a number, else the last one, else falls back to 2 after
         * a dialog. "Meter12" gives "12", "Unit-3" parses -3 and gives "3", "PLC A5" fails on "A5"
         * and gives "5", "Box" gives "2". Names shorter than 2 characters return "2" without a
         * dialog.
         */
        private String getSlaveID(String devName){
            int len = devName.length();
            if(len < 2) {
                return "2";
            }
            
            String lastStr = devName.substring(len-2);
            int id;
            try {
                id = Integer.parseInt(lastStr);
                if(id < 0) {
                    id = Math.abs(id);
                }
            } catch (NumberFormatException e){
                lastStr = devName.substring(len-1);
                try {
                    id = Integer.parseInt(lastStr);
                } catch (NumberFormatException e1) {
                    new AlertDialog.Builder(SystemState.this)
                    .setTitle("裝置編號辨識：")
                    .setMessage("無法辨識裝置編號，預設值為2")
                    .setNegativeButton("確定",null)
                    .show();
                    return "2";
                }
                return String.valueOf(id);
            }
            return String.valueOf(id);
        }
        
        /**
         * Sets only the six cell texts to 000; lR..rT and the alarm buttons keep their values.
         */
        public void refreshTable() {
            TextView lR_TextView = (TextView) findViewById(R.id.L_textViewR);
            lR_TextView.setText("000");
            TextView lS_TextView = (TextView) findViewById(R.id.L_textViewS);
            lS_TextView.setText("000");
            TextView lT_TextView = (TextView) findViewById(R.id.L_textViewT);
            lT_TextView.setText("000");
            
            TextView rR_TextView = (TextView) findViewById(R.id.R_textViewR);
            rR_TextView.setText("000");
            TextView rS_TextView = (TextView) findViewById(R.id.R_textViewS);
            rS_TextView.setText("000");
            TextView rT_TextView = (TextView) findViewById(R.id.R_textViewT);
            rT_TextView.setText("000");
            
        }
        
        
        /**
         * The buffer is accepted only when its last V sits at index 26, i.e. the 8-character tail
         * starts with V. [0,13) and [13,26) are the two side blocks, with the first filling the
         * right side and the second the left. Inside a block, characters 1–3, 4–6 and 7–9 are
         * phases R, S and T, so a block whose characters 1..9 are 123456789 gives R 123, S 456, T
         * 789.
         */
        private void parseMessage(String allMsg) throws InterruptedException {
            
            // A buffer that fails this check is not cleared here; later chunks push it past 34
            // characters, and it waits for the next polling round to reset allMsg.
            if(allMsg.lastIndexOf("V") == 26){
                if(typeSelected.contains("立即值")){
                    B1Msg = allMsg.substring(0, 13);
                    B2Msg = allMsg.substring(13, 26);
                    
                    rR = B1Msg.substring(1, 4);
                    rS = B1Msg.substring(4, 7);
                    rT = B1Msg.substring(7, 10);
                    lR = B2Msg.substring(1, 4);
                    lS = B2Msg.substring(4, 7);
                    lT = B2Msg.substring(7, 10);
                }
                else{
                    C4Msg  = allMsg.substring(0, 13);
                    C6Msg  = allMsg.substring(13, 26);
                    
                    AlarmState();
                    
                }
                
                // The 8-character tail starting at the V; its characters 6 and 7 become the
                // temperature shown below.
                A1Msg = allMsg.substring(26,34);
                
                TextView lR_TextView = (TextView) findViewById(R.id.L_textViewR);
                lR_TextView.setText(lR);
                TextView lS_TextView = (TextView) findViewById(R.id.L_textViewS);
                lS_TextView.setText(lS);
                TextView lT_TextView = (TextView) findViewById(R.id.L_textViewT);
                lT_TextView.setText(lT);
                
                TextView rR_TextView = (TextView) findViewById(R.id.R_textViewR);
                rR_TextView.setText(rR);
                TextView rS_TextView = (TextView) findViewById(R.id.R_textViewS);
                rS_TextView.setText(rS);
                TextView rT_TextView = (TextView) findViewById(R.id.R_textViewT);
                rT_TextView.setText(rT);
                
                TextView temperature = (TextView) SystemState.this.findViewById(R.id.temperature);
                // Shows two characters of the tail followed by ℃, with no numeric parsing.
                temperature.setText("   主機溫度 : "+ A1Msg.substring(6, 8) + " ℃");
                // The parameter shadows the field, so the outer instance's buffer is cleared
                // through the qualified name, ready for the next 34 characters.
                SystemState.this.allMsg="";
                
                
                // Get information from setup file and set to temperature page
                
                SharedPreferences settings = getSharedPreferences("ReadSetting", 0);
                // ReadSetting preferences are read on every successful parse. A missing key gives
                // 0, so an unset RunMode shows 50 Hz.
                int SysTriggerNum = settings.getInt("SysTriggerNum", 0);
                TextView sysTriggerNumTxT = (TextView)  findViewById(R.id.sysTriggerNum);
                sysTriggerNumTxT.setText("   警報觸發數 : "+ String.valueOf(SysTriggerNum));
                
                TextView runModeTxT = (TextView) findViewById(R.id.runMode);
                
                int RunMode = settings.getInt("RunMode", 0);
                
                // RunMode 0–4 map to 50 Hz, 60 Hz, 180 Hz, 240 Hz and Free Test; any other value
                // leaves the label showing its previous text.
                switch(RunMode){
                    case 0:
                        runModeTxT.setText("   運轉模式 : "+"50 Hz");
                        break;
                    case 1:
                        runModeTxT.setText("   運轉模式 : "+"60 Hz");
                        break;
                    case 2:
                        runModeTxT.setText("   運轉模式 : "+"180 Hz");
                        break;
                    case 3:
                        runModeTxT.setText("   運轉模式 : "+"240 Hz");
                        break;
                    case 4:
                        runModeTxT.setText("   運轉模式 : "+"Free Test");
                        break;
                    default:
                        break;
                }
            }
        }
        
        /**
         * Updates the left side from C6Msg and the right side from C4Msg, one phase at a time.
         * With a stored value other than "000", a reading of 999 or more hides the alarm button
         * and stores the value. A lower reading shows the button and, only if the text differs
         * from the stored one, blinks it and stores the new text. The "000" path just stores the
         * three readings and hides any at 999 or above.
         */
        private void AlarmState() throws InterruptedException{

            Button lR_alarm = (Button) findViewById(R.id.L_alarmButtonR);
            Button Red_lR = (Button) findViewById(R.id.L_redButtonR);
            
            Button lS_alarm = (Button) findViewById(R.id.L_alarmButtonS);
            Button Red_lS = (Button) findViewById(R.id.L_redButtonS);
            
            Button lT_alarm = (Button) findViewById(R.id.L_alarmButtonT);
            Button Red_lT = (Button) findViewById(R.id.L_redButtonT);
            
            Button rR_alarm = (Button) findViewById(R.id.R_alarmButtonR);
            Button Red_rR = (Button) findViewById(R.id.R_redButtonR);
            
            Button rS_alarm = (Button) findViewById(R.id.R_alarmButtonS);
            Button Red_rS = (Button) findViewById(R.id.R_redButtonS);
            
            Button rT_alarm = (Button) findViewById(R.id.R_alarmButtonT);
            Button Red_rT = (Button) findViewById(R.id.R_redButtonT);
            
            // Alpha goes from 1 to 0 in 150 ms with one reverse repeat, so a button fades out and
            // back in over about 300 ms. One Animation object is shared by every button started in
            // this pass.
            Animation animation = new AlphaAnimation(1.0f, 0.0f); 
            //動畫時間 
            animation.setDuration(150); 
            //設定線性漸變 
            animation.setInterpolator(new LinearInterpolator()); 
            
            
                 // Compared against the literal "000", which picks the first-reading branch for
                 // the left side.
                 if(lR != "000"){
                     
                     // Integer.valueOf needs three decimal digits here; any other character throws
                     // NumberFormatException out of onReceive. A field of 999 hides the button,
                     // while 120 shows it.
                     if(Integer.valueOf(C6Msg.substring(1, 4)) >= 999){
    
                         lR_alarm.setVisibility(View.INVISIBLE);
                         lR = C6Msg.substring(1, 4);
                         lR_alarm.setText(lR);
                         Red_lR.setText(lR);
                         
                     }
                     else {
                         lR_alarm.setVisibility(View.VISIBLE);
                         // A nonzero compareTo means the text changed: stored "045" against new
                         // "046" blinks and updates, while "045" against "045" leaves the button
                         // untouched.
                         if(lR.compareTo(C6Msg.substring(1, 4)) !=0){
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             lR_alarm.startAnimation(animation);
                             lR = C6Msg.substring(1, 4);
                             lR_alarm.setText(lR);
                             Red_lR.setText(lR);
                             
                             if(Integer.valueOf(lR) >= 999){
                                 lR_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 lR_alarm.setVisibility(View.VISIBLE);
                             }
                             
                         }
                     }
                     
                     
                     if(Integer.valueOf(C6Msg.substring(4, 7)) >= 999){
                         lS_alarm.setVisibility(View.INVISIBLE);
                         lS = C6Msg.substring(4, 7);
                         lS_alarm.setText(lS);
                         Red_lS.setText(lS);
                         
                     }
                     else{
                         lS_alarm.setVisibility(View.VISIBLE);
                         if(lS.compareTo(C6Msg.substring(4, 7)) != 0){
                             
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             lS_alarm.startAnimation(animation);
                             lS = C6Msg.substring(4, 7);
                             lS_alarm.setText(lS);
                             Red_lS.setText(lS);
                             
                             if(Integer.valueOf(lS) >= 999){
                                 lS_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 lS_alarm.setVisibility(View.VISIBLE);
                             }
                             
                         }
                     }
                     
                     if(Integer.valueOf(C6Msg.substring(7, 10)) >= 999){
                         lT_alarm.setVisibility(View.INVISIBLE);
                         lT = C6Msg.substring(7, 10);
                         lT_alarm.setText(lT);
                         Red_lT.setText(lT);
                     }
                     else{
                         lT_alarm.setVisibility(View.VISIBLE);
                         if(lT.compareTo(C6Msg.substring(7, 10)) != 0){
                             
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             lT_alarm.startAnimation(animation);
                             lT = C6Msg.substring(7, 10);
                             lT_alarm.setText(lT);
                             Red_lT.setText(lT);
                             if(Integer.valueOf(lT) >= 999){
                                 lT_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 lT_alarm.setVisibility(View.VISIBLE);
                             }
                         }
                     }
                     
             }
                 else{
                     // First-reading path for the left side: all three readings are stored, 999 or
                     // more hides the button, and lower values leave visibility as it was.
                     lR = C6Msg.substring(1, 4);
                     if(Integer.valueOf(lR) >= 999){
                         lR_alarm.setVisibility(View.INVISIBLE);
                     }
                     
                     lS = C6Msg.substring(4, 7);
                     if(Integer.valueOf(lS) >= 999){
                         lS_alarm.setVisibility(View.INVISIBLE);
                     }
                     
                     lT = C6Msg.substring(7, 10);
                     if(Integer.valueOf(lT) >= 999){
                         lT_alarm.setVisibility(View.INVISIBLE);
                     }
                 }
                 
                 // Right side, same rules as the left, fed from C4Msg.
                 if(rR != "000"){
                     if(Integer.valueOf(C4Msg.substring(1, 4)) >= 999 ){
                         rR_alarm.setVisibility(View.INVISIBLE);
                         rR = C4Msg.substring(1, 4);
                         rR_alarm.setText(rR);
                         Red_rR.setText(rR);
                         
                     }
                     else{
                         rR_alarm.setVisibility(View.VISIBLE);
                         if(rR.compareTo(C4Msg.substring(1, 4)) != 0){
                             
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             rR_alarm.startAnimation(animation);
                             rR = C4Msg.substring(1, 4);
                             rR_alarm.setText(rR);
                             Red_rR.setText(rR);
                             if(Integer.valueOf(rR) >= 999){
                                 rR_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 rR_alarm.setVisibility(View.VISIBLE);
                             }
                         }
                     }
                     if(Integer.valueOf(C4Msg.substring(4, 7)) >= 999){
                         rS_alarm.setVisibility(View.INVISIBLE);
                         rS = C4Msg.substring(4, 7);
                         
                         rS_alarm.setText(rS);
                         Red_rS.setText(rS);
                         
                     }
                     else{
                         rS_alarm.setVisibility(View.VISIBLE);
                         
                         if(rS.compareTo(C4Msg.substring(4, 7)) != 0){
                             
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             rS_alarm.startAnimation(animation);
                             rS = C4Msg.substring(4, 7);
                             rS_alarm.setText(rS);
                             Red_rS.setText(rS);
                             if(Integer.valueOf(rS) >= 999){
                                 rS_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 rS_alarm.setVisibility(View.VISIBLE);
                             }
                         }
                         
                     }
                     if(Integer.valueOf(C4Msg.substring(7, 10)) >= 999){
                         rT_alarm.setVisibility(View.INVISIBLE);
                         rT = C4Msg.substring(7, 10);
                         rT_alarm.setText(rT);
                         Red_rT.setText(rT);
                     }
                     else{
                         rT_alarm.setVisibility(View.VISIBLE);
                         if(rT.compareTo(C4Msg.substring(7, 10)) != 0){
                             animation.setRepeatCount(1); 
                             animation.setRepeatMode(Animation.REVERSE); 
                             rT_alarm.startAnimation(animation);
                             rT = C4Msg.substring(7, 10);
                             rT_alarm.setText(rT);
                             Red_rT.setText(rT);	
                             
                             if(Integer.valueOf(rT) >= 999){
                                 rT_alarm.setVisibility(View.INVISIBLE);
                             }
                             else{
                                 rT_alarm.setVisibility(View.VISIBLE);
                             }
                         }
                         
                     }
                     
             }
                 else{
                     // First-reading path for the right side, mirroring the left.
                     rR = C4Msg.substring(1, 4);
                     
                     if(Integer.valueOf(rR) >= 999){
                         rR_alarm.setVisibility(View.INVISIBLE);
                     }
                     
                     rS = C4Msg.substring(4, 7);
                     
                     if(Integer.valueOf(rS) >= 999){
                         rS_alarm.setVisibility(View.INVISIBLE);
                     }
                     
                     rT = C4Msg.substring(7, 10);
                     
                     if(Integer.valueOf(rT) >= 999){
                         rT_alarm.setVisibility(View.INVISIBLE);
                     }
                 }
            
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Dispatches on the code given to startActivityForResult. Each case checks resultCode
        // itself, except REQUEST_DISCONNECT_DEVICE, which sends its write before looking at the
        // result.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if(resultCode == Activity.RESULT_OK) {
                    // data is read only on RESULT_OK. The remote name can be null when the system
                    // has not cached it, so the address is then used as the name.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    
                    mBluetoothAdapter.getRemoteDevice(address);
                    DEVICE_NAME = mBluetoothAdapter.getRemoteDevice(address).getName();
                    if (DEVICE_NAME == null)
                        DEVICE_NAME = address;
                    
                    // Send CONNECT request to connect device
                    Intent i = new Intent("CONNECT_REQUEST_ACTION");
                    i.putExtra(DEVICE_ADDRESS, address);
                    // Only the request is broadcast here. onReceive reacts later to an ALERT_MSG
                    // containing "has connected" by deriving the slave ID from the name.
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
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
                
            case REQUEST_PREF_SETTING:
                // When the settings activity returns
                if (resultCode == Activity.RESULT_OK) {
                    // Read earlier setting
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(SystemState.this);
                    boolean echoSetting = sPref.getBoolean(KEY_ECHO_PREF, false);
                }
                
                break;
                
                // Disconnect device selection
            case REQUEST_DISCONNECT_DEVICE:
                
                // Send message to Controller before disconnecting
                String message;
                // Before disconnecting, writes value 1 to register 2, the same frame the 觸發值 type
                // sends, whether or not a device was picked. reloadPage then stops polling and
                // resets the page.
                byte[] request = new byte[6];
                request[0] = Byte.valueOf(DEVICE_ADDR);
                request[1] = 6;
                request[2] = 0;
                request[3] = 2;
                request[4] = 0;
                request[5] = 1;
                String writeMessage = new String(request);
                message ="V0031000";
                
                Intent intent = new Intent("SEND_MSG_FROM_BT_ACTION");
                intent.putExtra("MESSAGE", message);
                intent.putExtra("MODE", 1);
                intent.putExtra("MODBUS", writeMessage);
                sendBroadcast(intent);
                // Reset out string buffer to zero
                mOutStringBuffer.setLength(0);
                allMsg="";
                
                reloadPage();
                // Only a confirmed pick broadcasts DISCONNECT_REQUEST_ACTION with the chosen
                // address, blanks the device label and returns the type spinner to its first
                // entry.
                if(resultCode == Activity.RESULT_OK) {
                    
                    String address = data.getExtras().getString(ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS); 
                    
                    Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
                    i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
                    sendBroadcast(i);
                    
                    TextView text_device = (TextView) this.findViewById(R.id.deviceName1); 
                    text_device.setText("");
                    type.setSelection(0);
                    
                }
                
                break;
                // File dialog selection
            case FILE_DIALOG_REQUEST:
                // Select file to broadcast
                if(resultCode == Activity.RESULT_OK) {
                    // Get file name from FileDialog activity
                    String file = data.getExtras().getString("RESULT_PATH");
                    
                    // Send file via Controller
                    Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                    // MODE 2 carries the file path as MESSAGE with no MODBUS frame; this page
                    // passes only the path.
                    i.putExtra("MESSAGE", file);
                    i.putExtra("MODE", 2);
                    sendBroadcast(i);
                }
                break;
        }
    }
    
    // Dialog displays   
    @Override
    protected Dialog onCreateDialog(int id){
        // Builds the about dialog for DIALOG_ABOUT_INFO and returns null for any other id. With
        // showDialog the framework keeps the created dialog, so it is built once per activity
        // instance.
        Dialog dialog = null;
        switch(id){ 
            case DIALOG_ABOUT_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemState.this); 
                builder.setIcon(R.drawable.ic_menu_help)
                .setTitle(R.string.about_title) // 標題資源檔 R.string.about_title
                .setMessage(R.string.about_content) // 內容資源檔 R.string.about_content
                .setPositiveButton(R.string.about_dialog_ok,  // 正確資源檔 R.string.about_dialog_ok
                        new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) { 
                    } 
                });
                dialog = builder.create(); 
                break;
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
    public boolean onPrepareOptionsMenu(Menu menu){
        
        TextView deviceName = (TextView) findViewById(R.id.deviceName1);
        CharSequence dName = deviceName.getText().toString();
        // 取消掃描及離線選項
        menu.findItem(R.id.scan).setVisible(false);
        // onPrepareOptionsMenu runs before every display, so scan, disconnect, settingMenu and
        // deviceAddr never show from this page.
        menu.findItem(R.id.disconnect).setVisible(false);
        menu.findItem(R.id.settingMenu).setVisible(false);
        menu.findItem(R.id.deviceAddr).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
        
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu){
        boolean status = super.onMenuOpened(featureId, menu);
        MenuItem changeBt = menu.findItem(R.id.monitor);
        
        return status;
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Cases that break fall through to return true. rate, parity, stop and rename return true
        // right after opening their dialogs, whose choices act later, and unknown ids return false
        // so the framework can handle them.
        switch (item.getItemId()) {
            case R.id.scan:
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                
                break;
            // Launch the system settings to pair device
            case R.id.inquiry:
                Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
                
                break;
            case R.id.discoverable:
                // Ensure this device is discoverable by others
                ensureDiscoverable();
                
                break;
            case R.id.disconnect:
                Intent disconnectIntent = new Intent(this, ConnectedDeviceListActivity.class);
                startActivityForResult(disconnectIntent, REQUEST_DISCONNECT_DEVICE);
                
                break;
            case R.id.setting:
                // Start SettingPreferenc activity
                Intent settingIntent = new Intent(this, SettingPreferencActivity.class);
                startActivityForResult(settingIntent, REQUEST_PREF_SETTING);
                
                break;
            case R.id.monitor:
                // Flips mMonitor and broadcasts the new state; a later status event can overwrite
                // it through MONITOR_STATUS.
                if(!mMonitor){
                    mMonitor = true;
                }else{
                    mMonitor = false;
                }
                // Send the request to BluetoothConnController for this monitor state
                Intent i = new Intent("START_MONITOR_ACTION");
                i.putExtra("MONITOR_STATUS", mMonitor);
                sendBroadcast(i);
                mTitle = (TextView) findViewById(R.id.title_right_text);
                
                break;
                
            case R.id.file_dialog:
                // Start FileDialog activity to select a file for transferring
                Intent fileDialog = new Intent(this, FileDialog.class);
                startActivityForResult(fileDialog, FILE_DIALOG_REQUEST);
                
                break;
            case R.id.about:
                showDialog(DIALOG_ABOUT_INFO);
                break;
            case R.id.item2:
                // Entries item2 to item50 map to slave IDs 2 to 50, each passed as decimal text to
                // setSlaveID.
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
                
            case R.id.settingMenu:
                TextView view1 = (TextView) findViewById(R.id.deviceName);
                break;
                
            case R.id.rate:
                // Toggles the item's check mark on every tap, then asks for a rate. The contains
                // chain gives each rate its list index as the code, so 38400 gives 3 and 115200
                // gives 6, and the code is written to register 55.
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                
                List<String> rateValue = new ArrayList<String>();
                rateValue.add("9600");
                rateValue.add("14400");
                rateValue.add("19200");
                rateValue.add("38400");
                rateValue.add("56000");
                rateValue.add("57600");
                rateValue.add("115200");
                rateValue.add("128000");
                
                new AlertDialog.Builder(this).setItems(rateValue.toArray(new String[rateValue.size()]), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = rateValue.get(which);
                        // The checks run in list order and no rate string contains an earlier one,
                        // so each name matches only its own branch.
                        byte setBit = 0 ;
                        if(name.contains("9600")) setBit = 0;
                        else if(name.contains("14400")) setBit = 1;
                        else if(name.contains("19200")) setBit = 2;
                        else if(name.contains("38400")) setBit = 3;
                        else if(name.contains("56000")) setBit = 4;
                        else if(name.contains("57600")) setBit = 5;
                        else if(name.contains("115200")) setBit = 6;
                        else if(name.contains("128000")) setBit = 7;
                        
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 55;
                        request[4] = 0;
                        request[5] = setBit;
                        String writeMessage = new String(request);
                        
                        // Send the String!
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", "C1");
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        
                        
                        Toast.makeText(getApplicationContext(), "Setting - Baud Rate: "+name, Toast.LENGTH_LONG).show();
                        // Reopens the options menu once the choice has been sent.
                        openOptionsMenu();
                    }
                }).show();   
                
                return true;
            case R.id.parity:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                List<String> parity = new ArrayList<String>();
                parity.add("8-bit data, odd parity");
                parity.add("8-bit data, even parity");
                parity.add("8-bit data, no parity");
                
                new AlertDialog.Builder(this).setItems(parity.toArray(new String[parity.size()]), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = parity.get(which);
                        // Codes do not follow list order: odd gives 2, even 1 and no parity 0,
                        // written to register 56. "no" is tested first, and neither other label
                        // contains it.
                        byte setBit = 0 ;
                        if(name.contains("no")) setBit = 0;
                        else if(name.contains("even")) setBit = 1;
                        else if(name.contains("odd")) setBit = 2;
                        
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 56;
                        request[4] = 0;
                        request[5] = setBit;
                        String writeMessage = new String(request);
                        
                        // Send the String!
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", "C2");
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        Toast.makeText(getApplicationContext(), "Setting - Parity and Data Selection: "+name, Toast.LENGTH_SHORT).show();
                        openOptionsMenu();
                    }
                }).show();   
                
                return true; 
            case R.id.stop:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                List<String> stop = new ArrayList<String>();
                stop.add("Two Stop bits");
                stop.add("One Stop bit");
                
                
                new AlertDialog.Builder(this).setItems(stop.toArray(new String[stop.size()]), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = stop.get(which);
                        // One stop bit gives 0 and two give 1, written to register 57, although
                        // the list shows the two-bit option first.
                        byte setBit = 0 ;
                        if(name.contains("One")) setBit = 0;
                        else if(name.contains("Two")) setBit = 1;
                        
                        byte[] request = new byte[6];
                        request[0] = Byte.valueOf(DEVICE_ADDR);
                        request[1] = 6;
                        request[2] = 0;
                        request[3] = 57;
                        request[4] = 0;
                        request[5] = setBit;
                        String writeMessage = new String(request);
                        
                        // Send the String!
                        Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                        i.putExtra("MESSAGE", "C3");
                        i.putExtra("MODE", 1);
                        i.putExtra("MODBUS", writeMessage);
                        sendBroadcast(i);
                        // Reset out string buffer to zero
                        mOutStringBuffer.setLength(0);
                        Toast.makeText(getApplicationContext(), "Setting - Stop Bit Selection: "+name, Toast.LENGTH_SHORT).show();
                        openOptionsMenu();
                    }
                }).show();   
                
                return true; 
                
            case R.id.rename:
                LayoutInflater factory = LayoutInflater.from(this);
                // The dialog's view holds an EditText. A non-empty entry renames the local
                // Bluetooth adapter, not the slave, then reopens the menu; empty input closes the
                // dialog with no change.
                final View rename_item = factory.inflate(R.layout.item_rename, null);
                
                new AlertDialog.Builder(this)
                .setTitle(R.string.input_name)
                .setView(rename_item)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = (EditText) rename_item.findViewById(R.id.edittext);
                        
                        
                        // Only non-empty text is applied; the adapter check keeps the toast and
                        // menu reopening even when there is no adapter to rename.
                        if(editText.getText().toString().length()!=0) {
                            // Set local bluetooth device name
                            if(mBluetoothAdapter != null) {
                                // Set new BT device name
                                mBluetoothAdapter.setName(editText.getText().toString());
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.new_name)+" "+editText.getText().toString(), Toast.LENGTH_SHORT).show();
                            openOptionsMenu();
                        }
                    } 
                })
                .show(); 
                
                return true;
                
            default:
                return false;
        }
        return true;
        
    }
    public void setSlaveID(String slaveID){
        
        // The ID write goes to the device at the current DEVICE_ADDR before DEVICE_ADDR switches,
        // so later frames address the new ID. Updating DEVICE_ADDR first would send the change to
        // a slave that does not yet hold that ID. With DEVICE_ADDR 1 and a pick of 7, the frame is
        // {1, 6, 0, 29, 0, 7} and the label then reads name: @7.
        byte[] request = new byte[6];
        request[0] = Byte.valueOf(DEVICE_ADDR);
        request[1] = 6;
        request[2] = 0;
        request[3] = 29;
        request[4] = 0;
        request[5] = Byte.valueOf(slaveID);
        String writeMessage = new String(request);
        
        // Send the String!
        Intent intr = new Intent("SEND_MSG_FROM_BT_ACTION");
        intr.putExtra("MESSAGE", "F71");
        intr.putExtra("MODE", 1);
        intr.putExtra("MODBUS", writeMessage);
        sendBroadcast(intr);
        // Reset out string buffer to zero
        mOutStringBuffer.setLength(0);
        // Save the slaveID
        DEVICE_ADDR = slaveID;
        TextView devName = (TextView) findViewById(R.id.deviceName1);
        devName.setText(DEVICE_NAME+": @"+DEVICE_ADDR);
    }
     
}
