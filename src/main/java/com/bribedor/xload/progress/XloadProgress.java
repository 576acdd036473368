package com.bribedor.xload.progress;

import com.bribedor.xload.XloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Object that allows access to data about uploads from web classes.
 */
public class XloadProgress {

	public static final String XLOAD_UPLOAD_PARAM = "Xload_id";
	public static final String XLOAD_NUMBER_FILES_PARAM = "number_files";
	public static final String XLOAD_INITIAL_PARAM = "Xload_is_initial";
	/**
	 * Maps each upload id to its XloadManager; every access goes through a synchronized method of
	 * this instance.
	 */
	private Map managers = new HashMap();
	private static XloadProgress instance = new XloadProgress();

	/**
	 * Default constructor.
	 */
	XloadProgress() {
	}

	/*
	 * Get an instance of XloadProgress.
	 * @return XloadProgress
	 */
	public static XloadProgress getSingularity() {
		return instance;
	}

	/**
	 * Returns true if data is available.
	 * @param id - id for which to get upload data
	 * @return true if upload data is available
	 */
	public synchronized boolean isDataAvailable(String id) {
		return managers.containsKey(id);
	}

	/**
	 * Get the progress data for this given id.
	 * @param id - id for which to get data
	 * @return progress data, or null if no manager is registered under this id
	 */
	public synchronized XloadProgressData getProgressData(String id) {
		XloadManager workingManager = (XloadManager) managers.get(id);
		if (workingManager != null) {
			return workingManager.getProgressData();
		} else {
			return null;
		}
	}

	/**
	 * Removes the Xload manager with this id from the list.
	 * @param id - id for which to deregister manager
	 */
	public synchronized void deregisterXloadManager(String id) {
		managers.remove(id);
	}

	/**
	 * Get the upload size, in KB. Waits for the manager to be registered
	 * if it is not yet available.
	 * @param id - id for mangager
	 * @return upload size, or 0 if no manager was registered in time
	 */
	public synchronized int getUploadSize(String id) {
		XloadManager manager = null;
		int count = 0;

		// Polls at most 39 times, so a caller waits roughly 39 × 200 ms, about 7.8 seconds, before
		// getting 0.
		while (++count < 40) {
			manager = (XloadManager) managers.get(id);
			if (manager != null) {
				return manager.getProgressData().getUploadSize();
			} else {
				try {
					// Waiting releases this object's lock, which lets registerXloadManager run and
					// wake this loop early.
					this.wait(200);
				} catch (InterruptedException ex) {
					// ignore
				}
			}
		}

		return 0;
	}

	/**
	 * Add a manager under the given uniquier ID to the data manager.
	 * @param id - uniqe id for each client
	 * @param manager - Xload manager to register
	 */
	public synchronized void registerXloadManager(String id, XloadManager manager) {
		managers.put(id, manager);
		// Wakes every thread blocked in getUploadSize so each rechecks the map for its own id.
		this.notifyAll();
	}
}
