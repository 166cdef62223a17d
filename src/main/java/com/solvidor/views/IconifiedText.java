/*
 * A plain data holder with public fields. Sorting uses String.compareTo on the display name, so
 * order is case-sensitive, with uppercase letters before lowercase.
 */
package com.solvidor.views;

/**
 * One file-browser entry: its display name, a path marker ("" for a folder, "one_level_up" for the
 * parent entry, otherwise the file's path) and its size text (null for none). Entries sort by
 * name.
 */
public class IconifiedText implements Comparable<IconifiedText> {
	public String mText;
	public String mCurrentFilePath;
	public String fileSize;

	public IconifiedText(String text, String currentFilePath, String fileSize) {
		this.mText = text;
		this.mCurrentFilePath = currentFilePath;
		this.fileSize = fileSize;
	}

	@Override
	public int compareTo(IconifiedText other) {
		// A null mText on either side throws NullPointerException.
		return this.mText.compareTo(other.mText);
	}
}
