/*
 * Drives a fingerprint module through a BaseController using a request and reply packet protocol.
 * Each public method encodes its arguments into a fixed 26-byte command packet and sends it with
 * sendPacket, which waits for a 26-byte acknowledgement and validates it. The method returns
 * ERR_CONNECTION when the transfer or a packet check fails, and otherwise the 16-bit result code
 * from the reply. Some commands add a second phase: an outgoing variable-length data packet, an
 * incoming one read through receiveAnswer, or raw image bytes in upLoadBitmap2. All exchanges
 * share sendBuffer, recvBuffer and packetLength, so a method must read its reply fields before the
 * next exchange, and calls on one instance must not overlap.
 */
package com.elbelix.finger.print;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * Implements ErrorCode so that constants such as ERR_CONNECTION and ERR_DUPLICATION_ID can be used
 * unqualified.
 */
public final class CmdAction implements ErrorCode {

    /**
     * Called by receiveBitmapData with the percent of full chunks done, the image bytes copied so
     * far and the total image size.
     */
    public static interface ProgressListener {
        void onProgress(int percent, int current, int count);
    }

    private final String logTag = "CmdAction";
    /**
     * Gates every Log.d trace in this class; because it is a final true constant, each call is
     * logged with its command code.
     */
    private final boolean enabled = true;
    private final int timeoutMs = 5000;

    /**
     * Packet start words, written or checked little-endian in bytes 0-1: 0xaa55 opens outgoing
     * command packets, 0xa55a outgoing data packets, 0x55aa the acknowledgements checked by
     * receiveResponse, and 0x5aa5 the incoming data packets.
     */
    protected final int sendPrefixWord = 0xaa55;
    protected final int sendDataPrefixWord = 0xa55a;
    protected final int ackWord = 0x55aa;
    protected final int dataWord = 0x5aa5;
    protected final int commandTimeoutMs = 2000;
    /**
     * Size of the block in upChar2 and downChar2; receiveBitmapData uses it minus two, 496, as the
     * pixel bytes per full chunk.
     */
    protected final int dataChunkSize = 498;
    protected final int maxNameLength = 64;
    protected final int moduleSnLength = 16;
    /**
     * Command packets and their acknowledgements are both 26 bytes: an 8-byte header, 16 payload
     * bytes and a 2-byte checksum.
     */
    protected final int ackPacketSize = 26;
    protected final int responsePacketSize = 26;
    /**
     * Framing overhead of a data packet: the start, address, command and length words (8 bytes)
     * plus the trailing checksum. Payloads start at offset headerSize - 2 = 8, and reply data
     * after the 2-byte result code starts at offset 10.
     */
    protected final int headerSize = 10;
    /**
     * Command codes go little-endian into bytes 4-5, and the reply must echo the same code or
     * checkPacket rejects it.
     */
    protected final short cmdTestConnection = 1;
    protected final short cmdSetParam = 2;
    protected final short cmdGetParam = 3;
    protected final short cmdGetDeviceInfo = 4;
    protected final short cmdCode5 = 5;
    protected final short cmdSetIdNote = 6;
    protected final short cmdGetIdNote = 7;
    protected final short cmdSetModuleSn = 8;
    protected final short cmdGetModuleSn = 9;
    protected final short cmdGetBitmap = 32;
    protected final short cmdDetectFinger = 33;
    protected final short cmdUpLoadBitmap = 34;
    protected final short cmdDownLoadBitmap = 35;
    protected final short cmdSledCtrl = 36;
    protected final short cmdStoreChar = 64;
    protected final short cmdLoadChar = 65;
    protected final short cmdUpChar = 66;
    protected final short cmdDownChar = 67;
    protected final short cmdDeleteChar = 68;
    protected final short cmdGetEmptyId = 69;
    protected final short cmdGetStatus = 70;
    protected final short cmdGetBrokenIds = 71;
    protected final short cmdGetEnrollCount = 72;
    protected final short cmdGenerate = 96;
    protected final short cmdMerge = 97;
    protected final short cmdMatch = 98;
    protected final short cmdSearch = 99;
    protected final short cmdVerify = 100;

    private BaseController controller;
    private final int pollIntervalMs = 40;
    /**
     * Copied into bytes 2-3 of every outgoing packet; nothing in this class changes them from 0.
     */
    private byte deviceAddrHigh = 0;
    private byte deviceAddrLow = 0;
    /**
     * Used for both directions: each outgoing packet is built here and each reply overwrites it,
     * so getResultCode and the field reads in the public methods see the latest reply. recvBuffer
     * holds raw bodies and string copies.
     */
    private byte[] sendBuffer = new byte[65536];
    private byte[] recvBuffer = new byte[65536];
    /**
     * Byte count of the packet now in sendBuffer; the builders set it before a write and the
     * receivers set it after a read.
     */
    private int packetLength;

    public CmdAction(BaseController controller) {
        this.controller = controller;
    }

    // The text before the first NUL in the first length bytes of buffer.
    private static String toCString(byte[] buffer, int length) {
        int end = 0;
        while (end < length && buffer[end] != 0) {
            end++;
        }
        // new String(byte[],int,int) decodes with the platform default charset; if no NUL is
        // found, all length bytes are used.
        return new String(buffer, 0, end);
    }

    /**
     * Joins two bytes little-endian, e.g. low 0x34 and high 0x12 give 0x1234 (4660); a high byte
     * of 0x80 or more yields a negative short.
     */
    private static short makeWord(byte low, byte high) {
        return (short) ((high << 8 & 0xff00) | (low & 0xff));
    }

    /**
     * Builds a command packet in sendBuffer: all 26 bytes are cleared so unused payload bytes are
     * 0, then the header words go in little-endian, the payload at offset 8, and the checksum of
     * bytes 0-23 at 24-25. The payload must be at most 16 bytes to end before the checksum; with
     * payloadLen 0 the payload array is not read.
     */
    private void buildCommandPacket(short cmd, byte deviceAddrHigh, byte deviceAddrLow, byte[] payload, int payloadLen) {
        Arrays.fill(this.sendBuffer, 0, this.ackPacketSize, (byte) 0);
        this.sendBuffer[0] = (byte) (this.sendPrefixWord & 0xff);
        this.sendBuffer[1] = (byte) (this.sendPrefixWord >> 8 & 0xff);
        this.sendBuffer[2] = deviceAddrHigh;
        this.sendBuffer[3] = deviceAddrLow;
        this.sendBuffer[4] = (byte) (cmd & 0xff);
        this.sendBuffer[5] = (byte) (cmd >> 8 & 0xff);
        this.sendBuffer[6] = (byte) (payloadLen & 0xff);
        this.sendBuffer[7] = (byte) (payloadLen >> 8 & 0xff);

        if (payloadLen > 0) {
            System.arraycopy(payload, 0, this.sendBuffer, this.headerSize - 2, payloadLen);
        }

        short sum = checksum(this.sendBuffer, this.ackPacketSize - 2);
        this.sendBuffer[this.ackPacketSize - 2] = (byte) (sum & 0xff);
        this.sendBuffer[this.ackPacketSize - 1] = (byte) (sum >> 8 & 0xff);
        this.packetLength = this.ackPacketSize;
    }

    /**
     * Writes the packet with an 8-byte transfer header (0xef, type 17, length in byte 4). Only if
     * the write succeeds does it wait for and validate the acknowledgement; false means either
     * step failed.
     */
    private boolean sendPacket(short cmd) {
        if (this.enabled) {
            Log.d(this.logTag, "sendPacket(" + String.format("0x%02x", cmd) + ");");
        }

        byte[] header = new byte[8];
        Arrays.fill(header, (byte) 0);
        header[0] = (byte) 0xef;
        header[1] = 17;
        // Only the low length byte is sent, which is enough for the 26-byte command packet.
        header[4] = (byte) this.packetLength;

        return controller.write2(header, this.sendBuffer, this.packetLength) ? this.receiveResponse(cmd) : false;
    }

    /**
     * Reads exactly length raw bytes into buffer with transfer type 20; used for the body that
     * follows a data-packet header.
     */
    private boolean receiveData(byte[] buffer, int length) {
        byte[] header = new byte[8];
        Arrays.fill(header, (byte) 0);
        header[0] = (byte) 0xef;
        header[1] = 20;

        return controller.read2(header, buffer, length);
    }

    /**
     * Reassembles an image from successive incoming data packets whose pixel bytes start at offset
     * 12. For 1000 bytes: chunkSize is 496, fullChunks 2 and remainder 8, so the full chunks land
     * at output offsets 0 and 496 and the last 8 bytes at 992. With fewer than 496 bytes the loop
     * is skipped and only the remainder path runs.
     */
    private boolean receiveBitmapData(byte[] output, int totalLength, ProgressListener listener) {
        byte[] header = new byte[8];
        int chunkSize = this.dataChunkSize - 2;
        int fullChunks = totalLength / chunkSize;
        int remainder = totalLength % chunkSize;

        header[0] = (byte) 0xef;
        header[1] = 21;

        int i;
        for (i = 0; i < fullChunks; i++) {
            // Reads the 10 leading bytes (header plus result code) with transfer type 21. Bytes
            // 6-7 then give the payload length, and because 2 payload bytes are already in hand,
            // reading that many more covers the rest of the payload plus the checksum.
            if (!controller.read2(header, this.sendBuffer, this.headerSize)) {
                return false;
            }

            int chunkLen = (this.sendBuffer[7] << 8 & 0xff00) | this.sendBuffer[6] & 0xff;
            // Rejects a length that would overflow sendBuffer once placed after the 10 leading
            // bytes.
            if (chunkLen > this.sendBuffer.length - this.headerSize) {
                return false;
            }
            if (!this.receiveData(this.recvBuffer, chunkLen)) {
                return false;
            }

            System.arraycopy(this.recvBuffer, 0, this.sendBuffer, this.headerSize, chunkLen);
            this.packetLength = this.headerSize + chunkLen;
            // The reassembled packet must be a valid 0x5aa5 packet echoing cmdUpLoadBitmap before
            // any of its bytes reach output.
            if (!this.checkPacket(this.sendBuffer, this.packetLength, (short) this.dataWord, this.cmdUpLoadBitmap)) {
                return false;
            }

            // Copies a full 496-byte slice; chunk i goes to output offset i * 496.
            System.arraycopy(this.sendBuffer, this.headerSize + 2, output, i * chunkSize, chunkSize);
            if (listener != null) {
                // Percent counts full chunks only: with 148 full chunks, chunk 74 reports
                // (74/148)*100 = 50, and the last full chunk reports 100 even when a remainder is
                // still to come.
                float ratio = (float) (i + 1) / (float) fullChunks;
                int percent = (int) (ratio * 100.0F);
                listener.onProgress(percent, chunkSize * (i + 1), totalLength);
            }
        }

        // After the loop, i equals fullChunks, so the remainder lands right after the last full
        // chunk; it is read the same way, but only remainder bytes are copied.
        if (remainder > 0) {
            if (!controller.read2(header, this.sendBuffer, this.headerSize)) {
                return false;
            }

            int chunkLen = (this.sendBuffer[7] << 8 & 0xff00) | this.sendBuffer[6] & 0xff;
            if (chunkLen > this.sendBuffer.length - this.headerSize) {
                return false;
            }
            if (!this.receiveData(this.recvBuffer, chunkLen)) {
                return false;
            }

            System.arraycopy(this.recvBuffer, 0, this.sendBuffer, this.headerSize, chunkLen);
            this.packetLength = this.headerSize + chunkLen;
            if (!this.checkPacket(this.sendBuffer, this.packetLength, (short) this.dataWord, this.cmdUpLoadBitmap)) {
                return false;
            }

            System.arraycopy(this.sendBuffer, this.headerSize + 2, output, i * chunkSize, remainder);
            if (listener != null) {
                listener.onProgress(100, totalLength, totalLength);
            }
        }

        return true;
    }

    /**
     * Accepts a received packet only if its start word, checksum and echoed command all match,
     * checked in that order, and logs the first failure. The checksum is the little-endian word in
     * the last two of the length bytes and must equal the sum of the bytes before it.
     */
    private static boolean checkPacket(byte[] data, int length, short expectedPrefix, short expectedCmd) {
        short prefix = (short) ((data[1] << 8 & 0xff00) | data[0] & 0xff);
        if (prefix != expectedPrefix) {
            Log.d("CmdAction", "chkPacket prefix failed");
            return false;
        } else {
            short checksumValue = (short) ((data[length - 1] << 8 & 0xff00) | data[length - 2] & 0xff);
            if (checksum(data, length - 2) != checksumValue) {
                Log.d("CmdAction", "chkPacket chkSum failed");
                return false;
            } else {
                short packetCmd = (short) ((data[5] << 8 & 0xff00) | data[4] & 0xff);
                if (packetCmd != expectedCmd) {
                    Log.d("CmdAction", "chkPacket chkCmd failed");
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * True when the first length bytes of data equal those of prefix; the receivers use this to
     * recognise an all-0xAF filler read.
     */
    private static boolean prefixMatches(byte[] data, byte[] prefix, int length) {
        for (int i = 0; i < length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds the first length bytes as unsigned values (a byte of -86 counts as 170) and keeps the
     * low 16 bits, e.g. 0x55 and 0xaa sum to 255. Even 65536 bytes of 255 fit in the int sum
     * before the cast.
     */
    private static short checksum(byte[] data, int length) {
        int sum = 0;

        for (int i = 0; i < length; i++) {
            if (data[i] < 0) {
                sum += data[i] + 256;
            } else {
                sum += data[i];
            }
        }

        return (short) sum;
    }

    /**
     * Builds a data packet with the same header layout as a command packet but the 0xa55a start
     * word. The payload goes at offset 8, and the checksum of the first payloadLen + 8 bytes sits
     * right after it, for payloadLen + 10 bytes in all; e.g. a 16-byte payload puts the checksum
     * at 24-25 and packetLength at 26. No clearing is needed because every byte up to the checksum
     * is written.
     */
    private void buildDataPacket(short cmd, byte deviceAddrHigh, byte deviceAddrLow, byte[] payload, int payloadLen) {
        this.sendBuffer[0] = (byte) (this.sendDataPrefixWord & 255);
        this.sendBuffer[1] = (byte) (this.sendDataPrefixWord >> 8 & 255);
        this.sendBuffer[2] = deviceAddrHigh;
        this.sendBuffer[3] = deviceAddrLow;
        this.sendBuffer[4] = (byte) (cmd & 255);
        this.sendBuffer[5] = (byte) (cmd >> 8 & 255);
        this.sendBuffer[6] = (byte) (payloadLen & 255);
        this.sendBuffer[7] = (byte) (payloadLen >> 8 & 255);
        System.arraycopy(payload, 0, this.sendBuffer, this.headerSize - 2, payloadLen);
        short sum = checksum(this.sendBuffer, payloadLen + (this.headerSize - 2));
        this.sendBuffer[payloadLen + (this.headerSize - 2)] = (byte) (sum & 255);
        this.sendBuffer[payloadLen + (this.headerSize - 2) + 1] = (byte) (sum >> 8 & 255);
        this.packetLength = payloadLen + this.headerSize;
    }

    /**
     * Writes the data packet with transfer type 19 and a 16-bit length in header bytes 4-5. The
     * device's reply is then expected as an incoming data packet echoing the same command.
     */
    private boolean sendDataPacket(short cmd) {
        if (this.enabled) {
            Log.d("CmdAction", "sendDataPacket(" + String.format("0x%02x", cmd) + ");");
        }

        byte[] header = new byte[8];
        Arrays.fill(header, (byte) 0);
        header[0] = (byte) 0xef;
        header[1] = 19;
        header[4] = (byte) (this.packetLength & 0xff);
        header[5] = (byte) (this.packetLength >> 8 & 0xff);

        return controller.write2(header, this.sendBuffer, this.packetLength) ? this.receiveDataPacket(cmd) : false;
    }

    /**
     * Reads the little-endian status word at bytes 8-9 of the last received packet; the public
     * methods treat 0 as success and pass any other value back to the caller.
     */
    private short getResultCode() {
        return (short) ((this.sendBuffer[9] << 8 & 0xff00) | this.sendBuffer[8] & 0xff);
    }

    /**
     * Reads 26-byte acknowledgements with transfer type 18 until one is not entirely 0xAF, waiting
     * 40 ms after each read. The loop has no count limit, so it ends only when real bytes arrive
     * or a read fails. The result is then validated as a 0x55aa reply to expectedCmd.
     */
    private boolean receiveResponse(short expectedCmd) {
        byte[] header = new byte[8];
        byte[] filler = new byte[this.ackPacketSize];
        Arrays.fill(header, (byte) 0);
        Arrays.fill(filler, (byte) 0xaf);

        // Keep polling while the device returns only 0xAF filler bytes
        boolean onlyFiller;
        do {
            Arrays.fill(this.sendBuffer, 0, this.ackPacketSize, (byte) 0);
            header[0] = (byte) 0xef;
            header[1] = 18;

            if (!controller.read2(header, this.sendBuffer, this.ackPacketSize)) {
                return false;
            }

            SystemClock.sleep(pollIntervalMs);
            onlyFiller = prefixMatches(this.sendBuffer, filler, this.ackPacketSize);
        } while (onlyFiller);

        this.packetLength = this.ackPacketSize;
        return this.checkPacket(this.sendBuffer, this.packetLength, (short) this.ackWord, expectedCmd);
    }

    /**
     * Used for the second, data-carrying reply of a two-phase command; it behaves exactly like
     * receiveDataPacket.
     */
    private boolean receiveAnswer(short cmd) {
        return this.receiveDataPacket(cmd);
    }

    /**
     * Reads an incoming data packet in two steps: the 8 header bytes with transfer type 21, polled
     * 40 ms apart while all are 0xAF, and then the payload plus its 2 checksum bytes through
     * receiveData. The body is copied behind the header in sendBuffer so that checkPacket and
     * getResultCode see one contiguous packet.
     */
    private boolean receiveDataPacket(short expectedCmd) {
        byte[] header = new byte[8];
        byte[] filler = new byte[this.headerSize];
        Arrays.fill(header, (byte) 0);
        Arrays.fill(filler, (byte) 0xaf);

        // Keep polling while the device returns only 0xAF filler bytes
        boolean onlyFiller;
        do {
            header[0] = (byte) 0xef;
            header[1] = 21;

            if (!controller.read2(header, this.sendBuffer, this.headerSize - 2)) {
                return false;
            }

            SystemClock.sleep(pollIntervalMs);
            onlyFiller = prefixMatches(this.sendBuffer, filler, this.headerSize - 2);
        } while (onlyFiller);

        // The length field counts the payload only, hence the +2 for the checksum; e.g. a length
        // of 100 reads 102 bytes and leaves packetLength at 110.
        int dataLength = (this.sendBuffer[7] << 8 & 0xff00) | this.sendBuffer[6] & 0xff;
        dataLength += 2;
        // Stops before reading if the body would not fit after the header in sendBuffer.
        if (dataLength > this.sendBuffer.length - (this.headerSize - 2)) {
            return false;
        }

        if (!this.receiveData(this.recvBuffer, dataLength)) {
            return false;
        } else {
            System.arraycopy(this.recvBuffer, 0, this.sendBuffer, this.headerSize - 2, dataLength);
            this.packetLength = this.headerSize - 2 + dataLength;
            return this.checkPacket(this.sendBuffer, this.packetLength, (short) this.dataWord, expectedCmd);
        }
    }

    public final int testConnection2() {
        if (this.enabled) {
            Log.d("CmdAction", "testConnection(); cmd: " + String.format("0x%02x", cmdTestConnection));
        }

        // Sends no payload: recvBuffer is passed only to fill the argument and is not read when
        // the length is 0.
        this.buildCommandPacket(cmdTestConnection, this.deviceAddrHigh, this.deviceAddrLow, this.recvBuffer, 0);
        return !this.sendPacket(cmdTestConnection) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * Sends mode as a 16-bit little-endian word, so bits above 15 are dropped; returns the
     * acknowledgement's result code.
     */
    public final int sledCtrl2(int mode) {
        if (this.enabled) {
            Log.d("CmdAction", "sledCtrl(" + mode + "); cmd: " + String.format("0x%02x", cmdSledCtrl));
        }

        byte[] params = new byte[2];
        params[0] = (byte) (mode & 255);
        params[1] = (byte) ((mode & 0xff00) >> 8);
        this.buildCommandPacket(cmdSledCtrl, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        return !this.sendPacket(cmdSledCtrl) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * The payload is paramId as one byte followed by paramValue as four little-endian bytes, e.g.
     * id 3 and value 0x01020304 give 03 04 03 02 01.
     */
    public final int setParam2(int paramId, int paramValue) {
        if (this.enabled) {
            Log.d("CmdAction", "setParam(" + paramId + ", " + paramValue + "); cmd: " + String.format("0x%02x", cmdSetParam));
        }

        byte[] params = new byte[5];
        params[0] = (byte) paramId;
        params[1] = (byte) (paramValue & 255);
        params[2] = (byte) ((paramValue & 0xff00) >> 8);
        params[3] = (byte) ((paramValue & 0xff0000) >> 16);
        params[4] = (byte) ((paramValue & 0xff000000) >> 24);
        this.buildCommandPacket(cmdSetParam, this.deviceAddrHigh, this.deviceAddrLow, params, 5);
        return !this.sendPacket(cmdSetParam) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * Sends startIndex, count and level as 16-bit words. On result 0 it stores the word at bytes
     * 10-11 in index[0] and byte 12 in score[0] as a signed Java byte (-128..127); on any other
     * result both arrays are left unchanged.
     */
    public final int search2(int startIndex, int count, int level, int[] index, int[] score) {
        if (this.enabled) {
            Log.d("CmdAction", "search(" + startIndex + ", " + count + ", " + level + "); cmd: " + String.format("0x%02x", cmdSearch));
        }

        byte[] params = new byte[6];
        params[0] = (byte) (startIndex & 255);
        params[1] = (byte) ((startIndex & 0xff00) >> 8);
        params[2] = (byte) (count & 255);
        params[3] = (byte) ((count & 0xff00) >> 8);
        params[4] = (byte) (level & 255);
        params[5] = (byte) ((level & 0xff00) >> 8);
        this.buildCommandPacket(cmdSearch, this.deviceAddrHigh, this.deviceAddrLow, params, 6);
        if (!this.sendPacket(cmdSearch)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result == 0) {
                index[0] = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                score[0] = this.sendBuffer[12];
            }

            return result;
        }
    }

    /**
     * Returns the result code. outputIndex[0] is written only when the result is
     * ERR_DUPLICATION_ID, using the word at bytes 10-11, and is left alone on success or on any
     * other error.
     */
    public final int storeChar2(int index, int level, int[] outputIndex) {
        if (this.enabled) {
            Log.d("CmdAction", "storeChar(" + index + ", " + level + "); cmd: " + String.format("0x%02x", cmdStoreChar));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (index & 255);
        params[1] = (byte) ((index & 0xff00) >> 8);
        params[2] = (byte) (level & 255);
        params[3] = (byte) ((level & 0xff00) >> 8);

        this.buildCommandPacket(cmdStoreChar, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        if (!this.sendPacket(cmdStoreChar)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                if (result == ERR_DUPLICATION_ID) {
                    outputIndex[0] = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                }
            }

            return result;
        }
    }

    /**
     * On result 0 it writes two words from the acknowledgement: bytes 10-11 to ids[0] and bytes
     * 12-13 to status[0].
     */
    public final int getBrokenIds2(int startId, int count, int[] ids, int[] status) {
        if (this.enabled) {
            Log.d("CmdAction", "getBrokenIds(" + startId + ", " + count + "); cmd: " + String.format("0x%02x", cmdGetBrokenIds));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (startId & 255);
        params[1] = (byte) ((0xff00 & startId) >> 8);
        params[2] = (byte) (count & 255);
        params[3] = (byte) ((0xff00 & count) >> 8);
        this.buildCommandPacket(cmdGetBrokenIds, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        if (!this.sendPacket(cmdGetBrokenIds)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result == 0) {
                ids[0] = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                status[0] = makeWord(this.sendBuffer[12], this.sendBuffer[13]);
                return 0;
            } else {
                return result;
            }
        }
    }

    /**
     * Two-phase write: the command packet carries only the size of the data to follow (66 = a
     * 2-byte id plus a 64-byte note). The data packet is sent only after a 0 result, and the
     * result code of its reply is returned.
     */
    public final int setIdNote2(int id, String note) {
        if (this.enabled) {
            Log.d("CmdAction", "setIdNote(" + id + ", " + note + "); cmd: " + String.format("0x%02x", cmdSetIdNote));
        }

        byte[] params = new byte[66];
        byte[] data = new byte[2];
        // Encodes with the platform default charset; a null note throws before anything is sent.
        byte[] noteBytes = note.getBytes();
        data[0] = (byte) (maxNameLength + 2);
        data[1] = (byte) ((maxNameLength + 2) >> 8);
        this.buildCommandPacket(cmdSetIdNote, this.deviceAddrHigh, this.deviceAddrLow, data, 2);
        if (!this.sendPacket(cmdSetIdNote)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                Arrays.fill(params, 0, maxNameLength + 2, (byte) 0);
                params[0] = (byte) (id & 255);
                params[1] = (byte) ((id & 0xff00) >> 8);
                // Notes longer than 64 bytes are cut at 64 bytes, possibly inside a multi-byte
                // character, and shorter ones keep the zero padding filled just above.
                System.arraycopy(noteBytes, 0, params, 2, Math.min(noteBytes.length, maxNameLength));
                // The resulting data packet is 76 bytes long.
                this.buildDataPacket(cmdSetIdNote, this.deviceAddrHigh, this.deviceAddrLow, params, maxNameLength + 2);
                if (!this.sendDataPacket(cmdSetIdNote)) {
                    return ERR_CONNECTION;
                } else {
                    return this.getResultCode();
                }
            }
        }
    }

    /**
     * After a 0 result in the acknowledgement, a data packet follows, and its own result code must
     * also be 0. Only then are the 498 bytes from offset 10 copied to output, which must hold at
     * least 498 bytes.
     */
    public final int upChar2(int index, byte[] output) {
        if (this.enabled) {
            Log.d("CmdAction", "upChar(" + index + "); cmd: " + String.format("0x%02x", cmdUpChar));
        }

        byte[] params = new byte[2];
        params[0] = (byte) (index & 255);
        params[1] = (byte) ((index & 0xff00) >> 8);
        this.buildCommandPacket(cmdUpChar, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        if (!this.sendPacket(cmdUpChar)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else if (!this.receiveAnswer(cmdUpChar)) {
                return ERR_CONNECTION;
            } else {
                result = this.getResultCode();
                if (result != 0) {
                    return result;
                } else {
                    System.arraycopy(this.sendBuffer, this.headerSize, output, 0, this.dataChunkSize);
                    return 0;
                }
            }
        }
    }

    /**
     * Sends index as a single byte; the acknowledgement gives width and height as words at bytes
     * 10-13, and then an image of width*height bytes is read into output. width[0] and height[0]
     * are set only after all pixels have arrived.
     */
    public final int upLoadBitmap2(int index, byte[] output, int[] width, int[] height, ProgressListener listener) {
        if (this.enabled) {
            Log.d("CmdAction", "upLoadBitmap(" + index + "); cmd: " + String.format("0x%02x", cmdUpLoadBitmap));
        }

        byte[] params = new byte[]{(byte) index};
        this.buildCommandPacket(cmdUpLoadBitmap, this.deviceAddrHigh, this.deviceAddrLow, params, 1);
        if (!this.sendPacket(cmdUpLoadBitmap)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                short w = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                short h = makeWord(this.sendBuffer[12], this.sendBuffer[13]);
                if (this.enabled) {
                    Log.d("CmdAction", "up load bitmap: w = " + w + ", h = " + h);
                }

                // A size larger than output, or a word read back as negative, fails as
                // ERR_CONNECTION before any pixel is read. w*h is computed in int, and two values
                // of at most 32767 cannot overflow it.
                if (w < 0 || h < 0 || w * h > output.length) {
                    return ERR_CONNECTION;
                }

                boolean isReceived;
                // USB controllers read the raw image with transfer type 22; other controllers
                // receive it as a series of checksummed data packets through receiveBitmapData,
                // which also reports progress.
                if (controller instanceof UsbDeviceController) {
                    int imageSize = w * h;
                    byte[] header = new byte[8];
                    byte[] filler = new byte[8];
                    Arrays.fill(header, (byte) 0);
                    Arrays.fill(filler, (byte) 0xaf);

                    // Sizes under 65536 take one read. Exactly 73728 is read as two 36864-byte
                    // halves, selected by header byte 2 (0, then 1), with the second half going
                    // through recvBuffer. Any other larger size fails.
                    if (imageSize < 65536) {
                        header[0] = (byte) 0xef;
                        header[1] = 22;
                        isReceived = controller.read2(header, output, imageSize);
                    } else {
                        if (imageSize != 73728) {
                            isReceived = false;
                        } else {
                            // Large images are read in two halves
                            header[0] = (byte) 0xef;
                            header[1] = 22;
                            header[2] = 0;
                            if (!controller.read2(header, output, imageSize / 2)) {
                                isReceived = false;
                            } else {
                                header[0] = (byte) 0xef;
                                header[1] = 22;
                                header[2] = 1;
                                if (!controller.read2(header, this.recvBuffer, imageSize / 2)) {
                                    isReceived = false;
                                } else {
                                    // Places the second half directly after the first, at output
                                    // offset 36864.
                                    System.arraycopy(this.recvBuffer, 0, output, imageSize / 2, imageSize / 2);
                                    isReceived = true;
                                }
                            }
                        }
                    }
                } else {
                    isReceived = receiveBitmapData(output, w * h, listener);
                }

                if (!isReceived) {
                    return ERR_CONNECTION;
                } else {
                    width[0] = w;
                    height[0] = h;
                    return 0;
                }
            }
        }
    }

    public final int getParam2(int paramId, int[] paramValue) {
        if (this.enabled) {
            Log.d("CmdAction", "getParam(" + paramId + "); cmd: " + String.format("0x%02x", cmdGetParam));
        }

        byte[] params = new byte[]{(byte) paramId};
        this.buildCommandPacket(cmdGetParam, this.deviceAddrHigh, this.deviceAddrLow, params, 1);
        if (!this.sendPacket(cmdGetParam)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                // Rebuilds a little-endian int from bytes 10-13, e.g. 04 03 02 01 gives
                // 0x01020304. Each mask stops the sign extension of a byte from spilling into the
                // higher bits.
                paramValue[0] = this.sendBuffer[13] << 24 & 0xff000000 | this.sendBuffer[12] << 16 & 0xff0000 | this.sendBuffer[11] << 8 & 0xff00 | this.sendBuffer[10] & 255;
                return 0;
            }
        }
    }

    /**
     * Reads the note for id from two replies: the acknowledgement, then a data packet whose 64
     * bytes after the result code hold the text. The string ends at the first NUL within those 64
     * bytes.
     */
    public final int getIdNote2(int id, String[] note) {
        if (this.enabled) {
            Log.d("CmdAction", "getIdNote(" + id + "); cmd: " + String.format("0x%02x", cmdGetIdNote));
        }

        byte[] params = new byte[2];
        params[0] = (byte) (id & 255);
        params[1] = (byte) ((id & 0xff00) >> 8);
        this.buildCommandPacket(cmdGetIdNote, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        if (!this.sendPacket(cmdGetIdNote)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else if (!this.receiveAnswer(cmdGetIdNote)) {
                return ERR_CONNECTION;
            } else {
                result = this.getResultCode();
                if (result != 0) {
                    return result;
                } else {
                    Arrays.fill(this.recvBuffer, 0, 512, (byte) 0);
                    System.arraycopy(this.sendBuffer, this.headerSize, this.recvBuffer, 0, maxNameLength);
                    note[0] = toCString(this.recvBuffer, maxNameLength);
                    return 0;
                }
            }
        }
    }

    public final int setModuleSn2(String sn) {
        if (this.enabled) {
            Log.d("CmdAction", "setModuleSn(" + sn + "); cmd: " + String.format("0x%02x", cmdSetModuleSn));
        }

        // Cuts sn to 16 characters, and then its encoded bytes to 16, zero-padded; a null sn
        // throws before anything is sent.
        String inputSn = sn.length() > moduleSnLength ? sn.substring(0, moduleSnLength) : sn;
        byte[] data = inputSn.getBytes();
        byte[] params = new byte[2];
        byte[] localData = new byte[moduleSnLength];
        Arrays.fill(localData, 0, moduleSnLength, (byte) 0);
        System.arraycopy(data, 0, localData, 0, Math.min(data.length, moduleSnLength));
        params[0] = (byte) moduleSnLength;
        params[1] = (byte) (moduleSnLength >> 8);
        // Announces 16 bytes in the command packet; after a 0 result they go out as a 26-byte data
        // packet, and that reply's result code is returned.
        this.buildCommandPacket(cmdSetModuleSn, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        if (!this.sendPacket(cmdSetModuleSn)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                this.buildDataPacket(cmdSetModuleSn, this.deviceAddrHigh, this.deviceAddrLow, localData, moduleSnLength);
                if (!this.sendDataPacket(cmdSetModuleSn)) {
                    return ERR_CONNECTION;
                } else {
                    return this.getResultCode();
                }
            }
        }
    }

    public final int detectFinger2(int[] flag) {
        if (this.enabled) {
            Log.d("CmdAction", "detectFinger(); cmd: " + String.format("0x%02x", cmdDetectFinger));
        }

        this.buildCommandPacket(cmdDetectFinger, this.deviceAddrHigh, this.deviceAddrLow, this.recvBuffer, 0);
        if (!this.sendPacket(cmdDetectFinger)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                // Stores byte 10 of the acknowledgement in flag[0] as a signed byte.
                flag[0] = this.sendBuffer[10];
                return 0;
            }
        }
    }

    public final int getDeviceInfo2(String[] deviceInfo) {
        if (this.enabled) {
            Log.d("CmdAction", "getDeviceInfo(); cmd: " + String.format("0x%02x", cmdGetDeviceInfo));
        }

        this.buildCommandPacket(cmdGetDeviceInfo, this.deviceAddrHigh, this.deviceAddrLow, this.recvBuffer, 0);
        if (!this.sendPacket(cmdGetDeviceInfo)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                // Bytes 10-11 of the acknowledgement give the expected text length; the text
                // itself arrives in the data packet that follows.
                short len = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                if (!this.receiveAnswer(cmdGetDeviceInfo)) {
                    return ERR_CONNECTION;
                } else {
                    result = this.getResultCode();
                    if (result != 0) {
                        return result;
                    } else {
                        Arrays.fill(this.recvBuffer, 0, 512, (byte) 0);
                        // Copies the smaller of that length, read as unsigned 0..65535, and
                        // packetLength - 10, e.g. a length of 64 against a 100-byte payload copies
                        // 64 bytes.
                        int copyLen = Math.min(len & 0xffff, this.packetLength - this.headerSize);
                        System.arraycopy(this.sendBuffer, this.headerSize, this.recvBuffer, 0, copyLen);
                        deviceInfo[0] = toCString(this.recvBuffer, copyLen);
                        return 0;
                    }
                }
            }
        }
    }

    public final int getBitmap2() {
        if (this.enabled) {
            Log.d("CmdAction", "getBitmap(); cmd: " + String.format("0x%02x", cmdGetBitmap));
        }

        // Sends no payload and returns only the acknowledgement's result code.
        this.buildCommandPacket(cmdGetBitmap, this.deviceAddrHigh, this.deviceAddrLow, this.recvBuffer, 0);
        return !this.sendPacket(cmdGetBitmap) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * Sends level as a 16-bit word and returns the result code.
     */
    public final int generate2(int level) {
        if (this.enabled) {
            Log.d("CmdAction", "generate(" + level + "); cmd: " + String.format("0x%02x", cmdGenerate));
        }

        byte[] params = new byte[2];
        params[0] = (byte) (level & 255);
        params[1] = (byte) ((level & 0xff00) >> 8);
        this.buildCommandPacket(cmdGenerate, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        return !this.sendPacket(cmdGenerate) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * Sends index and level as 16-bit words and returns the result code.
     */
    public final int loadChar2(int index, int level) {
        if (this.enabled) {
            Log.d("CmdAction", "loadChar(" + index + ", " + level + "); cmd: " + String.format("0x%02x", cmdLoadChar));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (index & 255);
        params[1] = (byte) ((index & 0xff00) >> 8);
        params[2] = (byte) (level & 255);
        params[3] = (byte) ((level & 0xff00) >> 8);

        this.buildCommandPacket(cmdLoadChar, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        return !this.sendPacket(cmdLoadChar) ? ERR_CONNECTION : this.getResultCode();
    }

    public final int getEmptyId2(int startIndex, int count, int[] index) {
        if (this.enabled) {
            Log.d("CmdAction", "getEmptyId(" + startIndex + ", " + count + "); cmd: " + String.format("0x%02x", cmdGetEmptyId));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (startIndex & 255);
        params[1] = (byte) ((startIndex & 0xff00) >> 8);
        params[2] = (byte) (count & 255);
        params[3] = (byte) ((count & 0xff00) >> 8);


        this.buildCommandPacket(cmdGetEmptyId, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        if (!this.sendPacket(cmdGetEmptyId)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result == 0) {
                // On result 0 it stores the word at bytes 10-11 in index[0]; on an error, index is
                // left unchanged.
                index[0] = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                return 0;
            } else {
                return result;
            }
        }
    }

    /**
     * Two-phase upload of one 498-byte block: the command announces 500 bytes, and after a 0
     * result the data packet carries index (2 bytes) followed by the first 498 bytes of data, 510
     * bytes on the wire. If data is shorter than 498 bytes, arraycopy throws after the command has
     * already been sent.
     */
    public final int downChar2(int index, byte[] data) {
        if (this.enabled) {
            Log.d("CmdAction", "downChar(" + index + "); cmd: " + String.format("0x%02x", cmdDownChar));
        }

        byte[] localData = new byte[this.dataChunkSize + 2];
        byte[] params = new byte[]{(byte) (this.dataChunkSize + 2), (byte) ((this.dataChunkSize + 2) >> 8)};
        this.buildCommandPacket(cmdDownChar, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
         if (!this.sendPacket(cmdDownChar)) {
             return ERR_CONNECTION;
         } else {
             int result = this.getResultCode();
             if (result != 0) {
                 return result;
             } else {
                 localData[0] = (byte) (index & 255);
                 localData[1] = (byte) ((index & 0xff00) >> 8);

                 System.arraycopy(data, 0, localData, 2, this.dataChunkSize);
                 buildDataPacket(cmdDownChar, this.deviceAddrHigh, this.deviceAddrLow, localData, localData.length);
                 if (!this.sendDataPacket(cmdDownChar)) {
                     return ERR_CONNECTION;
                 } else {
                     return this.getResultCode();
                 }
             }
         }
    }

    public final int getStatus2(int index, int[] status) {
        if (this.enabled) {
            Log.d("CmdAction", "getStatus(" + index + "); cmd: " + String.format("0x%02x", cmdGetStatus));
        }

        byte[] params = new byte[2];
        params[0] = (byte) (index & 255);
        params[1] = (byte) ((index & 0xff00) >> 8);
        this.buildCommandPacket(cmdGetStatus, this.deviceAddrHigh, this.deviceAddrLow, params, 2);
        if (!this.sendPacket(cmdGetStatus)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else {
                // Stores byte 10 in status[0] as a signed byte.
                status[0] = this.sendBuffer[10];
                return 0;
            }
        }
    }

    public final int getModuleSn2(String[] sn) {
        if (this.enabled) {
            Log.d("CmdAction", "getModuleSn(); cmd: " + String.format("0x%02x", cmdGetModuleSn));
        }

        this.buildCommandPacket(cmdGetModuleSn, this.deviceAddrHigh, this.deviceAddrLow, this.recvBuffer, 0);
        if (!this.sendPacket(cmdGetModuleSn)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result != 0) {
                return result;
            } else if (!this.receiveAnswer(cmdGetModuleSn)) {
                return ERR_CONNECTION;
            } else {
                result = this.getResultCode();
                if (result != 0) {
                    return result;
                } else {
                    // Takes the 16 bytes after the result code in the second reply and stops at
                    // the first NUL; a serial that fills all 16 bytes has no terminator and is
                    // taken whole.
                    Arrays.fill(this.recvBuffer, 0, 512, (byte) 0);
                    System.arraycopy(this.sendBuffer, this.headerSize, this.recvBuffer, 0, moduleSnLength);
                    sn[0] = toCString(this.recvBuffer, moduleSnLength);
                    return 0;
                }
            }
        }
    }

    /**
     * Sends startIndex and count as 16-bit words and returns only the result code.
     */
    public final int deleteChar2(int startIndex, int count) {
        if (this.enabled) {
            Log.d("CmdAction", "deleteChar(" + startIndex + ", " + count + "); cmd: " + String.format("0x%02x", cmdDeleteChar));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (startIndex & 255);
        params[1] = (byte) ((startIndex & 0xff00) >> 8);
        params[2] = (byte) (count & 255);
        params[3] = (byte) ((count & 0xff00) >> 8);
        this.buildCommandPacket(cmdDeleteChar, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        return !this.sendPacket(cmdDeleteChar) ? ERR_CONNECTION : this.getResultCode();
    }

    public final int verify2(int id, int level, int[] score) {
        if (this.enabled) {
            Log.d("CmdAction", "verify(" + id + ", " + level + "); cmd: " + String.format("0x%02x", cmdVerify));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (id & 255);
        params[1] = (byte) ((id & 0xff00) >> 8);
        params[2] = (byte) (level & 255);
        params[3] = (byte) ((level & 0xff00) >> 8);
        this.buildCommandPacket(cmdVerify, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        if (!this.sendPacket(cmdVerify)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result == 0) {
                // Stores byte 12 of the acknowledgement in score[0] as a signed byte; bytes 10-11
                // are not read.
                score[0] = this.sendBuffer[12];
                return 0;
            } else {
                return result;
            }
        }
    }

    public final int getEnrollCount2(int flag, int[] count) {
        if (this.enabled) {
            Log.d("CmdAction", "getEnrollCount(1, " + flag + "); cmd: " + String.format("0x%02x", cmdGetEnrollCount));
        }

        byte[] params = new byte[4];
        // The first payload word is fixed at 1, as the log text shows, and the second is flag; on
        // result 0 the word at bytes 10-11 goes to count[0].
        params[0] = 1;
        params[1] = 0;
        params[2] = (byte) (flag & 255);
        params[3] = (byte) ((flag & 0xff00) >> 8);
        this.buildCommandPacket(cmdGetEnrollCount, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        if (!this.sendPacket(cmdGetEnrollCount)) {
            return ERR_CONNECTION;
        } else {
            int result = this.getResultCode();
            if (result == 0) {
                count[0] = makeWord(this.sendBuffer[10], this.sendBuffer[11]);
                return 0;
            } else {
                return result;
            }
        }
    }

    public final int merge2(int startIndex, int count) {
        if (this.enabled) {
            Log.d("CmdAction", "merge(" + startIndex + ", " + count + "); cmd: " + String.format("0x%02x", cmdMerge));
        }

        byte[] params = new byte[3];
        params[0] = (byte) (startIndex & 255);
        params[1] = (byte) ((startIndex & 0xff00) >> 8);
        // count is sent as one byte, so only its low 8 bits reach the module, e.g. 260 becomes 4;
        // the payload is 3 bytes.
        params[2] = (byte) count;
        this.buildCommandPacket(cmdMerge, this.deviceAddrHigh, this.deviceAddrLow, params, 3);
        return !this.sendPacket(cmdMerge) ? ERR_CONNECTION : this.getResultCode();
    }

    /**
     * Sends both indices as 16-bit words and returns only the result code.
     */
    public final int match2(int srcIndex, int desIndex) {
        if (this.enabled) {
            Log.d("CmdAction", "match(" + srcIndex + ", " + desIndex + "); cmd: " + String.format("0x%02x", cmdMatch));
        }

        byte[] params = new byte[4];
        params[0] = (byte) (srcIndex & 255);
        params[1] = (byte) ((srcIndex & 0xff00) >> 8);
        params[2] = (byte) (desIndex & 255);
        params[3] = (byte) ((desIndex & 0xff00) >> 8);
        this.buildCommandPacket(cmdMatch, this.deviceAddrHigh, this.deviceAddrLow, params, 4);
        return !this.sendPacket(cmdMatch) ? ERR_CONNECTION : this.getResultCode();
    }
}
