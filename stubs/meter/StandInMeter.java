/*
 * Pairs a bonded device under its name and MAC with the shadow adapter, then a daemon thread waits
 * up to 60 s for the phone's socket to connect. While connected, it gathers bytes until a pause
 * and splits off leading 8-byte frames whose CRC holds; frames addressed to it are answered with
 * CRLF-ended text lines, and any bytes left over are kept as plain text. Reads (functions 3 and 4)
 * answer from the register maps, with 0 for unset registers. Writes (function 6) store the value
 * and, for some registers, move the address, reset triggers, change the card or add reply lines.
 */
package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evdania.bluetoothconn.ModbusRTU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the RS485/Modbus meter behind the Bluetooth link, a device that these machines
 * lack. It pairs a device of its name with Robolectric's Bluetooth adapter, attaches to the socket
 * that Robolectric's shadow hands out for it, and answers the Modbus frames that arrive there as
 * ../shared/DEVICE.md says, from its two register tables and the files on its card. A run sets
 * its name, registers and files, and can read the plain text that it received.
 */
public class StandInMeter {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long CONNECT_WAIT_MS = 60000;

	public final String name;
	public final String mac;
	/** Holding registers (functions 3 and 6) and input registers (function 4). */
	public final Map<Integer, Integer> holding = new ConcurrentHashMap<Integer, Integer>();
	public final Map<Integer, Integer> input = new ConcurrentHashMap<Integer, Integer>();
	/** The files on its card, name to lines, in the order it lists them. */
	public final Map<String, List<String>> card = new LinkedHashMap<String, List<String>>();
	/** Each valid Modbus frame that it received, CRC included. */
	public final List<byte[]> frames = new ArrayList<byte[]>();

	private final StringBuilder text = new StringBuilder();
	private volatile int address;
	private BluetoothDevice device;

	public StandInMeter(String name, String mac) {
		this.name = name;
		this.mac = mac;
		this.address = addressOf(name);
		for (int r = 21; r <= 26; r++) {
			input.put(r, 999);
		}
	}

	/** The number that ends its name: "METER-05" answers address 5. */
	private static int addressOf(String name) {
		for (int digits = 2; digits > 0; digits--) {
			try {
				return Math.abs(Integer.parseInt(name.substring(name.length() - digits)));
			} catch (RuntimeException e) {
				// try fewer digits
			}
		}
		return 2;
	}

	public int address() {
		return address;
	}

	/** The plain text that it received, all of it. */
	public synchronized String text() {
		return text.toString();
	}

	public synchronized void addFile(String fileName, String... lines) {
		card.put(fileName, new ArrayList<String>(Arrays.asList(lines)));
	}

	/** Pairs it with the phone's adapter and waits on its own thread for the phone to connect. */
	public BluetoothDevice pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);

		final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		final InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
		final OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
		Thread link = new Thread(new Runnable() {
			public void run() {
				serve(socket, fromPhone, toPhone);
			}
		}, "stand-in meter " + name);
		link.setDaemon(true);
		link.start();
		return device;
	}

	/** Lives as long as the link: waits for it, then answers what comes until it closes. */
	private void serve(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone) {
		try {
			long deadline = System.currentTimeMillis() + CONNECT_WAIT_MS;
			while (!socket.isConnected()) {
				if (System.currentTimeMillis() > deadline) {
					return;
				}
				Thread.sleep(5);
			}
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			while (socket.isConnected()) {
				int n = fromPhone.available();
				if (n > 0) {
					byte[] buffer = new byte[n];
					chunk.write(buffer, 0, fromPhone.read(buffer));
				} else if (chunk.size() > 0) {
					// a pause ends what the phone sent in one go
					for (String line : take(chunk.toByteArray())) {
						toPhone.write((line + "\r\n").getBytes());
					}
					toPhone.flush();
					chunk.reset();
				}
				Thread.sleep(n > 0 ? 1 : 10);
			}
		} catch (IOException e) {
			// the phone's end went away
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Splits what arrived into Modbus frames and plain text, and answers the frames. */
	synchronized List<String> take(byte[] bytes) {
		List<String> answer = new ArrayList<String>();
		int at = 0;
		while (bytes.length - at >= 8 && crcHolds(bytes, at)) {
			byte[] frame = Arrays.copyOfRange(bytes, at, at + 8);
			frames.add(frame);
			if (frame[0] == address) {
				answer.addAll(answer(frame[1], word(frame, 2), word(frame, 4)));
			}
			at += 8;
		}
		if (at < bytes.length) {
			text.append(new String(bytes, at, bytes.length - at));
		}
		return answer;
	}

	private static boolean crcHolds(byte[] bytes, int at) {
		short crc = ModbusRTU.ModRTU_CRC(Arrays.copyOfRange(bytes, at, at + 6), 6);
		return bytes[at + 6] == (byte) crc && bytes[at + 7] == (byte) (crc >> 8);
	}

	private static int word(byte[] frame, int at) {
		return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
	}

	private List<String> answer(int function, int register, int value) {
		List<String> lines = new ArrayList<String>();
		if (function == 3 || function == 4) {
			Map<Integer, Integer> table = function == 3 ? holding : input;
			if (value == 1) {
				lines.add(String.format("V000%04d", get(table, register)));
			} else if (function == 3 && register == 55 && value == 3) {
				lines.add(get(holding, 55) + "," + get(holding, 56) + "," + get(holding, 57));
			} else if (function == 4 && register == 43 && value == 12) {
				lines.add(block("B", 43) + block("B", 46));
			} else if (function == 4 && register == 21 && value == 8) {
				lines.add(block("C", 21) + block("C", 24));
			} else {
				StringBuilder joined = new StringBuilder();
				for (int r = register; r < register + value; r++) {
					joined.append(r == register ? "" : ",").append(get(table, r));
				}
				lines.add(joined.toString());
			}
		} else if (function == 6) {
			holding.put(register, value);
			write(register, value, lines);
		}
		return lines;
	}

	/** What a write does beyond storing its value. */
	private void write(int register, int value, List<String> lines) {
		switch (register) {
		case 29:
			address = value;
			break;
		case 36:
			address = 2;
			break;
		case 16:
			for (int r = 21; r <= 26; r++) {
				input.put(r, 999);
			}
			break;
		case 17:
			for (String channel : new String[] { "AE1", "AE2", "AE3", "RF1", "RF2", "RF3" }) {
				lines.add(channel + " calibrated");
			}
			lines.add("Job complete");
			break;
		case 30:
			List<String> config = new ArrayList<String>();
			for (Map.Entry<Integer, Integer> e : holding.entrySet()) {
				config.add(e.getKey() + "," + e.getValue());
			}
			card.put("CONFIG.TXT", config);
			lines.add("config done");
			break;
		case 31:
			for (Map.Entry<String, List<String>> file : card.entrySet()) {
				lines.add(file.getKey());
				lines.addAll(file.getValue());
			}
			lines.add("End");
			break;
		case 32:
			card.clear();
			lines.add("format done");
			break;
		case 34:
			card.clear();
			lines.add("delete done");
			break;
		default:
			break;
		}
	}

	/** kind + three channels' values in three digits each + "000". */
	private String block(String kind, int first) {
		return String.format("%s%03d%03d%03d000", kind, get(input, first), get(input, first + 1),
				get(input, first + 2));
	}

	private static int get(Map<Integer, Integer> table, int register) {
		Integer v = table.get(register);
		return v == null ? 0 : v;
	}
}
