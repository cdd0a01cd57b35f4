/*
 * Test support: a stand-in for the A370's AS608-family fingerprint sensor behind the SerialPort stand-in.
 * It answers the "PS_" packets from its own state: the finger on it, its char buffers and its stored pages.
 */
package dk.caltato.chinese.api;

import android_serialport_api.SerialDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

class As608Sensor extends SerialDevice
{
	/**
	 * Length of each template; upload sends it as four 128-byte data packets, the first three
	 * marked 0x02 and the last 0x08.
	 */
	static final int TEMPLATE_SIZE = 512;

	/** The finger on the sensor, or null. */
	volatile Integer finger;
	/**
	 * Image size for UpImage, which sends width * height / 2 bytes: with the defaults, 256 * 288 /
	 * 2 = 36864 bytes in 288 packets. Tests change these before the image is taken.
	 */
	int width = 256, height = 288;
	/**
	 * Stored templates by page number, read and written directly by the tests; StoreChar adds to
	 * it, Empty clears it, and Search and ReadIndexTable read it.
	 */
	final Map<Integer, byte[]> pages = new TreeMap<>();
	/**
	 * Char buffers chosen by the p1 byte of GenChar, StoreChar, UpChar, DownChar and Search;
	 * RegModel and Match compare only buffers 1 and 2.
	 */
	private final byte[][] buffers = new byte[3][];
	/**
	 * The finger seen at the last GetImage, used by UpImage and GenChar.
	 */
	private Integer image;
	/**
	 * Buffer that the next run of data packets fills, set by DownChar.
	 */
	private int downBuffer;
	/**
	 * Collects data-packet payloads until the end packet (pid 0x08) arrives.
	 */
	private final ByteArrayOutputStream down = new ByteArrayOutputStream();
	/**
	 * Bytes received that do not yet make a whole packet; receive keeps them for its next call.
	 */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * Builds bytes from the finger alone, so the same finger always gives equal arrays and
	 * Arrays.equals can stand for a match. Byte i is (finger * 31 + i) mod 256; for finger 7, byte
	 * 0 is 217. Because 31 is odd, fingers that differ by less than 256 differ at every byte.
	 */
	static byte[] template(int finger)
	{
		byte[] template = new byte[TEMPLATE_SIZE];
		for (int i = 0; i < template.length; i++) {
			template[i] = (byte) (finger * 31 + i);
		}
		return template;
	}

	@Override
	protected void receive(byte[] bytes)
	{
		// Appends the new bytes and re-parses all pending bytes, because a packet can arrive split
		// across several receive calls.
		pending.write(bytes, 0, bytes.length);
		byte[] in = pending.toByteArray();
		// Bytes 7–8 hold a big-endian length that covers the payload plus the 2-byte checksum, so
		// a packet is 9 + length bytes long. A GetImage command has length 3 and is 12 bytes in
		// all. The loop stops at a partial packet.
		while (in.length >= 9 && in.length >= 9 + ((in[7] & 0xFF) << 8 | in[8] & 0xFF)) {
			int length = (in[7] & 0xFF) << 8 | in[8] & 0xFF;
			// Byte 6 is the packet id; the trailing two checksum bytes are dropped and are not
			// checked.
			packet(in[6], Arrays.copyOfRange(in, 9, 9 + length - 2));
			in = Arrays.copyOfRange(in, 9 + length, in.length);
		}
		// Keeps only the unparsed tail, so it becomes the start of the next packet.
		pending.reset();
		pending.write(in, 0, in.length);
	}

	private void packet(int pid, byte[] payload)
	{
		// Any pid other than 0x01 is treated as data. Only 0x08 ends the run and moves the
		// collected bytes into the buffer named by the last DownChar.
		if (pid != 0x01) {
			down.write(payload, 0, payload.length);
			if (pid == 0x08) {
				buffers[downBuffer] = down.toByteArray();
				down.reset();
			}
			return;
		}
		// p1 is the byte after the instruction, mostly a buffer number; it is 0 when the command
		// has no parameters.
		int p1 = payload.length > 1 ? payload[1] & 0xFF : 0;
		switch (payload[0]) {
		case 0x01: // GetImage
			image = finger;
			// Every answer uses pid 0x07. The first payload byte is 0x00 on success; here it is
			// 0x02 when no finger lies on the sensor.
			send(0x07, image == null ? 0x02 : 0x00);
			break;
		case 0x0A: // UpImage: two 4-bit pixels a byte
			byte[] pixels = new byte[width * height / 2];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (byte) ((image + i) * 17);
			}
			send(0x07, 0x00);
			upload(pixels);
			break;
		case 0x02: // GenChar
			// GenChar turns the imaged finger into its template in buffer p1, so two captures of
			// one finger give equal buffers.
			buffers[p1] = template(image);
			send(0x07, 0x00);
			break;
		case 0x05: // RegModel
			// RegModel answers 0x00 only when buffers 1 and 2 are equal, that is, when the same
			// finger was captured twice; otherwise it answers 0x0A.
			send(0x07, Arrays.equals(buffers[1], buffers[2]) ? 0x00 : 0x0A);
			break;
		case 0x06: // StoreChar
			// The page comes from payload bytes 2–3. The buffer array itself is stored, not a
			// copy.
			pages.put(word(payload, 2), buffers[p1]);
			send(0x07, 0x00);
			break;
		case 0x08: // UpChar
			send(0x07, 0x00);
			upload(buffers[p1]);
			break;
		case 0x09: // DownChar
			downBuffer = p1;
			send(0x07, 0x00);
			break;
		case 0x03: // Match
			send(0x07, Arrays.equals(buffers[1], buffers[2]) ? 0x00 : 0x08, 0, 100);
			break;
		case 0x04: // Search
			// Searches from the start page in bytes 2–3 over the count in bytes 4–5. A hit on page
			// 5 answers 00, 00, 05, 0, 100: the status, the page as two bytes, then a score of
			// 100.
			for (int page = word(payload, 2); page < word(payload, 2) + word(payload, 4); page++) {
				if (Arrays.equals(pages.get(page), buffers[p1])) {
					send(0x07, 0x00, page >> 8, page, 0, 100);
					return;
				}
			}
			send(0x07, 0x09, 0, 0, 0, 0);
			break;
		case 0x0D: // Empty
			pages.clear();
			send(0x07, 0x00);
			break;
		case 0x1F: // ReadIndexTable
			// The answer is one status byte (0) and then 32 bitmap bytes, one bit per page. For
			// example, page 10 sets bit 2 of index[2].
			int[] index = new int[33];
			for (int page : pages.keySet()) {
				index[1 + page / 8] |= 1 << page % 8;
			}
			send(0x07, index);
			break;
		case 0x40: // calibration
			send(0x07, 0x00);
			break;
		default:
			send(0x07, 0x01);
		}
	}

	/**
	 * Reads a big-endian 16-bit value starting at offset at.
	 */
	private static int word(byte[] data, int at)
	{
		return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
	}

	private void upload(byte[] data)
	{
		// Sends the data in 128-byte chunks. For 512 bytes the chunks start at 0, 128 and 256 with
		// pid 0x02; at 384, 384 + 128 is not less than 512, so the last chunk gets pid 0x08.
		for (int pos = 0; pos < data.length; pos += 128) {
			int[] chunk = new int[Math.min(128, data.length - pos)];
			for (int i = 0; i < chunk.length; i++) {
				// The bytes are sign-extended into ints; send casts them back and masks them with
				// 0xFF for the checksum, so the sign does not matter.
				chunk[i] = data[pos + i];
			}
			send(pos + 128 < data.length ? 0x02 : 0x08, chunk);
		}
	}

	private void send(int pid, int... payload)
	{
		// Size is 2 header bytes + 4 address bytes + pid + 2 length bytes + payload + 2 checksum
		// bytes, that is payload + 11.
		byte[] packet = new byte[payload.length + 11];
		packet[0] = (byte) 0xEF;
		packet[1] = 0x01;
		Arrays.fill(packet, 2, 6, (byte) 0xFF);
		packet[6] = (byte) pid;
		packet[7] = (byte) ((payload.length + 2) >> 8);
		packet[8] = (byte) (payload.length + 2);
		// The checksum sums the pid, both length bytes and each payload byte, and its low 16 bits
		// are stored big-endian. For an ack 0x07 with payload {0x00}: 7 + 0 + 3 + 0 = 10, giving
		// bytes 00 0A.
		int sum = pid + (packet[7] & 0xFF) + (packet[8] & 0xFF);
		for (int i = 0; i < payload.length; i++) {
			packet[9 + i] = (byte) payload[i];
			sum += payload[i] & 0xFF;
		}
		packet[packet.length - 2] = (byte) (sum >> 8);
		packet[packet.length - 1] = (byte) sum;
		reply(packet);
	}
}
