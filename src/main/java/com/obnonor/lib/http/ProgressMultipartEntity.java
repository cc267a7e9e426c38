/*
 * Wraps a multipart HTTP entity so that writing it reports upload progress. writeTo resets the
 * shared byte counter and sends the body through an inner filter stream. That stream counts bytes
 * as they pass through and gives the callback the running count and the entity's content length.
 * The counter and the mWritting flag live on the outer entity and are shared with the inner
 * stream.
 */
package com.obnonor.lib.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	
	private final ProgressMultipartEntityCallback mCallback;
    
	private long mWritten = 0;
	/**
	 * True while a bulk write is under way. FilterOutputStream forwards such writes one byte at a
	 * time to write(int), and this flag keeps those bytes from being counted twice.
	 */
	private boolean mWritting = false;
	
    public ProgressMultipartEntity(HttpMultipartMode mode, ProgressMultipartEntityCallback callback) {
        super(mode);
        this.mCallback = callback;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each write of the entity counts from zero, so progress stays within the total.
        mWritten = 0;
        super.writeTo(new ProgressOutputStream(outstream));
    }
    
    public class ProgressOutputStream extends FilterOutputStream {
    	
        public ProgressOutputStream(OutputStream out) {
            super(out);
        }
        
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
        	mWritting = true;
            super.write(buffer, offset, length);
            // Counted only after the underlying write returns, so progress tracks bytes actually
            // handed to the stream.
            mWritten += length;
            report();
            mWritting = false;
        }
        
        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            // single bytes written from within write(byte[], int, int) are already counted
            if (!mWritting) {
            	mWritten++;
                report();
            }
        }
        
        private void report() {
            if (mCallback != null) {
                mCallback.onProgress(mWritten, getContentLength());
            }
        }
        
    }

}
