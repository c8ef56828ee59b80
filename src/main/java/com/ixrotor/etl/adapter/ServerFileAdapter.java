/*
 * Serves files from the local file system. readFile answers a list holding the length and an open
 * stream, and writeFile creates the folder and copies a stream into it.
 */
package com.ixrotor.etl.adapter;

import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机文件适配器，无需连接
 */
public class ServerFileAdapter implements IFileAdapter {

	public void connect(String description) {
	}

	public void close() {
	}

	public List readFile(String folder, String name) throws IOException {
		File file = new File(folder, name);
		if (!file.isFile()) {
			return null;
		}
		List fileInfo = new ArrayList();
		// The length goes first, as a Long, and the stream second. The caller owns the stream and
		// must close it.
		fileInfo.add(file.length());
		fileInfo.add(new FileInputStream(file));
		return fileInfo;
	}

	public void writeFile(String folder, InputStream in, String name, int length) throws IOException {
		new File(folder).mkdirs();
		// IOProvider.writeFile closes both streams, including the input stream the caller passed
		// in.
		IOProvider.writeFile(in, new FileOutputStream(new File(folder, name)));
	}
}
