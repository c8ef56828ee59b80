/*
 * Static helpers for saving and loading dom4j XML, zipping a folder tree with yasuoZip and
 * unzipping with jieyaZip, recursive deletion, and reading or writing whole text files in UTF-8 or
 * GBK. The methods that open a stream here close it in a finally block. Zip entry names are paths
 * relative to the zipped folder, and jieyaZip resolves them against the folder it unzips into, so
 * the two methods round-trip a tree.
 */
package com.ixrotor.etl.action.rmres.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * xml读写、压缩解压及文件操作工具类
 */
public class ZipUrils {

	/** 以UTF-8保存xml，写入失败时只打印错误 */
	public static void saveXml(Node node, String path) {
		try {
			OutputStream os = new FileOutputStream(path);
			try {
				// A null indent with newlines turned off writes the node without added line
				// breaks, encoded as UTF-8.
				XMLWriter xw = new XMLWriter(os, new OutputFormat(null, false, "UTF-8"));
				xw.write(node);
				xw.flush();
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Document loadXML(String path) throws DocumentException {
		return new SAXReader().read(new File(path));
	}

	/** 将目录下的内容压缩，条目名为相对该目录的路径 */
	public static void yasuoZip(String zipPath, String dir) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			// Starting with an empty prefix keeps entry names relative, so dir/a/b.txt becomes the
			// entry "a/b.txt".
			addToZip(out, new File(dir), "");
		} finally {
			out.close();
		}
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a readable folder, and nothing is added for
		// it.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Folders get no entry of their own, so an empty folder leaves no trace in the
				// zip.
				addToZip(out, file, prefix + file.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/** 解压到目录下 */
	public static void jieyaZip(String zipPath, String dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Each entry name is taken as a path under dir, so "a/b.txt" lands in dir/a/b.txt.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made here because a file entry can arrive without any
					// entry for its folder, which is how yasuoZip writes them.
					file.getParentFile().mkdirs();
					// Files.copy reads to the end of the current entry only, and REPLACE_EXISTING
					// lets the unzip overwrite files that already exist.
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			in.close();
		}
	}

	/** 删除文件或整个目录 */
	public static void delFileOrDerectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// Children are deleted first because File.delete fails on a folder that is not empty. A
		// plain file gives null here and is deleted directly, and a failed delete is not reported.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	public static String readFileUTF8(String path) throws IOException {
		return readFile(path, "UTF-8");
	}

	public static String readFileGBK(String path) throws IOException {
		return readFile(path, "GBK");
	}

	private static String readFile(String path, String charset) throws IOException {
		// Reads the whole file into memory in one call before decoding it.
		return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
	}

	public static void writeFileUTF8(String text, String path) throws IOException {
		writeFile(text, path, "UTF-8");
	}

	public static void writeFileGBK(String text, String path) throws IOException {
		writeFile(text, path, "GBK");
	}

	private static void writeFile(String text, String path, String charset) throws IOException {
		File file = new File(path);
		// getAbsoluteFile is used so that a bare name such as "a.txt" still has a parent folder to
		// create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Files.write replaces any content the file already had.
		Files.write(file.toPath(), text.getBytes(charset));
	}
}
