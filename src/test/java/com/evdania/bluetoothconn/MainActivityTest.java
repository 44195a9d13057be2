/*
 * Tests MainActivity, the app's entry screen, with Bench supplying a connected meter, the
 * controller service and helpers that press buttons, pick menu items, tap list rows and run a
 * child screen for its result. Most tests start from connectedMain, which scans, picks the paired
 * meter and waits for the connection. They then check the labels, dialogs and broadcasts that
 * follow, along with the meter's frames and registers. Dialog text comes from the latest dialog
 * Robolectric recorded, so a helper resets that record where an older dialog could be mistaken for
 * the new one.
 */
package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.choose;
import static com.evdania.bluetoothconn.Bench.runForResult;
import static com.evdania.bluetoothconn.Bench.tapRow;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static com.evdania.bluetoothconn.Bench.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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

	private MainActivity connected() {
		return bench.connectedMain();
	}

	@Test
	public void startsShowingTheMainScreenAndTheController() {
		MainActivity main = bench.main();
		assertEquals("TSPDA 藍牙連線", text(main, R.id.title_left_text));
		assertEquals("裝置離線", text(main, R.id.deviceName));
		assertEquals("系統狀態", text(main, R.id.SystemState_button));
		// The main screen starts the controller service, so Bench's controller exists as soon as
		// the main screen does.
		assertTrue(bench.controller.get() != null);
	}

	@Test
	public void refusingBluetoothEndsTheApp() {
		// With Bluetooth off the screen asks to enable it, and answering with cancel shows a toast
		// and finishes the screen.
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
		// runForResult runs the child screen and hands its result back; here scanning starts
		// discovery, and an ACTION_FOUND broadcast adds the device to the new devices list.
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
	public void aDeviceWithoutANameGoesByItsAddress() {
		MainActivity main = bench.main();
		choose(main, R.id.scan);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		// The result goes to main directly, for an address no paired device has, so no name is
		// known.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:77"));
		// The label shows the address where a name would be, followed by the Modbus address @77.
		waitFor(() -> text(main, R.id.deviceName).equals("00:11:22:33:44:77: @77"));
	}

	@Test
	public void aConnectionAnnouncedBeforeTheMenuWasEverOpenedIsShown() {
		MainActivity main = bench.main();
		Bench.requestConnect(main, Bench.MAC);
		// Connecting without ever opening the menu must still update the label; the name comes out
		// empty here, which leaves : @2.
		waitFor(() -> text(main, R.id.deviceName).equals(": @2"));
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
			// The dialog starts at /mnt/sdcard, and TSPDA/ with its slash is a folder row that
			// must be entered before the file can be picked.
			assertEquals("位置：/mnt/sdcard", text(dialog, R.id.path));
			tapRow(dialog.getListView(), "TSPDA/");
			tapRow(dialog.getListView(), "hello.txt");
		});
		waitFor(() -> bench.meter.text().equals("hello meter"));
		// The main list shows the sent file's path, not its content.
		assertTrue(Bench.rows((ListView) main.findViewById(R.id.in)).contains(file.getPath()));
		file.delete();
	}
	@Test
	public void typedTextGoesToTheMeterAndTheList() {
		MainActivity main = connected();
		// A click with an empty field sends nothing, so only hello reaches the meter and tx ends
		// at 5.
		click(main, R.id.send);
		Bench.type(main, R.id.editText, "hello");
		click(main, R.id.send);
		waitFor(() -> bench.meter.text().equals("hello"));
		assertTrue(Bench.rows((ListView) main.findViewById(R.id.in)).contains("hello"));
		assertEquals("tx: 5", text(main, R.id.txLabel));
		// The field is cleared after sending.
		assertEquals("", text(main, R.id.editText));
	}

	/** Chooses the item of the list dialog that the menu item opened. */
	private static void pickInDialog(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow(dialog.getListView(), item);
	}

	private String readSetting(MainActivity main) {
		// Resetting first means the wait below sees only the dialog this read opens.
		ShadowDialog.reset();
		choose(main, R.id.readSetting);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void rs485SettingsAreReadAndWritten() throws Exception {
		MainActivity main = connected();
		// Holding register 55 holds 6, which reads as 115200 baud, 8-bit data with no parity and
		// one stop bit.
		bench.meter.holding.put(55, 6);
		assertEquals("Baud Rate is 115200.\n\nParity and Data Selection is 8-bit data, no parity.\n\n"
				+ "Stop Bit Selection is One Stop bit.\n\n", readSetting(main));
		assertEquals("RS485 Connection Settings：",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		choose(main, R.id.rate);
		pickInDialog("19200");
		choose(main, R.id.parity);
		pickInDialog("8-bit data, odd parity");
		choose(main, R.id.stop);
		pickInDialog("Two Stop bits");
		// Register 57 gets a value only once the stop-bit write arrives, the last of the three
		// choices.
		waitFor(() -> bench.meter.holding.get(57) != null);
		assertEquals("Baud Rate is 19200.\n\nParity and Data Selection is 8-bit data, odd parity.\n\n"
				+ "Stop Bit Selection is Two Stop bits.\n\n", readSetting(main));

		int frames = bench.meter.frames.size();
		choose(main, R.id.rate);
		// Cancelling the list must send no frame, and the 100 ms sleep gives any request time to
		// arrive.
		pickInDialog("取消");
		Thread.sleep(100);
		assertEquals(frames, bench.meter.frames.size());
	}

	@Test
	public void modbusAddressMovesTheMeterAndTheScreensFollow() {
		MainActivity main = connected();
		// item7 moves the meter to Modbus address 7, and both the label and the DataDownload
		// screen follow.
		choose(main, R.id.item7);
		waitFor(() -> bench.meter.address() == 7);
		assertEquals("METER-05: @7", text(main, R.id.deviceName));

		bench.meter.input.put(9, 1001);
		click(main, R.id.DataDownload_button);
		DataDownload download = (DataDownload) Bench.started(main);
		waitFor(() -> Bench.rows((ListView) download.findViewById(R.id.in)).contains("SD Card"));
		assertEquals("METER-05: @7", text(download, R.id.deviceName3));
		// The first byte of a frame is the address it was sent to, so the screen's later requests
		// go to 7.
		waitFor(() -> bench.meter.frames.size() > 0 && last(bench.meter.frames)[0] == 7);
	}

	private static byte[] last(List<byte[]> frames) {
		return frames.get(frames.size() - 1);
	}

	@Test
	public void renameSetsThePhonesName() {
		MainActivity main = connected();
		String before = BluetoothAdapter.getDefaultAdapter().getName();
		choose(main, R.id.rename);
		// Confirming without typing leaves the adapter's name unchanged.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bench.idle();
		assertEquals(before, BluetoothAdapter.getDefaultAdapter().getName());

		choose(main, R.id.rename);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText("Phone-1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bench.idle();
		assertEquals("Phone-1", BluetoothAdapter.getDefaultAdapter().getName());
		assertEquals("新的藍牙名稱： Phone-1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showRxTextPreferenceShowsTheMetersLines() {
		MainActivity main = connected();
		choose(main, R.id.setting);
		SettingPreferencActivity prefs = Robolectric.buildActivity(SettingPreferencActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		CheckBoxPreference showRx = (CheckBoxPreference) prefs.getPreferenceScreen()
				.findPreference(MainActivity.KEY_SHOW_RX_PREF);
		// This is the same SD Card read as in the controller tests, and its 10-byte reply counts
		// towards rx whether or not it is listed.
		bench.meter.input.put(9, 1001);
		byte[] read = { 5, 4, 0, 9, 0, 1 };
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", "SD Card");
		i.putExtra("MODBUS", new String(read));

		main.sendBroadcast(i);
		waitFor(() -> text(main, R.id.rxLabel).equals("rx: 10"));
		// With the preference off, the reply is counted but not listed.
		assertFalse(Bench.rows((ListView) main.findViewById(R.id.in)).contains("V0001001"));

		showRx.setChecked(true);
		main.sendBroadcast(i);
		waitFor(() -> Bench.rows((ListView) main.findViewById(R.id.in)).contains("V0001001"));
	}

	private boolean reportedMonitor(MainActivity main) {
		// Asks the controller for its status and returns the monitor flag of the newest answer.
		main.sendBroadcast(new Intent("GET_SERIVICE_STATUS_ACTION"));
		Bench.idle();
		List<Intent> status = Bench.broadcasts("GET_SERIVICE_STATUS_EVENT");
		return status.get(status.size() - 1).getBooleanExtra("MONITOR_STATUS", false);
	}

	@Test
	public void monitorChoicesFlipTheControllersFlag() {
		MainActivity main = connected();
		// Each choice flips the flag, and it starts off.
		choose(main, R.id.monitor);
		assertTrue(reportedMonitor(main));
		choose(main, R.id.monitor);
		assertFalse(reportedMonitor(main));
		choose(main, R.id.monitor);
		assertTrue(reportedMonitor(main));
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		MainActivity main = bench.main();
		choose(main, R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.about_title), shadowOf(about).getTitle());
		assertEquals(main.getString(R.string.about_content), shadowOf(about).getMessage());
	}

	@Test
	public void installGuideAndBluetoothSettingsOpenTheirScreens() {
		MainActivity main = bench.main();
		// The install guide opens as a VIEW intent for a fixed page.
		click(main, R.id.Install_button);
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals("https://install-guide.example/folderview?id=FOLDER_ID", guide.getDataString());

		choose(main, R.id.inquiry);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		choose(main, R.id.discoverable);
		Intent discoverable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// Discoverable mode is requested for 300 seconds.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void theFiveScreensShowTheDeviceAndHandItBack() {
		MainActivity main = connected();
		// Each row holds the button that opens a screen, that screen's device label and its back
		// button; several screens share back_button3.
		int[][] screens = { { R.id.SystemState_button, R.id.deviceName1, R.id.back_button3 },
				{ R.id.Setting_img, R.id.deviceName2, R.id.back_button4 },
				{ R.id.DataDownload_button, R.id.deviceName3, R.id.back_button5 },
				{ R.id.DataAnalyze_img, R.id.deviceName5, R.id.back_button3 },
				{ R.id.Maintain_button, R.id.deviceName4, R.id.back_button3 } };
		for (int[] screen : screens) {
			click(main, screen[0]);
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			// Bench.screenClass turns the recorded intent into the screen class to build.
			Activity opened = Robolectric.buildActivity(
					Bench.screenClass(started.intent), started.intent).setup().get();
			Bench.idle();
			assertEquals("METER-05: @5", text(opened, screen[1]));
			click(opened, screen[2]);
			assertTrue(opened.isFinishing());
			// The back button's result is handed back to main, whose label must still show the
			// device and address 5.
			shadowOf(main).receiveResult(started.intent, shadowOf(opened).getResultCode(),
					shadowOf(opened).getResultIntent());
			assertEquals("METER-05: @5", text(main, R.id.deviceName));
		}
	}
}
