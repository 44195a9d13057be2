package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.choose;
import static com.evdania.bluetoothconn.Bench.runForResult;
import static com.evdania.bluetoothconn.Bench.tapRow;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Bench bench;

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
	}

	@After
	public void tearDown() {
		bench.close();
	}

	/** Scans and picks the paired stand-in meter from the menu. */
	private MainActivity connected() {
		MainActivity main = bench.main();
		choose(main, R.id.scan);
		runForResult(main, DeviceListActivity.class,
				list -> tapRow((ListView) list.findViewById(R.id.paired_devices), "METER-05"));
		waitFor(() -> text(main, R.id.deviceName).equals("METER-05: @5"));
		return main;
	}

	@Test
	public void startsShowingTheMainScreenAndTheController() {
		MainActivity main = bench.main();
		assertEquals("TSPDA 藍牙連線", text(main, R.id.title_left_text));
		assertEquals("裝置離線", text(main, R.id.deviceName));
		assertEquals("系統狀態", text(main, R.id.SystemState_button));
		assertTrue(bench.controller.get() != null);
	}

	@Test
	public void refusingBluetoothEndsTheApp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void scanAndPickThePairedMeterConnects() {
		MainActivity main = connected();
		assertEquals(Bench.MAC, BluetoothConnController.getConnectedDevice().getAddress());
	}

	@Test
	public void aDeviceThatDiscoveryFindsCanBePicked() {
		MainActivity main = bench.main();
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(found).setName("OTHER-07");
		choose(main, R.id.scan);
		DeviceListActivity list = runForResult(main, DeviceListActivity.class, screen -> {
			Bench.click(screen, R.id.button_scan);
			assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
			Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, found);
			screen.sendBroadcast(intent);
			Bench.idle();
			tapRow((ListView) screen.findViewById(R.id.new_devices), "OTHER-07");
		});
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("00:11:22:33:44:77",
				shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void disconnectAndPickTheDeviceGoesOffline() {
		MainActivity main = connected();
		choose(main, R.id.disconnect);
		runForResult(main, ConnectedDeviceListActivity.class,
				list -> tapRow((ListView) list.findViewById(R.id.connected_devices), "METER-05"));
		waitFor(() -> text(main, R.id.deviceName).equals("裝置離線"));
	}

	@Test
	public void fileDialogSendsThePickedFile() throws Exception {
		File file = new File(BluetoothConnController.DOWNLOAD_DIR, "hello.txt");
		Files.write(file.toPath(), "hello meter".getBytes());
		MainActivity main = connected();
		choose(main, R.id.file_dialog);
		runForResult(main, FileDialog.class, dialog -> {
			assertEquals("位置：/mnt/sdcard", text(dialog, R.id.path));
			tapRow(dialog.getListView(), "TSPDA/");
			tapRow(dialog.getListView(), "hello.txt");
		});
		waitFor(() -> bench.meter.text().equals("hello meter"));
		assertTrue(Bench.rows((ListView) main.findViewById(R.id.in)).contains(file.getPath()));
		file.delete();
	}
}
