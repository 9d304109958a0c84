package com.brivitor.tw.bean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class FileAccessI implements Serializable {

	public FileAccessI() throws IOException {
		this("", 0);
	}

	public FileAccessI(String sName, long nPos) throws IOException {
		super();
		// 缓冲文件

		// A file this app may write is opened for reading and writing, any other read-only (such
		// as an installed app's package); reading starts at nPos.
		oSavedFile = new RandomAccessFile(sName, new File(sName).canWrite() ? "rw" : "r");
		oSavedFile.seek(nPos);
	}

	/**
	 * Returns nLen when the write succeeds and -1 when it throws.
	 */
	public synchronized int write(byte[] b, int nStart, int nLen) {
		int n = -1;
		try {
			oSavedFile.write(b, nStart, nLen);
			n = nLen;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return n;
	}

	public synchronized Detail getContent(long length) {
		Detail detail = new Detail();
		// Each call allocates a new 512000-byte buffer. length is the number of bytes read, -1 at
		// end of file, or 0 if the read throws.
		detail.be = new byte[512000];
		try {
			oSavedFile.seek(length);
			detail.length = oSavedFile.read(detail.be);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return detail;
	}

	public void close() {
		try {
			oSavedFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long getFileLength() {
		// Returns 0 if the length cannot be read.
		Long len = 0l;
		try {
			len = oSavedFile.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return len;
	}

	public class Detail {
		public int length;
		public byte[] be;
	}

	long nPos;
	RandomAccessFile oSavedFile;
}
