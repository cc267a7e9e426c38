/*
 * Base for a remote file provider that runs each operation on its own background thread and
 * reports results through a SixProviderListener. Subclasses supply the real work through the
 * underscore methods, while this class tracks the connection flag and a working directory path
 * with its depth. Every callback is posted through a Handler, so listeners run on the thread that
 * created the provider. Connect, disconnect, listing and directory operations first cancel any
 * running listing, all of them except connect also require a connection, and directory changes run
 * under one lock so their path updates do not interleave.
 */
package com.obnonor.lib.client.provider;

import android.os.Handler;

import com.obnonor.lib.thread.StopableThread;

import org.json.JSONObject;

abstract public class SixProvider implements SixProviderInterface{

	protected boolean isConnected = false;
	/**
	 * The path always ends with a slash, as in "/" or "/a/b/", and the depth counts how many names
	 * have been pushed onto it.
	 */
	protected String currentWorkingDirectory = "/";
	protected int currentWorkingDirectoryDepth = 0;
	protected SixProviderListener mListener;

	protected JSONObject mInfo;
	
	protected StopableThread listThread;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so that thread must
	 * have one.
	 */
	private Handler mHandler = new Handler();

	private final Object mDirectoryLock = new Object();

	@Override
	public void connect() {
		cancelList();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// A second connect skips _connect and keeps the current directory, but still
					// reports onConnected.
					if (!isConnected) {
						_connect();
						isConnected = true;
						currentWorkingDirectory = "/";
						currentWorkingDirectoryDepth = 0;
					}
					notifyConnected();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void disconnect() {
		cancelList();
		if (!checkConnected())
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					_disconnect();
					isConnected = false;
					notifyDisconnected();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void printWorkingDirectory() {
		cancelList();
		if (!checkConnected())
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				notifyWorkingDirectory();
			}
		}).start();
	}

	@Override
	public void changeDirectory(final String directory) {
		cancelList();
		if (!checkConnected())
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mDirectoryLock) {
				try {
					// Both sides lose their trailing slash and are then split, which gives a
					// leading empty element.
					if (directory.startsWith("/")) {//Absolute path
						String currentPath = removeSlashTail(currentWorkingDirectory);
						String targetPath = removeSlashTail(directory);
						if (!targetPath.equals(currentPath)) {
							String currentPathElement[] = currentPath.split("/");
							String targetPathElement[] = targetPath.split("/");
							int differentIndex = 0;
							for (int i = 0; i < targetPathElement.length; i++) {
								if (targetPathElement.length < i) {
									String s1 = currentPathElement[i];
									String s2 = targetPathElement[i];
									if (s2.equals(s1))
										continue;
								}
								differentIndex = i;
								break;
							}
							// With differentIndex at 0, current "/a/b/" splits into ["", "a",
							// "b"], so two parent steps run, after which target "/c" pushes only
							// "c"; a target of "/" becomes "" and pushes nothing.
							int numberToPop = currentPathElement.length - differentIndex - 1;
							for (int i = 0; i < numberToPop; i++) {
								_parentDirectory();
								popWorkingDirectory();
							}
							for (int i = differentIndex + 1; i < targetPathElement.length; i++) {
								_changeDirectory(targetPathElement[i]);
								pushWorkingDirectory(targetPathElement[i]);
							}
						}

					} else {//Relative path
						// A relative name is passed as given and counts as one level of depth.
						_changeDirectory(directory);
						pushWorkingDirectory(directory);
					}
					notifyWorkingDirectory();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
				}
			}
		}).start();
	}

	@Override
	public void parentDirectory() {
		cancelList();
		if (!checkConnected())
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mDirectoryLock) {
				try {
					// At the root no parent call is made, and the listener gets an error instead.
					if (rootDirectory()) {
						notifyError("Already at root directory");
					} else {

						_parentDirectory();
						popWorkingDirectory();
						notifyWorkingDirectory();
					}
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
				}
			}
		}).start();
	}

	@Override
	public void list(final boolean refresh) {
		cancelList();
		if (!checkConnected())
			return;

		listThread = new StopableThread(new Runnable() {
			@Override
			public void run() {
				boolean listEnd = false;
				// The directory is captured at the start, so notifyList can drop pages that arrive
				// after a directory change.
				String listWorkingDirectory = currentWorkingDirectory;
				try {
					while (!listEnd && isConnected) {
						JSONObject ret = _list(refresh);
						// A null page ends the listing without any callback, and a page without an
						// "end" flag counts as the last one.
						if (ret == null)
							return;
						listEnd = ret.optBoolean("end", true);
						notifyList(listWorkingDirectory, ret, listEnd);
					}
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		});
		listThread.start();
	}

	@Override
	public void setListener(SixProviderListener listener) {
		mListener = listener;
	}

	public SixProviderListener getListener() {
		return mListener;
	}

	@Override
	public JSONObject getInfo(){
		return mInfo;
	}
	
	@Override
	public void setInfo(JSONObject info){
		mInfo = info;
	}

	protected void notifyConnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onConnected();
			}
		});
	}

	protected void notifyDisconnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onDisconnected();
			}
		});
	}

	private void notifyWorkingDirectory() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onChangeDirectory(currentWorkingDirectory);
			}
		});
	}

	protected void notifyList(String path, final JSONObject list,
			final boolean end) {
		// The comparison uses the directory at posting time, so pages listed for a directory that
		// is no longer current are not delivered.
		if (!path.equals(currentWorkingDirectory))
			return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onList(list, end);
			}
		});
	}

	protected void notifyError(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onError(message);
			}
		});
	}

	@Override
	public boolean rootDirectory() {
		return currentWorkingDirectoryDepth == 0;
	}

	/**
	 * Besides returning false, this reports the missing connection to the listener as an error.
	 */
	protected boolean checkConnected() {
		if (!isConnected) {
			notifyError("The provider is not connected");
			return false;
		}
		return true;
	}

	abstract protected void _connect() throws SixProviderException;

	abstract protected void _disconnect() throws SixProviderException;

	abstract protected void _changeDirectory(String directory) throws SixProviderException;

	abstract protected void _parentDirectory() throws SixProviderException;

	abstract protected JSONObject _list(boolean refresh) throws SixProviderException;

	/**
	 * Stops the running listing thread, if any, and forgets it so the next list starts fresh.
	 */
	protected void cancelList() {
		if(listThread != null)
			listThread.stopThread();
		listThread = null;
	}

	private void pushWorkingDirectory(String dir) {
		currentWorkingDirectory += dir + "/";
		currentWorkingDirectoryDepth++;
	}

	private void popWorkingDirectory() {
		// Drops the last name: for "/a/b/", the search over "/a/b" finds the slash at index 2,
		// which keeps "/a/".
		int index = currentWorkingDirectory.substring(0, currentWorkingDirectory.length() - 1).lastIndexOf("/");
		currentWorkingDirectory = currentWorkingDirectory.substring(0, index + 1);
		currentWorkingDirectoryDepth--;
	}

	private String removeSlashTail(String path) {
		// Expects a non-empty path, and removes only one trailing slash.
		if (path.charAt(path.length() - 1) == '/') {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
