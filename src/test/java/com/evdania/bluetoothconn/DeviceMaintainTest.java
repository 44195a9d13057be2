/*
 * Tests the DeviceMaintain screen, which keeps a free-text maintenance record per device in
 * /sdcard/TSPDA under the device name followed by Info. openFor starts the screen directly with a
 * device name and address 5 through Bench, while connectedScreen opens it the way the main screen
 * does. The record file is deleted before and after each test so each test starts from the
 * template.
 */
package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.click;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import meter.StandInMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceMaintainTest {
	private Bench bench;
	/**
	 * METER-05 is the name Bench's meter connects under, so this is the file the screen reads and
	 * writes for it.
	 */
	private final File record = new File("/sdcard/TSPDA/METER-05Info");

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
		record.delete();
	}

	@After
	public void tearDown() {
		record.delete();
		bench.close();
	}

	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private DeviceMaintain openFor(String name) {
		Intent intent = new Intent();
		intent.putExtra("deviceName", name);
		intent.putExtra("deviceAddr", "5");
		return bench.open(DeviceMaintain.class, intent);
	}

	@Test
	public void openingShowsTheTemplateOrTheRecord() throws Exception {
		DeviceMaintain maintain = (DeviceMaintain) bench.connectedScreen(R.id.Maintain_button);
		Calendar today = Calendar.getInstance();
		String template = text(maintain, R.id.editRecord);
		// The template begins with the device name, the Modbus ID label and the address, and the
		// date line adds one to Calendar.MONTH because that field counts months from 0.
		assertTrue(template, template.startsWith("藍芽連線裝置名稱: METER-05\nModbus ID: \n5"));
		assertTrue(template, template.contains("保修日期: " + today.get(Calendar.YEAR) + "年"
				+ (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日\n"));

		Files.write(record.toPath(), Arrays.asList("record line"));
		// An existing record replaces the template and is read line by line with a newline after
		// each line.
		assertEquals("record line\n", text(openFor("METER-05"), R.id.editRecord));
	}

	@Test
	public void openingWhileOfflineSaysSo() {
		MainActivity main = bench.main();
		click(main, R.id.Maintain_button);
		Bench.started(main);
		assertEquals("尚未與裝置連線", dialogMessage());
	}

	@Test
	public void saveWritesTheRecordAndLoadAppendsIt() throws Exception {
		DeviceMaintain maintain = openFor("METER-05");
		Bench.type(maintain, R.id.editRecord, "replaced relay\n");
		click(maintain, R.id.saveRecord_button);
		assertEquals("replaced relay\n", new String(Files.readAllBytes(record.toPath())));
		click(maintain, R.id.loadRecord_button);
		// Load appends the saved text to what the editor already holds, so the line appears twice.
		assertEquals("replaced relay\nreplaced relay\n", text(maintain, R.id.editRecord));
	}

	@Test
	public void aSaveThatFailsSaysSo() {
		// A directory at the record's path makes the save fail.
		assertTrue(record.mkdir());
		DeviceMaintain maintain = openFor("METER-05");
		click(maintain, R.id.saveRecord_button);
		assertEquals("保修紀錄儲存失敗", dialogMessage());
	}

	@Test
	public void aNameEndingInDashAndDigitGivesThatDigitAsAddress() throws Exception {
		// The digit after the trailing dash becomes the address shown, @2.
		DeviceMaintain maintain = openFor("SCO-2");
		new StandInMeter("SCO-2", "00:11:22:33:44:02").pair();
		Bench.requestConnect(maintain, "00:11:22:33:44:02");
		waitFor(() -> text(maintain, R.id.deviceName4).equals("SCO-2: @2"));
	}

	@Test
	public void loadAndSaveWhileOfflineAreRefused() {
		File offlineRecord = new File("/sdcard/TSPDA/裝置離線Info");
		offlineRecord.delete();
		// The name the main screen shows while offline counts as no connection.
		DeviceMaintain maintain = openFor("裝置離線");
		for (int button : new int[] { R.id.loadRecord_button, R.id.saveRecord_button }) {
			Dialog before = ShadowDialog.getLatestDialog();
			click(maintain, button);
			// A new dialog must appear on each click, so a stale message can't make the test pass.
			assertNotSame(before, ShadowDialog.getLatestDialog());
			assertEquals("尚未與裝置連線", dialogMessage());
		}
		assertFalse(offlineRecord.exists());
	}

	@Test
	public void aNameLeavingTheFolderIsNeitherReadNorWritten() throws Exception {
		// xInfo sits one level above the folder, where the name ../x followed by Info would point.
		File outside = new File("/mnt/sdcard/xInfo");
		Files.write(outside.toPath(), Arrays.asList("outside"));
		try {
			DeviceMaintain maintain = openFor("../x");
			assertTrue(text(maintain, R.id.editRecord).startsWith("藍芽連線裝置名稱: ../x"));
			click(maintain, R.id.saveRecord_button);
			// After a save the outside file still holds only its own line.
			assertEquals(Arrays.asList("outside"), Files.readAllLines(outside.toPath()));
		} finally {
			outside.delete();
		}
	}
}
