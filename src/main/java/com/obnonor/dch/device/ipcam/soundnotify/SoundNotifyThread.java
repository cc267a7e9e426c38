/*
 * Reads sound notification values from a camera stream on its own thread, using the camera's
 * parser, and posts a SoundNotifyEvent on the default EventBus for each positive value.
 * startNotify sets the running flag before starting the thread. stopNotify only clears the flag,
 * so the loop ends after the current parse call returns, and the stream is then closed by this
 * thread.
 */
package com.obnonor.dch.device.ipcam.soundnotify;

import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;

public class SoundNotifyThread extends Thread {
	private static final String TAG = SoundNotifyThread.class.getSimpleName();
	private final InputStream mInputStream;
	private final MDBaseIpcam mCam;
	private volatile boolean mIsRunning = false;
	public SoundNotifyThread(MDBaseIpcam cam, InputStream inputStream) {
		mCam = cam;
		mInputStream = inputStream;
	}
	
	public void startNotify(){
		mIsRunning = true;
		start();
	}
	
	public void stopNotify(){
		mIsRunning = false;
	}
	
	@Override
	public void run() {
		while(mIsRunning){
			int notifyValue = mCam._parseSoundNotifyValue(mInputStream);
			// Zero or negative values are not posted.
			if(notifyValue > 0){
				// sound detected
				LogUtil.i(TAG, "sound notify value:"+notifyValue);
				SoundNotifyEvent e = new SoundNotifyEvent(mCam, notifyValue);
				EventBus.getDefault().post(e);
			}
		}
		try {
			mInputStream.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}
}
