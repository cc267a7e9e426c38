package com.obnonor.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers to read, copy and decode streams; none of them closes the streams it is given.
 */
public class StreamUtil {
	
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Read a stream
	 * 
	 * @param inputStream
	 * @param buffer
	 * @param length
	 * @return true if exactly length bytes were read
	 * @throws IOException
	 */
	public static boolean readStream(InputStream inputStream, byte[] buffer, int length) throws IOException {
		// A length of 0 returns true without consuming data.
		try {
			boolean readSuccess = false;
			int byteRead = inputStream.read(buffer, 0, length);
			// End of stream on the first read throws, but end of stream after some bytes only
			// returns false.
			if (byteRead < 0) {
				throw new IOException();
			}
			while (byteRead < length) {
				int byteReadNext = inputStream.read(buffer, byteRead, length
						- byteRead);
				if (byteReadNext == -1) {
					break;
				}
				byteRead += byteReadNext;
			}

			if (byteRead == length) {
				readSuccess = true;
			}
			
			return readSuccess;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Turn an input stream into a string
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static String toString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int count = -1;
		while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1) {
			outStream.write(data, 0, count);
		}
		// Bytes are decoded only after the whole stream is read, so multibyte characters split
		// across reads stay intact.
		return outStream.toString("UTF-8");	
	}
	
	
	/**
	 * Copy the content of the input stream into the output stream, using a
	 * temporary byte array buffer whose size is defined by
	 * {@link #BUFFER_SIZE}.
	 * 
	 * @param inputStream
	 *            The input stream to copy from.
	 * @param outputStream
	 *            The output stream to copy to.
	 * @param length
	 *            the number of bytes to read
	 * 
	 * @return the number of bytes actually copied
	 */
	public static int copy(InputStream inputStream, OutputStream outputStream,
			int length) {
		int count = length;
		byte[] buffer = new byte[BUFFER_SIZE];

		try {

			while (count >= BUFFER_SIZE) {
				int bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE);
				if (bytesRead < 0)
					break;
				outputStream.write(buffer, 0, bytesRead);
				count -= bytesRead;
			}

			// count is now below BUFFER_SIZE, so reading count bytes fits in the buffer.
			while (count > 0) {
				int bytesRead = inputStream.read(buffer, 0, count);
				if (bytesRead < 0)
					break;
				outputStream.write(buffer, 0, bytesRead);
				count -= bytesRead;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return length - count;
	}
	
}
