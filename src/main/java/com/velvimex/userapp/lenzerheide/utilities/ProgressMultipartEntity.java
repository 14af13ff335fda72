/*
 * Wraps a multipart request body so that an upload reports its progress. writeTo hands the
 * parent's output to a CountingOutputStream, which forwards every byte to the real stream and
 * calls the listener with the running total after each chunk or single byte.
 */
package com.velvimex.userapp.lenzerheide.utilities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * This Object class is created for allowing image uploads where a progress bar
 * extends from MultipartEntity in order to have control on the transfer of the
 * data
 *
 */
public class ProgressMultipartEntity extends MultipartEntity {

	/**
	 * Not checked for null; a null listener fails on the first write.
	 */
	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public ProgressMultipartEntity(final HttpMultipartMode mode,	final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made per call, so writing the entity again starts the totals from 0.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		// Writes in chunks so that the listener is notified during large writes
		public void write(byte[] b, int off, int len) throws IOException {
			int dbuffer = 10000;
			int dpointer=0;
			// Example: len 25000 writes 10000, 10000 and 5000 bytes and reports totals of 10000,
			// 20000 and 25000 on a fresh stream; len 0 writes and reports nothing.
			while(len>dpointer){
				int allowedbuffer;
				if(len-dpointer>dbuffer){
					allowedbuffer = dbuffer;
				} else{
					allowedbuffer = len - dpointer;
				}
				
				out.write(b,off+dpointer,allowedbuffer);
				dpointer+=allowedbuffer; 
				transferred += allowedbuffer;
				this.listener.transferred(this.transferred);
			}
		}

		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
