/*
 * Drives the app's screens and controller under Robolectric. The constructor enables the shadow
 * adapter, pairs the meter and resets the statics that MainActivity shares, so each Bench starts
 * alike. open builds the controller once, from the startService intent of the first screen set up.
 * The remaining helpers drive menus, result screens and list rows. waitFor lets the connect and
 * read threads run while the main looper is idled, because the controller posts every broadcast to
 * that looper.
 */
package com.evdania.bluetoothconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import meter.StandInMeter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's side of a run: Bluetooth on, the stand-in meter paired as METER-05, and the
 * controller that the screens start.
 */
final class Bench {
	static final String MAC = "00:11:22:33:44:05";

	final StandInMeter meter = new StandInMeter("METER-05", MAC);
	ServiceController<BluetoothConnController> controller;

	Bench() throws Exception {
		new File(BluetoothConnController.DOWNLOAD_DIR).mkdirs();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		meter.pair();
		// the screens' shared state lives in statics
		MainActivity.DEVICE_NAME = "";
		MainActivity.DEVICE_ADDR = "1";
		MainActivity.MAC_ADDR = "";
	}

	/** Creates the controller that a screen asked for with startService. */
	void startController() {
		// Fails unless the screen set up last asked for BluetoothConnController;
		// getNextStartedService consumes that intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BluetoothConnController.class.getName(), started.getComponent().getClassName());
		// startCommand delivers onStartCommand with flags 0 and start id 1.
		controller = Robolectric.buildService(BluetoothConnController.class, started).create()
				.startCommand(0, 1);
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Only the first screen opened starts the controller; later screens reuse it.
		if (controller == null) {
			startController();
		}
		// Runs what setup posted, the controller's broadcasts included.
		idle();
		return activity;
	}

	MainActivity main() {
		return open(MainActivity.class, new Intent());
	}

	/** The main screen, connected as a user connects: scan, and pick the paired meter. */
	MainActivity connectedMain() {
		MainActivity main = main();
		choose(main, R.id.scan);
		runForResult(main, DeviceListActivity.class,
				list -> tapRow((ListView) list.findViewById(R.id.paired_devices), "METER-05"));
		// The name changes only after the connect thread has opened the socket and its alert has
		// been delivered on the looper that waitFor idles.
		waitFor(() -> text(main, R.id.deviceName).equals("METER-05: @5"));
		return main;
	}

	/** Opens a screen from the connected main screen's button. */
	Activity connectedScreen(int button) {
		return connectedController(button).get();
	}

	/** The same, with the controller that takes the screen through its life. */
	ActivityController<? extends Activity> connectedController(int button) {
		MainActivity main = connectedMain();
		click(main, button);
		return startedController(main);
	}

	void close() {
		if (controller != null) {
			// destroy runs onDestroy, which unregisters the receiver and closes the link; idle
			// then delivers the alerts it posted.
			controller.destroy();
		}
		idle();
	}

	/**
	 * Opens the options menu as a user does, which has the screen create and prepare it, and
	 * chooses the item.
	 */
	static void choose(Activity screen, int itemId) {
		// performPanelIdentifierAction reports whether the item was handled, so an unknown or
		// ignored item fails here.
		assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL,
				itemId, 0));
		idle();
	}

	/** Runs the screen that the caller started for a result and hands its result back. */
	static <T extends Activity> T runForResult(Activity caller, Class<T> screen, Pick<T> pick) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, started.intent).setup();
		pick.on(c.get());
		idle();
		// Delivers to the caller's onActivityResult whatever code and data the picked screen set,
		// or RESULT_CANCELED with no data if pick set none.
		shadowOf(caller).receiveResult(started.intent, shadowOf(c.get()).getResultCode(),
				shadowOf(c.get()).getResultIntent());
		idle();
		return c.get();
	}

	interface Pick<T> {
		void on(T screen);
	}

	/** The screen class that an intent names. */
	@SuppressWarnings("unchecked")
	static Class<? extends Activity> screenClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen that the caller started last. */
	static Activity started(Activity caller) {
		return startedController(caller).get();
	}

	/** Opens the screen that the caller started last; its controller takes it through its life. */
	static ActivityController<? extends Activity> startedController(Activity caller) {
		// Unlike runForResult, this checks no class; it builds whatever screen the intent names.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				screenClass(started.intent), started.intent).setup();
		idle();
		return screen;
	}

	/** Asks the controller to connect to the device at mac, as a screen's scan does. */
	static void requestConnect(Activity screen, String mac) {
		screen.sendBroadcast(new Intent("CONNECT_REQUEST_ACTION").putExtra(MainActivity.DEVICE_ADDRESS, mac));
		idle();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Taps the row whose text starts with text. */
	static void tapRow(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(text)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no row " + text + " in " + rows);
	}

	/** The text that each row shows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view for each index.
			rows.add(shows(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String shows(View view) {
		// A group yields its TextViews' texts joined in child order with nothing between, and any
		// other view yields "".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shows(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the link's threads work until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Ten seconds of wall time, checked about every 10 ms; the looper is idled before each
		// check so that posted broadcasts land.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// Lists every broadcast the application has sent so far, in order. The controller's posted
		// broadcasts show up only once the looper has run them.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
