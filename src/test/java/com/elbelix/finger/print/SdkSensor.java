/*
 * Test support: a stand-in for the SDK's fingerprint sensor, behind the UART stand-in (SerialPort shadow) or a
 * USB connection shadow. It answers CmdAction's packets from its own state: the finger on it, its image size,
 * its template buffers and library, notes, serial number, parameters and device info.
 */
package com.elbelix.finger.print;

import android_serialport_api.SerialDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Parses host packets from the bytes SerialDevice passes to receive and queues each answer with
 * reply, so the host reads it back.
 */
public class SdkSensor extends SerialDevice
{
	public static final int TEMPLATE_SIZE = 498;

	/** The finger on the sensor, or null. */
	public volatile Integer finger;
	/**
	 * Sent with the image-size answer; they set how many pixels the image packets carry.
	 */
	public int width = 64, height = 64;
	public String info = "FP module v1.0 (50fp)";
	public String sn = "";
	/** How many of the next generate commands find the image of bad quality. */
	public int badQuality;
	public final Map<Integer, byte[]> library = new TreeMap<>();
	public final TreeSet<Integer> broken = new TreeSet<>();
	public final Map<Integer, Integer> params = new HashMap<>();
	public final Map<Integer, String> notes = new HashMap<>();
	/**
	 * Template buffers 0 to 2, indexed by the numbers in the commands.
	 */
	private final byte[][] buffers = new byte[3][];
	/**
	 * Finger captured by the last image command; generate uses it, not the current finger.
	 */
	private Integer image;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public static byte[] template(int finger)
	{
		byte[] template = new byte[TEMPLATE_SIZE];
		for (int i = 0; i < template.length; i++) {
			// Each byte is 13 * finger + i; as 13 is odd, two fingers' templates differ unless the
			// fingers differ by a multiple of 256.
			template[i] = (byte) (finger * 13 + i);
		}
		return template;
	}

	@Override
	protected void receive(byte[] bytes)
	{
		pending.write(bytes, 0, bytes.length);
		byte[] in = pending.toByteArray();
		// Fewer than 8 bytes cannot give the size yet; a packet starting 0x55 is a 26-byte
		// command, any other a data packet of 10 bytes plus the little-endian length at offset 6,
		// so length 66 gives 76.
		int size = in.length < 8 ? Integer.MAX_VALUE : in[0] == 0x55 ? 26 : 10 + word(in, 6);
		if (in.length < size) {
			return;
		}
		pending.reset();
		// The last two bytes hold the 16-bit sum of all before them, low byte first; a packet that
		// fails is dropped with no answer.
		if (sum(in, size - 2) == word(in, size - 2)) {
			byte[] p = Arrays.copyOfRange(in, 8, size - 2);
			if (in[0] == 0x55) {
				command(word(in, 4), p);
			} else {
				data(word(in, 4), p);
			}
		}
	}

	private void command(int cmd, byte[] p)
	{
		// a and b are the first two little-endian words of the payload, 0 where the payload is
		// shorter.
		int a = word(p, 0), b = word(p, 2);
		switch (cmd) {
		case 2:
			// Parameter number in byte 0, value as two words from byte 1: 70000 arrives as 4464
			// and 1 and is rebuilt as 4464 | 1 << 16.
			params.put(p[0] & 0xFF, (int) (word(p, 1) | (long) word(p, 3) << 16));
			ack(cmd, 0);
			break;
		case 3:
			Integer value = params.get(p[0] & 0xFF);
			ack(cmd, value == null ? ErrorCode.ERR_INVALID_PARAM : 0, value == null ? 0 : value, value == null ? 0 : value >> 16);
			break;
		case 4:
			ack(cmd, 0, info.length());
			answer(cmd, info.getBytes());
			break;
		case 7:
			ack(cmd, 0);
			answer(cmd, Arrays.copyOf(notes.getOrDefault(a, "").getBytes(), 64));
			break;
		case 9:
			ack(cmd, 0);
			answer(cmd, Arrays.copyOf(sn.getBytes(), 16));
			break;
		case 32: // getBitmap, after a busy filler
			byte[] filler = new byte[26];
			Arrays.fill(filler, (byte) 0xAF);
			reply(filler);
			// The finger is taken now, so later generate commands use this image even if finger
			// changes.
			image = finger;
			ack(cmd, image == null ? ErrorCode.ERR_FP_NOT_DETECTED : 0);
			break;
		case 33:
			ack(cmd, 0, finger == null ? 0 : 1);
			break;
		case 34:
			ack(cmd, 0, width, height);
			bitmap(cmd);
			break;
		case 64:
			for (Map.Entry<Integer, byte[]> stored : library.entrySet()) {
				// Any library entry equal to the buffer makes the store fail with that entry's id,
				// even when it is the same id.
				if (Arrays.equals(stored.getValue(), buffers[b])) {
					ack(cmd, ErrorCode.ERR_DUPLICATION_ID, stored.getKey());
					return;
				}
			}
			library.put(a, buffers[b]);
			ack(cmd, 0);
			break;
		case 65:
			buffers[b] = library.get(a);
			ack(cmd, buffers[b] == null ? ErrorCode.ERR_TMPL_EMPTY : 0);
			break;
		case 66:
			ack(cmd, 0);
			answer(cmd, buffers[a]);
			break;
		case 68:
			library.keySet().removeIf(id -> id >= a && id <= b);
			ack(cmd, 0);
			break;
		case 69:
			for (int id = a; id <= b; id++) {
				if (!library.containsKey(id)) {
					ack(cmd, 0, id);
					return;
				}
			}
			ack(cmd, ErrorCode.ERR_EMPTY_ID_NOEXIST);
			break;
		case 70:
			ack(cmd, 0, library.containsKey(a) ? 1 : 0);
			break;
		case 71:
			SortedSet<Integer> inRange = broken.subSet(a, b + 1);
			ack(cmd, 0, inRange.size(), inRange.isEmpty() ? 0 : inRange.first());
			break;
		case 72:
			ack(cmd, 0, (int) library.keySet().stream().filter(id -> id >= a && id <= b).count());
			break;
		case 96:
			// badQuality is only counted down when an image exists; with 1, the first generate
			// fails and the next succeeds.
			int rc = image == null ? ErrorCode.ERR_FP_NOT_DETECTED : badQuality-- > 0 ? ErrorCode.ERR_BAD_QUALITY : 0;
			if (rc == 0) {
				buffers[a] = template(image);
			}
			ack(cmd, rc);
			break;
		case 97:
			boolean same = true;
			// The third payload byte counts buffers from a; all must equal buffer a.
			for (int i = a; i < a + (p[2] & 0xFF); i++) {
				same &= Arrays.equals(buffers[a], buffers[i]);
			}
			ack(cmd, same ? 0 : ErrorCode.ERR_MERGE_FAIL);
			break;
		case 98:
			ack(cmd, Arrays.equals(buffers[a], buffers[b]) ? 0 : ErrorCode.ERR_VERIFY);
			break;
		case 99:
			// Searches ids b up to b + count - 1, count being the word at payload offset 4; a hit
			// answers the id and score 100.
			for (int id = b; id < b + word(p, 4); id++) {
				if (Arrays.equals(library.get(id), buffers[a])) {
					ack(cmd, 0, id, 100);
					return;
				}
			}
			ack(cmd, ErrorCode.ERR_IDENTIFY);
			break;
		case 100:
			ack(cmd, library.get(a) == null ? ErrorCode.ERR_TMPL_EMPTY
				: Arrays.equals(library.get(a), buffers[b]) ? 0 : ErrorCode.ERR_VERIFY, 0, 100);
			break;
		default: // testConnection, sledCtrl, and the commands whose data packet follows
			ack(cmd, 0);
		}
	}

	private void data(int cmd, byte[] p)
	{
		if (cmd == 6) {
			notes.put(word(p, 0), new String(p, 2, p.length - 2).trim());
		} else if (cmd == 8) {
			sn = new String(p).trim();
		} else if (cmd == 67) {
			buffers[word(p, 0)] = Arrays.copyOfRange(p, 2, p.length);
		}
		// Every data packet gets an empty data answer, whatever the command.
		answer(cmd, new byte[0]);
	}

	/** The image in packets of 496 pixels, each after a two-byte index. */
	private void bitmap(int cmd)
	{
		byte[] pixels = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (byte) (image * 7 + i);
		}
		// A 64 x 64 image is 4096 pixels: eight packets of 496 and one of 128; only the index's
		// low byte is set.
		for (int pos = 0, index = 0; pos < pixels.length; pos += 496, index++) {
			byte[] chunk = new byte[2 + Math.min(496, pixels.length - pos)];
			chunk[0] = (byte) index;
			System.arraycopy(pixels, pos, chunk, 2, chunk.length - 2);
			byte[] packet = packet(0xA5, 0x5A, cmd, chunk.length + 2, 0, chunk, chunk.length + 12);
			reply(packet);
		}
	}

	private void ack(int cmd, int rc, int... words)
	{
		// Each word goes low byte first into a 14-byte data area, the most that fits in a 26-byte
		// packet.
		byte[] data = new byte[14];
		for (int i = 0; i < words.length; i++) {
			data[2 * i] = (byte) words[i];
			data[2 * i + 1] = (byte) (words[i] >> 8);
		}
		reply(packet(0xAA, 0x55, cmd, 2 + 2 * words.length, rc, data, 26));
	}

	private void answer(int cmd, byte[] data)
	{
		reply(packet(0xA5, 0x5A, cmd, 2 + data.length, 0, data, 12 + data.length));
	}

	private static byte[] packet(int prefix0, int prefix1, int cmd, int length, int rc, byte[] data, int size)
	{
		byte[] packet = new byte[size];
		packet[0] = (byte) prefix0;
		packet[1] = (byte) prefix1;
		packet[4] = (byte) cmd;
		packet[6] = (byte) length;
		packet[7] = (byte) (length >> 8);
		packet[8] = (byte) rc;
		// Data is cut to size - 12, the room between the 10-byte head and the 2-byte sum.
		System.arraycopy(data, 0, packet, 10, Math.min(data.length, size - 12));
		int sum = sum(packet, size - 2);
		packet[size - 2] = (byte) sum;
		packet[size - 1] = (byte) (sum >> 8);
		return packet;
	}

	private static int word(byte[] data, int at)
	{
		// Little-endian; reading past the end gives 0 instead of throwing.
		return at + 1 < data.length ? (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 : 0;
	}

	private static int sum(byte[] data, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += data[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}
}
