/*
 * Shows a one-row list taken from the controller's static connected device, or a not_connected row
 * when there is none. The result is RESULT_CANCELED unless that row is tapped while a device is
 * known; then its address goes back so the caller can ask for a disconnect.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the device that BluetoothConnController is connected to. A tap returns its address in
 * EXTRA_CONNECTED_ADDRESS.
 */
public class ConnectedDeviceListActivity extends Activity {
	public static final String EXTRA_CONNECTED_ADDRESS = "connected_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connected_device_list);
		setTitle(R.string.select_disconnect_device);
		setResult(Activity.RESULT_CANCELED);

		// Read once when the screen opens, so a link that drops afterwards still shows, and still
		// returns, this address.
		final BluetoothDevice device = BluetoothConnController.getConnectedDevice();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.device_name);
		if (device != null) {
			adapter.add(device.getName() + "\n" + device.getAddress());
		} else {
			adapter.add(getString(R.string.not_connected));
		}
		ListView listView = (ListView) findViewById(R.id.connected_devices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (device == null) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra(EXTRA_CONNECTED_ADDRESS, device.getAddress());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
