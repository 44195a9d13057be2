package com.evdania.bluetoothconn;

import static com.evdania.bluetoothconn.Bench.click;
import static com.evdania.bluetoothconn.Bench.shown;
import static com.evdania.bluetoothconn.Bench.tapRow;
import static com.evdania.bluetoothconn.Bench.text;
import static com.evdania.bluetoothconn.Bench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemStateTest {
	private Bench bench;
	private ActivityController<? extends Activity> screen;
	private SystemState state;

	@Before
	public void setUp() throws Exception {
		bench = new Bench();
		bench.meter.input.put(0, 1234);
		// Registers 21..26 show in R_R, R_S, R_T, L_R, L_S, L_T order. 999 is displayed but raises
		// no alarm button, while 120 does.
		int[] trigger = { 120, 999, 300, 999, 450, 999 };
		for (int k = 0; k < 6; k++) {
			bench.meter.input.put(21 + k, trigger[k]);
			// 11, 22, ... 66 land in registers 43..48 and show zero-padded as 011..066 in instant
			// mode.
			bench.meter.input.put(43 + k, 11 * (k + 1));
		}
		screen = bench.connectedController(R.id.SystemState_button);
		state = (SystemState) screen.get();
		assertEquals("METER-05: @5", text(state, R.id.deviceName1));
	}

	@After
	public void tearDown() {
		bench.close();
	}

	@Test
	public void updateShowsTheTriggerValuesAndTemperature() {
		click(state, R.id.update);
		waitFor(() -> text(state, R.id.R_textViewR).equals("120"));
		assertEquals("300", text(state, R.id.R_textViewT));
		assertEquals("999", text(state, R.id.L_textViewR));
		assertEquals("450", text(state, R.id.L_textViewS));
		assertTrue(shown(state.findViewById(R.id.R_alarmButtonR)));
		assertFalse(shown(state.findViewById(R.id.R_alarmButtonS)));
		assertFalse(shown(state.findViewById(R.id.L_alarmButtonR)));
		// The screen shows 34 for input register 0 holding 1234; run mode and trigger count come
		// from registers left unset, which read as 0.
		assertEquals("   主機溫度 : 34 ℃", text(state, R.id.temperature));
		assertEquals("   警報觸發數 : 0", text(state, R.id.sysTriggerNum));
		assertEquals("   運轉模式 : 50 Hz", text(state, R.id.runMode));
	}

	@Test
	public void instantModeWritesRegisterOneAndShowsTheInstantValues() {
		click(state, R.id.toggleButton1);
		assertEquals("立即值", text(state, R.id.toggleButton1));
		// Switching to instant mode writes 1 into holding register 1.
		waitFor(() -> Integer.valueOf(1).equals(bench.meter.holding.get(1)));
		click(state, R.id.update);
		waitFor(() -> text(state, R.id.R_textViewR).equals("011"));
		assertEquals("033", text(state, R.id.R_textViewT));
		assertEquals("044", text(state, R.id.L_textViewR));
		assertEquals("066", text(state, R.id.L_textViewT));
	}

	@Test
	public void autoUpdateRepeatsUntilUnchecked() throws Exception {
		((Spinner) state.findViewById(R.id.time_spinner)).setSelection(0);
		Bench.idle();
		CheckBox auto = (CheckBox) state.findViewById(R.id.autoUpdate);
		auto.performClick();
		waitFor(() -> text(state, R.id.R_textViewR).equals("120"));
		bench.meter.input.put(21, 130);
		waitFor(() -> text(state, R.id.R_textViewR).equals("130"));

		auto.performClick();
		// 700 ms lets a round already in flight finish; the next 1300 ms must then add no frame.
		Thread.sleep(700);
		int frames = bench.meter.frames.size();
		Thread.sleep(1300);
		assertEquals(frames, bench.meter.frames.size());
	}

	@Test
	public void autoUpdateEndsWithTheScreen() throws Exception {
		((CheckBox) state.findViewById(R.id.autoUpdate)).performClick();
		// state.t is the auto-update thread, and destroying the screen must end it within 1 s.
		Thread update = state.t;
		screen.pause().stop().destroy();
		update.join(1000);
		assertFalse(update.isAlive());
	}

	@Test
	public void resetClearsTheMetersTriggerValues() {
		click(state, R.id.update);
		waitFor(() -> text(state, R.id.R_textViewR).equals("120"));
		click(state, R.id.reset);
		// Reset makes the meter put 999 back in register 21, so the next update clears the alarm.
		waitFor(() -> Integer.valueOf(999).equals(bench.meter.input.get(21)));
		click(state, R.id.update);
		waitFor(() -> text(state, R.id.R_textViewR).equals("999"));
		assertFalse(shown(state.findViewById(R.id.R_alarmButtonR)));
	}

	@Test
	public void timerButtonSetsTheIntervalThatAutoUpdateUses() {
		click(state, R.id.timerBtn);
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "0.9");
		assertEquals("自動更新時間 0.9 sec", text(state, R.id.setAutoTime));
		// Choosing 0.9 relabels both the timer text and the auto-update checkbox.
		assertEquals("自動更新時間 0.9 sec", text(state, R.id.autoUpdate));

		// each round of auto update reads the temperature (input 0) once
		List<Long> reads = new ArrayList<Long>();
		int before = temperatureReads();
		CheckBox auto = (CheckBox) state.findViewById(R.id.autoUpdate);
		auto.performClick();
		waitFor(() -> {
			// waitFor calls this repeatedly, and each pass stamps the time of at most one new
			// temperature read.
			if (temperatureReads() - before > reads.size()) {
				reads.add(System.currentTimeMillis());
			}
			return reads.size() == 3;
		});
		auto.performClick();
		// two rounds at 0.9 s take less time than one at the 5 s default
		assertTrue(reads.toString(), reads.get(2) - reads.get(0) < 5000);
	}

	private int temperatureReads() {
		// Locks the meter because the link thread appends to frames inside a synchronized method.
		synchronized (bench.meter) {
			int n = 0;
			for (byte[] frame : bench.meter.frames) {
				// Counts frames with function 4, register low byte 0 and count low byte 1: single
				// reads of input register 0.
				n += frame[1] == 4 && frame[3] == 0 && frame[5] == 1 ? 1 : 0;
			}
			return n;
		}
	}
}
