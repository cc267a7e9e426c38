/*
 * Splits a multipart stream of JPEG frames into one byte array per part. The constructors wrap the
 * stream, work out the boundary text, and in two of them first read the response header from the
 * stream. Each getMJSequence call then reads one part's headers and the bytes up to the next
 * boundary through the shared StreamSplit. closeMJStream closes the wrapped stream.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MJStreamController {
	private static final String TAG = "MJStreamController";

	private final DataInputStream mDataInputStream;
	private final StreamSplit mStreamSplit;
	/**
	 * Boundary used to end each part; it stays "--" alone if no boundary is found in the content
	 * type.
	 */
	private String mBoundary = "--";

	public MJStreamController(InputStream istream) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(istream));
		mStreamSplit = new StreamSplit(mDataInputStream);

		// Reads the response header off the stream, so the first part starts right after it.
		Map<String, String> responseHeader = readHeader();
		if (responseHeader != null) {
			String contentTypeString = responseHeader.get("content-type");
			LogUtil.i(TAG, contentTypeString);
			if (contentTypeString != null) {
				String boundaryString = getBoundaryString(contentTypeString);
				if (boundaryString != null)
					mBoundary += getBoundaryString(contentTypeString);
				LogUtil.i(TAG, mBoundary);
			}
		}
	}
	
	public MJStreamController(InputStream istream, String boundaryPrefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(istream));
		mStreamSplit = new StreamSplit(mDataInputStream);

		Map<String, String> responseHeader = readHeader();
		if (responseHeader != null) {
			String contentTypeString = responseHeader.get("content-type");
			LogUtil.i(TAG, contentTypeString);
			if (contentTypeString != null) {
				// The given prefix replaces "--" only when a content-type header was read;
				// otherwise "--" is kept.
				mBoundary = boundaryPrefix;
				String boundaryString = getBoundaryString(contentTypeString);
				if (boundaryString != null)
					mBoundary += getBoundaryString(contentTypeString);
				LogUtil.i(TAG, mBoundary);
			}
		}
	}

	/**
	 * Takes the content type from the caller and reads no header from the stream.
	 */
	public MJStreamController(InputStream istream, String contentTypeString, String boundaryPrefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(istream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		mBoundary = boundaryPrefix;
		String boundaryString = getBoundaryString(contentTypeString);
		if (boundaryString != null)
			mBoundary += getBoundaryString(contentTypeString);
		LogUtil.i(TAG, mBoundary);
	}

	/**
	 * Returns null at stream end or when reading fails, since the IOException is dropped.
	 */
	public Map<String, String> readHeader() {
		LogUtil.v(TAG, "Parsing Header");
		Map<String, String> mHeaders = null;

		if (mStreamSplit == null)
			return null;

		if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			return null;
		}

		try {
			mHeaders = mStreamSplit.readHeaders();
		} catch (IOException e) {
		}

		return mHeaders;
	}

	/**
	 * Returns one part's bytes. It throws at stream end or when the part headers cannot be read,
	 * and returns null on a read error or an empty part.
	 */
	public byte[] getMJSequence() throws DecoderException {
		byte mSequence[] = null;

		if (mStreamSplit == null)
			return mSequence;

		if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, MJStreamController.class);
		}

		try {
			mStreamSplit.readHeaders();
		} catch (IOException e) {
			LogUtil.e(TAG, "Read Header Failed");
			throw new DecoderException(DecoderException.Type.READ_HEADER_FAILED, MJStreamController.class);
		}

		// Read until boundary
		try {
			mSequence = mStreamSplit.readToBoundary(mBoundary);
		} catch (IOException e) {
			LogUtil.e(TAG, "readToBoundary Failed");
			e.printStackTrace();
			return null;
		} catch (DecoderException e) {
			return mSequence;
		}

		if (mSequence.length == 0) {
			LogUtil.e(TAG, "Empty Image Read");
			return null;
		}

		return mSequence;
	}

	public void closeMJStream() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "Close Input Sequence Failed", e);
			}
		}
	}

	public static String getBoundaryString(String contentTypeString) {
		String boundaryString = null;
		// Takes everything after "boundary=", so "multipart/x-mixed-replace;boundary=frame" yields
		// "frame" and, with the default prefix, a boundary of "--frame".
		Pattern p = Pattern.compile("(?s)boundary=(.+)?;?");
		Matcher match = p.matcher(contentTypeString);

		if (match.find()) {
			boundaryString = match.group(1);
		}
		LogUtil.d(TAG, "MotionJpeg: get boundary = " + boundaryString + "from " + contentTypeString);
		return boundaryString;
	}

}
