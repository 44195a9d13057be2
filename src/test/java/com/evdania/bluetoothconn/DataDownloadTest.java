/*
 * Tests the DataDownload screen, which talks to the meter through the controller once Bench has
 * connected and opened it. Before each test the meter's card gets three files, and in A0001 and
 * A0003 the data line starts with N. open sets input register 9 to the card-check answer and waits
 * for the 10-byte reply before any button is pressed: 1001 reports a card and 1000 reports none.
 * Results are read from dialogs, from files under DOWNLOAD_DIR and from the meter's card and
 * frames. tearDown deletes every name in SAVED so downloads don't carry into other tests.
 */
package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.click;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {
	/**
	 * Every name a download may leave in DOWNLOAD_DIR, with or without the N- prefix.
	 */
	private static final String[] SAVED = { "N-A0001.TXT", "A0002.TXT", "N-A0003.TXT", "A0001.TXT" };
	private Bench bench;

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
		bench.meter.addFile("A0001.TXT", "T 10:00:00 1 2 3 4 5 6", "N 0 0 0 0 0 1 2 3 4 5 6");
		bench.meter.addFile("A0002.TXT", "T 11:00:00 1 2 3 4 5 6", "0 0 0 0 0 0 1 2 3 4 5 6");
		bench.meter.addFile("A0003.TXT", "T 12:00:00 1 2 3 4 5 6", "N 0 0 0 0 0 1 2 3 4 5 6");
	}

	@After
	public void tearDown() {
		for (String name : SAVED) {
			new File(BluetoothConnController.DOWNLOAD_DIR, name).delete();
		}
		bench.close();
	}

	/** The screen, once its memory card check has come back. */
	private DataDownload open(int card) {
		bench.meter.input.put(9, card);
		DataDownload download = (DataDownload) bench.connectedScreen(R.id.DataDownload_button);
		// rx: 10 means the card-check answer, V0001001 plus CR LF, has arrived.
		waitFor(() -> text(download, R.id.rxLabel).equals("rx: 10"));
		return download;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static boolean dialogTitled(String title) {
		return dialog() != null && title.equals(shadowOf(dialog()).getTitle());
	}

	private static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void oneCardPollRunsAndItEndsWithTheScreen() throws Exception {
		bench.meter.input.put(9, 1001);
		ActivityController<? extends Activity> screen = bench.connectedController(R.id.DataDownload_button);
		DataDownload download = (DataDownload) screen.get();
		// download.t is replaced each time a poll starts, so each thread is captured before the
		// next step.
		Thread first = download.t;
		// back from a child screen
		screen.pause().stop().restart().resume();
		// join waits at most one second, so a poll that never ends fails the assertion below
		// instead of hanging the test.
		first.join(1000);
		assertFalse(first.isAlive());

		Thread second = download.t;
		assertTrue(second.isAlive());
		// A connected alert for the device ends the running poll, after which a new poll is
		// running.
		download.sendBroadcast(new Intent(MainActivity.ALERT_MSG)
				.putExtra("STR", download.getString(R.string.title_connected_to, "METER-05")));
		Bench.idle();
		second.join(1000);
		assertFalse(second.isAlive());

		Thread third = download.t;
		assertTrue(third.isAlive());
		// Destroying the screen ends the last poll.
		screen.pause().stop().destroy();
		third.join(1000);
		assertFalse(third.isAlive());
	}

	@Test
	public void withoutMemoryCardTheButtonsDoNothing() throws Exception {
		DataDownload download = open(1000);
		assertEquals("裝置內無SD Card", ShadowToast.getTextOfLatestToast().toString());
		// Frames are counted before and after the clicks, and the 100 ms sleep gives any request
		// time to reach the meter.
		int frames = bench.meter.frames.size();
		click(download, R.id.download_button);
		click(download, R.id.config_button);
		Thread.sleep(100);
		assertEquals(frames, bench.meter.frames.size());
	}

	@Test
	public void downloadSavesTheFilesAndMarksFailedOnes() throws Exception {
		DataDownload download = open(1001);
		click(download, R.id.download_button);
		waitFor(() -> dialogTitled("檔案列表："));
		// The dialog lists every file on the card, and A0002 is saved with its lines unchanged.
		assertEquals(Arrays.asList("A0001.TXT", "A0002.TXT", "A0003.TXT"), Bench.rows(dialog().getListView()));
		File dir = new File(BluetoothConnController.DOWNLOAD_DIR);
		assertEquals(Arrays.asList("T 11:00:00 1 2 3 4 5 6", "0 0 0 0 0 0 1 2 3 4 5 6"),
				Files.readAllLines(new File(dir, "A0002.TXT").toPath()));
		// Files whose data line starts with N are saved under an N- prefix and never under their
		// plain name, and DOWNLOAD_FILE no longer exists once the download is done.
		assertTrue(new File(dir, "N-A0001.TXT").exists());
		assertTrue(new File(dir, "N-A0003.TXT").exists());
		assertFalse(new File(dir, "A0001.TXT").exists());
		assertFalse(new File(BluetoothConnController.DOWNLOAD_FILE).exists());
	}

	@Test
	public void downloadOfAnEmptyCardSaysSo() {
		// With no files on the card the dialog shows a message instead of a list.
		bench.meter.card.clear();
		DataDownload download = open(1001);
		click(download, R.id.download_button);
		waitFor(() -> dialogTitled("檔案列表："));
		assertEquals("裝置內尚無資料", dialogMessage());
	}

	@Test
	public void formatAndDeleteEmptyTheCardOnceConfirmed() throws Exception {
		DataDownload download = open(1001);
		int frames = bench.meter.frames.size();
		click(download, R.id.format_button);
		// Declining the confirmation must send no frame, while accepting it empties the card.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Thread.sleep(100);
		assertEquals(frames, bench.meter.frames.size());

		click(download, R.id.format_button);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> bench.meter.card.isEmpty());

		// A file is added after formatting so the delete has something to remove.
		bench.meter.addFile("A0004.TXT", "T 13:00:00 1 2 3 4 5 6");
		click(download, R.id.delete_button);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogTitled("刪除所有檔案："));
		assertEquals("刪除完成", dialogMessage());
		assertTrue(bench.meter.card.isEmpty());
	}

	@Test
	public void configPutsConfigFileOnTheCard() {
		DataDownload download = open(1001);
		click(download, R.id.config_button);
		waitFor(() -> dialogTitled("產生config檔："));
		assertEquals("產生config檔完成", dialogMessage());
		assertTrue(bench.meter.card.containsKey("CONFIG.TXT"));
	}

	@Test
	public void correctionListsTheCalibrationLines() {
		DataDownload download = open(1001);
		click(download, R.id.correction_button);
		ListView in = (ListView) download.findViewById(R.id.in);
		// Waits for the final line, then checks that the calibration line is among the rows.
		waitFor(() -> Bench.rows(in).contains("Job complete"));
		assertTrue(Bench.rows(in).contains("RF3 calibrated"));
	}
}
