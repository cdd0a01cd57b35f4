/*
 * Turns raw 8-bit grayscale sensor pixels into an Android Bitmap. It builds an in-memory BMP file:
 * file header, info header and a 256-entry gray palette, followed by pixel rows padded to a
 * multiple of 4 bytes. BitmapFactory then decodes it. toHexString formats byte arrays for the
 * controller's debug logs.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

public final class ImageUtils {
	/**
	 * image must hold WIDTH*HEIGHT row-major bytes. local is overwritten and must have room for
	 * 1078 + paddedWidth*HEIGHT bytes.
	 */
	public static Bitmap toBitmap(byte[] image, byte[] local, int WIDTH, int HEIGHT) {
		byte[] bmpType = { (byte) 0x42, (byte) 0x4d };
		byte[] bmpHeader = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpReserved = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		// Pixel data offset, little-endian: 54 + 4*256 = 1078. That is the 14-byte file header,
		// the 40-byte info header and the 1024-byte palette.
		byte[] offset = new byte[] { (byte) 54, (byte) 4, (byte) 0, (byte) 0 };

		byte[] bmpInfsize = new byte[] { (byte) 0x28, (byte) 0, (byte) 0, (byte) 0 };

		byte[] bmpWidth = new byte[4];
		byte[] bmpHeight = new byte[4];

		byte[] bmpPlane = new byte[] {(byte) 0x01, (byte) 0};
		byte[] bmpBit = new byte[] { (byte) 0x8, (byte) 0 };
		byte[] bmpCompression = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpImgSize = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpXPel = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpYPel = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpClrUsed = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		byte[] bmpClrImp = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

		byte[] bmp = new byte[1078];
		byte[] bmpPad = new byte[4];
		Arrays.fill(bmpPad, (byte) 0);

		System.arraycopy(bmpType, 0, bmp, 0, bmpType.length);
		System.arraycopy(bmpHeader, 0, bmp, 2, bmpHeader.length);
		System.arraycopy(bmpReserved, 0, bmp, 6, bmpReserved.length);
		System.arraycopy(offset, 0, bmp, 10, offset.length);
		System.arraycopy(bmpInfsize, 0, bmp, 14, bmpInfsize.length);

		// Rounds the width up to a multiple of 4. For example, WIDTH 250 gives 250 % 4 = 2, so
		// bitmapWidth = 250 + 4 - 2 = 252.
		int bitmapWidth = WIDTH % 4 != 0 ? WIDTH + 4 - (WIDTH % 4) : WIDTH;

		// Width and height are written little-endian, low byte first. The file size and image size
		// fields stay 0.
		bmpWidth[0] = (byte) (WIDTH & 0x000000FF);
		bmpWidth[1] = (byte) ((WIDTH >> 8) & 0x000000FF);
		bmpWidth[2] = (byte) ((WIDTH >> 16) & 0x000000FF);
		bmpWidth[3] = (byte) ((WIDTH >> 24) & 0x000000FF);

		bmpHeight[0] = (byte) (HEIGHT & 0x000000FF);
		bmpHeight[1] = (byte) ((HEIGHT >> 8) & 0x000000FF);
		bmpHeight[2] = (byte) ((HEIGHT >> 16) & 0x000000FF);
		bmpHeight[3] = (byte) ((HEIGHT >> 24) & 0x000000FF);

		// 写像素数
		System.arraycopy(bmpWidth, 0, bmp, 18, bmpWidth.length);
		System.arraycopy(bmpHeight, 0, bmp, 22, bmpHeight.length);

		// 写调色板
		for (int i = 54, j = 0; i < 1078; i += 4, j++) {
			// Entry j sets its first three bytes all to j and its fourth to 0, so palette index j
			// is gray level j. With 256 entries, j ends at 255 and i ends exactly at 1078.
			bmp[i + 2] = (byte) j;
			bmp[i + 1] = bmp[i + 2];
			bmp[i] = bmp[i + 1];
			bmp[i + 3] = (byte) 0;
		}
		System.arraycopy(bmpPlane, 0, bmp, 26, bmpPlane.length);
		System.arraycopy(bmpBit, 0, bmp, 28, bmpBit.length);
		System.arraycopy(bmpCompression, 0, bmp, 30, bmpCompression.length);
		System.arraycopy(bmpImgSize, 0, bmp, 34, bmpImgSize.length);
		System.arraycopy(bmpXPel, 0, bmp, 38, bmpXPel.length);
		System.arraycopy(bmpYPel, 0, bmp, 42, bmpYPel.length);
		System.arraycopy(bmpClrUsed, 0, bmp, 46, bmpClrUsed.length);
		System.arraycopy(bmpClrImp, 0, bmp, 50, bmpClrImp.length);

		// Header and palette go to the start of local; pixel rows follow from offset 1078.
		System.arraycopy(bmp, 0, local, 0, 1078);

		// 写像素数据
		if (bitmapWidth == WIDTH) {
			for (int i = 0; i < HEIGHT; i++) {
				System.arraycopy(image, WIDTH * i, local, 1078 + WIDTH * i, WIDTH);
			}
		} else {
			// With WIDTH 250 and bitmapWidth 252, copy is 2. Row i starts at 1078 + 252*i and is
			// followed by 2 zero bytes taken from bmpPad.
			int copy = bitmapWidth - WIDTH;
			for (int i = 0; i < HEIGHT; i++) {
				System.arraycopy(image, WIDTH * i, local, 1078
						+ (WIDTH + copy) * i, WIDTH);
				System.arraycopy(bmpPad, 0, local, 1078 + (WIDTH + copy) * i
						+ WIDTH, copy);
			}
		}

		// Only the bytes actually written are decoded. decodeByteArray returns null if they cannot
		// be decoded.
		return BitmapFactory.decodeByteArray(local, 0, 1078 + bitmapWidth * HEIGHT);
	}

	public static String toHexString(byte[] value, int size) {
		StringBuilder hex = new StringBuilder();

		// Stops at the smaller of size and the array length. Each byte becomes two lowercase hex
		// digits and a space, for example {0x0A, (byte) 0xFF} gives "0a ff ".
		for (int n = 0, len = Math.min(size, value.length); n < len; n++) {
			hex.append(String.format("%02x", value[n]));
			hex.append(" ");
		}

		return hex.toString();
	}
}
