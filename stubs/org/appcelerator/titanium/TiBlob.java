/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.titanium;

import android.graphics.Bitmap;

/** Binary data (an image or raw bytes) handed to JavaScript. */
public class TiBlob
{
	private final Bitmap image;
	private final byte[] bytes;

	private TiBlob(Bitmap image, byte[] bytes)
	{
		this.image = image;
		this.bytes = bytes;
	}

	public static TiBlob blobFromImage(Bitmap image)
	{
		return new TiBlob(image, null);
	}

	public static TiBlob blobFromData(byte[] data)
	{
		return new TiBlob(null, data);
	}

	public Bitmap getImage()
	{
		return image;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
