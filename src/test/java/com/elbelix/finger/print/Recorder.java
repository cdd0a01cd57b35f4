/* Test support: a listener for every Device operation; it records each callback as a line of text. */
package com.elbelix.finger.print;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements every Device listener so one instance can be passed to any call; callbacks may come
 * from other threads, hence the synchronized add.
 */
class Recorder implements Device.OnConnectionListener, Device.OnMatchExListener, Device.OnEnrollListener,
	Device.OnVerifyListener, Device.OnSaveCharListener, Device.OnRecvCharListener
{
	final List<String> calls = new ArrayList<>();
	/**
	 * Copy of the last template from onRecvChar.
	 */
	byte[] template;

	private synchronized void add(String call)
	{
		calls.add(call);
	}

	/** Runs the main looper until a call that starts with prefix comes; returns it, dropping those before it. */
	String await(String prefix)
	{
		// Gives up after 10 seconds and fails, listing the calls it had. With startRecv, progress
		// 50, endRecv recorded, await("endRecv") returns endRecv and leaves the list empty.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				for (int i = 0; i < calls.size(); i++) {
					if (calls.get(i).startsWith(prefix)) {
						String call = calls.get(i);
						// Dropping earlier calls makes consecutive awaits check order: a call seen
						// only before the previous match no longer counts.
						calls.subList(0, i + 1).clear();
						return call;
					}
				}
			}
			SystemClock.sleep(5);
		}
		fail("no " + prefix + "; had " + calls);
		// Never reached, since fail throws.
		return null;
	}

	public void onNotFound() { add("notFound"); }
	public void onDisConnected() { add("disconnected"); }
	public void onPermissionDenied() { add("permissionDenied"); }
	public void onConnected() { add("connected"); }
	public void onFailed(int errorCode) { add("failed " + errorCode); }
	public void onBitmapProgress(int percent, int progress, int total) { add("progress " + percent); }
	public void onBitmap(Bitmap bitmap) { add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()); }
	public void onStartRecv() { add("startRecv"); }
	public void onEndRecv() { add("endRecv"); }
	public void onMatchSuccess(int idTemp) { add("matched " + idTemp); }
	public void onEnrollStep(int step, int count, boolean again) { add("step " + step + "/" + count + (again ? " again" : "")); }
	public void onEnrollFinished(int id) { add("enrolled " + id); }
	public void onVerifySuccess(int idTemp, boolean overwritten, int score) { add("verified " + idTemp); }
	public void onStartVerify(int idTemp) { add("startVerify"); }
	public void onEndVerify(int errorCode) { add("endVerify"); }
	public void onSaveCharSuccess(int idTemp) { add("saved " + idTemp); }

	public void onRecvChar(int idTemp, byte[] template)
	{
		// Copied so the caller may reuse its array.
		this.template = Arrays.copyOf(template, template.length);
		add("char " + idTemp);
	}
}
