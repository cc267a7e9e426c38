/*
 * Runs SD-card playback operations on a camera reached through an MDTunnel: reading card status,
 * formatting, listing recordings by filter or by calendar, downloading a clip into the app cache,
 * loading photos, and deleting recordings in batches. Each request gets a fresh sid/ts pair from
 * getAuthParams, computed for that CGI path, and HashMap2UrlParam turns the path and parameters
 * into the request string. Replies arrive as key/value maps or JSON text and are parsed by
 * SdCardInfo, PlaybackNodeParser or PlaybackCalendarParser. Results reach callers through Deferred
 * promises or listener callbacks. Deletion is a chain in which each batch is sent only after the
 * previous reply has been parsed.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.tunnel.MDTunnel;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.image.SixImageCache;
import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class NipcaAuthSdPlaybackManager extends SdPlaybackManager {

	public static final String TAG = NipcaAuthSdPlaybackManager.class.getSimpleName();

	// Nipca
	private static final String sdCardFormatting = "config/sdcard_format.cgi";
	private static final String sdStatus = "config/sdcard.cgi";
	private static final String sdCardDelete = "config/sdcard_delete.cgi";
	private static final String sdCardDownload = "config/sdcard_download.cgi";
	private static final String sdCardListCal = "config/sdcard_list_cal.cgi";
	private static final String sdCardListFilter = "config/sdcard_list_filter.cgi";

	// Key
	private static final String KEYAUTHSID = "sid";
	private static final String KEYAUTHTIMESTAMP = "ts";
	private static final String KEYSDSTATE = "sd_status";
	private static final String KEYDOWNLOADPATH = "path";
	private static final String KEYDOWNLOADNAME = "file";

	// Delete function
	private static final int maxDeleteSize = 30;
	/**
	 * Indexed by the numeric third "|"-separated field of each item in a delete reply, so 0, 1 and
	 * 2 map to these texts; any other value throws and rejects the whole deletion.
	 */
	private static final String[] DELETESTATUS = { "success", "not exist", "not delete" };
	/**
	 * Counts delete batches across the recursive chain; it is reset to 0 only when the final batch
	 * resolves.
	 */
	private int mDeleteApiIndex = 0;

	public NipcaAuthSdPlaybackManager(MDTunnel tunnel) {
		super(tunnel);
	}

	@Override
	public Promise<SdCardInfo> _getSdStatus() {

		final Deferred<SdCardInfo> deferred = new Deferred<SdCardInfo>();

		HashMap<String, String> param = getAuthParams(sdStatus);

		String paramString = HashMap2UrlParam(sdStatus, param);

		if (mTunnel != null) {
			mTunnel.getInfo(paramString, null, mCookieHeader).done(new Promise.Done<HashMap<String, String>>() {
				@Override
				public void onDone(HashMap<String, String> result) {
					try {
						// Any exception thrown while SdCardInfo reads the reply map rejects the
						// promise instead of escaping the tunnel callback.
						SdCardInfo info = new SdCardInfo(result);
						deferred.resolve(info);
					} catch (Exception e) {
						deferred.reject(e);
					}

				}
			}).fail(new Promise.Fail() {
				@Override
				public void onFail(Exception e) {
					deferred.reject(e);
				}

			});
		}

		return deferred.promise();
	}

	@Override
	public void _formattingSdcard(final SdPlaybackManager.OnFormattingListener listener) {

		// The listener gets a Formatting status before the request is sent, so progress can be
		// shown while the device works.
		SdCardInfo info = new SdCardInfo(SdCardInfo.SdCardStatus.Formatting);
		listener.onProgress(info);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("format", "go");

		// The auth pair is signed for sdCardFormatting, the same path the request string is built
		// on, so sid and path agree.
		params.putAll(getAuthParams(sdCardFormatting));

		String paramString = HashMap2UrlParam(sdCardFormatting, params);
		LogUtil.e(TAG, paramString);

		mTunnel.getInfo(paramString, null, mCookieHeader).done(new Promise.Done<HashMap<String, String>>() {
			@Override
			public void onDone(HashMap<String, String> result) {

				try {
					SdCardInfo info = new SdCardInfo(result);
					listener.onComplete(info);
				} catch (Exception e) {
					listener.onError(e);
				}

			}
		}).fail(new Promise.Fail() {
			@Override
			public void onFail(Exception e) {
				listener.onError(e);
			}

		});
	}

	@Override
	protected Promise<ArrayList<PlaybackNode>> cgiSdCardListFilter(HashMap<String, String> params) {
		final Deferred<ArrayList<PlaybackNode>> deferred = new Deferred<ArrayList<PlaybackNode>>();

		// Adds sid and ts to the caller's own map, replacing any entries with those keys.
		params.putAll(getAuthParams(sdCardListFilter));

		String paramString = HashMap2UrlParam(sdCardListFilter, params);

		if (mTunnel != null) {
			mTunnel.getString(paramString, null, mCookieHeader).done(new Promise.Done<String>() {
				@Override
				public void onDone(String result) {

					PlaybackNodeParser parser = new PlaybackNodeParser(result);

					// The parser leaves its list null when the JSON or its "result" or "List" part
					// cannot be read, and that null becomes a rejection here.
					if (parser.getPlaybackNodes() != null) {
						deferred.resolve(parser.getPlaybackNodes());
					} else {
						deferred.reject(new Exception("Can't get Playback Nodes"));
					}
				}
			}).fail(new Promise.Fail() {
				@Override
				public void onFail(Exception e) {
					deferred.reject(e);
				}

			});
		} else {
			deferred.reject(new Exception("Tunnel is null"));
		}

		return deferred.promise();

	}

	@Override
	public Promise<ArrayList<Date>> cgiSdCardListCal(HashMap<String, String> params) {

		final Deferred<ArrayList<Date>> deferred = new Deferred<ArrayList<Date>>();

		params.putAll(getAuthParams(sdCardListCal));
		String paramString = HashMap2UrlParam(sdCardListCal, params);

		if (mTunnel != null) {
			mTunnel.getString(paramString, null, mCookieHeader).done(new Promise.Done<String>() {
				@Override
				public void onDone(String result) {

					PlaybackCalendarParser pp = new PlaybackCalendarParser(result);

					// A null date list becomes a rejection; a list cut short by a bad date string
					// still resolves with the dates parsed before it.
					if (pp.getDates() != null) {
						deferred.resolve(pp.getDates());
					} else {
						deferred.reject(new Exception("Can't get Playback Dates"));
					}

				}
			}).fail(new Promise.Fail() {
				@Override
				public void onFail(Exception e) {
					deferred.reject(e);
				}

			});
		} else {
			deferred.reject(new Exception("Tunnel is null"));
		}

		return deferred.promise();
	}

	/**
	 * The millisecond timestamp is both sent as ts and used to derive sid, so the two must travel
	 * in the same request; each call makes a new pair.
	 */
	private HashMap<String, String> getAuthParams(String cgiCommand) {
		HashMap<String, String> params = new HashMap<String, String>();
		Calendar cal = Calendar.getInstance();
		long timeStamp = cal.getTimeInMillis();

		String sid = mApiAuth.sidForApi(cgiCommand, timeStamp);

		params.put(KEYAUTHSID, sid);
		params.put(KEYAUTHTIMESTAMP, String.valueOf(timeStamp));
		return params;
	}

	/**
	 * Builds "path?query" with percent-encoded values in HashMap iteration order, e.g. api
	 * "config/sdcard.cgi" with {sid=a, ts=5} gives "config/sdcard.cgi?sid=a&ts=5" (order may
	 * vary); a null api becomes "".
	 */
	private static String HashMap2UrlParam(String api, HashMap<String, String> otherParam) {
		if (api == null)
			api = "";

		Uri.Builder uriBuilder = new Uri.Builder();

		if (otherParam != null) {
			Iterator<?> iter = otherParam.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}

		// A query already on api is moved after the new parameters so the builder's leading "?"
		// stays first, e.g. "x.cgi?k=v" becomes "x.cgi?sid=a&ts=5&k=v".
		if (api.contains("?")) {
			String[] temp = api.split("\\?", 2);
			api = temp[0];
			api += uriBuilder.toString() + "&" + temp[1];
		} else {
			api += uriBuilder.toString();
		}

		return api;
	}

	/******** For getting media start ********/

	private String getDownloadApiByNode(String nodePath, String nodeName) {
		HashMap<String, String> par = new HashMap<String, String>();
		par.put(KEYDOWNLOADPATH, nodePath);
		par.put(KEYDOWNLOADNAME, nodeName);

		par.putAll(getAuthParams(sdCardDownload));

		return HashMap2UrlParam(sdCardDownload, par);
	}

	@Override
	public Promise<File> _getMediaPathByPlaybackNode(final Context context, final PlaybackNode node) {
		final Deferred<File> deferred = new Deferred<File>();

		// Only the node's first path and name are requested, so a Picture node with several images
		// downloads just the first one.
		final String api = getDownloadApiByNode(node.getDefaultPath(), node.getDefaultName());
		LogUtil.d(TAG, "media url api: " + api);

		if (mTunnel != null) {
			// The tunnel request is started from a separate thread instead of the caller's thread.
			new Thread() {
				public void run() {
					mTunnel.getInputStream(api, getCookie()).done(new Promise.Done<InputStream>() {
						@Override
						public void onDone(InputStream result) {

							if (result != null) {
								// The stream is closed whether or not the download succeeds; a
								// failure to close is only logged.
								File file = downloadVideo(context, result);
								try {
									result.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (file != null)
									deferred.resolve(file);
								else
									deferred.reject(new Exception("Download Fail"));
							} else {
								deferred.reject(new Exception("can not get inputstream"));
							}
						}
					}).fail(new MDBaseDevice.TransparentFail(deferred));
				}

			}.start();
		} else {
			deferred.reject(new Exception("Tunnel is null"));
		}

		return deferred.promise();
	}

	private File downloadVideo(Context context, InputStream inputStream) {

		File file = null;

		try {

			// One fixed cache file name is used, so each download overwrites the previous clip,
			// including one an earlier caller still holds.
			file = new File(context.getCacheDir(), "DCS8200Playback.mp4");

			FileOutputStream output = new FileOutputStream(file);

			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
			} finally {
				output.close();
			}

			// When the device answers with a text message instead of media, the check fails, the
			// file is removed and the caller gets "Download Fail".
			if (!CheckFileAvailable(file)) {
				file.delete();
				return null;
			}

			LogUtil.d(TAG, "size " + file.length());
			return file;

		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}

	// Check if file available
	private boolean CheckFileAvailable(File file) {
		@SuppressWarnings("unused")
		String Line1, Line2, Line3;

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));

			Line1 = br.readLine();
			Line2 = br.readLine();
			Line3 = br.readLine();

			br.close();

			// means the file is not exist and return message instead
			if ((Line3 != null && Line3.contains("result")) || (Line2 != null && Line2.contains("file")))
				return false;

		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/******** For getting media end ********/

	@Override
	public void _loadPhotoFromUrl(String playbackNodePath, String playbackNodeName, SixCacheCallback<String, Drawable> cb) {
		String api = getDownloadApiByNode(playbackNodePath, playbackNodeName);
		// The cache is asked for the full URL: data host, "/", then the signed download request
		// string.
		String url = mTunnel.getDataHost() + "/" + api;

		SixImageCache.getInstance().fetch(url, cb, false);
	}

	/**
	 * Decodes the photo straight from the tunnel stream with the given BitmapFactory options
	 * instead of going through the image cache.
	 */
	public Promise<Bitmap> _loadPhotoFromUrlOld(String playbackNodePath, String playbackNodeName, final BitmapFactory.Options options) {

		final Deferred<Bitmap> deferred = new Deferred<Bitmap>();

		String api = getDownloadApiByNode(playbackNodePath, playbackNodeName);
		LogUtil.d(TAG, "photo url api: " + api);

		if (mTunnel != null) {
			mTunnel.getInputStream(api, getCookie()).done(new Promise.Done<InputStream>() {
				@Override
				public void onDone(InputStream result) {
					if (result != null) {
						Bitmap bitmap = getBitMap(result, options);
						try {
							result.close();
						} catch (IOException e) {
							LogUtil.e(TAG, e.toString());
						}
						// A failed decode leaves the bitmap null, and the promise still resolves,
						// with null, rather than rejecting.
						deferred.resolve(bitmap);
					} else {
						deferred.reject(new Exception("can not get inputstream"));
					}

				}
			}).fail(new MDBaseDevice.TransparentFail(deferred));
		} else {
			deferred.reject(new Exception("Tunnel is null"));
		}

		return deferred.promise();
	}

	private Bitmap getBitMap(InputStream is, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			if (is != null) {
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} else {
				LogUtil.e("Unable to open getBitMap InputStream");
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
		return bitmap;
	}

	@Override
	protected Promise<HashMap<String, String>> _deletePlaybackNodes(ArrayList<PlaybackNode> nodes) {

		final Deferred<HashMap<String, String>> deleteDeferred = new Deferred<HashMap<String, String>>();

		// Items are grouped into batches of at most maxDeleteSize, e.g. two nodes with 20 and 15
		// items give batches of 30 and 5 names.
		ArrayList<HashMap<String, String>> deleteParsList = getDeleteParsByNodes(nodes);
		LogUtil.d(TAG, "Delete pars size : " + deleteParsList.size());

		// One iterator is passed through the whole chain, and each request takes the next batch
		// from it.
		final Iterator<HashMap<String, String>> deleteParsIterator = deleteParsList.iterator();

		if (mTunnel != null) {
			deletePlaybackNodesByApis(deleteDeferred, deleteParsIterator);
		} else {
			deleteDeferred.reject(new Exception("Tunnel is null"));
		}

		return deleteDeferred.promise();
	}

	// Collect delete pars from playback nodes and integrate each other
	private ArrayList<HashMap<String, String>> getDeleteParsByNodes(ArrayList<PlaybackNode> nodes) {
		ArrayList<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
		int currentDeleteSize = 0;
		int index;
		String names = "";
		// Each name is appended as ":" plus path/name, so every batch string starts with ":".
		for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
			PlaybackNode node = nodes.get(nodeIndex);
			for (index = 0; index < node.getNodeItemSize(); index++) {
				currentDeleteSize++;
				names += ":" + node.getNameWithPath(index);

				// A full batch is flushed and the counter reset; when the very last item also
				// fills a batch this branch takes it, so no empty batch is added after it.
				if (currentDeleteSize >= maxDeleteSize) {
					LogUtil.d(TAG, "Current all delete size is equal " + currentDeleteSize + ".");
					addDeleteApiString(params, names);
					currentDeleteSize = 0;
					names = "";
				} else if (index == node.getNodeItemSize() - 1 && nodeIndex == nodes.size() - 1) {
					LogUtil.d(TAG, "Current all delete size is equal " + currentDeleteSize + ".");
					addDeleteApiString(params, names);
				}
			}
		}
		return params;
	}

	// Add new delete url par into ArrayList and prepare to send to server
	private void addDeleteApiString(ArrayList<HashMap<String, String>> params, String names) {
		// sid and ts are computed here, when the batch is built, before any delete request is
		// sent.
		HashMap<String, String> par = new HashMap<String, String>();
		par.putAll(getAuthParams(sdCardDelete));
		par.put("name", names);

		Uri.Builder uriBuilder = new Uri.Builder();

		if (par != null) {
			Iterator<?> iter = par.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		params.add(par);
	}

	/**
	 * Sends one batch as name/value pairs on the bare delete path; each pair reads its value from
	 * par when it is asked for it.
	 */
	private void deletePlaybackNodesByApis(final Deferred<HashMap<String, String>> deleteDeferred,
			final Iterator<HashMap<String, String>> parsIterator) {

		LogUtil.d(TAG, "Delete index " + (++mDeleteApiIndex) + " par in pars.");
		final HashMap<String, String> par = parsIterator.next();
		List<NameValuePair> NVPList = new ArrayList<NameValuePair>();

		for (final String key : par.keySet()) {
			NameValuePair NVP = new NameValuePair() {

				@Override
				public String getValue() {
					return par.get(key);
				}

				@Override
				public String getName() {
					return key;
				}
			};
			NVPList.add(NVP);
		}

		mTunnel.getInfo(sdCardDelete, NVPList, getCookie()).done(new Promise.Done<HashMap<String, String>>() {
			@Override
			public void onDone(HashMap<String, String> result) {
				deleteOrResolve(result, parsIterator, deleteDeferred);
			}
		}).fail(new Promise.Fail() {
			@Override
			public void onFail(Exception e) {
				deleteDeferred.reject(e);
			}

		});

	}

	/**
	 * Maps each deleted name to its status text, e.g. items "a.mp4|x|0:b.jpg|x|1" gives
	 * a.mp4=success and b.jpg=not exist. The map is new for each batch, so the resolved map holds
	 * only the last batch's results.
	 */
	private void deleteOrResolve(HashMap<String, String> result, final Iterator<HashMap<String, String>> parsIterator,
			final Deferred<HashMap<String, String>> deleteDeferred) {
		HashMap<String, String> map = new HashMap<String, String>();

		String sd_status = result.get("sd_status");
		String num = result.get("num");
		map.put("sd_status", sd_status);
		map.put("num", num);

		try {
			// A missing "items" entry, an item with fewer than three fields, or a non-numeric or
			// out-of-range code throws and rejects the deletion.
			String[] item = result.get("items").split(":");

			for (String s : item) {
				String[] pairs = s.split("\\|");
				map.put(pairs[0], DELETESTATUS[Integer.valueOf(pairs[2])]);
			}
		} catch (Exception e) {
			deleteDeferred.reject(e);
			return;
		}

		// The next batch is sent only after this reply parses, so any failure stops the chain and
		// no later batch is sent.
		if (parsIterator.hasNext()) {
			LogUtil.d(TAG, "Delete index " + mDeleteApiIndex + " api in apis is done.");
			deletePlaybackNodesByApis(deleteDeferred, parsIterator);
		} else {
			LogUtil.d(TAG, "Delete all file done.");
			mDeleteApiIndex = 0;
			deleteDeferred.resolve(map);
		}
	}

}
