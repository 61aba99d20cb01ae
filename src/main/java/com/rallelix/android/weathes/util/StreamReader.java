package com.rallelix.android.weathes.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

	/**
	 * Reads until end of stream, in 4096-byte chunks, and decodes the whole with the platform
	 * default charset.
	 */
	public static String readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer= new ByteArrayOutputStream();
		byte[] bb= new byte[0x1000];
		while (true) {
			int nread= inputStream.read(bb);
			if (nread==-1) {
				break;
			} else {
				// Bytes are kept until the end, so a multi-byte character split across two chunks
				// is decoded whole.
				buffer.write(bb, 0, nread);
			}
		}
		return buffer.toString();
	}
	
}
