package com.brivitor.tw.bean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class FileAccessI implements Serializable {

	public FileAccessI() throws IOException {
		this("", 0);
	}

	public FileAccessI(String path, long position) throws IOException {
		super();
		// 缓冲文件

		// A file this app may write is opened for reading and writing, any other read-only (such
		// as an installed app's package); reading starts at position.
		file = new RandomAccessFile(path, new File(path).canWrite() ? "rw" : "r");
		file.seek(position);
	}

	/**
	 * Returns length when the write succeeds and -1 when it throws.
	 */
	public synchronized int write(byte[] bytes, int offset, int length) {
		int written = -1;
		try {
			file.write(bytes, offset, length);
			written = length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return written;
	}

	public synchronized Detail getContent(long position) {
		Detail detail = new Detail();
		// Each call allocates a new 512000-byte buffer. length is the number of bytes read, -1 at
		// end of file, or 0 if the read throws.
		detail.bytes = new byte[512000];
		try {
			file.seek(position);
			detail.length = file.read(detail.bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return detail;
	}

	public void close() {
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long getFileLength() {
		// Returns 0 if the length cannot be read.
		long len = 0L;
		try {
			len = file.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return len;
	}

	public class Detail {
		public int length;
		public byte[] bytes;
	}

	long nPos;
	RandomAccessFile file;
}
