package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdania.bluetoothconn.BluetoothConnController;
import com.evdania.bluetoothconn.MainActivity;
import com.evdania.bluetoothconn.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * STARTS the app in Robolectric, which stands in for the phone, doing only the phone's part:
 * Bluetooth on, the stand-in meter paired as "METER-05", /sdcard linked to /mnt/sdcard where
 * absent, MainActivity launched, the controller that it starts running. It prints what the main screen shows. Not a test: the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		File sdcard = new File("/sdcard");
		if (!sdcard.exists()) {
			new File("/mnt/sdcard").mkdirs();
			Files.createSymbolicLink(sdcard.toPath(), new File("/mnt/sdcard").toPath());
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new StandInMeter("METER-05", "00:11:22:33:44:05").pair();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records the controller that the screen starts; the phone would run it
		Intent controller = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BluetoothConnController.class, controller).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("title: " + ((TextView) main.findViewById(R.id.title_left_text)).getText());
		System.out.println("device: " + ((TextView) main.findViewById(R.id.deviceName)).getText());
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof Button && view.isShown()) {
			System.out.println("button: " + ((Button) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
