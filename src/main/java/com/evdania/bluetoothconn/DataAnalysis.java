/*
 * Lets the user pick a text log from /sdcard/TSPDA and parses it into time-keyed data lines. It
 * then hands the values to the CreateCurvesChart or CreateBarChart activity as a line or bar
 * chart. Choosing a list item in loadData fills dataMap, currentFile and lastTime, and the two
 * chart buttons wired in onCreate read that shared state, so a file has to be chosen before either
 * chart can be built. The activity also starts BluetoothConnController and otherwise talks to it
 * through broadcasts, showing incoming, outgoing and alert traffic via NotificationReceiver.
 * Device name and slave address live in static fields, so they carry over between activities and
 * go back to the caller when the user leaves.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAnalysis extends Activity {
	
	/**
	 * Hands the current device name and address back to the launching activity with RESULT_OK
	 * before finishing, building the same result as the back button set up in onCreate.
	 */
	@Override
	public void onBackPressed( ) 
	{  
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("deviceName",DEVICE_NAME);
		bundle.putString("deviceAddr",DEVICE_ADDR);
		i.putExtras(bundle);
		setResult(Activity.RESULT_OK,i);
		finish();
	}
	//預設解析度
	protected static final int DEFAULT_WIDTH = 800;
	protected static final int DEFAULT_HEIGHT = 1232;
	/**
	 * Scale factor computed by resizeUI; stays 0 until that method has run.
	 */
	protected float changeSize = 0;
	
	/**
	 * Takes the smaller of the width and height ratios against the 800 by 1232 reference, so
	 * scaled text fits in both directions. A 1080 by 1920 display gives 1080/800 = 1.35 and
	 * 1920/1232 ≈ 1.558, so 1.35 is used.
	 */
	public void resizeUI()
	{
	    DisplayMetrics dm = new DisplayMetrics();

	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	        
	    float vWidth = dm.widthPixels;
	    float vHeight = dm.heightPixels;
	        
	    if( vWidth / DEFAULT_WIDTH < vHeight / DEFAULT_HEIGHT )
	        changeSize = vWidth / DEFAULT_WIDTH;

	    else
	        changeSize = vHeight / DEFAULT_HEIGHT;
	        
		// Each view's current size is multiplied rather than set from a fixed base, so calling
		// this method a second time scales the text again.
		TextView text_device = (TextView)findViewById(R.id.deviceName5);
		double newSize = text_device.getTextSize() * changeSize;
		text_device.setTextSize((float)newSize);

		TextView pageName = (TextView)findViewById(R.id.fileSelect);
		pageName.setTextSize(pageName.getTextSize() * changeSize);
		
		Button back = (Button)findViewById(R.id.back_button3);
		back.setTextSize(back.getTextSize() * changeSize);
		
		TextView select = (TextView)findViewById(R.id.textView1);
		select.setTextSize(select.getTextSize() * changeSize);
		
		Button curve = (Button)findViewById(R.id.button_curve);
		curve.setTextSize(curve.getTextSize() * changeSize);
		
		Button bar = (Button)findViewById(R.id.button_bar);
		bar.setTextSize(bar.getTextSize() * changeSize);
	}
	

	// Debugging
    private static final String TAG = "BluetoothConn";
    private static final boolean D = false;

    // Intent request code
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PREF_SETTING = 3;
    private static final int REQUEST_DISCONNECT_DEVICE = 4;
    private static final int REQUEST_ABOUT_INFO = 5;
    
    /**
     * Dialog id passed to showDialog from the about menu item and matched in onCreateDialog.
     */
    private static final int DIALOG_ABOUT_INFO = 6;
    /**
     * Request code for the file chooser's result in onActivityResult. It differs from the REQUEST_
     * codes 1 to 5 so the switch there can tell the results apart.
     */
    private static final int FILE_DIALOG_REQUEST = 7;

    /**
     * Broadcast action names. INCOMING_MSG, OUTGOING_MSG and ALERT_MSG are registered in onCreate
     * and dispatched in NotificationReceiver.onReceive.
     */
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";  
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECT_DEVICE_ADDRESS = "disconnected_device_address";
    public static final String KEY_SHOW_RX_PREF = "KEY_SHOW_RX_PREF";
    public static final String KEY_ECHO_PREF = "KEY_ECHO_PREF";
    public static final String TEST_ACTION = "TEST_ACTION";
    
    public static final String TOAST = "toast";

    
    private static String versionNo = "1.0.0";
        
    /**
     * Static, so the name survives across instances. It starts as the offline label, and onCreate
     * and the disconnect alert test for that label with contains before deciding whether to append
     * the address.
     */
    public static  String DEVICE_NAME = "裝置離線";
    
    public static File newFile = null;
    public static FileWriter writeFile = null;
    public static String allMsg = "";
    
    private ArrayAdapter<String> mConversationArrayAdapter;
    private ListView mConversationView;
    private Button mSendButton;
	private NotificationReceiver mNotiReceiver; 
    private TextView mTitle;

    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Monitor state flipped by the monitor menu item and overwritten from the service's status
     * event.
     */
    private boolean mMonitor = false;    

    private ParameterSetting.Adapter adapter;
    
    /**
     * Holds the file names shown in the list built by loadData.
     */
    private ArrayAdapter fileAdapter;
    
	/**
	 * Name of the file last picked in the list; both chart titles are prefixed with it.
	 */
	private String currentFile = "";
	/**
	 * The last marker line read from the chosen file; the bar chart takes its AE and RF values
	 * from this line alone.
	 */
	private String lastTime = "";
    
    /**
     * Cap on stored data lines; with 201 entries the curve chart never receives more than 201
     * points per series.
     */
    protected static final int MAX_ENTRIES = 201;
    
	// Keeps at most MAX_ENTRIES entries, dropping the eldest
	Map dataMap = new LinkedHashMap(MAX_ENTRIES, 0.75F,true) {
		// The map is built in access order (the third constructor argument), so the entry dropped
		// here is the one least recently put or read. A repeated time key counts as an access and
		// moves that entry to the end.
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) 
		{   
		    return size() > MAX_ENTRIES;  
		}
	};

    
    /**
     * Slave address kept as text. setSlaveID parses it with Byte.parseByte, so it must stay a
     * number between -128 and 127. It is set from the caller's extras, from getSlaveID when a
     * connection alert arrives, or by setSlaveID itself.
     */
    protected static String DEVICE_ADDR = "1";
  
    /**
     * Sets up the title, the receivers, the file list and the three buttons. It stops early
     * without a Bluetooth adapter, so in that case loadData never runs and the buttons get no
     * listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // The window feature has to be requested before setContentView; the custom title layout
	    // can only be applied later, after the content exists.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.analyze);

	    Bundle bundle = this.getIntent().getExtras();
	    
	    // Extras arrive only when a caller supplied them; otherwise the static name and address
	    // keep their current values.
	    if( bundle != null )
	    {
	    	DEVICE_NAME = bundle.getString("deviceName");
	    	DEVICE_ADDR = bundle.getString("deviceAddr");
	    	TextView devName = (TextView)findViewById(R.id.deviceName5);
	    	// When the name still carries the offline label it is shown alone, otherwise the
	    	// address is appended after "@".
	    	if(DEVICE_NAME.contains("離線"))
	    		devName.setText(DEVICE_NAME);
	    	else
	    		devName.setText(DEVICE_NAME+": @"+DEVICE_ADDR);
	    }

	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
	    mTitle = (TextView)findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        
        // One receiver instance serves four actions. onDestroy unregisters it once, which removes
        // all four registrations.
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
        }
        
        //讀出檔案
        loadData();
        
        // Initialize the back button with a listener that for canceling
        Button back = (Button) findViewById(R.id.back_button3);
        
        // Builds the same result as onBackPressed, so the on-screen button and the system back key
        // return identical data.
        back.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Intent i = new Intent();
        		Bundle bundle = new Bundle();
        		bundle.putString("deviceName",DEVICE_NAME);
        		bundle.putString("deviceAddr",DEVICE_ADDR);
        		i.putExtras(bundle);
        		setResult(Activity.RESULT_OK,i);
        		finish();
            }
        });
        
        Button createCurveChart = (Button) findViewById(R.id.button_curve);
        // Turns every stored data line into six series of decibel values and opens the line chart.
        createCurveChart.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	
            	Button curveBtn = (Button) findViewById(R.id.button_curve);
            	Button barBtn = (Button) findViewById(R.id.button_bar);
            	
            	// An empty map means no file was picked, or the last pick failed the format check,
            	// so the user is only prompted to choose a file.
            	if(dataMap.size() == 0)
    	    	{
    	    		new AlertDialog.Builder(DataAnalysis.this)
    	    	     .setTitle("")
    	    	     .setMessage("請選取檔案")
    	    	     .setNegativeButton("確定", null)
    	    	     .show();
    	    	}
            	else
            	{
	            	int size = dataMap.size();	
	            	String timeSeries = "";
	            	if(size != 0)
	            	{

	            		String[] AE1 = new String[size];
	            		String[] AE2 = new String[size];
	            		String[] AE3 = new String[size];
	            		String[] RF1 = new String[size];
	            		String[] RF2 = new String[size];
	            		String[] RF3 = new String[size];
	            		double[] dAE1 = new double[size];
	            		double[] dAE2 = new double[size];
	            		double[] dAE3 = new double[size];
	            		double[] dRF1 = new double[size];
	            		double[] dRF2 = new double[size];
	            		double[] dRF3 = new double[size];
                        
	            		// y_min starts at the largest double so that the first real value replaces
	            		// it; both bounds are then widened over all six series.
	            		double y_min = Double.MAX_VALUE;
	            		double y_max = Double.MIN_VALUE;
	            		List<double[]> showList = new ArrayList<double[]>();
	            		// Title, axis labels and series are static fields on CreateCurvesChart, so
	            		// they must be filled before execute is called. Clearing the series first
	            		// drops the previous chart's data.
	            		CreateCurvesChart.title = currentFile + " 立即值資訊";
	            		CreateCurvesChart.x_title = "時間(時)";
	            		CreateCurvesChart.y_title = "立即值";
	            		CreateCurvesChart.values.clear();
	            		Set set = dataMap.entrySet();
	            		
	            		Iterator e = set.iterator();
	            		String saveData;
	            		int i;
	            		int dataCount = 0;
	            		while(e.hasNext())
	            		{
	            			Map.Entry mentry = (Map.Entry)e.next();
	            			String timeStr = mentry.getKey().toString();
	            			// Keys are joined with single spaces, giving for example "12.5 12.75 "
	            			// for two entries; this string is passed to the chart as the x values.
	            			timeSeries = timeSeries + timeStr + " ";
	            			saveData = mentry.getValue().toString();
	            			// A data line is space-separated. Tokens 6 to 11 hold AE1, AE2, AE3,
	            			// RF1, RF2 and RF3, so at least 12 tokens are needed.
	            			String[] gData = saveData.split(" ");
	            			for(i=6;i<gData.length;i++)
	            			{
	            			}
	            			
	            			// One short line rejects the whole file. The map is emptied and the
	            			// labels are reset, so both chart buttons prompt for a file again
	            			// until a new one is picked.
	            			if(gData.length < 12)
	            			{
	            				dataMap.clear();
	            				curveBtn.setText(R.string.LineChart);
	                	    	barBtn.setText(R.string.BarChart);
	            				new AlertDialog.Builder(DataAnalysis.this)
	    	    	    	     .setTitle(currentFile+" 資料格式錯誤")
	    	    	    	     .setMessage("請重新下載檔案")
	    	    	    	     .setNegativeButton("確定", null)
	    	    	    	     .show();
	            				return;
	            			}		
	            			
		            		AE1[dataCount] = gData[6];
		            		AE2[dataCount] = gData[7];
		            		AE3[dataCount] = gData[8];
		            		RF1[dataCount] = gData[9];
		            		RF2[dataCount] = gData[10];
		            		RF3[dataCount] = gData[11];
		            		
		            		
		
		            		// A token that does not parse leaves the array slot at its default
		            		// 0.0.
		            		try
		            		{
		            			dAE1[dataCount] = Double.parseDouble(AE1[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		try
		            		{
		            			dAE2[dataCount] = Double.parseDouble(AE2[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		try
		            		{
		            			dAE3[dataCount] = Double.parseDouble(AE3[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		
		            		
		            		try
		            		{
		            			dRF1[dataCount] = Double.parseDouble(RF1[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		try
		            		{
		            			dRF2[dataCount] = Double.parseDouble(RF2[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		try
		            		{
		            			dRF3[dataCount] = Double.parseDouble(RF3[dataCount]);
		            		} catch(NumberFormatException ex){}
		            		
		            		
		            		
		            		
		            		// Values are turned into 20·log10(v): 1000 becomes 60 and 10 becomes
		            		// 20. 0.5 gives about -6.02 and is clamped to 0, and 0, including an
		            		// unparsed token, gives negative infinity, which the clamp also turns
		            		// into 0.
		            		try
		            		{
		            			dAE1[dataCount] = Math.log10(dAE1[dataCount]) * 20;
		            		} catch(NumberFormatException ex){}
		            		if(dAE1[dataCount]<0)
		            			dAE1[dataCount]=0;
		
		            		// Bounds are updated after clamping, so y_min is never below 0 when
		            		// any point exists.
		            		if(dAE1[dataCount]<y_min)
		            		{
		            			y_min=dAE1[dataCount];
		            		}
		            		if(dAE1[dataCount]>y_max)
		            		{
		            			y_max=dAE1[dataCount];
		            		}
		            		
		            		
		            		// The same decibel conversion, clamp and range update are repeated for
		            		// AE2, AE3, RF1, RF2 and RF3.
		            		dAE2[dataCount] = Math.log10(dAE2[dataCount]) * 20;
		            		if(dAE2[dataCount]<0)
		            			dAE2[dataCount]=0;
		
		            		if(dAE2[dataCount]<y_min)
		            		{
		            			y_min=dAE2[dataCount];
		            		}
		            		if(dAE2[dataCount]>y_max)
		            		{
		            			y_max=dAE2[dataCount];
		            		}
		            		
		            		
		            		dAE3[dataCount] = Math.log10(dAE3[dataCount]) * 20;
		            		if(dAE3[dataCount]<0)
		            			dAE3[dataCount]=0;
		
		            		if(dAE3[dataCount]<y_min)
		            		{
		            			y_min=dAE3[dataCount];
		            		}
		            		if(dAE3[dataCount]>y_max)
		            		{
		            			y_max=dAE3[dataCount];
		            		}
		            		
		            		
		            		dRF1[dataCount] = Math.log10(dRF1[dataCount]) * 20;
		            		if(dRF1[dataCount]<0)
		            			dRF1[dataCount]=0;
		
		            		if(dRF1[dataCount]<y_min)
		            		{
		            			y_min=dRF1[dataCount];
		            		}
		            		if(dRF1[dataCount]>y_max)
		            		{
		            			y_max=dRF1[dataCount];
		            		}
		            		
		            		
		            		dRF2[dataCount] = Math.log10(dRF2[dataCount]) * 20;
		            		if(dRF2[dataCount]<0)
		            			dRF2[dataCount]=0;
		
		            		if(dRF2[dataCount]<y_min)
		            		{
		            			y_min=dRF2[dataCount];
		            		}
		            		if(dRF2[dataCount]>y_max)
		            		{
		            			y_max=dRF2[dataCount];
		            		}
		            		
		            		
		            		dRF3[dataCount] = Math.log10(dRF3[dataCount]) * 20;
		            		if(dRF3[dataCount]<0)
		            			dRF3[dataCount]=0;
		
		            		if(dRF3[dataCount]<y_min)
		            		{
		            			y_min=dRF3[dataCount];
		            		}
		            		if(dRF3[dataCount]>y_max)
		            		{
		            			y_max=dRF3[dataCount];
		            		}
		            		dataCount++;
		            		if(dataCount > 3000)
		            			break;
	            		}
	            		
	            		// Series order is AE1, AE2, AE3, RF1, RF2, RF3; CreateCurvesChart receives
	            		// them in that order.
	            		CreateCurvesChart.values.add( dAE1 );
	            		CreateCurvesChart.values.add( dAE2 );
	            		CreateCurvesChart.values.add( dAE3 );
	            		CreateCurvesChart.values.add( dRF1 );
	            		CreateCurvesChart.values.add( dRF2 );
	            		CreateCurvesChart.values.add( dRF3 );
	            		// execute builds the chart intent from the static series plus the joined
	            		// time keys and the computed value range; the chart is then started as a
	            		// separate activity.
	            		Intent intent = new CreateCurvesChart().execute( DataAnalysis.this, timeSeries, y_min,y_max );
	            		startActivity( intent );
	            	}
            	}
            }
        });
        
        Button createBarChart = (Button) findViewById(R.id.button_bar);
        // Builds a six-bar percentage chart from the last marker line instead of from the stored
        // data lines.
        createBarChart.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	
            	if(dataMap.size() == 0)
    	    	{
            		new AlertDialog.Builder(DataAnalysis.this)
        				.setTitle("")
        				.setMessage("請選取檔案")
        				.setNegativeButton("確定" , null)
        				.show();
        		}
        	else
        	{
        		// Each value stays 0 when its token is missing or does not parse.
        		double AE1=0,AE2=0,AE3=0,RF1=0,RF2=0,RF3=0;
        		double y_min,y_max;
        		y_min = Double.MAX_VALUE;
        		y_max = Double.MIN_VALUE;
	    		CreateCurvesChart.values.clear();
        		
        		// Tokens 2 to 4 of the marker line are read as AE1 to AE3 and 5 to 7 as RF1 to RF3.
        		String[] tValue = lastTime.split(" ");
        		for(int i=0;i<tValue.length;i++)
        		{
        			if(tValue[i]=="XXXX")
        				tValue[i] = "0000";
        		}
        		// A token that is missing or does not parse counts as 0.
        		try
        		{
        			AE1 = Double.parseDouble(tValue[2]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}
        		try
        		{
        			AE2 = Double.parseDouble(tValue[3]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}
        		try
        		{
        			AE3 = Double.parseDouble(tValue[4]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}
        		
        		
        		// Each AE value becomes its share of the AE sum: AE 10, 30 and 60 sum to 100 and
        		// give 10, 30 and 60 percent, while 1, 1 and 2 give 25, 25 and 50 percent.
        		double dAE1=AE1/(AE1+AE2+AE3)*100;
        		double dAE2=AE2/(AE1+AE2+AE3)*100;
        		double dAE3=AE3/(AE1+AE2+AE3)*100;
        		
        		try
        		{
        			RF1 = Double.parseDouble(tValue[5]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}
        		try
        		{
        			RF2 = Double.parseDouble(tValue[6]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}
        		try
        		{
        			RF3 = Double.parseDouble(tValue[7]);
        		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex){}

        		
        		// RF values are turned into shares of their own sum in the same way, independently
        		// of the AE group.
        		double dRF1=RF1/(RF1+RF2+RF3)*100;
        		double dRF2=RF2/(RF1+RF2+RF3)*100;
        		double dRF3=RF3/(RF1+RF2+RF3)*100;
        		
        		if(AE1 > y_max)
        			y_max=AE1;
        		if(AE2 > y_max)
        			y_max=AE2;
        		if(AE3 > y_max)
        			y_max=AE3;
        		if(RF1 > y_max)
        			y_max=RF1;
        		if(RF2 > y_max)
        			y_max=RF2;
        		
        		if(AE1 < y_min)
        			y_min=AE1;
        		if(AE2 < y_min)
        			y_min=AE2;
        		if(AE3 < y_min)
        			y_min=AE3;
        		if(RF1 < y_min)
        			y_min=RF1;
        		if(RF2 < y_min)
        			y_min=RF2;
        		
        		CreateCurvesChart.values.clear();
        		// Bar chart settings are static fields on CreateBarChart and must be set, and its
        		// old series cleared, before execute.
        		CreateBarChart.title = currentFile + " 觸發值資訊";
        		CreateBarChart.x_title = "AE/RF";
        		CreateBarChart.y_title = "觸發值(100%)";
        		CreateBarChart.values.clear(); 

				// Each array holds a single nonzero slot at its own position 0 to 5, so every bar
				// belongs to a separate series.
				double[] wa = {dAE1,0.0,0.0,0.0,0.0,0.0};
				double[] wb = {0.0,dAE2,0.0,0.0,0.0,0.0};
        		double[] wc={0.0,0.0,dAE3,0.0,0.0,0.0};
        		double[] wd={0.0,0.0,0.0,dRF1,0.0,0.0};
        		double[] we={0.0,0.0,0.0,0.0,dRF2,0.0};
        		double[] wf={0.0,0.0,0.0,0.0,0.0,dRF3};
        		
				CreateBarChart.values.add( wa );
				CreateBarChart.values.add( wb );
				CreateBarChart.values.add( wc );
				CreateBarChart.values.add( wd );
				CreateBarChart.values.add( we );
				CreateBarChart.values.add( wf );
        		// The chart is drawn on a fixed 0 to 100 range, matching the percentage values.
        		Intent intent = new CreateBarChart().execute( DataAnalysis.this, 0.0,100.0 );
        		startActivity( intent );
        	}
            }
        });
        
    }
    
    /**
     * Lists the text logs in the fixed TSPDA folder and installs the click handler that parses the
     * picked file into dataMap and lastTime. The chart buttons depend on that state.
     */
    public void loadData()
    {
        ListView fileList=(ListView)findViewById(R.id.fileListView);
    	
    	fileAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
    	
    	File file = new File("/sdcard/TSPDA");
    	
    	File[] the_Files = null;
    	
    	if(file == null)
    	{
    		new AlertDialog.Builder(DataAnalysis.this)
				.setTitle("行動裝置內無檔案")
				.setMessage("請先下載檔案")
				.setNegativeButton("確定" , null)
				.show();
    	}
    	else
    	{
    		 // listFiles returns null when the path is not a readable directory; that case falls
    		 // through to the "no files" dialog below.
    		 the_Files = file.listFiles();
    		 if(the_Files != null)
    		 {
    			 String path = null;
    			 for(File tempFile : the_Files)
    			 {    				 
    				 path = path + "\n" + tempFile.getName();
    				 // Only names containing "TXT" and not containing "CONFIG" are offered; the
    				 // match is case-sensitive.
    				 if(!tempFile.getName().contains("CONFIG"))
    				 {
    					 if(tempFile.getName().contains("TXT"))
    					 {
    						 fileAdapter.add(tempFile.getName());
    					 }
    				 }
    			 }
    			 fileList.setAdapter(fileAdapter);
    			 // Reading a file runs on the UI thread inside this click handler.
    			 fileList.setOnItemClickListener(new OnItemClickListener() {
    			 @Override
    			 public void onItemClick(AdapterView<?> parent, View view,
    					 int position, long id) {
    				 	Boolean NG = false;
    				 	int countLine = 0;
    				 	// Clearing first means a file that fails the format check leaves no data
    				 	// from the previously picked file.
    				 	dataMap.clear();
	    				Button curveBtn = (Button) findViewById(R.id.button_curve);
	    				curveBtn.setText("立即值曲線圖");
	    				Button barBtn = (Button) findViewById(R.id.button_bar);
	    				barBtn.setText("觸發值直方圖");
    				 	
    				 	ListView listView = (ListView) parent;
    					String fileName = listView.getItemAtPosition(position).toString();
    					currentFile = fileName;
    					
    					// The list holds bare names, so the path is rebuilt from the same fixed
    					// folder used for the listing.
    					File data = new File("/sdcard/TSPDA/" + fileName);
    					curveBtn.setText(fileName + " " + "立即值曲線圖");
    					barBtn.setText(fileName + " " + "觸發值直方圖");
    					
						BufferedReader br;
						String line;
						try 
						{
							br = new BufferedReader(new FileReader(data));
							// Lines are read in pairs. A line containing "T" or "R" is a time
							// marker, and the line after it is the data stored under that marker's
							// time.
							line = br.readLine();
							while (line != null) 
							{
							    // Lines without a time marker are skipped
							    if( !(line.contains("T") || line.contains("R")) )
							    {
							    	line = br.readLine();
							    	continue;
							    }
							    // Overwritten on every marker, so after the loop it holds the last
							    // marker line read.
							    lastTime = line;
							    String[] timeArray = line.split(" ");							 
							    // This is the data line for the marker just read. It is not
							    // consumed, so on the next pass it is itself checked and treated
							    // as a marker when it contains "T" or "R".
							    line = br.readLine();						    
							    // Once a data line containing "N" has been seen, every later
							    // marker adds one to the count. Reading stops when the count
							    // passes 301, that is on the 302nd such marker, before that
							    // marker's data is stored.
							    if(NG)
							    {
							    	countLine++;
							    }
							    if(countLine>301)
							    	break;
							    // A marker on the last line of the file has no data line, so
							    // nothing is stored for it.
							    if(line==null)
							    	break;
							    
							    if(line.contains("N"))
							    	NG = true;
							    
								// The marker's second space-separated token must be HH:MM:SS;
								// a missing token or fewer than three colon fields discards
								// everything read so far and resets both button labels.
								String[] timeStr_array = timeArray.length > 1 ? timeArray[1].split(":") : new String[0];
								if(timeStr_array.length < 3)
								{
									br.close();
									dataMap.clear();
									new AlertDialog.Builder(DataAnalysis.this)
					    	    	     .setTitle(fileName+" 資料格式錯誤")
					    	    	     .setMessage("請重新下載檔案")
					    	    	     .setNegativeButton("確定", null)
					    	    	     .show();
									curveBtn.setText("立即值曲線圖");
			    					barBtn.setText("觸發值直方圖");
			    					dataMap.clear();
									return;
								}
								
								double HH,MM,SS,X;
								HH=MM=SS=X=0.0;
					
								// Fields that do not parse count as 0, so "12:xx:00" keeps HH at
								// 12 and its minute and second part at 0.
								try
								{
									HH = Double.parseDouble(timeStr_array[0]);
								} catch(NumberFormatException ex){}
								
								try
								{
									MM = Double.parseDouble(timeStr_array[1]);
									// SS holds the minutes and seconds as a fraction of an hour.
									// For "12:30:00" it is (30·60 + 0)/3600 = 0.5, so X becomes
									// 12.5. A bad seconds field leaves SS at 0 even when the
									// minutes parsed.
									SS = (MM * 60 + Double.parseDouble(timeStr_array[2])) /3600;
								} catch(NumberFormatException ex){}
								
								// Time of day in hours
								X = HH + SS;
								// The key is the decimal text of X, for example "12.5". Two
								// markers with the same time share one key, and the later data
								// line replaces the earlier one.
								String timeIndex = String.valueOf(X);
							    dataMap.put(timeIndex, line);
							}
							br.close();
						} catch (IOException e) 
						{
							// On a read error the stack trace is only printed; dataMap keeps
							// whatever lines were stored before the failure.
							e.printStackTrace();
						}
    			 	}
    			});
    		 }
    		 else
    		 {
    			new AlertDialog.Builder(DataAnalysis.this)
				.setTitle("行動裝置內無檔案")
				.setMessage("請先下載檔案")
				.setNegativeButton("確定" , null)
				.show();
    		 }
    	}
    }
       
    /**
     * When Bluetooth is off, the enable request's result reaches onActivityResult, which calls
     * setupChat on success. Until then the fields created by setupChat stay null.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
          // Otherwise, setup the session
        } else {
        	setupChat();
        }
        
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    /**
     * Creates the conversation adapter, wires the send button, starts BluetoothConnController and
     * asks for its status, and creates mOutStringBuffer last. The receiver and setSlaveID use
     * these fields, so they need this method to have run.
     */
    private void setupChat() 
    {
    	mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);
        
        // Initialize the send button with a listener that for sending text
        mSendButton = (Button) findViewById(R.id.send);
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView view = (TextView) findViewById(R.id.editText);
                String message = view.getText().toString();                  
                if (message.length() != 0)
                {                   	
                	// MODE 1 marks typed text; the file chooser result is sent with MODE 2 on the
                	// same action.
                	Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
                	i.putExtra("MESSAGE", message);
                	i.putExtra("MODE", 1);
                	sendBroadcast(i);
                	mOutStringBuffer.setLength(0);
                	view.setText("");
                }
            }
        });

        // Start the Bluetooth services
        Intent startIntent = new Intent(this, BluetoothConnController.class);
        startService(startIntent);
	    
	    // The status request is a broadcast; a GET_SERIVICE_STATUS_EVENT reply is handled in
	    // NotificationReceiver and updates the tx and rx labels.
	    Intent i = new Intent("GET_SERIVICE_STATUS_ACTION");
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
        // Pairs with the four registrations in onCreate.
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
     * Dispatches on the request codes used by the menu and by onStart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode) 
        {
	        case REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) 
	            {
	            	// Get the device MAC address
	            	String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);                
	            	// Get the Bluetooth device object
	            	mBluetoothAdapter.getRemoteDevice(address);
	            	// The shown name comes from the remote device, or is its address when it has
	            	// none, and is later parsed by getSlaveID.
	            	DEVICE_NAME = mBluetoothAdapter.getRemoteDevice(address).getName();                    
	            	// A remote device may report no name, in which case the address stands in for
	            	// it.
	            	if (DEVICE_NAME == null)
	            		DEVICE_NAME = address;
	                // Attempt to connect to the device
	                Intent i = new Intent("CONNECT_REQUEST_ACTION");
	            	i.putExtra(DEVICE_ADDRESS, address);
	            	sendBroadcast(i);
	            }
	            break;
	        // Declining to enable Bluetooth closes this activity.
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) 
	            {
	            	// Bluetooth is now enabled, so set up a session
	            	setupChat();
	            } 
	            else 
	            {
	            	// User did not enable Bluetooth or an error occurred
	            	Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	            	finish();
            	}
        		break;
        	case REQUEST_PREF_SETTING:
        		if (resultCode == Activity.RESULT_OK ) 
        		{
		        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		        	@SuppressWarnings("unused")
					boolean isEcho = preferences.getBoolean(KEY_ECHO_PREF, false);
        		}
        		break;
        	case REQUEST_DISCONNECT_DEVICE:
        		// Only the disconnect request is broadcast here; the name label is cleared at
        		// once, without waiting for the service's disconnect alert.
        		if (resultCode == Activity.RESULT_OK) 
	            {
        			String address = data.getExtras().getString(ConnectedDeviceListActivity.EXTRA_CONNECTED_ADDRESS);
            		Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
            		i.putExtra(DISCONNECT_DEVICE_ADDRESS, address);
            		sendBroadcast(i);
            		TextView devName = (TextView) findViewById(R.id.deviceName5);
            		devName.setText("");
	            }
        		break;
        		
        	case FILE_DIALOG_REQUEST:
        		if (resultCode == Activity.RESULT_OK) 
                {
        			// The chosen path is sent as the message with MODE 2.
        			String intentData = data.getExtras().getString("RESULT_PATH");
        			Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
        			i.putExtra("MESSAGE", intentData);
        			i.putExtra("MODE", 2);
        			sendBroadcast(i);
                }
        }
    }

    /**
     * Only the about dialog is built; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;

        switch (id) 
        {
        	case DIALOG_ABOUT_INFO: 
        	dialog  = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_menu_help)    // @drawable/ic_menu_help
                .setTitle(R.string.about_title)      // @string/about_title
                .setMessage(R.string.about_content)  // @string/about_content
                .setPositiveButton(R.string.about_dialog_ok, new DialogInterface.OnClickListener() 
                { 
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {  
                    }  
                })  
                .create();      
            break;
            
            default :
        }  
  
        return dialog;
  
    }

    
    //取得 options menu 設定檔
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;

    }
    
    /**
     * Runs before each display of the menu and hides the scan, disconnect, setting and address
     * items, so those actions cannot be reached from this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.scan); 
        item.setVisible(false);
        item = menu.findItem(R.id.disconnect);
        item.setVisible(false);
        item = menu.findItem(R.id.settingMenu);
        item.setVisible(false);
        item = menu.findItem(R.id.deviceAddr);
        item.setVisible(false);
        
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
 
       final boolean status = super.onMenuOpened(featureId, menu);
       final MenuItem item = menu.findItem(R.id.monitor);
       return status;
   }

    //設定options menu內容動作
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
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
                
            case R.id.monitor:               
                // Flips the flag and broadcasts the new value to the service.
                if(!mMonitor)
                {
                	mMonitor=true;
                }
                else
                {
                	mMonitor=false;
                }
                Intent i = new Intent("START_MONITOR_ACTION");
                i.putExtra("MONITOR_STATUS", mMonitor);
                sendBroadcast(i);
                mTitle = (TextView)findViewById(R.id.title_right_text);
                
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
        
        // Unhandled items are reported as not consumed.
        return false;
    }

    //更改裝置編號
    public void setSlaveID(String slaveID)
    {
    	// The six bytes are the current address, then 6, 0, 29, 0 and the new id. Byte.parseByte
    	// throws NumberFormatException for text outside -128 to 127, which holds for both
    	// DEVICE_ADDR and the menu's values 2 to 50.
    	byte[] request = new byte[] {
    			Byte.parseByte(DEVICE_ADDR),
    			6,
    			0,
    			29,
    			0,
    			Byte.parseByte(slaveID)};
    	
        // new String decodes the bytes with the platform default charset before they travel as the
        // MODBUS extra.
        String writeMessage = new String(request);
    	Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", "F71");
		i.putExtra("MODE", 1);
		i.putExtra("MODBUS", writeMessage);
		sendBroadcast(i);
		// mOutStringBuffer is created at the end of setupChat, so this call needs setupChat to
		// have run first.
		mOutStringBuffer.setLength(0);
		
		// The address and label change as soon as the broadcast is sent; no reply from the device
		// is awaited.
		DEVICE_ADDR = slaveID;
		TextView devName = (TextView)findViewById(R.id.deviceName5);
		devName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
    }
    
    //此鍵盤動作目前沒有使用到
    private TextView.OnEditorActionListener mWriteListener =
            new TextView.OnEditorActionListener() 
    {
        // Acts only on a key-up with IME_NULL and a non-empty field. It returns true in every
        // case, so the editor action is always reported as handled.
        @Override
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
        
    //廣播事件
    public class NotificationReceiver extends BroadcastReceiver
    {
    /**
     * Routes the four registered actions. The message branches add to mConversationArrayAdapter,
     * which exists only after setupChat.
     */
    @Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// COUNTER in an incoming or outgoing message is shown as the running rx or tx count.
		if (action.equals(INCOMING_MSG))
		{
			String displayMsg = intent.getExtras().getString("STR");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DataAnalysis.this);
			preferences.getBoolean(KEY_SHOW_RX_PREF, false);
			mConversationArrayAdapter.add(displayMsg);
            int num = intent.getExtras().getInt("COUNTER");
		    mTitle = (TextView)findViewById(R.id.rxLabel);
            mTitle.setText( "rx: " + num );
            		  
		} 
		else if (action.equals(OUTGOING_MSG))
		{
			String displayMsg = intent.getExtras().getString("STR");
			mConversationArrayAdapter.add(displayMsg);
            int num = intent.getExtras().getInt("COUNTER");
   		    mTitle = (TextView)findViewById(R.id.txLabel);
            mTitle.setText("tx: " + num);
            		            		  
		}	
		else if (action.equals(ALERT_MSG))
		{
			String displayMsg = intent.getExtras().getString("STR");
			mConversationArrayAdapter.add(displayMsg);
			
			// On a connection alert the slave address is read from the trailing digits of the
			// device name.
			if(displayMsg.contains("has connected"))
			{
				DEVICE_ADDR = getSlaveID(DEVICE_NAME);
				TextView deviceName = (TextView)findViewById(R.id.deviceName5);
				deviceName.setText(DEVICE_NAME + ": @" + DEVICE_ADDR);
			}
			
			// A disconnect alert shows a dialog and sets the name back to the offline label, which
			// onCreate checks for.
			if(displayMsg.contains("disconnected"))
			{
				new AlertDialog.Builder(DataAnalysis.this)
     	    	     .setTitle("裝置離線：")
     	    	     .setMessage(displayMsg)
     	    	     .setNegativeButton("確定", null)
     	    	     .show();
				DEVICE_NAME = "裝置離線";
				TextView deviceName = (TextView)findViewById(R.id.deviceName5);
				deviceName.setText(DEVICE_NAME);
			}
			// A positive COUNTER on an alert also raises an error dialog carrying the same text.
			if(intent.getExtras().getInt("COUNTER") > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DataAnalysis.this);
	            builder.setIcon(android.R.drawable.stat_notify_error)
	            .setTitle("Error")
	            .setMessage(displayMsg)   
	       	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int button) {
	            			
	            		}})
	            		.create();
	            AlertDialog alert = builder.create();
	            alert.show();
			}
            	
		}
		else if (action.equals("GET_SERIVICE_STATUS_EVENT"))
		{
			int num = intent.getExtras().getInt("TX_BYTES");
			mTitle = (TextView)findViewById(R.id.txLabel);
            mTitle.setText("tx: " + num);
           
            num = intent.getExtras().getInt("RX_BYTES");
            mTitle = (TextView)findViewById(R.id.rxLabel);
            mTitle.setText("rx: " + num);
		  
            // Falls back to the current flag when the event carries no monitor status.
            mMonitor = intent.getExtras().getBoolean("MONITOR_STATUS", mMonitor);
		    mTitle = (TextView)findViewById(R.id.title_right_text);
		}
	}

	/**
	 * Reads the slave id from the end of the name. The last two characters are tried first, then
	 * the last one, then "2" with a dialog. "SENSOR12" gives 12, "SENSORX7" fails on "X7" and
	 * falls back to "7", and a name shorter than two characters gives "2".
	 */
	private String getSlaveID(String devName)
	{
		int len = devName.length();
		if(len<2)
		{
			return "2";
		}
		
		String lastStr = devName.substring(len - 2);
		int i;
		try 
		{
		    i = Integer.parseInt(lastStr);
		    // A minus sign among the last two characters is dropped: "A-5" ends in "-5", which
		    // parses to -5 and is returned as 5.
		    if( i < 0) 	
		    	i = Math.abs(i);
		} 
		catch (NumberFormatException nfe) 
		{
			lastStr = devName.substring(len - 1);
			try
			{
				i = Integer.parseInt(lastStr);
			}
			catch (NumberFormatException nfe2)
			{
				// Only when neither the last two characters nor the last one parse is the default
				// 2 used and the user told.
				new AlertDialog.Builder(DataAnalysis.this)
		    	     .setTitle("裝置編號辨識：")
		    	     .setMessage("無法辨識裝置編號，預設值為2")
		    	     .setNegativeButton("確定", null)
		    	     .show();
				return "2";
			}
		}
		return String.valueOf(i);
	}

 }
}
