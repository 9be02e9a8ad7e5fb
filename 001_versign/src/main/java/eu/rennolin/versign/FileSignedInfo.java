/*
 * Mutable result for one checked signed file. The verifier fills in the name, the full path, the
 * extracted content name and size, a pass flag and the error messages, and callers read them back
 * afterwards.
 */
package eu.rennolin.versign;

import java.util.ArrayList;

public class FileSignedInfo {

	private String fileName;
	private String fullFileName;
	private String contentFileName;
	private long fileSize;
	/**
	 * A primitive boolean defaults to false; VerifyManage sets it to true first and clears it on
	 * any failure.
	 */
	private boolean isFileVerifyPassed;
	/**
	 * The list is final and returned by reference, so callers append messages straight through the
	 * getter; each instance starts with an empty list.
	 */
	private final ArrayList<String> messageErrorsFile = new ArrayList<String>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFullFileName() {
		return fullFileName;
	}

	public void setFullFileName(String fullFileName) {
		this.fullFileName = fullFileName;
	}

	public String getContentFileName() {
		return contentFileName;
	}

	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isIsFileVerifyPassed() {
		return isFileVerifyPassed;
	}

	public void setIsFileVerifyPassed(boolean isFileVerifyPassed) {
		this.isFileVerifyPassed = isFileVerifyPassed;
	}

	public ArrayList<String> getMessageErrorsFile() {
		return messageErrorsFile;
	}
}
