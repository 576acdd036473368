package com.bribedor.xload.progress;

import java.util.Date;

/**
 * Object to hold progress data for uploads.
 */
public class XloadProgressData {

	private long bytesRead = 0;
	private long uploadSize;
	private int filesUploaded;
	private long startTime;
	private long currentTime;
	private long previousTime;
	private long previousBytesRead;
	
	/**
	 * Constructor.
	 * @param uploadSize - size of the upload, in bytes
	 */
	public XloadProgressData(long uploadSize) {
		startTime = new Date().getTime();
		this.uploadSize = uploadSize;
		filesUploaded = 0;
		currentTime = 0;
		previousTime = 0;
		previousBytesRead = 0;

	}

	/**
	 * Sets upload progress data.
	 * @param bytes - number of bytes uploaded
	 * @param files - number of files uploaded
	 */
	public void setProgress(long bytes, int files) {
		// Each call shifts the latest sample into the previous fields, so getSpeed covers only the
		// span between the last two calls.
		previousBytesRead = bytesRead;
		bytesRead = bytes;
		previousTime = currentTime;
		currentTime = new Date().getTime();
		filesUploaded = files;
	}

	/**
	 * Get total bytes read, in KB.
	 * @return number of kilobytes uploaded
	 */
	public int getTotalRead() {
		return (int) (bytesRead / (1024));
	}
	
	/**
	 * Get the percentage of the upload completed as an integer.
	 * @return percentage of upload completed
	 */
	public int getPercent() {
		// Floats keep the division from truncating to 0; for example, 512000 of 1024000 bytes
		// gives 50.
		return (int) (((float) bytesRead/uploadSize) * 100);
	}

	/**
	 * Get the current upload speed, in KB/sec, measured between the last two progress updates.
	 * @return upload speed
	 */
	public int getSpeed() {
		long timeTaken = currentTime - previousTime;
		if (timeTaken == 0) {
			return 0;
		}

		// Multiplying by 1000 before dividing keeps precision: 204800 bytes over 2000 ms gives
		// 204800 * 1000 / (1024 * 2000) = 100 KB/s.
		return (int) (((bytesRead - previousBytesRead) * 1000 / (1024 * (timeTaken))));
	}

	/**
	 * Get the overall upload speed, in KB/sec, as an average.
	 * @return overall upload speed
	 */
	public int getOverallSpeed() {
		long timeTaken = currentTime - startTime;
		if (timeTaken == 0) {
			return 0;
		}

		return (int) (bytesRead * 1000 / (1024 * timeTaken));
	}

	/**
	 * Get the number of seconds spent on upload.
	 * @return number of seconds spent on upload
	 */
	public int getOverallTimeTaken() {
		return (int) ((currentTime - startTime) / (1000));
	}
	
	public int getUploadSize() {
		return (int) (uploadSize / 1024); 
	}
	
	public int getFilesUploaded() {
		return filesUploaded;
	}

	/**
	 * Gets number of seconds left until upload completion. This is an estimate based 
	 * on the current speed.
	 * @return number of seconds left until completion
	 */
	public int getSecondsLeft() {
		int speed = getSpeed();
		if (speed == 0) {
			return 0;
		}
		
		int kBLeft = (int) ((uploadSize - bytesRead)/1024);
		
		// Both values are in KB, so 1000 KB left at 100 KB/s gives 10 seconds, truncated toward
		// zero.
		return (kBLeft/speed);
	}

}
