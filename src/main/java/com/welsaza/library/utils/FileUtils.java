package com.welsaza.library.utils;

/**File name helpers for the file transfer. */
public final class FileUtils {

	private FileUtils() {
	}

	/**@return The part of the path after the last '/'. */
	public static String getFileNameFromFilePath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**@return The {@link FileHandler.FileType} code of the file's extension, Unknown's where none matches. */
	public static int getFileTypeFromFile(String path) {
		String name = getFileNameFromFilePath(path);
		String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		for(FileHandler.FileType type : FileHandler.FileType.values()) {
			if(type.getType().equals(extension)) {
				return type.getCode();
			}
		}
		return FileHandler.FileType.Unknown.getCode();
	}
}
