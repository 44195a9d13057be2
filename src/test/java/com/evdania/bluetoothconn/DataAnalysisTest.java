/*
 * Checks the DataAnalysis screen over a data file written into /sdcard/TSPDA before each test: the
 * screen lists the folder's data files, parses the picked file and hands its series to
 * ChartActivity. Each file alternates marker lines, which start with T and a hh:mm:ss time, with
 * data lines. A test picks a row with tapRow and presses a chart button, and chartFrom rebuilds
 * the started ChartActivity from the recorded intent so its ChartView fields can be checked.
 * tearDown removes the file so later tests see a fresh folder.
 */
package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.click;
import static com.evdania.bluetoothconn.Bench.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataAnalysisTest {
	private Bench bench;
	private File data;

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
		data = new File("/sdcard/TSPDA/A0001.TXT");
		Files.write(data.toPath(), Arrays.asList(
				"T 10:00:00 1 1 2 10 10 20",
				"0 0 0 0 0 0 10 100 1000 1 10 100",
				"T 10:30:00 1 1 2 10 30 60",
				"0 0 0 0 0 0 100 100 100 10 10 10"));
	}

	@After
	public void tearDown() {
		data.delete();
		bench.close();
	}

	/**
	 * Asserts that the screen started ChartActivity, then builds that activity from the same
	 * intent, as the system would.
	 */
	private ChartActivity chartFrom(DataAnalysis analysis) {
		Intent started = shadowOf(analysis).getNextStartedActivity();
		assertEquals(ChartActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ChartActivity.class, started).setup().get();
	}

	@Test
	public void chartButtonsOpenTheirChartsWithTheFilesSeries() {
		DataAnalysis analysis = bench.open(DataAnalysis.class, new Intent());
		tapRow((ListView) analysis.findViewById(R.id.fileListView), "A0001.TXT");

		click(analysis, R.id.button_curve);
		ChartActivity.ChartView curves = chartFrom(analysis).mChart;
		assertEquals(false, curves.bars);
		assertEquals("A0001.TXT 立即值資訊", curves.title);
		// Labels are the marker times as decimal hours: 10:00:00 gives 10.0 and 10:30:00 gives
		// 10.5.
		assertArrayEquals(new String[] { "10.0", "10.5" }, curves.labels);
		assertEquals(6, curves.values.length);
		// There are six series with one point per marker, and the y range runs from 0 to 60, the
		// largest curve value.
		assertArrayEquals(new double[] { 20, 40 }, curves.values[0], 1e-9);
		assertArrayEquals(new double[] { 60, 40 }, curves.values[2], 1e-9);
		assertEquals(0, curves.yMin, 1e-9);
		assertEquals(60, curves.yMax, 1e-9);

		click(analysis, R.id.button_bar);
		ChartActivity.ChartView bars = chartFrom(analysis).mChart;
		// The bar chart reads the same file into six series of six bars, with yMax 100.
		assertEquals(true, bars.bars);
		assertEquals("A0001.TXT 觸發值資訊", bars.title);
		assertEquals(100, bars.yMax, 1e-9);
		assertArrayEquals(new double[] { 25, 0, 0, 0, 0, 0 }, bars.values[0], 1e-9);
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 60 }, bars.values[5], 1e-9);
	}

	private static String dialogTitle() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void openingListsTheTxtFilesButConfig() throws Exception {
		File config = new File("/sdcard/TSPDA/CONFIG.TXT");
		File other = new File("/sdcard/TSPDA/notes.log");
		// CONFIG.TXT has the .TXT ending yet must not appear, and notes.log shows that other
		// endings are skipped too.
		Files.write(config.toPath(), Arrays.asList("3,0"));
		Files.write(other.toPath(), Arrays.asList("x"));
		try {
			DataAnalysis analysis = bench.open(DataAnalysis.class, new Intent());
			List<String> rows = Bench.rows((ListView) analysis.findViewById(R.id.fileListView));
			assertTrue(rows.contains("A0001.TXT"));
			assertFalse(rows.contains("CONFIG.TXT"));
			assertFalse(rows.contains("notes.log"));
		} finally {
			config.delete();
			other.delete();
		}
	}

	@Test
	public void withoutTheFolderItSaysThereAreNoFiles() {
		File folder = new File("/mnt/sdcard/TSPDA");
		File aside = new File("/mnt/sdcard/TSPDA.aside");
		// The folder is moved aside rather than deleted so that finally can bring it back with its
		// contents.
		assertTrue(folder.renameTo(aside));
		try {
			// The screen is built directly instead of through Bench so that it opens with no
			// folder present.
			DataAnalysis analysis = Robolectric.buildActivity(DataAnalysis.class).setup().get();
			assertEquals("行動裝置內無檔案", dialogTitle());
		} finally {
			aside.renameTo(folder);
		}
	}

	@Test
	public void barChartCountsMissingTriggerValuesAsZero() throws Exception {
		// This marker carries only three values after the time, so the later trigger slots are
		// absent.
		Files.write(data.toPath(), Arrays.asList("T 10:00:00 1 1 2", "0 0 0 0 0 0 1 2 3 4 5 6"));
		DataAnalysis analysis = bench.open(DataAnalysis.class, new Intent());
		tapRow((ListView) analysis.findViewById(R.id.fileListView), "A0001.TXT");
		click(analysis, R.id.button_bar);
		ChartActivity.ChartView bars = chartFrom(analysis).mChart;
		// Series 2 still gets 50 in slot 2, while slot 3 of series 3 comes out NaN.
		assertArrayEquals(new double[] { 0, 0, 50, 0, 0, 0 }, bars.values[2], 1e-9);
		assertTrue(Double.isNaN(bars.values[3][3]));
	}

	@Test
	public void aMarkerWithoutHhMmSsIsRefused() throws Exception {
		DataAnalysis analysis = bench.open(DataAnalysis.class, new Intent());
		// Both a bare T and a time without seconds must be refused.
		for (String marker : new String[] { "T", "T 10:00 1 1 2 10 10 20" }) {
			Files.write(data.toPath(), Arrays.asList(marker, "0 0 0 0 0 0 1 2 3 4 5 6"));
			// Resetting the dialog record makes sure the title read below comes from this tap.
			ShadowDialog.reset();
			tapRow((ListView) analysis.findViewById(R.id.fileListView), "A0001.TXT");
			assertEquals("A0001.TXT 資料格式錯誤", dialogTitle());
		}
		// A refused file leaves no selection, so the curve button only asks for a file and starts
		// nothing.
		click(analysis, R.id.button_curve);
		assertEquals("請選取檔案",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(null, shadowOf(analysis).getNextStartedActivity());
	}
}
