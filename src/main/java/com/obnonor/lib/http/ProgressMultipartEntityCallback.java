/*
 * Receives upload progress as the bytes written so far and the total length.
 */
package com.obnonor.lib.http;

public interface ProgressMultipartEntityCallback {
	public void onProgress(long written, long total);
}
