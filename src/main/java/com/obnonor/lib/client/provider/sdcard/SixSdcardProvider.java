package com.obnonor.lib.client.provider.sdcard;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import com.obnonor.lib.client.provider.SixProvider;
import com.obnonor.lib.client.provider.SixProviderException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.MimeUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SixSdcardProvider extends SixProvider {
	/**
	 * Base folder every path is built from; it is null before _connect and after _disconnect.
	 */
	private File root;
	
	@Override
	protected void _connect() throws SixProviderException {
		// optString returns an empty string when the "root" key is absent, so a missing key falls
		// through to external storage.
		String path = mInfo.optString("root");
		if (path.length() != 0) {
			root = new File(path);
		} else {
			// Only the removed state is rejected; any other storage state still takes the external
			// storage directory.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				throw new SixProviderException("External Storage is Removed");
			} else {
				root = Environment.getExternalStorageDirectory();
			}
		}
		LogUtil.e("root " + root.getAbsolutePath());
	}

	@Override
	protected void _disconnect() throws SixProviderException {
		root = null;
	}

	@Override
	protected void _changeDirectory(String target) throws SixProviderException {
		// Only checks that root + currentWorkingDirectory + target is an existing directory and
		// throws otherwise; no field is changed here.
		File checkTarget = new File(root.getParent() + "/" + root.getName() + currentWorkingDirectory + target);
		if (!checkTarget.exists()) throw new SixProviderException("\"" + target + "\" not Exist");
		if (!checkTarget.isDirectory()) throw new SixProviderException("\"" + target + "\" is Not Directory");
	}

	@Override
	protected void _parentDirectory() throws SixProviderException {
		// Nothing to Do
	}
	
	@SuppressLint("NewApi")
	@Override
	protected JSONObject _list(boolean refresh) throws SixProviderException {
		
		JSONObject info = new JSONObject();
		JSONArray list = new JSONArray();
		File target = new File(root.getParent()+ "/" + root.getName() + currentWorkingDirectory);

		System.out.print("target"+target.getAbsolutePath());
		// listFiles returns null when the path is not a directory or cannot be read, which becomes
		// a provider error.
		File[] localFiles = target.listFiles();
		if (localFiles == null) throw new SixProviderException("\"" + currentWorkingDirectory + "\" cannot be Listed");
		System.out.print("localFiles length = "+localFiles.length);
		try {

			for (int i = 0; i < localFiles.length; i++) {
				File file = localFiles[i];

				// Directory entries carry only a name and isDirectory, with no uri or mime.
				if (file.isDirectory()) {
					JSONObject data = new JSONObject();
					data.put("name", file.getName());
					data.put("isDirectory", true);
					list.put(data);
				} else {
					String name = file.getName();
					String uri = "file://" + file.getAbsolutePath();
					String mime = MimeUtil.getMimeTypeFromFilename(name);
					
					JSONObject data = new JSONObject();
					data.put("name", file.getName());
					data.put("uri", uri);
					data.put("mime", mime);
					
					if (MimeUtil.isAudio(mime) ) {
						// The retriever needs API 10, and the bitrate key needs API 14; below 10
						// an audio entry gets no album or artist.
						if (Build.VERSION.SDK_INT >= 10) {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
							mmr.setDataSource(file.getAbsolutePath());
							String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
							String artis = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
							data.put("AlbumName", album);
							data.put("Artis", artis);
							if (Build.VERSION.SDK_INT >= 14) {
								String bitRate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE );
								data.put("bitrate", bitRate);
							}
							} finally {
								// Release runs even when reading tags throws, and a failed release
								// is only printed so it cannot hide that throw.
								try {
									mmr.release();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Set for every audio file, whatever the API level.
						data.put("MusicCover", "id3");
					}
					
					list.put(data);
				}
			}
			info.put("list", list);
			// The isRoot key is only present at the root; elsewhere it is absent rather than
			// false.
			if (rootDirectory()) info.put("isRoot", true);
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SixProviderException("JSON Exception");
		}
		
		return info;
	}
}
