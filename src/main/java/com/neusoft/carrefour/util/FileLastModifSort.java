/*
 * Orders files by last-modified time ascending, so sorting puts the oldest first.
 */
package com.neusoft.carrefour.util;

import java.io.File;
import java.util.Comparator;

class FileLastModifSort implements Comparator<File> {
	@Override
	public int compare(File file0, File file1) {
		return file0.lastModified() > file1.lastModified() ? 1 : file0.lastModified() == file1.lastModified() ? 0 : -1;
	}

}
