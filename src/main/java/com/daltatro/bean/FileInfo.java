/*
 * A plain holder for one SD-card file's name, date and size, all kept as strings exactly as given.
 */
package com.daltatro.bean;

/** A file on the camera's SD card. */
public class FileInfo {
	private String fileName, fileDate, size;

	public String getfileName() { return fileName; }
	public void setfileName(String v) { fileName = v; }
	public String getFileDate() { return fileDate; }
	public void setFileDate(String v) { fileDate = v; }
	public String getSize() { return size; }
	public void setSize(String v) { size = v; }
}
