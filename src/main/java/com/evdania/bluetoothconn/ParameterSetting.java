/*
 * Shows a list of F-coded meter parameters, lets the user edit each one by seek bar or text, keeps
 * the values in "code,value" text files, and reads and writes them on the meter as Modbus RTU
 * frames sent through broadcasts. Rows come either from the bundled synthesis.txt asset
 * (readDefaultFile) or from a picked file (addData). In both cases the raw lines go into dataList
 * and the values go into hashMap, keyed by row index. Adapter draws each row and writes every edit
 * back into hashMap, and the save paths write hashMap out again. The sync button queues read
 * requests. NotificationReceiver counts the replies, writes them to a dated file and reloads it
 * through synthesis(). DEVICE_NAME and DEVICE_ADDR are static and shared with whatever starts this
 * screen, and setupChat must run before any send, because every send path touches
 * mOutStringBuffer.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class ParameterSetting extends Activity {
    // Debugging
    private static final String TAG = "BluetoothConn";
    private static final boolean D = false;

    // Broadcast actions and extras
    public static final String TEST_ACTION = "TEST_ACTION";
    /**
     * The incoming, outgoing and alert actions, together with the service status event, are the
     * four actions registered in onCreate and dispatched by NotificationReceiver.onReceive.
     */
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String TOAST = "toast";
    public static final String NOTIFY_UI = "NOTIFY_UI";
    /**
     * Extra key that carries the chosen address with CONNECT_REQUEST_ACTION in onActivityResult.
     */
    public static final String DEVICE_ADDRESS = "device_address";
    /**
     * Extra key that carries the address to drop with DISCONNECT_REQUEST_ACTION.
     */
    public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";

    /**
     * Preference read on every incoming message; when it is false, received text is not added to
     * the conversation list.
     */
    public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
    /**
     * Preference read after the settings screen returns.
     */
    public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";

    private static String versionNo = "1.0.0";
    /**
     * Starts as the offline label. The offline check in onCreate uses contains on this name, and
     * the send handlers test the header text for the word that only the offline label carries.
     */
    public static String DEVICE_NAME = "裝置離線";
    /**
     * Modbus slave address kept as a decimal string. Every frame parses it with Byte.parseByte as
     * its first byte, so a value outside -128..127 or a non-number throws NumberFormatException.
     * It is changed by F71 and F78 writes, by setSlaveID and by getSlaveID on connect.
     */
    public static String DEVICE_ADDR = "1";
    public static String basicFunction = "F21  F22  F23  F24  F25  F26  F31  F32  F41  F42  F43  F53  ";
    /**
     * Space-separated codes whose row positions are recorded in filterMap and whose seek bars show
     * a derived number in hzText. Membership is tested with indexOf, so it is a substring test,
     * not a word match.
     */
    public static String filter = "F31 F32 F41 F42";
    private static File synthesisFile = null;
    private static FileWriter writeSynthesis = null;
    /**
     * Maps an F-code to its register number as a decimal string. The update and sync frames parse
     * it with Byte.parseByte into the register's low byte. A code missing here makes toString on
     * the null lookup throw, so any code that can appear in a file needs an entry.
     */
    public Hashtable functionMap = new Hashtable();
    /**
     * Maps each filter code to the Integer row index where it was last loaded. Entries are only
     * ever put, never removed, so an index can be left over from an earlier file.
     */
    public Hashtable filterMap = new Hashtable();
    /**
     * Cleared before each send.
     */
    public String allMsg = "";
    /**
     * Scale factor worked out by resizeUI from the real screen against the DEFAULT_WIDTH by
     * DEFAULT_HEIGHT reference size.
     */
    protected float changeSize = 0;
    protected static final int DEFAULT_HEIGHT = 1232;
    protected static final int DEFAULT_WIDTH = 800;
    private ListView mConversationView;
    private Button mSendButton;
    private ArrayAdapter<String> mConversationArrayAdapter;
    private ArrayAdapter<String> listAdapter;
    private StringBuffer mOutStringBuffer;
    private BluetoothAdapter mBluetoothAdapter = null;
    private NotificationReceiver mNotiReceiver;
    private boolean mMonitor = false;
    private TextView mTitle;
    private ListView listView;
    private Adapter adapter;
    private Button mUpdateButton;
    private Context mContext;
    private Spinner parameterType;
    private static final int DIALOG_ABOUT_INFO = 6;

    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PREF_SETTING = 3;
    private static final int REQUEST_DISCONNECT_DEVICE = 4;
    private static final int REQUEST_ABOUT_INFO = 5;
    private static final int FILE_DIALOG_REQUEST = 7;
    private static final int LOADFILE_RESULT_CODE = 8;
    private static final int SAVEFILE_RESULT_CODE = 9;
    private String[] parameterList = {"基本參數設定", "全部參數設定"};
    private int basicParameters = 1;
    private String typeSelected = "";

    /**
     * Raw "code,value" lines in display order. A line's position here is also its key in hashMap
     * and its position in listView.
     */
    List<String> dataList = new ArrayList<String>();
    /**
     * Row index to the value text currently shown in that row, which can be digits, "Auto", "ON"
     * or "OFF". Save loops run i from 0 to size-1 and pair hashMap.get(i) with the code taken from
     * list row i.
     */
    HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
    /**
     * Path of the file loaded or last saved. The empty string means no file has been chosen.
     */
    String FilePath = "";
    /**
     * Codes queued by the sync button, space-separated and listed last row first. While it is
     * non-empty, every incoming message is treated as one reply to count.
     */
    private String synthesisOrder = "";
    protected boolean isSynthesis = false;
    /**
     * Reply values appended in arrival order, each followed by a space.
     */
    private String synthesisValue = "";
    /**
     * Number of replies counted since the last sync or single update.
     */
    private int itemCount = 0;
    /**
     * Lines gathered while an F52 operation is running, shown later in a list dialog.
     */
    private String displayItem = "";
    /**
     * Code of the last single write, or "synthesis" after a sync; the receiver checks it for F52.
     */
    private String functionName = "";

    // Sends the typed text when the IME action key is released
    private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
        // The send only happens for IME_NULL with a key-up event. Returning true for every action
        // means the editor never runs its own handling. mOutStringBuffer must already exist, which
        // setupChat ensures.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                if (message.length() != 0) {
                    Intent intent = new Intent();
                    intent.setAction("SEND_MSG_FROM_BT_ACTION");
                    intent.putExtra("MESSAGE", message);
                    intent.putExtra("MODE", 1); // string
                    sendBroadcast(intent);
                    mOutStringBuffer.setLength(0);
                }
            }
            return true;
        }
    };

    /**
     * Hands the current device name and address back to the caller as RESULT_OK, the same bundle
     * the back button builds, so the caller sees a device changed here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", DEVICE_NAME);
        bundle.putString("deviceAddr", DEVICE_ADDR);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Scales the text of the header, buttons and file label by one uniform factor so the layout
     * keeps its proportions.
     */
    public void resizeUI() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float vWidth = dm.widthPixels;
        float vHeight = dm.heightPixels;
        // Takes the smaller of the two ratios so scaled text fits both axes. For example, a 1080
        // by 1920 screen gives 1080/800 = 1.35 and 1920/1232 ≈ 1.56, so 1.35 is used.
        if (vWidth / DEFAULT_WIDTH < vHeight / DEFAULT_HEIGHT) {
            changeSize = vWidth / DEFAULT_WIDTH;
        } else {
            changeSize = vHeight / DEFAULT_HEIGHT;
        }

        TextView text_device = (TextView) findViewById(R.id.deviceName2);
        double newSize = text_device.getTextSize() * changeSize;
        text_device.setTextSize((float) newSize);

        TextView pageName = (TextView) findViewById(R.id.fileSelect);
        newSize = pageName.getTextSize() * changeSize;
        pageName.setTextSize((float) newSize);

        Button back_button4 = (Button) findViewById(R.id.back_button4);
        newSize = back_button4.getTextSize() * changeSize;
        back_button4.setTextSize((float) newSize);

        Button button_load = (Button) findViewById(R.id.button_load);
        newSize = button_load.getTextSize() * changeSize;
        button_load.setTextSize((float) newSize);

        Button button_saveNow = (Button) findViewById(R.id.button_saveNow);
        newSize = button_saveNow.getTextSize() * changeSize;
        button_saveNow.setTextSize((float) newSize);

        Button button_saveAs = (Button) findViewById(R.id.button_saveAs);
        newSize = button_saveAs.getTextSize() * changeSize;
        button_saveAs.setTextSize((float) newSize);

        TextView txt = (TextView) findViewById(R.id.fileState);
        newSize = txt.getTextSize() * changeSize;
        txt.setTextSize((float) newSize);

        Button updateAll = (Button) findViewById(R.id.button_updateAll);
        newSize = updateAll.getTextSize() * changeSize;
        updateAll.setTextSize((float) newSize);
    }

    /**
     * requestWindowFeature must come before setContentView, and the custom title layout is only
     * installed later through setFeatureInt, once the content exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings);
        // Get the intent that started this activity and extract the device info
        Bundle bundle = getIntent().getExtras();
        // The caller passes the device it is connected to. A name containing the offline marker is
        // shown alone; otherwise the address is appended after ": @". A bundle without deviceName
        // leaves DEVICE_NAME null, and the contains call then throws.
        if (bundle != null) {
            ParameterSetting.DEVICE_NAME = bundle.getString("deviceName");
            ParameterSetting.DEVICE_ADDR = bundle.getString("deviceAddr");
            TextView devName = (TextView) findViewById(R.id.deviceName2);
            if (ParameterSetting.DEVICE_NAME.contains("離線")) {
                devName.setText(DEVICE_NAME);
            } else {
                devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
            }

        }

        // Picker intent reused by the load button. Its result comes back to onActivityResult under
        // LOADFILE_RESULT_CODE.
        Intent loadIntent = new Intent(Intent.ACTION_GET_CONTENT);
        loadIntent.setType("file/*");

        this.mContext = this.getApplicationContext();

        //parameter selection list
        parameterType = (Spinner) findViewById(R.id.parameter_spinner);
        listAdapter = new ArrayAdapter<String>(this, R.layout.spinner, parameterList);
        parameterType.setAdapter(listAdapter);
        // Records which entry of the spinner was picked. When a file path is set, it replaces the
        // list adapter so every row is drawn again.
        parameterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = parameterList[position];
                if (typeSelected == "基本參數設定") {
                    basicParameters = 1;
                } else {
                    basicParameters = 0;
                }
                if (FilePath != "") {
                    listView = (ListView) findViewById(R.id.listView);
                    adapter = new Adapter();
                    listView.setAdapter(adapter);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Must run before any row can be updated or synced, because both look up register numbers
        // in functionMap.
        modbusMap();

        // Fills the list with the asset's default rows, with every value set to "0", so the screen
        // is never empty before a file is picked.
        readDefaultFile();

        Button button_load = (Button) findViewById(R.id.button_load);
        button_load.setOnClickListener(new View.OnClickListener() {
            private Object context;

            @Override
            public void onClick(View v) {
                // FilePath is cleared before the picker opens. If the picker is cancelled, the
                // path stays empty, so the spinner handler and the save-as dialog treat the list
                // as having no file.
                FilePath = "";
                startActivityForResult(loadIntent, LOADFILE_RESULT_CODE);
            }
        });
//------------------"save"--------------------------------
        Button button_saveNow = (Button) findViewById(R.id.button_saveNow);
        // Overwrites FilePath with the list as it is now.
        button_saveNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt = (TextView) findViewById(R.id.fileState);
                // An empty file label means no file has been loaded or synced yet, so there is no
                // path to write to and a prompt is shown instead.
                if (txt.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(ParameterSetting.this).setTitle("")
                            .setMessage("請先選取檔案載入預設值").setNegativeButton("確定", null).show();
                } else {
                    txt.setText("Save file: " + FilePath);
                    File newfile = new File(FilePath);
                    try {
                        FileWriter writeFile = new FileWriter(newfile);
                        // Writes one "code,value" line per hashMap key. The code comes from list
                        // row i through Adapter.getItem, and the value from hashMap. For example,
                        // row "F21,5" edited to 7 is written as "F21,7".
                        for (int i = 0; i < hashMap.size(); i++) {
                            String item = (String) listView.getItemAtPosition(i);
                            String[] itemArray = item.split(",");
                            writeFile.write(itemArray[0] + "," + hashMap.get(i) + "\n");
                        }
                        writeFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
//------------------"saveAs"--------------------------------
        Button button_saveAs = (Button) findViewById(R.id.button_saveAs);
        // Save-as needs the same loaded-file check as save, then asks for a new name in
        // showDialog.
        button_saveAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt = (TextView) findViewById(R.id.fileState);
                if (txt.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(ParameterSetting.this).setTitle("")
                            .setMessage("請先選取檔案載入預設值").setNegativeButton("確定", null).show();
                } else {
                    showDialog();
                }
            }
        });

//------------------"Sync"--------------------------------

        Button updateButton = (Button) findViewById(R.id.button_updateAll);
        // Sync reads every listed parameter back from the meter. It first resets the list to the
        // asset defaults, then, if connected, broadcasts three reads of register 0x2a followed by
        // one read per row. The replies are counted and stored by NotificationReceiver.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast(300, "資料讀取中，請稍候...");
                // Reloading the defaults here means the rows read back come from the asset list,
                // not from whatever file was open.
                readDefaultFile();

                TextView devName = (TextView) findViewById(R.id.deviceName2);
                // The header only contains this word while it shows the offline label, so nothing
                // is sent when no device is connected.
                if (!devName.getText().toString().contains("裝置")) {
                    Date syncTime = new Date();
                    String year = (syncTime.getYear() + 1900) + "";
                    String month = (syncTime.getMonth() + 1) + "";
                    String date = syncTime.getDate() + "";
                    String fileName = year + month + date;
                    String saveFilePath = "/mnt/sdcard/" + fileName;
                    functionName = "synthesis";
                    // Standard Modbus read request: slave address, function 0x03 (read holding
                    // registers), register 0x002a and a quantity of one register.
                    byte[] req_bytes = new byte[6];
                    req_bytes[0] = Byte.parseByte(DEVICE_ADDR);
                    req_bytes[1] = 0x03;
                    req_bytes[2] = 0x00;
                    req_bytes[3] = 0x2a;
                    req_bytes[4] = 0x00;
                    req_bytes[5] = 0x01;
                    short crc_value = 0;
                    crc_value = ModbusRTU.ModRTU_CRC(req_bytes, req_bytes.length);
                    ByteBuffer bb = ByteBuffer.allocate(2);
                    bb.putShort(crc_value);
                    byte[] b = new byte[2];
                    b[0] = bb.get(0);
                    b[1] = bb.get(1);
                    // For addresses up to 127, every byte here is below 0x80 and so survives the
                    // conversion to a String unchanged.
                    String writeMessage = new String(req_bytes);
                    byte[] bytes = writeMessage.getBytes();
                    // Sends three identical requests. The receiver's threshold adds three to the
                    // item count to account for their replies.
                    for (int i = 0; i < 3; i++) {
                        Intent intent = new Intent();
                        intent.setAction("SEND_MSG_FROM_BT_ACTION");
                        intent.putExtra("MESSAGE", "0103");
                        intent.putExtra("MODE", 1); // string
                        intent.putExtra("MODBUS", writeMessage);
                        sendBroadcast(intent);
                        mOutStringBuffer.setLength(0);
                    }

                    // The counters are reset before queueing, so the reply count starts from zero
                    // for this sync.
                    itemCount = 0;
                    synthesisOrder = "";
                    // Nothing is queued with fewer than two rows, so synthesisOrder stays empty
                    // and the receiver does not count replies.
                    if (hashMap.size() >= 2) {
                        // Walks the rows from last to first. The receiver writes them out in
                        // reverse again, restoring file order. For rows F21, F22, F23,
                        // synthesisOrder becomes "F23 F22 F21 ".
                        for (int i = (hashMap.size() - 1); i > -1; i--) {
                            String item = (String) listView.getItemAtPosition(i);
                            String[] itemArray = item.split(",");
                            String function_name = itemArray[0];

                            synthesisOrder = synthesisOrder.concat(function_name + " ");
                            String s1 = hashMap.get(i);
                            // The text command for a code is a string resource named exactly after
                            // the code. A code with no such resource gives id 0, and getString
                            // then throws Resources.NotFoundException.
                            int id = getResources().getIdentifier(function_name, "string", getPackageName());
                            String command = getString(id);
                            allMsg = "";
                            req_bytes = new byte[6];
                            req_bytes[0] = Byte.parseByte(DEVICE_ADDR);
                            req_bytes[1] = 0x03;
                            req_bytes[2] = 0x00;
                            // Register byte for this row. It also throws if the code has no
                            // functionMap entry.
                            req_bytes[3] = Byte.parseByte(functionMap.get(function_name).toString());
                            req_bytes[4] = 0x00;
                            req_bytes[5] = 0x01;
                            crc_value = ModbusRTU.ModRTU_CRC(req_bytes, req_bytes.length);
                            writeMessage = new String(req_bytes);
                            bytes = writeMessage.getBytes();


                            Intent intent2 = new Intent();
                            intent2.setAction("SEND_MSG_FROM_BT_ACTION");
                            intent2.putExtra("MESSAGE", command);
                            intent2.putExtra("MODE", 1); // string
                            intent2.putExtra("MODBUS", writeMessage);
                            sendBroadcast(intent2);
                            mOutStringBuffer.setLength(0);
                        }
                    }

                }
            }
        });

        // Set up the custom title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        mTitle = (TextView) findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);

        // One receiver handles all four actions; onDestroy unregisters it once, which removes
        // every filter.
        IntentFilter itFilter01 = new IntentFilter(INCOMING_MSG);
        IntentFilter itFilter02 = new IntentFilter(OUTGOING_MSG);
        mNotiReceiver = new NotificationReceiver();
        registerReceiver(mNotiReceiver, itFilter01);
        registerReceiver(mNotiReceiver, itFilter02);
        registerReceiver(mNotiReceiver, new IntentFilter(ALERT_MSG));
        registerReceiver(mNotiReceiver, new IntentFilter("GET_SERIVICE_STATUS_EVENT"));

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Button back_button4 = (Button) findViewById(R.id.back_button4);
            back_button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Return the current device to the calling activity
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceName", ParameterSetting.DEVICE_NAME);
                    bundle.putString("deviceAddr", ParameterSetting.DEVICE_ADDR);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Loads the bundled synthesis.txt as the default parameter list. The buffer is sized from
     * available() and filled by a single read. The bytes are decoded as UTF-8 and split on
     * newlines, and each line becomes one row whose value starts as "0". hashMap is overwritten
     * key by key, not cleared.
     */
    private void readDefaultFile() {
        List<String> list = new ArrayList<String>();
        InputStream in = null;
        try {
            in = getResources().getAssets().open("synthesis.txt");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int length = 0;
        try {
            length = in.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte[] buffer = new byte[length];
        try {
            in.read(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        }
        String res = EncodingUtils.getString(buffer, "UTF-8");
        // Every line is kept, including ones without a comma. A line without a comma has only one
        // field, which is used as the code.
        String[] resArray = res.split("\n");
        int counter = 0;
        for (int i = 0; i < resArray.length; i++) {
            String item = resArray[i];
            String[] itemArray = item.split(",");

            list.add(item);
            hashMap.put(counter, "0");
            // Records the row index of each filter code so the seek bar cross-checks can find its
            // partner's current value.
            if (filter.indexOf(itemArray[0]) != -1) {
                filterMap.put(itemArray[0], counter);
            }
            counter++;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The new list replaces dataList, and a fresh Adapter makes the ListView draw it again.
        dataList = list;
        listView = (ListView) findViewById(R.id.listView);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    /**
     * Runs after the receiver has written the synced values to the dated file. It points FilePath
     * at that file, clears hashMap so the keys restart at 0, and reloads the rows from it, so the
     * list shows what the meter returned.
     */
    private void synthesis() {
        hashMap.clear();
        displayItem = "";

        Date syncTime = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, hence the corrections. Month and day
        // are not zero-padded, and the name must match the one the receiver builds.
        String year = (syncTime.getYear() + 1900) + "";
        String month = (syncTime.getMonth() + 1) + "";
        String date = syncTime.getDate() + "";
        String fileName = year + "-" + month + "-" + date;
        String saveFilePath = "/mnt/sdcard/" + fileName;
        FilePath = saveFilePath;
        TextView txt = (TextView) findViewById(R.id.fileState);
        txt.setText("Save file: " + FilePath);
        try {
            dataList = addData(FilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView = (ListView) findViewById(R.id.listView);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    /**
     * Fills functionMap. Each value must stay within 0..127 because it becomes a register byte
     * through Byte.parseByte. F71's 29 is the 0x1d that setSlaveID writes to.
     */
    private void modbusMap() {
        functionMap.put("F21", "3");
        functionMap.put("F22", "4");
        functionMap.put("F23", "5");
        functionMap.put("F24", "6");
        functionMap.put("F25", "7");
        functionMap.put("F26", "8");
        functionMap.put("F27", "9");
        functionMap.put("F31", "10");
        functionMap.put("F32", "11");
        functionMap.put("F33", "12");
        functionMap.put("F41", "13");
        functionMap.put("F42", "14");
        functionMap.put("F43", "15");
        functionMap.put("F51", "16");
        functionMap.put("F52", "17");
        functionMap.put("F53", "18");
        functionMap.put("F61", "19");
        functionMap.put("F62", "20");
        functionMap.put("F63", "21");
        functionMap.put("F64", "22");
        functionMap.put("F65", "23");
        functionMap.put("F66", "24");
        functionMap.put("F67", "25");
        functionMap.put("F68", "26");
        functionMap.put("F69", "27");
        functionMap.put("F70", "28");
        functionMap.put("F71", "29");
        functionMap.put("F72", "30");
        functionMap.put("F73", "31");
        functionMap.put("F74", "32");
        functionMap.put("F75", "33");
        functionMap.put("F76", "34");
        functionMap.put("F77", "35");
        functionMap.put("F78", "36");
        functionMap.put("Fd1", "37");
        functionMap.put("Fd2", "38");
        functionMap.put("Fd3", "39");
        functionMap.put("Fd4", "40");
        functionMap.put("Fd5", "41");
        functionMap.put("Fd6", "42");

    }

    /**
     * Opens the save-as dialog. It is an overload separate from Activity.showDialog(int), which
     * the about menu uses. It keeps FilePath's directory, replaces the file name with the typed
     * text, and writes the same "code,value" lines as the save button.
     */
    private void showDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.savefile);
        dialog.setTitle("請輸入檔案名稱");

        final EditText text = (EditText) dialog.findViewById(R.id.fileName);
        dialog.show();
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelSave);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });

        Button saveAsButton = (Button) dialog.findViewById(R.id.saveAs);
        saveAsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no file loaded, nothing is written, but the dialog is still dismissed
                // below.
                if (FilePath != "") {
                    // Keeps everything up to and including the last slash. For example,
                    // "/mnt/sdcard/a" with "b" typed gives "/mnt/sdcard/b". A path with no slash
                    // gives index -1, so only the typed name is used.
                    int index = FilePath.lastIndexOf("/");
                    String temp = FilePath.substring(0, index + 1);
                    temp = temp + text.getText().toString();
                    FilePath = temp;
                    TextView txt = (TextView) findViewById(R.id.fileState);
                    txt.setText("Save file as: " + FilePath);
                    File newfile = new File(FilePath);
                    try {
                        FileWriter writeFile = new FileWriter(newfile);
                        // Same loop as the save button: code from list row i, value from hashMap
                        // key i.
                        for (int i = 0; i < hashMap.size(); i++) {
                            String item = (String) listView.getItemAtPosition(i);
                            String[] itemArray = item.split(",");
                            writeFile.write(itemArray[0] + "," + hashMap.get(i) + "\n");
                        }
                        writeFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();

            }
        });


    }

    /**
     * Reads a "code,value" file into rows. It stores each value in hashMap under its row index and
     * each filter code's index in filterMap. It does not clear hashMap; the callers do that first.
     * An empty file returns an empty list.
     */
    private List<String> addData(String selectedfile) throws IOException {
        listView = (ListView) findViewById(R.id.listView);
        listView.setVisibility(View.VISIBLE);
        List<String> list = new ArrayList<String>();
        File fin = new File(selectedfile);
        int counter = 0;
        BufferedReader br = new BufferedReader(new FileReader(fin));
        String line = null;
        // readLine drops line terminators, and a final newline does not produce an extra empty
        // line.
        while ((line = br.readLine()) != null) {
            String[] itemArray = line.split(",");
            // A line is accepted only when it has at least two comma fields and the code starts
            // with "F". A blank line in the middle of the file fails this test.
            if (itemArray.length > 1 && itemArray[0].startsWith("F")) {
                list.add(line);
                hashMap.put(counter, itemArray[1]);
                if (filter.indexOf(itemArray[0]) != -1) {
                    filterMap.put(itemArray[0], counter);
                }
                counter++;
            } else {
                // On the first bad line, the user is told, an empty row is appended and the rows
                // read so far are returned. The lines after it are never read.
                new AlertDialog.Builder(this).setTitle("檔案格式錯誤：")
                        .setMessage("請重新選取檔案").setNegativeButton("確定", null).show();
                list.add("");
                br.close();
                return list;
            }
        }

        br.close();

        return list;
    }

    /**
     * Runs on every start. If Bluetooth is off, setupChat waits until the enable request comes
     * back OK; otherwise it runs right away and rebuilds the conversation adapter and the send
     * buffer each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If Bluetooth is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (mBluetoothAdapter != null) {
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
     * Binds the conversation list and starts the BluetoothConnController service, then broadcasts
     * a status request. The service's reply arrives as GET_SERIVICE_STATUS_EVENT. It also creates
     * mOutStringBuffer, which every send path resets, so a send before this has run throws
     * NullPointerException.
     */
    private void setupChat() {
        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);
        Intent intent = new Intent(this, BluetoothConnController.class);
        startService(intent);
        Intent i = new Intent();
        i.setAction("GET_SERIVICE_STATUS_ACTION");
        sendBroadcast(i);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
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
        unregisterReceiver(mNotiReceiver);
    }

    /**
     * Asks the system to make this device discoverable for 300 seconds, but only when it is not
     * already connectable and discoverable.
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
     * Dispatches on the request code each child screen was started with. Device connect and
     * disconnect requests are forwarded to the service as broadcasts, and file results reload or
     * write the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    // Uses the remote device's name for the header, falling back to its address
                    // when the name is null, then asks the service to connect.
                    mBluetoothAdapter.getRemoteDevice(address);
                    ParameterSetting.DEVICE_NAME = mBluetoothAdapter.getRemoteDevice(address).getName();
                    if (ParameterSetting.DEVICE_NAME == null)
                        ParameterSetting.DEVICE_NAME = address;
                    Intent i = new Intent();
                    i.setAction("CONNECT_REQUEST_ACTION");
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
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_PREF_SETTING:
                // preference setting
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isEcho = prefs.getBoolean(KEY_ECHO_PREF, false);
                }
                break;
            case REQUEST_DISCONNECT_DEVICE:
                // Tells the service to drop the chosen address and sets the header to the offline
                // label. DEVICE_NAME itself is left unchanged here.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS);
                    Intent i = new Intent();
                    i.setAction("DISCONNECT_REQUEST_ACTION");
                    i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
                    sendBroadcast(i);
                    TextView device = (TextView) findViewById(R.id.deviceName2);
                    device.setText("裝置離線");

                }
                break;

            case FILE_DIALOG_REQUEST:
                // The chosen path is sent as the message text with MODE 2.
                if (resultCode == Activity.RESULT_OK) {
                    String selectedFilePath = data.getExtras().getString("RESULT_PATH"); // full path of selected file
                    Intent intent = new Intent();
                    intent.setAction("SEND_MSG_FROM_BT_ACTION");
                    intent.putExtra("MESSAGE", selectedFilePath);
                    intent.putExtra("MODE", 2); // file
                    sendBroadcast(intent);
                }
                break;
            case LOADFILE_RESULT_CODE:
                // A successful pick makes the update-all button visible even when the returned
                // data carries no URI.
                if (resultCode == Activity.RESULT_OK) {
                    Button button_updateAll = (Button) findViewById(R.id.button_updateAll);
                    button_updateAll.setVisibility(View.VISIBLE);
                    if (data.getData() != null) {
                        // The URI's path is used directly as a file system path, so it is only
                        // readable when the picker returns a file-style URI.
                        FilePath = data.getData().getPath();
                        TextView txt = (TextView) findViewById(R.id.fileState);
                        txt.setText("Open file: " + FilePath);

                        // Clearing first makes the hashMap keys start at 0 and match the new
                        // list's positions.
                        hashMap.clear();
                        try {
                            dataList = addData(FilePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        listView = (ListView) findViewById(R.id.listView);
                        adapter = new Adapter();
                        listView.setAdapter(adapter);

                    }
                }
                break;
            case SAVEFILE_RESULT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        FilePath = data.getData().getPath();
                        new AlertDialog.Builder(mContext).setTitle("請輸入檔案名稱")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(new EditText(mContext))
                                .setPositiveButton("確定", null)
                                .setNegativeButton("取消", null)
                                .show();
                        ListView listView = (ListView) findViewById(R.id.listView);
                        for (int i = 0; i < hashMap.size(); i++) {
                            String item = (String) listView.getItemAtPosition(i);
                            String[] itemArray = item.split(",");
                        }
                    }
                }
                break;

        }

    }


    /**
     * Only the about dialog is built. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DIALOG_ABOUT_INFO:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_menu_help).setTitle(R.string.about_title)
                        .setMessage(R.string.about_content)
                        .setPositiveButton(R.string.about_dialog_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Hides four menu entries each time the menu is prepared, so they never show on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.scan).setVisible(false);
        menu.findItem(R.id.disconnect).setVisible(false);
        menu.findItem(R.id.settingMenu).setVisible(false);
        menu.findItem(R.id.deviceAddr).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean b = super.onMenuOpened(featureId, menu);
        menu.findItem(R.id.monitor);
        return b;
    }

    /**
     * Handles the menu entries. Entries item2 to item50 each set the matching slave address
     * through setSlaveID. An id not listed returns false, leaving the event unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
                Intent disconnectIntent = new Intent(this,
                        ConnectedDeviceListActivity.class);
                startActivityForResult(disconnectIntent, REQUEST_DISCONNECT_DEVICE);
                return true;
            case R.id.setting:
                Intent settingIntent = new Intent(this, SettingPreferencActivity.class);
                startActivityForResult(settingIntent, REQUEST_PREF_SETTING);
                return true;
            case R.id.monitor:
                // Flips the monitor flag and tells the service its new value. The service's status
                // event can set it back from NotificationReceiver.
                if (!mMonitor) {
                    mMonitor = true;
                } else {
                    mMonitor = false;
                }
                Intent intent = new Intent();
                intent.setAction("START_MONITOR_ACTION");
                intent.putExtra("MONITOR_STATUS", mMonitor);
                sendBroadcast(intent);
                mTitle = (TextView) findViewById(R.id.title_right_text);

                return true;
            case R.id.file_dialog:
                Intent fileDialog = new Intent(this, FileDialog.class);
                startActivityForResult(fileDialog, FILE_DIALOG_REQUEST);
                return true;
            case R.id.about:
                showDialog(DIALOG_ABOUT_INFO);
                return true;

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
     * Draws the parameter rows from dataList. getItem returns the raw line, which is what the save
     * loops read back through getItemAtPosition.
     */
    class Adapter extends BaseAdapter {
        private String FUNCTION = "";

        public int getCount() {
            return dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;

        }

        /**
         * Inflates a new row for every call, without reusing convertView. A code needs three
         * string resources: "Usage"+code, and "min"+code and "max"+code holding integers. Without
         * the usage resource it returns the item_null view; if a min or max resource is missing,
         * getString(0) throws.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row position captured for the TextWatcher, so edits land in hashMap under this row's
            // key.
            final int p = position;
            String str = dataList.get(position);

            String[] itemArray = str.split(",");

            View row = LayoutInflater
                    .from(getApplication()).inflate(
                            R.layout.list, null);

            // Returned instead of the row when the function has no usage resource
            View empty = LayoutInflater.from(getApplication()).inflate(R.layout.item_null, null);

            TextView function = (TextView) row.findViewById(R.id.temp);
            final SeekBar valueBar = (SeekBar) row.findViewById(R.id.valueBar);
            final EditText value = (EditText) row.findViewById(R.id.value);
            value.setGravity(Gravity.CENTER);
            final TextView hzText = (TextView) row.findViewById(R.id.hz_text);
            hzText.setGravity(Gravity.CENTER);
            TextView usage = (TextView) row.findViewById(R.id.usage);

            final String function_name = itemArray[0];
            FUNCTION = function_name;
            function.setText(function_name + "  ");
            // A zero id means no usage resource exists for this code, which decides between a full
            // row and the placeholder.
            int id = getResources().getIdentifier("Usage" + function_name, "string", getPackageName());
            if (id != 0) {
                usage.setText(getString(id));

                int min_id = getResources().getIdentifier("min" + function_name, "string", getPackageName());
                final int min_value = Integer.parseInt(getString(min_id));
                int max_id = getResources().getIdentifier("max" + function_name, "string", getPackageName());
                final int max_value = Integer.parseInt(getString(max_id));
                // The seek bar runs from 0 to max_value. Positions below min_value are reachable,
                // and onProgressChanged maps them.
                valueBar.setMax(max_value);
                // Set before the TextWatcher is attached, so this first text is not copied into
                // hashMap.
                value.setText(itemArray[1]);


                // Enforces the per-code rules when a drag ends, and mirrors the bar position into
                // the text field while it moves.
                valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Becomes true the first time an ON/OFF row is released. After that,
                    // onProgressChanged stops writing numbers over the ON/OFF text.
                    boolean setMaxMin = false;

                    int progress = 0;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // For F21 to F26, position 0 is shown as "Auto".
                        if ((function_name.contains("F21") ||
                                function_name.contains("F22") ||
                                function_name.contains("F23") ||
                                function_name.contains("F24") ||
                                function_name.contains("F25") ||
                                function_name.contains("F26")) && seekBar.getProgress() == 0) {
                            value.setText("Auto");
                        }
                        // F31 must stay below F41's stored value. For example, with F41 at 50 and
                        // F31 released at 60, a warning appears and F31 is moved to 49. A
                        // non-numeric partner value, such as "OFF", skips the check.
                        if (function_name.contains("F31")) {
                            // Finds the partner row through filterMap. If F41 has never been
                            // loaded, the lookup is null and toString throws.
                            String F41 = filterMap.get("F41").toString();
                            int position = Integer.parseInt(F41);
                            if (hashMap.get(position) != null && hashMap.get(position).matches("\\d+")) {
                                String hashValue = hashMap.get(position);
                                int filter = Integer.parseInt(hashValue);
                                if (seekBar.getProgress() >= filter) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(ParameterSetting.this);
                                    dialog.setTitle("警告：");
                                    dialog.setMessage("AE低通頻率設定值必須大於高通頻率設定值");
                                    dialog.setNegativeButton("確定", null).show();
                                    // At or below min_value, the bar is set equal to the partner's
                                    // value instead of one below it.
                                    if (seekBar.getProgress() > min_value) {
                                        seekBar.setProgress(filter - 1);
                                    } else {
                                        seekBar.setProgress(filter);
                                    }
                                }
                            }
                        }
                        // The mirror rule: F41 must stay above F31's value. It is pushed to F31 +
                        // 1, or set equal to it when already at max_value.
                        if (function_name.contains("F41")) {
                            String F31 = filterMap.get("F31").toString();
                            int position = Integer.parseInt(F31);
                            if (hashMap.get(position) != null && hashMap.get(position).matches("\\d+")) {
                                String hashValue = hashMap.get(position);
                                int filter = Integer.parseInt(hashValue);
                                if (seekBar.getProgress() <= filter) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(ParameterSetting.this);
                                    dialog.setTitle("警告：");
                                    dialog.setMessage("AE高通頻率設定值必須小於低通頻率設定值");
                                    dialog.setNegativeButton("確定", null).show();
                                    if (seekBar.getProgress() < max_value) {
                                        seekBar.setProgress(filter + 1);
                                    } else {
                                        seekBar.setProgress(filter);
                                    }
                                }
                            }
                        }
                        // After the first release, the F68 bar is disabled and cannot be dragged
                        // again.
                        if (function_name.contains("F68")) {
                            seekBar.setEnabled(false);
                        }
                        // Same pairing as F31 and F41, applied to F32 (kept below) and F42 (kept
                        // above).
                        if (function_name.contains("F32")) {
                            String F42 = filterMap.get("F42").toString();
                            int position = Integer.parseInt(F42);
                            if (hashMap.get(position) != null && hashMap.get(position).matches("\\d+")) {
                                String hashValue = hashMap.get(position);
                                int filter = Integer.parseInt(hashValue);
                                if (seekBar.getProgress() >= filter) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(ParameterSetting.this);
                                    dialog.setTitle("警告：");
                                    dialog.setMessage("RF低通頻率設定值必須大於高通頻率設定值");
                                    dialog.setNegativeButton("確定", null).show();
                                    if (seekBar.getProgress() > min_value) {
                                        seekBar.setProgress(filter - 1);
                                    } else {
                                        seekBar.setProgress(filter);
                                    }
                                }
                            }
                        }
                        if (function_name.contains("F42")) {
                            String F32 = filterMap.get("F32").toString();
                            int position = Integer.parseInt(F32);
                            if (hashMap.get(position) != null && hashMap.get(position).matches("\\d+")) {
                                String hashValue = hashMap.get(position);
                                int filter = Integer.parseInt(hashValue);
                                if (seekBar.getProgress() <= filter) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(ParameterSetting.this);
                                    dialog.setTitle("警告：");
                                    dialog.setMessage("RF高通頻率設定值必須小於低通頻率設定值");
                                    dialog.setNegativeButton("確定", null).show();
                                    if (seekBar.getProgress() < max_value) {
                                        seekBar.setProgress(filter + 1);
                                    } else {
                                        seekBar.setProgress(filter);
                                    }
                                }
                            }
                        }
                        // A row with max_value 1 is an ON/OFF switch. Each release flips the text,
                        // wherever the thumb was dropped, and sets the bar to match.
                        if (max_value == 1) {
                            setMaxMin = true;
                            if (value.getText().toString().contains("OFF")) {
                                value.setText("ON");
                                seekBar.setProgress(1);
                            } else {
                                value.setText("OFF");
                                seekBar.setProgress(0);
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {


                    }

                    // Fires for user drags and for setProgress calls alike, so restoring a value
                    // also rewrites the text.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // For filter codes, a position at or above min_value hides the text field
                        // and shows 5000 divided by the position, rounded, in hzText. For example,
                        // 20 gives 250 and 3 gives 1667. A position below min_value shows "OFF"
                        // and stores "0".
                        if (filter.indexOf(function_name) != -1) {
                            if (progress >= min_value) {
                                value.setVisibility(View.INVISIBLE);
                                double tempValue = 5000.0 / progress;
                                int hzValue = (int) Math.round(tempValue);
                                hzText.setGravity(Gravity.RIGHT);
                                hzText.setText("" + hzValue);
                                value.setText("" + progress);
                            } else {
                                hzText.setText("OFF");
                                value.setText("0");
                            }
                        } else {
                            // For other codes, positions below min_value are shown as min_value.
                            // For example, with a minimum of 10, position 4 displays and stores
                            // "10".
                            if (!setMaxMin) {
                                if (progress >= min_value) {
                                    value.setText("" + progress);
                                } else {
                                    value.setText("" + min_value);
                                }
                            }
                        }
                    }
                });
                // Every later text change, including ones this adapter makes with setText, is
                // copied into hashMap. hashMap therefore always holds exactly what the row
                // displays, such as "Auto", "ON" or "OFF".
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        hashMap.put(p, s.toString());
                    }

                });
                // Restores the row from hashMap. This matters because rows are rebuilt whenever
                // the adapter is replaced. "Auto" becomes "0" for the bar, and a 0 for F21 to F26
                // is shown again as "Auto".
                if (hashMap.get(position) != null) {
                    String hashValue = hashMap.get(position);
                    if (hashValue.contains("Auto")) {
                        hashValue = "0";
                    }
                    value.setText(hashValue);
                    if ((function_name.contains("F21") ||
                            function_name.contains("F22") ||
                            function_name.contains("F23") ||
                            function_name.contains("F24") ||
                            function_name.contains("F25") ||
                            function_name.contains("F26")) && hashValue.matches("\\d+") && Integer.parseInt(hashValue) == 0) {
                        value.setText("Auto");
                    }
                    if (hashValue.contains("Auto")) {
                        hashValue = "0";
                    }
                    // ON and OFF become 1 and 0, so the switch rows' bars match their text.
                    if (hashValue.contains("ON")) {
                        hashValue = "1";
                    }
                    if (hashValue.contains("OFF")) {
                        hashValue = "0";
                    }
                    // setProgress runs last. It can fire onProgressChanged, which may replace the
                    // text just set, for example by clamping it to min_value.
                    if (hashValue.matches("\\d+")) {
                        valueBar.setProgress(Integer.parseInt(hashValue));
                    }
                }
                // Writes this row's value to the meter with a single Modbus write (function 0x06).
                // The frame is the address, 0x06, register 0x00 plus the register from
                // functionMap, then the value's high and low bytes. The value is sent along with
                // the row's text command.
                Button updateOne = (Button) row.findViewById(R.id.button_updateOne);
                updateOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView devName = (TextView) findViewById(R.id.deviceName2);
                        // As in sync, nothing is sent while the header shows the offline label.
                        if (!devName.getText().toString().contains("裝置")) {
                            itemCount = 0;
                            synthesisOrder = "";
                            functionName = function_name;
                            // Starting an F52 write empties the lines collected for its result
                            // dialog.
                            if (functionName.contains("F52")) {
                                displayItem = "";
                            }

                            byte[] req_bytes = new byte[6];
                            req_bytes[0] = Byte.parseByte(DEVICE_ADDR);
                            req_bytes[1] = 0x06;
                            req_bytes[2] = 0x00;
                            req_bytes[3] = Byte.parseByte(functionMap.get(function_name).toString());
                            req_bytes[4] = 0x00;

                            // The text is mapped to a number first: ON to 1, and OFF or Auto to 0.
                            // Anything else non-numeric stops the update with a warning.
                            String modifyValue = value.getText().toString();
                            if (modifyValue.contains("ON")) {
                                modifyValue = "1";
                            }
                            if (modifyValue.contains("OFF")) {
                                modifyValue = "0";
                            }
                            if (modifyValue.contains("Auto")) {
                                modifyValue = "0";
                            }
                            // the value goes out as two bytes, high byte first
                            int writeValue;
                            try {
                                writeValue = Integer.parseInt(modifyValue);
                            } catch (NumberFormatException e) {
                                new AlertDialog.Builder(ParameterSetting.this).setTitle("警告：")
                                        .setMessage("設定值必須為數字").setNegativeButton("確定", null).show();
                                return;
                            }
                            // Only the low 16 bits are sent. For example, 300 becomes bytes 0x01
                            // and 0x2C.
                            req_bytes[4] = (byte) (writeValue >> 8);
                            req_bytes[5] = (byte) writeValue;
                            toast(100, "寫入" + function_name + "完成");
                            short crc_value = 0;
                            crc_value = ModbusRTU.ModRTU_CRC(req_bytes, req_bytes.length);
                            ByteBuffer bb = ByteBuffer.allocate(2);
                            bb.putShort(crc_value);
                            byte[] b = new byte[2];
                            b[0] = bb.get(0);
                            b[1] = bb.get(1);
                            // one char a byte, so that value bytes from 0x80 up reach the meter as they are
                            String writeMessage = new String(req_bytes, Charset.forName("ISO-8859-1"));
                            allMsg = "";

                            int id = getResources().getIdentifier(function_name, "string", getPackageName());
                            String command = getString(id);
                            // Padding works on the field's text, not on modifyValue. For example,
                            // "7" gives command+"007", "ON" gives command+"0ON", and text of four
                            // or more characters such as "Auto" appends nothing.
                            int len = value.getText().length(); // pad the value to three digits

                            switch (len) {
                                case 1:
                                    command = command + "00" + value.getText().toString();
                                    break;
                                case 2:
                                    command = command + "0" + value.getText().toString();
                                    break;
                                case 3:
                                    command = command + value.getText().toString();
                                    break;
                            }

                            Intent intent = new Intent();
                            intent.setAction("SEND_MSG_FROM_BT_ACTION");
                            intent.putExtra("MESSAGE", command);
                            intent.putExtra("MODE", 1); // string
                            intent.putExtra("MODBUS", writeMessage);
                            sendBroadcast(intent);
                            mOutStringBuffer.setLength(0);
                            // Writing F71 changes the meter's own address, so DEVICE_ADDR takes
                            // the new value and later frames reach the meter at its new address.
                            if (functionName.contains("F71")) {
                                DEVICE_ADDR = modifyValue;
                                devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
                            }
                            // After an F78 write, this screen assumes the meter is back at address
                            // 2, updates the header and tells the user.
                            if (functionName.contains("F78")) {
                                DEVICE_ADDR = "2";
                                devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
                                new AlertDialog.Builder(ParameterSetting.this).setTitle("恢復預設值：")
                                        .setMessage("Modbus Address = 2")
                                        .setNegativeButton("確定", null).show();
                            }
                        }
                    }

                });
                // Only a row whose usage resource exists replaces the placeholder view.
                empty = row;
            }


            return empty;
        }
    }

    /**
     * Handles the service's broadcasts on the main thread and changes the activity's fields and
     * views directly. It collects F52 output, counts sync replies and writes them to a dated file,
     * and follows connection changes.
     */
    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Date syncTime = new Date();
            if (action.equals(INCOMING_MSG)) {
                String str = intent.getExtras().getString("STR");
                // While an F52 write is the last command, lines without "Finish" are collected and
                // toasted while fewer than ten are held. A line containing "Job" shows all
                // collected lines in a list dialog and starts a new collection.
                if(functionName.contains("F52")) {
                    if(!str.contains("Finish")){
                        displayItem = displayItem.concat(str +"\n");
                        String[] saveItem = displayItem.split("\n");
                        if(saveItem.length<10){
                            toast(100, displayItem);
                        }
                    }
                    if(str.contains("Job")){
                        String[] saveItem = displayItem.split("\n");
                        new AlertDialog.Builder(ParameterSetting.this).setTitle("校正程序：")
                                .setItems(saveItem,null)
                                .setNegativeButton("確定", null).show();
                        displayItem = "";
                    }
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ParameterSetting.this);
                // A non-empty queue means a sync or list of reads is in progress, so this message
                // counts as one reply.
                if (synthesisOrder !="") {
                    String[] synthesisItem = synthesisOrder.split(" ");

                    // The number is taken from the sixth character onward. A reply whose
                    // characters after the fifth are "123" records 123. A shorter or non-numeric
                    // reply throws.
                    int value = Integer.valueOf(str.substring(5));

                    // synthesisValue is never cleared, so it keeps growing across syncs. The write
                    // loop below reads it from the end, which always pairs codes with the newest
                    // replies.
                    synthesisValue = synthesisValue.concat(String.valueOf(value) + " ");
                    itemCount++;

                    // the three reads of register 42 that sync sends first answer before the items
                    if (itemCount >= synthesisItem.length + 3) {
                        // Builds the same dashed, unpadded file name that synthesis() opens, so
                        // the reload finds this file.
                        String year = (syncTime.getYear() + 1900) + "-";
                        String month = (syncTime.getMonth() + 1) + "-";
                        String date = syncTime.getDate() + "";
                        String fileName = year + month + date;
                        String saveFilePath = "/mnt/sdcard/" + fileName;

                        File file = new File(saveFilePath);

                        try {
                            // Walks the codes from the last queued, which is the first row,
                            // backwards while taking values from the newest reply down. With queue
                            // "F23 F22 F21 ", the lines are written as F21, F22, F23, each with
                            // its own reply.
                            synthesisItem = synthesisOrder.split(" ");
                            String[] getValue = synthesisValue.split(" ");
                            FileWriter writeSynthesis = new FileWriter(file);
                            int value_count = getValue.length - 1;
                            for (int i = synthesisItem.length - 1; i > -1; i--) {
                                writeSynthesis.write(synthesisItem[i] + "," + getValue[value_count] + "\n");
                                value_count--;
                            }
                            writeSynthesis.close();
                            // Reloads the list from the file just written, so the rows show the
                            // meter's values.
                            synthesis();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Clearing the queue ends reply counting until the next sync.
                        itemCount = 0;
                        synthesisOrder = "";
                    }
                }

                // Received text is shown only when the show-received preference is on.
                if (prefs.getBoolean(KEY_SHOW_RX_PREF, false))
                    mConversationArrayAdapter.add(str);

                int counter = intent.getExtras().getInt("COUNTER");

            } else if (action.equals(OUTGOING_MSG)) {
                String str = intent.getExtras().getString("STR");
                mConversationArrayAdapter.add(str);

                int counter = intent.getExtras().getInt("COUNTER");
            } else if (action.equals(ALERT_MSG)) {
                String str = intent.getExtras().getString("STR");
                mConversationArrayAdapter.add(str);
                if (str.contains("has connected")) {
                    DEVICE_ADDR = getSlaveID(DEVICE_NAME);
                    TextView devName = (TextView) findViewById(R.id.deviceName2);
                    devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
                }
                if (str.contains("disconnected")) {
                    new AlertDialog.Builder(ParameterSetting.this).setTitle("裝置離線：")
                            .setMessage(str)
                            .setNegativeButton("確定", null).show();
                    TextView devName = (TextView) findViewById(R.id.deviceName2);
                    devName.setText("裝置離線");
                    DEVICE_NAME = "裝置離線";
                }
                // A positive COUNTER in an alert also raises an error dialog carrying the alert
                // text.
                int error = intent.getExtras().getInt("COUNTER");
                if (error > 0) // i.e., connection errors
                {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ParameterSetting.this);
                    dialog.setIcon(android.R.drawable.stat_notify_error).setTitle("Error").setMessage(str).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            } else if (action.equals("GET_SERIVICE_STATUS_EVENT")) {

                int txCounter = intent.getExtras().getInt("TX_BYTES");
                int rxCounter = intent.getExtras().getInt("RX_BYTES");
                // Keeps the monitor toggle in step with the service, keeping the current value if
                // the extra is missing.
                mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS", mMonitor);
            }
        }

        /**
         * Derives a slave address from the device name. It tries the last two characters as an
         * integer, taking the absolute value, so a name ending "-5" gives 5. If that fails, it
         * tries the last character alone, so "MeterA7" gives 7. Otherwise it warns and returns
         * "2". The result never exceeds 99.
         */
        private String getSlaveID(String name) {
            int len = name.length();
            // Names shorter than two characters fall back to address 2 without a warning.
            if (len < 2) {
                return "2";
            }
            String temp = name.substring(len - 2);

            int ID = 2;
            try {
                ID = Integer.parseInt(temp);
                if (ID < 0) {
                    ID = Math.abs(ID);
                }
            } catch (NumberFormatException e) {
                temp = name.substring(len - 1);
                try {
                    ID = Integer.parseInt(temp);
                } catch (NumberFormatException e1) {
                    new AlertDialog.Builder(ParameterSetting.this).setTitle("裝置編號辨識：")
                            .setMessage("無法辨識裝置編號，預設值為2")
                            .setNegativeButton("確定", null).show();
                    return "2";
                }
            }
            return String.valueOf(ID);
        }

    }

    /**
     * Sets a new slave address from the menu. It writes the id into the F71 register at 0x1d with
     * function 0x06, sending the frame to the meter's current address, and only then switches
     * DEVICE_ADDR. Reversing that order would send the write to the new address, which the meter
     * does not answer on yet. The id must fit a byte; the menu passes 2 to 50.
     */
    public void setSlaveID(String id) {
        byte[] req_bytes = new byte[6];
        req_bytes[0] = Byte.parseByte(DEVICE_ADDR);
        req_bytes[1] = 0x06;
        req_bytes[2] = 0x00;
        req_bytes[3] = 0x1d; // register of F71
        req_bytes[4] = 0x00;
        req_bytes[5] = Byte.parseByte(id);

        // All bytes are below 0x80 for ids and addresses up to 127, so the String conversion keeps
        // them as they are.
        String writeMessage = new String(req_bytes);

        Intent intent = new Intent();
        intent.setAction("SEND_MSG_FROM_BT_ACTION");
        intent.putExtra("MESSAGE", "F71");
        intent.putExtra("MODE", 1); // string
        intent.putExtra("MODBUS", writeMessage);
        sendBroadcast(intent);
        mOutStringBuffer.setLength(0);

        DEVICE_ADDR = id;
        TextView devName = (TextView) findViewById(R.id.deviceName2);
        devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);

    }

    /**
     * Shows the message in text 1.35 times larger. The loop runs once per 50 ms step up to
     * millisec. For example, 300 gives i = 0, 50, ..., 250, so six toasts are made and shown.
     */
    public void toast(int millisec, String message) {

        Handler handler = null;
        final SpannableStringBuilder biggerText = new SpannableStringBuilder(message);
        biggerText.setSpan(new RelativeSizeSpan(1.35f), 0, message.length(), 0);

        final Toast[] toasts = new Toast[1];
        // The one-element array lets the Runnable reach the toast. By the time it runs, the array
        // holds the last toast made, and only that one is cancelled.
        for (int i = 0; i < millisec; i += 50) {
            toasts[0] =
                    Toast.makeText(
                            this, biggerText, Toast.LENGTH_SHORT);
            toasts[0].show();

            // Only the first pass creates the Handler, so a single cancel is posted, millisec
            // milliseconds after the first show.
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
}
