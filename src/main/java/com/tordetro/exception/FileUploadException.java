package com.tordetro.exception;

/** An upload refused by the file manager; its message is the error reply. */
public class FileUploadException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileUploadException(String message) {
		super(message);
	}
}
