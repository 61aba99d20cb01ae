package com.rallelix.android.weathes.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

	/**
	 * Reads until end of stream, in 4096-byte chunks. It uses the platform default charset.
	 */
	public static String readStream(InputStream inputStream) throws IOException {
		StringBuffer buffer= new StringBuffer();
		byte[] bb= new byte[0x1000];
		while (true) {
			int nread= inputStream.read(bb);
			if (nread==-1) {
				break;
			} else {
				// Each chunk is decoded on its own, so a multi-byte character split across two
				// chunks may come out garbled.
				String data= new String(bb, 0, nread);
				buffer.append(data);
			}
		}
		return buffer.toString();
	}
	
}
