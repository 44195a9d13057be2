/*
 * Picks a Bluetooth device to connect to. Each list's rows are mirrored by addresses at the same
 * index in a parallel list, and the click listener reads from there, so rows with no address do
 * nothing. Discovery results arrive through mReceiver, registered in onCreate and unregistered in
 * onDestroy, which also stops any discovery still running. The result stays RESULT_CANCELED unless
 * a device row is tapped.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and, on button_scan, the others that discovery finds. A tap returns
 * the device's address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	// The addresses behind the rows of each list; a row saying none_paired or none_found has none
	private final List<String> mPairedAddresses = new ArrayList<String>();
	private final List<String> mNewAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);
		// Set first so that leaving the screen in any other way returns a cancel.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button means a scan starts at most once per screen.
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(new DeviceClickListener(mPairedAddresses));
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(new DeviceClickListener(mNewAddresses));

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The paired-devices title is shown only when at least one bonded device exists.
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			mPairedAddresses.add(device.getAddress());
		}
		if (mPairedAddresses.isEmpty()) {
			mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A running discovery is cancelled so that startDiscovery begins a fresh scan.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private class DeviceClickListener implements AdapterView.OnItemClickListener {
		private final List<String> mAddresses;

		DeviceClickListener(List<String> addresses) {
			mAddresses = addresses;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (position >= mAddresses.size()) {
				return;
			}
			// Stops discovery before handing the address back.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, and a device found twice in
				// one scan is listed once.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED
						&& !mNewAddresses.contains(device.getAddress())) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
					mNewAddresses.add(device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// none_found is added only when the scan turned up nothing.
				if (mNewAddresses.isEmpty()) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
