/*
 * Runs the meter link as a started service that screens drive only through broadcasts, with no
 * binding. onCreate registers the request receiver. connect closes any old link and starts a
 * thread that opens an RFCOMM socket and then stays in read, which cuts the stream into lines and
 * passes each one through received. send writes on the receiver's thread through mOutStream, which
 * the connect thread publishes once the socket is up. Every event back to the screens goes through
 * broadcast, which posts to the main looper, so alerts, received lines and sent messages arrive in
 * order whichever thread produced them.
 */
package com.evdania.bluetoothconn;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Keeps the Bluetooth serial link to the meter. The screens talk to it only through broadcasts:
 * they ask it to connect, disconnect, send and report its status, and it hands every line that
 * the meter answers back as INCOMING_MSG.
 */
public class BluetoothConnController extends Service {
	private static final String TAG = "BluetoothConnController";

	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// DataDownload parses the listing that a download writes here
	public static final String DOWNLOAD_DIR = "/mnt/sdcard/TSPDA";
	public static final String DOWNLOAD_FILE = DOWNLOAD_DIR + "/download";

	// Modbus function and register of the request that starts a download
	private static final int WRITE_REGISTER = 6;
	private static final int DOWNLOAD_REGISTER = 31;

	// The device the link is up with, for ConnectedDeviceListActivity
	private static volatile BluetoothDevice sConnectedDevice = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothSocket mSocket = null;
	private volatile OutputStream mOutStream = null;
	private Thread mReadThread = null;
	/**
	 * closeLink sets this before it closes the socket. The connect thread, whose read then fails,
	 * sees that the link was closed on request, so it neither closes it again nor reports a
	 * dropped link.
	 */
	private volatile boolean mClosing = false;

	/**
	 * mTxBytes changes only on the thread that runs the receiver. mRxBytes is counted on the read
	 * thread and read by the receiver, hence volatile. Neither is reset when a new link starts.
	 */
	private int mTxBytes = 0;
	private volatile int mRxBytes = 0;
	/**
	 * Only stored here and reported back with the status; nothing else in this class reads it.
	 */
	private boolean mMonitor = false;

	// Open while a download's listing comes in
	private Writer mDownload = null;

	public static BluetoothDevice getConnectedDevice() {
		return sConnectedDevice;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once here so that the FileWriter in startDownload finds the directory.
		new File(DOWNLOAD_DIR).mkdirs();

		IntentFilter filter = new IntentFilter();
		filter.addAction("CONNECT_REQUEST_ACTION");
		filter.addAction("DISCONNECT_REQUEST_ACTION");
		filter.addAction("SEND_MSG_FROM_BT_ACTION");
		filter.addAction("GET_SERIVICE_STATUS_ACTION");
		filter.addAction("START_MONITOR_ACTION");
		registerReceiver(mRequestReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed; the start intent itself is
		// never read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mRequestReceiver);
		closeLink();
		super.onDestroy();
	}

	private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("CONNECT_REQUEST_ACTION")) {
				connect(intent.getStringExtra(MainActivity.DEVICE_ADDRESS));
			} else if (action.equals("DISCONNECT_REQUEST_ACTION")) {
				String address = intent.getStringExtra(MainActivity.DISCONNECT_DEVICE_ADDRESS);
				BluetoothDevice device = sConnectedDevice;
				// Only the address that the disconnect screen returned closes the link. Any other
				// address, or a request with no link up, is ignored and sends no alert.
				if (device != null && device.getAddress().equals(address)) {
					closeLink();
					alert(getString(R.string.disconnect_socket, device.getName()), 0);
				}
			} else if (action.equals("SEND_MSG_FROM_BT_ACTION")) {
				send(intent);
			} else if (action.equals("GET_SERIVICE_STATUS_ACTION")) {
				Intent status = new Intent("GET_SERIVICE_STATUS_EVENT");
				status.putExtra("TX_BYTES", mTxBytes);
				status.putExtra("RX_BYTES", mRxBytes);
				status.putExtra("MONITOR_STATUS", mMonitor);
				sendBroadcast(status);
			} else if (action.equals("START_MONITOR_ACTION")) {
				mMonitor = intent.getBooleanExtra("MONITOR_STATUS", false);
			}
		}
	};

	/**
	 * Opens the link on a thread of its own, which then reads the meter's lines until the link
	 * ends.
	 */
	private void connect(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (address == null || adapter == null) {
			return;
		}
		// Closing first means a second connect request drops the current link before the new
		// thread starts.
		closeLink();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		alert(getString(R.string.title_connecting) + " " + device.getName(), 0);
		// Reset after closeLink, which set it, so that the end of the new link is reported as a
		// drop.
		mClosing = false;
		mReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket;
				InputStream in;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					in = socket.getInputStream();
					// The socket and its output stream are published together under the service
					// lock, which closeLink also takes, so closeLink sees both or neither.
					synchronized (BluetoothConnController.this) {
						mSocket = socket;
						mOutStream = socket.getOutputStream();
					}
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					alert(getString(R.string.title_not_connected) + " " + device.getName(), 1);
					return;
				}
				sConnectedDevice = device;
				alert(getString(R.string.title_connected_to, device.getName()), 0);
				// Blocks until the stream ends or the socket is closed.
				read(in);
				// If mClosing is false, the link ended without a request, so this thread cleans up
				// and reports the drop itself. closeLink then skips interrupting it, because it is
				// the current thread.
				if (!mClosing) {
					closeLink();
					alert(getString(R.string.disconnect_socket, device.getName()), 0);
				}
			}
		});
		mReadThread.start();
	}

	/**
	 * Splits what the meter sends into lines ending in "\r\n" and hands each on without its line
	 * end.
	 */
	private void read(InputStream in) {
		StringBuilder line = new StringBuilder();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				for (int k = 0; k < n; k++) {
					// Masking turns each byte into one char from 0 to 255, so values from 0x80 up
					// pass on unchanged instead of sign-extended. Every byte, line ends included,
					// adds to mRxBytes.
					char c = (char) (buffer[k] & 0xFF);
					mRxBytes++;
					if (c == '\n') {
						int end = line.length();
						// Only a '\r' directly before the '\n' is removed, so "12.5\r\n" goes on
						// as "12.5". A bare "\n" also ends a line, and an empty line is still
						// passed on. Bytes after the last '\n' are never passed on once the stream
						// ends.
						if (end > 0 && line.charAt(end - 1) == '\r') {
							line.setLength(end - 1);
						}
						received(line.toString());
						line.setLength(0);
					} else {
						line.append(c);
					}
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "link ended: " + e.getMessage());
		}
	}

	/**
	 * Writes a download's lines to DOWNLOAD_FILE before the screens hear of them, so that the
	 * line ending the listing finds the whole listing there.
	 */
	private synchronized void received(String line) {
		// Synchronized, like startDownload, so a new download cannot replace the writer while a
		// line is being written.
		if (mDownload != null) {
			try {
				mDownload.write(line + "\n");
				// The first line that contains "nd" is written and then closes the listing. If a
				// write fails, the writer is let go and later lines reach only the screens.
				if (line.contains("nd")) {
					mDownload.close();
					mDownload = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "download write failed", e);
				mDownload = null;
			}
		}
		Intent i = new Intent(MainActivity.INCOMING_MSG);
		i.putExtra("STR", line);
		// Here COUNTER is the running received-byte count; in alert the same key carries the error
		// flag.
		i.putExtra("COUNTER", mRxBytes);
		broadcast(i);
	}

	/**
	 * Sends the MODBUS bytes with their CRC, low byte first, where given; else the MESSAGE text
	 * (MODE 1) or the bytes of the file that MESSAGE names (MODE 2).
	 */
	private void send(Intent intent) {
		String message = intent.getStringExtra("MESSAGE");
		String modbus = intent.getStringExtra("MODBUS");
		// Read once into a local, so that a closeLink on another thread cannot null the stream
		// between the check and the write.
		OutputStream out = mOutStream;
		if (out == null) {
			alert(getString(R.string.not_connected), 0);
			return;
		}
		byte[] bytes;
		try {
			if (modbus != null) {
				// one byte a char: the same bytes as getBytes() for the ASCII the screens build,
				// and a value byte from 0x80 up as it was
				byte[] request = modbus.getBytes(Charset.forName("ISO-8859-1"));
				short crc = ModbusRTU.ModRTU_CRC(request, request.length);
				// A six-byte request becomes an eight-byte frame, with the CRC's low byte at index
				// 6 and its high byte at index 7.
				bytes = new byte[request.length + 2];
				System.arraycopy(request, 0, bytes, 0, request.length);
				bytes[request.length] = (byte) crc;
				bytes[request.length + 1] = (byte) (crc >> 8);
				// Function 6 to register 31 (0x1F, the register's low byte at index 3) opens the
				// download file before the request goes out. The first reply line is therefore
				// already captured.
				if (request.length > 3 && request[1] == WRITE_REGISTER
						&& request[3] == DOWNLOAD_REGISTER) {
					startDownload();
				}
			} else if (intent.getIntExtra("MODE", 1) == 2) {
				// MODE 2 sends the file's raw bytes; the OUTGOING_MSG below still carries the path
				// as STR.
				bytes = Files.readAllBytes(new File(message).toPath());
			} else {
				// Also used when MODE is missing; it encodes in the platform default charset.
				bytes = message.getBytes();
			}
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "send failed", e);
			alert(e.getMessage(), 1);
			return;
		}
		// Counted only after a write and flush succeed. A failed send adds nothing and broadcasts
		// no OUTGOING_MSG.
		mTxBytes += bytes.length;
		Intent i = new Intent(MainActivity.OUTGOING_MSG);
		// STR is always the MESSAGE extra, even when MODBUS bytes were the ones sent.
		i.putExtra("STR", message);
		i.putExtra("COUNTER", mTxBytes);
		broadcast(i);
	}

	/** Starts DOWNLOAD_FILE afresh for the listing that the request asks for. */
	private synchronized void startDownload() throws IOException {
		// A new download request restarts DOWNLOAD_FILE from empty, and any listing still open is
		// closed where it stands.
		if (mDownload != null) {
			mDownload.close();
		}
		mDownload = new FileWriter(DOWNLOAD_FILE);
	}

	private void closeLink() {
		Thread reader;
		// Closing the socket under the lock makes a read blocked on the connect thread throw,
		// which ends read and so the thread.
		synchronized (this) {
			mClosing = true;
			sConnectedDevice = null;
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
			mSocket = null;
			mOutStream = null;
			reader = mReadThread;
			mReadThread = null;
		}
		// When the read thread calls this after a dropped link, it is the current thread and is
		// not interrupted.
		if (reader != null && reader != Thread.currentThread()) {
			reader.interrupt();
		}
	}

	/** counter > 0 marks an error. */
	private void alert(String text, int counter) {
		Intent i = new Intent(MainActivity.ALERT_MSG);
		i.putExtra("STR", text);
		i.putExtra("COUNTER", counter);
		broadcast(i);
	}

	/** The screens hear everything on the main thread, in the order it happened. */
	private void broadcast(final Intent intent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
