/*
 * Extends ISourceAdapter with reading and writing a named file inside a folder.
 */
package com.ixrotor.etl.iadapterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 文件适配器
 */
public interface IFileAdapter extends ISourceAdapter {

	/** 返回[文件长度, 打开的输入流]，文件不存在时返回null */
	List readFile(String folder, String name) throws IOException;

	/**
	 * ServerFileAdapter closes the given stream once it has copied it.
	 */
	void writeFile(String folder, InputStream in, String name, int length) throws IOException;
}
