package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.click;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParameterSettingTest {
	// rows of assets/synthesis.txt
	private static final int F21 = 0, F31 = 6, F41 = 9, F52 = 13, F71 = 25, F78 = 32, ROWS = 39;

	private Bench bench;
	/**
	 * Fixed path that load writes and hands back as the picked file; saveNow writes back to it,
	 * which is why tearDown deletes it.
	 */
	private final File params = new File("/mnt/sdcard/params.txt");

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
	}

	@After
	public void tearDown() {
		params.delete();
		new File("/mnt/sdcard/saved.txt").delete();
		bench.close();
	}

	/**
	 * Opens the screen from the main screen's Setting button with the meter linked; the header
	 * check pins that METER-05 answers at address 5, the address later writes go to.
	 */
	private ParameterSetting connected() {
		ParameterSetting settings = (ParameterSetting) bench.connectedScreen(R.id.Setting_button);
		assertEquals("METER-05: @5", text(settings, R.id.deviceName2));
		return settings;
	}

	/** The row that the list shows at position. */
	private static View row(ParameterSetting settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.listView);
		// Each call asks the adapter again, so a test refetches a row when it needs the state
		// after a change rather than reusing an older View.
		return list.getAdapter().getView(position, null, list);
	}

	private static void setValue(View row, String value) {
		((EditText) row.findViewById(R.id.value)).setText(value);
	}

	private static void update(View row) {
		row.findViewById(R.id.button_updateOne).performClick();
		// The click's effects are checked only after Bench.idle(), so callers can assert on
		// broadcasts and dialogs right away.
		Bench.idle();
	}

	private static String latestMessage() {
		// Casts the latest dialog, so it fails with a ClassCastException if the last dialog shown
		// is not an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Loads a file of "Fxx,value" lines through the phone's file picker. */
	private void load(ParameterSetting settings, String... lines) throws Exception {
		// Files.write replaces the whole file, so each load in a test starts from exactly the
		// given lines.
		Files.write(params.toPath(), Arrays.asList(lines));
		click(settings, R.id.button_load);
		// The load button must start an ACTION_GET_CONTENT picker for a result; receiveResult then
		// returns the file's URI as if the user had picked it.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(params)));
	}

	@Test
	public void openingListsTheDefaultParameters() {
		ParameterSetting settings = connected();
		// The default list has one row per line of synthesis.txt: 39.
		assertEquals(ROWS, ((ListView) settings.findViewById(R.id.listView)).getAdapter().getCount());
		View f21 = row(settings, F21);
		// The label carries two trailing spaces, and the check is exact.
		assertEquals("F21  ", ((TextView) f21.findViewById(R.id.temp)).getText().toString());
		assertEquals(settings.getString(R.string.UsageF21),
				((TextView) f21.findViewById(R.id.usage)).getText().toString());
		assertEquals(100, ((SeekBar) f21.findViewById(R.id.valueBar)).getMax());
		// F52's bar runs only 0 to 1, unlike F21's 0 to 100.
		assertEquals(1, ((SeekBar) row(settings, F52).findViewById(R.id.valueBar)).getMax());
	}

	@Test
	public void loadShowsTheFilesValuesAndRejectsAnotherFormat() throws Exception {
		ParameterSetting settings = connected();
		load(settings, "F21,5", "F22,7");
		// A loaded file replaces the list: two lines give two rows, not 39.
		assertEquals(2, ((ListView) settings.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals("5", ((EditText) row(settings, 0).findViewById(R.id.value)).getText().toString());
		assertEquals("7", ((EditText) row(settings, 1).findViewById(R.id.value)).getText().toString());

		// Three bad second lines: one not starting with F, an empty one, and one with no comma.
		// Each must raise the format-error dialog; ShadowDialog.reset makes sure the title checked
		// comes from this load.
		for (String wrong : new String[] { "X1,7", "", "F22" }) {
			ShadowDialog.reset();
			load(settings, "F21,5", wrong);
			assertEquals("檔案格式錯誤：", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		}
	}

	@Test
	public void saveWritesTheListBackToTheLoadedFile() throws Exception {
		ParameterSetting settings = connected();
		click(settings, R.id.button_saveNow);
		// Saving before any load only shows a message and writes nothing.
		assertEquals("請先選取檔案載入預設值", latestMessage());

		load(settings, "F21,5", "F22,7");
		setValue(row(settings, 1), "9");
		click(settings, R.id.button_saveNow);
		// Save writes the rows in list order as name,value and picks up the edited 9 in place of
		// 7.
		assertEquals(Arrays.asList("F21,5", "F22,9"), Files.readAllLines(params.toPath()));
	}

	@Test
	public void saveAsWritesTheListBesideTheLoadedFile() throws Exception {
		ParameterSetting settings = connected();
		load(settings, "F21,5", "F22,7");
		click(settings, R.id.button_saveAs);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.fileName)).setText("saved.txt");
		dialog.findViewById(R.id.saveAs).performClick();
		assertEquals(Arrays.asList("F21,5", "F22,7"),
				Files.readAllLines(new File("/mnt/sdcard/saved.txt").toPath()));
	}

	@Test
	public void updateOneWritesTheRowsRegister() {
		ParameterSetting settings = connected();
		View f21 = row(settings, F21);
		setValue(f21, "5");
		update(f21);
		// waitFor polls because the write travels over the meter's link thread; F21 is expected to
		// land in holding register 3.
		waitFor(() -> Integer.valueOf(5).equals(bench.meter.holding.get(3)));
		assertTrue(Bench.rows((ListView) settings.findViewById(R.id.in)).contains("V0030005"));

		// 1000 checks that a four-digit value also reaches the register whole.
		setValue(f21, "1000");
		update(f21);
		waitFor(() -> Integer.valueOf(1000).equals(bench.meter.holding.get(3)));
	}

	@Test
	public void aClearedValueIsRedrawnAndNotSent() {
		ParameterSetting settings = connected();
		setValue(row(settings, F21), "");
		// Refetched after clearing, so the empty value must survive a redraw of the row.
		View f21 = row(settings, F21);
		assertEquals("", ((EditText) f21.findViewById(R.id.value)).getText().toString());
		// The counts are taken before the click, so the asserts prove that update sent no
		// broadcast and showed no toast, only the number-required dialog.
		int sent = Bench.broadcasts("SEND_MSG_FROM_BT_ACTION").size();
		int toasts = ShadowToast.shownToastCount();
		update(f21);
		assertEquals("設定值必須為數字", latestMessage());
		assertEquals(sent, Bench.broadcasts("SEND_MSG_FROM_BT_ACTION").size());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void updatingTheAddressRowsMovesTheMeter() {
		ParameterSetting settings = connected();
		View f71 = row(settings, F71);
		setValue(f71, "9");
		update(f71);
		// F71 set to 9 moves the meter to address 9, and the header follows.
		waitFor(() -> bench.meter.address() == 9);
		assertEquals("METER-05: @9", text(settings, R.id.deviceName2));

		// F78 is sent with its default value; the meter then answers at 2, and both the header and
		// the dialog report it.
		update(row(settings, F78));
		waitFor(() -> bench.meter.address() == 2);
		assertEquals("METER-05: @2", text(settings, R.id.deviceName2));
		assertEquals("Modbus Address = 2", latestMessage());
	}

	@Test
	public void calibrationListsTheMetersLines() {
		ParameterSetting settings = connected();
		update(row(settings, F52));
		// The calibration lines come back over the link, so the test waits for the dialog with
		// that title rather than checking once.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "校正程序：".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		ListView lines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(Arrays.asList("AE1 calibrated", "AE2 calibrated", "AE3 calibrated",
				"RF1 calibrated", "RF2 calibrated", "RF3 calibrated", "Job complete"), Bench.rows(lines));
	}

	@Test
	public void nothingIsSentWhileOffline() throws Exception {
		// Opened with an empty Intent, so no meter is linked and the header shows the offline
		// text.
		ParameterSetting settings = bench.open(ParameterSetting.class, new Intent());
		assertEquals("裝置離線", text(settings, R.id.deviceName2));
		update(row(settings, F21));
		click(settings, R.id.button_updateAll);
		// Neither the row update nor update-all may broadcast anything to send.
		assertTrue(Bench.broadcasts("SEND_MSG_FROM_BT_ACTION").isEmpty());
	}

	@Test
	public void syncReadsEveryParameterIntoTodaysFile() throws Exception {
		ParameterSetting settings = connected();
		for (int r = 3; r <= 42; r++) {
			// Each holding register 3..42 holds its own number, so a read returns the register it
			// came from.
			bench.meter.holding.put(r, r);
		}
		Calendar today = Calendar.getInstance();
		// The name is year-month-day with no zero padding; Calendar months start at 0, hence +1,
		// so 5 March gives ".../YYYY-3-5".
		File saved = new File("/mnt/sdcard/" + today.get(Calendar.YEAR) + "-"
				+ (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH));
		// Deleted first so that exists() can only be satisfied by this run's sync.
		saved.delete();
		List<String> expected = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("src/main/assets/synthesis.txt").toPath())) {
			String name = line.split(",")[0];
			expected.add(name + "," + settings.getString(settings.getResources().getIdentifier(
					name, "string", settings.getPackageName())).substring(1, 4).replaceFirst("^0+", ""));
		}

		click(settings, R.id.button_updateAll);
		// Compares the lists' toString forms; readLines gives "" while the file is missing or
		// unreadable, so waitFor just retries.
		waitFor(() -> saved.exists() && readLines(saved).equals(expected.toString()));
		assertEquals("Save file: " + saved.getPath(), text(settings, R.id.fileState));
		// The last row shows 42, the value read from the last register.
		assertEquals("42", ((EditText) row(settings, ROWS - 1).findViewById(R.id.value)).getText().toString());

		// a later line from the meter leaves the synced file as it is
		settings.sendBroadcast(new Intent(MainActivity.INCOMING_MSG).putExtra("STR", "V0000007"));
		Bench.idle();
		assertEquals(expected.toString(), readLines(saved));
		saved.delete();
	}

	/**
	 * Swallows any failure into "" so that polling a missing or half-written file never throws.
	 */
	private static String readLines(File file) {
		try {
			return Files.readAllLines(file.toPath()).toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void lowPassAtOrOverHighPassIsRefused() {
		ParameterSetting settings = connected();
		setValue(row(settings, F41), "50");
		SeekBar lowPass = (SeekBar) row(settings, F31).findViewById(R.id.valueBar);
		// High pass is 50 and the low pass is dragged to 60; onStopTrackingTouch is called by hand
		// because setProgress alone does not run the check.
		lowPass.setProgress(60);
		shadowOf(lowPass).getOnSeekBarChangeListener().onStopTrackingTouch(lowPass);
		assertEquals("AE低通頻率設定值必須大於高通頻率設定值", latestMessage());
		// The refused low pass is pulled back to 49, one below the high pass.
		assertEquals(49, lowPass.getProgress());

		SeekBar highPass = (SeekBar) row(settings, F41).findViewById(R.id.valueBar);
		highPass.setProgress(5);
		shadowOf(highPass).getOnSeekBarChangeListener().onStopTrackingTouch(highPass);
		assertEquals("AE高通頻率設定值必須小於低通頻率設定值", latestMessage());
		// The refused high pass returns to 50, the value in its text field.
		assertEquals(50, highPass.getProgress());

		// with the high pass cleared there is no bound to keep
		setValue(row(settings, F41), "");
		lowPass.setProgress(60);
		shadowOf(lowPass).getOnSeekBarChangeListener().onStopTrackingTouch(lowPass);
		// With no high-pass value, 60 is kept as set.
		assertEquals(60, lowPass.getProgress());
	}
}
