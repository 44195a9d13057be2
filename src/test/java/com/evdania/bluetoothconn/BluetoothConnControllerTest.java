/*
 * Drives BluetoothConnController through broadcast intents against the meter Bench supplies, then
 * checks what reaches the meter and what comes back as broadcasts. setUp creates the service, asks
 * it to connect to Bench.MAC and waits until the latest alert reports the connection, so every
 * test starts connected. Requests go in as SEND_MSG_FROM_BT_ACTION intents whose MODBUS extra
 * carries the raw request bytes as a String. Results are read from the broadcasts Bench records,
 * usually the newest one of an action.
 */
package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.broadcasts;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnControllerTest {
	private Bench bench;
	private Context app;

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
		app = RuntimeEnvironment.getApplication();
		bench.controller = Robolectric.buildService(BluetoothConnController.class).create();
		Intent i = new Intent("CONNECT_REQUEST_ACTION");
		i.putExtra(MainActivity.DEVICE_ADDRESS, Bench.MAC);
		app.sendBroadcast(i);
		// Waiting on the alert rather than on the service keeps tests from sending before the link
		// is up, and the empty check guards last(), which would throw on an empty list.
		waitFor(() -> !broadcasts(MainActivity.ALERT_MSG).isEmpty()
				&& last(MainActivity.ALERT_MSG).contains("has connected"));
	}

	@After
	public void tearDown() {
		bench.close();
	}

	/**
	 * Returns the STR extra of the newest broadcast of the action, so callers make sure at least
	 * one exists first.
	 */
	private static String last(String action) {
		List<Intent> found = broadcasts(action);
		return found.get(found.size() - 1).getStringExtra("STR");
	}

	private void sendModbus(String message, byte... request) {
		Intent i = new Intent("SEND_MSG_FROM_BT_ACTION");
		i.putExtra("MESSAGE", message);
		i.putExtra("MODE", 1);
		// The request bytes travel as a String without a CRC, and the controller appends the CRC,
		// as the next test checks.
		i.putExtra("MODBUS", new String(request));
		app.sendBroadcast(i);
	}

	@Test
	public void crcGoesOutLowByteFirst() {
		// For the six bytes 01 03 00 00 00 01 the CRC's low byte is 0x84 and its high byte 0x0A,
		// and they go on the wire in that order.
		short crc = ModbusRTU.ModRTU_CRC(new byte[] { 1, 3, 0, 0, 0, 1 }, 6);
		assertEquals((byte) 0x84, (byte) crc);
		assertEquals((byte) 0x0A, (byte) (crc >> 8));
	}

	@Test
	public void requestReachesMeterWithCrcAndAnswerComesBackAsOneLine() {
		assertEquals("METER-05 has connected", last(MainActivity.ALERT_MSG));
		// Input register 9 holds 1001, which the reply returns as V0001001: a V and the value
		// zero-padded to seven digits.
		bench.meter.input.put(9, 1001);
		sendModbus("SD Card", (byte) 5, (byte) 4, (byte) 0, (byte) 9, (byte) 0, (byte) 1);
		waitFor(() -> !broadcasts(MainActivity.INCOMING_MSG).isEmpty());

		byte[] frame = bench.meter.frames.get(0);
		short crc = ModbusRTU.ModRTU_CRC(frame, 6);
		assertArrayEquals(new byte[] { 5, 4, 0, 9, 0, 1, (byte) crc, (byte) (crc >> 8) }, frame);
		Intent in = broadcasts(MainActivity.INCOMING_MSG).get(0);
		assertEquals("V0001001", in.getStringExtra("STR"));
		// COUNTER is 10: the eight visible characters plus the CR LF that ended the line.
		assertEquals("V0001001\r\n".length(), in.getIntExtra("COUNTER", 0));
		assertEquals("SD Card", last(MainActivity.OUTGOING_MSG));
		// Eight bytes went out: the six request bytes plus two CRC bytes.
		assertEquals(8, broadcasts(MainActivity.OUTGOING_MSG).get(0).getIntExtra("COUNTER", 0));
	}

	@Test
	public void disconnectRequestAlertsDisconnected() {
		Intent i = new Intent("DISCONNECT_REQUEST_ACTION");
		i.putExtra(MainActivity.DISCONNECT_DEVICE_ADDRESS, Bench.MAC);
		app.sendBroadcast(i);
		waitFor(() -> last(MainActivity.ALERT_MSG).contains("disconnected"));
		assertEquals("METER-05 disconnected", last(MainActivity.ALERT_MSG));
		assertEquals(null, BluetoothConnController.getConnectedDevice());
	}

	@Test
	public void statusReportsByteCountsAndMonitorFlag() {
		Intent text = new Intent("SEND_MSG_FROM_BT_ACTION");
		text.putExtra("MESSAGE", "hello");
		text.putExtra("MODE", 1);
		app.sendBroadcast(text);
		Intent monitor = new Intent("START_MONITOR_ACTION");
		monitor.putExtra("MONITOR_STATUS", true);
		app.sendBroadcast(monitor);
		app.sendBroadcast(new Intent("GET_SERIVICE_STATUS_ACTION"));
		waitFor(() -> !broadcasts("GET_SERIVICE_STATUS_EVENT").isEmpty());

		Intent status = broadcasts("GET_SERIVICE_STATUS_EVENT").get(0);
		// TX_BYTES is 5, the length of hello, and nothing has come back yet, so RX_BYTES stays 0.
		assertEquals(5, status.getIntExtra("TX_BYTES", -1));
		assertEquals(0, status.getIntExtra("RX_BYTES", -1));
		assertTrue(status.getBooleanExtra("MONITOR_STATUS", false));
		waitFor(() -> bench.meter.text().equals("hello"));
	}

	@Test
	public void downloadWritesTheListing() throws Exception {
		bench.meter.addFile("A0001.TXT", "T 10:00:00 1 2 3 4 5 6", "0 0 0 0 0 0 10 20 30 40 50 60");
		// Writes 1 to register 31 with function 6, which starts the download, and then waits until
		// End is the latest incoming line.
		sendModbus("V0310001", (byte) 5, (byte) 6, (byte) 0, (byte) 31, (byte) 0, (byte) 1);
		waitFor(() -> "End".equals(broadcasts(MainActivity.INCOMING_MSG).isEmpty() ? null
				: last(MainActivity.INCOMING_MSG)));

		// The listing holds the file name, the file's lines as the meter sent them, and a closing
		// End.
		List<String> listing = Files.readAllLines(new File(BluetoothConnController.DOWNLOAD_FILE).toPath());
		assertEquals(Arrays.asList("A0001.TXT", "T 10:00:00 1 2 3 4 5 6",
				"0 0 0 0 0 0 10 20 30 40 50 60", "End"), listing);
	}
}
