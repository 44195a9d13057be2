/*
 * Computes the CRC that ends a Modbus RTU frame; the controller appends it to every MODBUS
 * request.
 */
package com.evdania.bluetoothconn;

/**
 * Modbus RTU framing helpers.
 */
public class ModbusRTU {

	/**
	 * The Modbus RTU CRC-16 (polynomial 0xA001, start 0xFFFF) of the first len bytes of buf. The
	 * frame carries it low byte first: 01 03 00 00 00 01 gives 0x0A84, sent as 84 0A.
	 */
	public static short ModRTU_CRC(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int pos = 0; pos < len; pos++) {
			crc ^= buf[pos] & 0xFF;
			for (int i = 8; i != 0; i--) {
				if ((crc & 0x0001) != 0) {
					crc >>= 1;
					crc ^= 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		// Only the low 16 bits can be set, so the cast keeps them all. Callers take the low byte
		// with (byte) crc and the high byte with crc >> 8.
		return (short) crc;
	}
}
