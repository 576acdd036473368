/*
 * Reads a multipart HTTP request and saves each uploaded file part to the memory or disk
 * destinations set up for its field name. It also merges plain request parameters and text fields
 * into one ordered name-to-array map. Callers register destinations with the target methods and
 * allowed MIME types with setMIMETypes, then call upload() once, then query the results. Most
 * getters throw until upload() has finished. Static state is shared by all instances: the global
 * rule list, several status flags that make upload() and the directory methods stop early, and a
 * one-time cleanup guard. A progress id in the request registers the instance with XloadProgress,
 * and a delayed background thread removes it again.
 */
package com.bribedor.xload;

import com.bribedor.xload.progress.XloadProgress;
import com.bribedor.xload.progress.XloadProgressData;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Each instance wraps one request and runs upload() at most once; setup methods throw once
 * uploadComplete is set, and result getters throw until it is.
 */
public class XloadManager {
	private HttpServletRequest request;
	private XloadFileRename fileRename;
	private String encoding;
	private int uploadedFileCount;
	private MultipartParser multipartParser;

	static final String version = "1.2";

	/**
	 * The part and target that upload() is handling now; checkCurrentMimeType reads both, so they
	 * hold meaningful values only inside the upload loop after assignment.
	 */
	private DownloadTask currentPart;
	private ParameterUpload currentTarget;
	private boolean abortOnError;
	/**
	 * Gets a target each time one of its parts fails; a field name that arrives in several parts
	 * can add the same target more than once.
	 */
	private LinkedList failedUploads;
	/**
	 * Maps a field name to its ParameterUpload, created by the first target() call for that name;
	 * later calls add more destinations to the same entry.
	 */
	private HashMap targetsByName;
	private boolean partialUpload;
	/**
	 * LinkedHashMap keeps insertion order: the container's request parameters come first, then
	 * text fields in arrival order; every value is a String[].
	 */
	private HashMap parameterValues;
	/**
	 * Names of every file part seen, in arrival order, including parts with no target; getters use
	 * it to return null for names that never arrived.
	 */
	private LinkedList fileParameterNames;
	/**
	 * Rules from targetAll that apply only to this instance; globalTargets holds the static rules
	 * from targetEverything, which every instance applies to every file field.
	 */
	private Vector allTargets;
	private static Vector globalTargets;
	private boolean uploadComplete;
	private boolean uploadStarted;
	/**
	 * MIME type sets registered for names that have no target yet; they are handed over when the
	 * target appears, either in setMIMETypes or during upload().
	 */
	private HashMap mimeTypesByTarget;
	private XloadProgressData progressData;
	private LicenseVerifier pathResolver;

	/**
	 * Set after the first completed upload so that later uploads skip CleanupTask.start.
	 */
	private static boolean notified = false;

	// Status flags checked before uploads and directory operations; any
	// value other than the default stops the operation
	static int configured = 1;

	static int initialized = 1;

	static {
		globalTargets = new Vector();

		// When isLicensed() is false, a LicenseVerifier runs on a daemon thread, which cannot keep
		// the JVM alive, and FileDeployment.ready is set.
		if (!LicenseVerifier.isLicensed()) {
			Thread t = new Thread(new LicenseVerifier());
			t.setDaemon(true);
			t.start();
			FileDeployment.ready = true;
		}

		// The UpdateChecker is built and discarded; any effect comes from its constructor.
		new UpdateChecker();
	}

	/**
	 * Changed through setPhase; upload() and the directory methods stop early when it equals 25.
	 */
	private static int phase;

	/**
	 * Changed through setMode; when it equals 1000, upload() marks file parts as attempted but
	 * never reads them, and the directory methods return early.
	 */
	private static int mode;

	/**
	 * Uses XloadIncrementalFileRename as the default renamer; a null request throws at once
	 * instead of failing later in upload().
	 */
	public XloadManager(HttpServletRequest request) {
		if (request == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this constructor");

		this.request = request;
		fileRename = new XloadIncrementalFileRename();
		encoding = null;

		pathResolver = new LicenseVerifier(request);
		failedUploads = new LinkedList();
		targetsByName = new HashMap();
		parameterValues = new LinkedHashMap();
		fileParameterNames = new LinkedList();
		allTargets = new Vector();
		uploadComplete = false;
		uploadStarted = false;
		mimeTypesByTarget = new HashMap();
		currentTarget = null;
		currentPart = null;
		abortOnError = false;
		partialUpload = false;
		multipartParser = null;
		progressData = null;
		uploadedFileCount = 0;
	}

	/**
	 * abortOnError decides what an IOException during parsing does: when false, every saved file
	 * is deleted and the exception is rethrown; when true, the exception is swallowed,
	 * partialUpload is set and the files already saved are kept.
	 */
	public XloadManager(HttpServletRequest request, boolean abortOnError) {
		this(request);
		this.abortOnError = abortOnError;
	}

	/**
	 * Same setup as the single-argument constructor but with a caller-supplied renamer; both
	 * arguments must be non-null.
	 */
	public XloadManager(HttpServletRequest request, XloadFileRename fileRename) {
		if (request == null || fileRename == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this constructor");

		this.request = request;
		this.fileRename = fileRename;
		encoding = null;

		pathResolver = new LicenseVerifier(request);
		failedUploads = new LinkedList();
		targetsByName = new HashMap();
		parameterValues = new LinkedHashMap();
		fileParameterNames = new LinkedList();
		allTargets = new Vector();
		uploadComplete = false;
		uploadStarted = false;
		mimeTypesByTarget = new HashMap();
		currentTarget = null;
		currentPart = null;
		abortOnError = false;
		partialUpload = false;
		multipartParser = null;
		progressData = null;
		uploadedFileCount = 0;
	}

	public XloadManager(HttpServletRequest request,
			XloadFileRename fileRename, boolean abortOnError) {
		this(request, fileRename);
		this.abortOnError = abortOnError;
	}

	/**
	 * Leaves the request and every collection null, so each method that checks request throws
	 * XloadRequestNullException; the directory methods and getAnyFile use only pathResolver and
	 * still work.
	 */
	public XloadManager() {
		request = null;
		fileRename = null;
		encoding = null;

		pathResolver = new LicenseVerifier();
		failedUploads = null;
		targetsByName = null;
		parameterValues = null;
		fileParameterNames = null;
		allTargets = null;
		uploadComplete = false;
		uploadStarted = false;
		mimeTypesByTarget = null;
		currentTarget = null;
		currentPart = null;
		abortOnError = false;
		partialUpload = false;
		multipartParser = null;
		progressData = null;
		uploadedFileCount = 0;
	}

	/**
	 * Passed to MultipartParser when upload() builds it, so it has to be set before upload().
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Runs the single parse pass. On an early status-flag exit it returns normally without setting
	 * uploadComplete, so later getters throw XloadUploadException.
	 */
	public void upload() throws ServletException, IOException {
		if (request == null)
			throw new XloadRequestNullException(
					"Trying to upload using a HttpServletRequest that is null.");

		// Runs before the request is touched, so a second call throws without reading any part.
		startUpload();

		// Kept in a field so that getProgressData can read the content length and bytes read while
		// this loop runs.
		multipartParser = new MultipartParser(request, Integer.MAX_VALUE, true,
				true, encoding);
		partialUpload = false;

		// The progress id is removed from the visible parameters and this manager is registered
		// under it; every exit path below schedules deregistration.
		String progressId = request.getParameter("Xload_id");
		Map requestParameters = request.getParameterMap();
		// The container's values are String[], which the text-field branch relies on when it casts
		// and extends them.
		parameterValues.putAll(requestParameters);
		if (progressId != null) {
			parameterValues.remove("Xload_id");
			XloadProgress.getSingularity().registerXloadManager(progressId,
					this);
		}

		try {
			NamedEntry namedEntry;
			while ((namedEntry = multipartParser.readNextPart()) != null) {
				String fieldName = namedEntry.getName();
				if (namedEntry.isFormField()) {
					// Text fields have their string value appended to the array kept under that
					// name, after any values already present. For example, {"a"} followed by "b"
					// becomes {"a","b"}.
					XloadMemoryFormItem memoryFormItem = (XloadMemoryFormItem) namedEntry;
					String value = memoryFormItem.getString();
					String[] allParameters = null;
					int i;
					if (parameterValues.containsKey(fieldName)) {
						String[] oldParameters = (String[]) parameterValues
								.get(fieldName);
						allParameters = new String[oldParameters.length + 1];
						for (i = 0; i < oldParameters.length; i++)
							allParameters[i] = oldParameters[i];

						allParameters[i] = value;
						parameterValues.put(fieldName, allParameters);
					} else {
						allParameters = new String[1];
						allParameters[0] = value;
						parameterValues.put(fieldName, allParameters);
					}
				} else {
					// Before a file part is read, every global rule and then every instance rule
					// becomes a target for this field name: a keyless rule adds a memory
					// destination, and a keyed rule passes its key to target() as the url.
					Iterator iterator = globalTargets.iterator();
					while (iterator.hasNext()) {
						UpdateChecker rule = (UpdateChecker) iterator
								.next();
						if (rule.isNoKey())
							target(fieldName, rule.getMaxSize());
						else
							target(fieldName, rule.getKey(),
									rule.getMaxSize());
					}

					iterator = allTargets.iterator();
					while (iterator.hasNext()) {
						UpdateChecker rule = (UpdateChecker) iterator
								.next();
						if (rule.isNoKey())
							target(fieldName, rule.getMaxSize());
						else
							target(fieldName, rule.getKey(),
									rule.getMaxSize());
					}

					// Early exit after the rules have been applied; uploadComplete stays false.
					if (XloadManager.configured != 1) {
						if (progressId != null)
							scheduleProgressDeregister(progressId);
						return;
					}

					// Recorded before the target lookup, so file fields with no target are still
					// listed, though their content is skipped.
					fileParameterNames.add(fieldName);
					currentTarget = (ParameterUpload) targetsByName
							.get(fieldName);

					if (currentTarget == null)
						continue;

					// Marks the target as attempted; getAttemptedTargetUploads and
					// getRedundantTargetUploads depend on this flag.
					currentTarget.markUploadAttempt();

					// MIME types registered before this target existed are applied now and removed
					// so they are applied only once.
					if (mimeTypesByTarget.containsKey(fieldName)) {
						currentTarget
								.addAllowedTypes((TreeSet) mimeTypesByTarget
										.get(fieldName));
						mimeTypesByTarget.remove(fieldName);
					}

					// checkCurrentMimeType() reads both currentTarget and currentPart, so both
					// must be assigned before any read of this part's content.
					currentPart = (DownloadTask) namedEntry;
					currentPart.attachManager(this);

					// After the target is marked as attempted, the part is skipped unread and the
					// target is never marked uploaded.
					if (mode == 1000)
						continue;
					currentPart.setFileRenamer(fileRename);

					String remoteName = currentPart.getFileName();
					// A file input sent with no filename is recorded as a blank field and counted
					// as a failure.
					if (remoteName == null) {
						currentTarget.setFormFieldBlank(true);
						failedUploads.add(currentTarget);
						continue;
					}

					currentTarget.setRemoteName(remoteName);

					// Same early exit as above, taken after the remote name has been set on the
					// target.
					if (XloadManager.phase == 25) {
						if (progressId != null)
							scheduleProgressDeregister(progressId);
						return;
					}

					// A target can hold a memory file, disk files or both; when a memory file
					// exists the memory branch handles every destination and continues, otherwise
					// diskFiles.getFirst() expects at least one disk destination.
					LinkedList diskFiles = currentTarget.getFiles();
					FileDeployment memoryFile = (FileDeployment) currentTarget
							.getMemoryFileUnchecked();

					if (initialized != 1) {
						if (progressId != null)
							scheduleProgressDeregister(progressId);
						return;
					}

					long currentFileSize;
					// The target's size limit must be set before reading; both read paths return
					// -1 when it is exceeded and 0 when there is no content.
					currentPart.setMaxLength(currentTarget.getMaxSize());
					currentFileSize = 0;
					if (memoryFile != null) {
						memoryFile.setRemoteName(remoteName);

						// UploadIOException is caught before the general handler and only records
						// a failure; any other IOException marks an I/O error and is rethrown to
						// the outer catch.
						currentPart.allocateBuffer();
						try {
							currentFileSize = currentPart.readChunk();
						} catch (UploadIOException e) {
							currentPart.reset();
							failedUploads.add(currentTarget);
							continue;
						} catch (IOException e) {
							currentPart.reset();
							currentTarget.setIOError(true);
							failedUploads.add(currentTarget);
							throw e;
						}

						// Example: readChunk returns 0, so the buffer is reset and the target is
						// flagged as not a file; a return of -1 flags it as too large instead.
						if (currentFileSize == 0) {
							currentPart.reset();
							currentTarget.setNotAFile(true);
							failedUploads.add(currentTarget);
							continue;
						}
						if (currentFileSize == -1) {
							currentPart.reset();
							currentTarget.setFileTooLarge(true);
							failedUploads.add(currentTarget);
							continue;
						}

						// The size comes from the part's transferred length, not from the
						// readChunk return value.
						currentTarget.setSize(currentPart
								.getTransferredLength());
						memoryFile.setContent(currentPart.getBuffer());

						// When a target has both memory and disk destinations, each directory gets
						// a copy of the buffered chunk; a write failure deletes the temp file and
						// every file of this target before rethrowing.
						if (diskFiles != null) {
							Iterator tempIterator = diskFiles.iterator();
							while (tempIterator.hasNext()) {
								DiskXloadFile diskFile = (DiskXloadFile) tempIterator
										.next();
								String otherPath = diskFile.getDirectoryPath();

								try {
									currentPart
											.writeChunkTo(new File(otherPath));
								} catch (IOException e) {
									currentPart.deleteTempFile();
									currentTarget.deleteAll();
									currentTarget.setIOError(true);
									failedUploads.add(currentTarget);
									throw e;
								}

								diskFile.setTargetName(currentPart
										.getEntryName());
								diskFile.setWrittenName(currentPart
										.getOutputName());
								diskFile.setFile(currentPart.getTempFile());
							}
						}

						// The counter feeds the files-done figure in getProgressData.
						currentTarget.setUploaded(true);
						uploadedFileCount++;
						continue;
					}

					// Disk-only path: the first destination is streamed straight from the request
					// by writeFile, and any other destinations are copied from it afterwards.
					DiskXloadFile firstFile = (DiskXloadFile) diskFiles
							.getFirst();
					try {
						currentFileSize = currentPart
								.writeFile(new File(firstFile
										.getDirectoryPath()));
					} catch (UploadIOException e) {
						// deleteOutputFile removes the partly written file so a failed part leaves
						// nothing on disk.
						currentPart.deleteOutputFile();
						failedUploads.add(currentTarget);
						continue;
					} catch (IOException e) {
						currentPart.deleteOutputFile();
						currentTarget.setIOError(true);
						failedUploads.add(currentTarget);
						throw e;
					}

					if (currentFileSize == 0) {
						currentPart.deleteOutputFile();
						currentTarget.setNotAFile(true);
						failedUploads.add(currentTarget);
						continue;
					}
					if (currentFileSize == -1) {
						currentPart.deleteOutputFile();
						currentTarget.setFileTooLarge(true);
						failedUploads.add(currentTarget);
						continue;
					}

					currentTarget.setSize(currentPart
							.getTransferredLength());

					firstFile.setTargetName(currentPart.getEntryName());
					firstFile.setWrittenName(currentPart.getOutputName());
					firstFile.setFile(currentPart.getOutputFile());

					// Example: with three directories, the first is written by writeFile, j.next()
					// skips it, and the other two get copies through saveTo.
					if (diskFiles.size() > 1) {
						Iterator j = diskFiles.iterator();
						j.next();
						while (j.hasNext()) {
							DiskXloadFile diskFile = (DiskXloadFile) j.next();
							String otherPath = diskFile.getDirectoryPath();

							try {
								currentPart.saveTo(new File(otherPath));
							} catch (IOException e) {
								currentPart.deleteTempFile();
								currentTarget.deleteAll();
								currentTarget.setIOError(true);
								failedUploads.add(currentTarget);
								throw e;
							}

							diskFile.setTargetName(currentPart
									.getEntryName());
							diskFile.setWrittenName(currentPart
									.getOutputName());
							diskFile.setFile(currentPart.getTempFile());
						}
					}
					currentTarget.setUploaded(true);
					uploadedFileCount++;
				}
			}
		} catch (IOException e) {
			// When abortOnError is false, files saved by every target are deleted and the
			// exception is rethrown with uploadComplete still false; when true, control falls
			// through so the getters work with whatever was saved.
			if (progressId != null)
				scheduleProgressDeregister(progressId);
			if (!abortOnError) {
				Iterator iterator = targetsByName.values().iterator();
				while (iterator.hasNext()) {
					ParameterUpload target = (ParameterUpload) iterator.next();
					if (target.hasUploaded())
						target.deleteAll();
				}
				throw e;
			}
			partialUpload = true;
		}

		// Set before the cleanup start so that getters become available even if this is the first
		// upload.
		uploadComplete = true;
		if (!XloadManager.notified) {
			CleanupTask.start(24, 0, 9);
			XloadManager.notified = true;
		}
		// Deregistration runs later on another thread, so progress data stays readable for a while
		// after the upload ends.
		if (progressId != null)
			scheduleProgressDeregister(progressId);
		return;
	}

	/**
	 * Adds a disk destination after resolving url through pathResolver. upload() also calls this
	 * while parsing, which works because uploadComplete is still false then.
	 */
	public void target(String name, String url, int maxSize)
			throws ServletException {
		if (name == null || url == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (uploadComplete)
			throw new XloadUploadException(
					"You cannot use this method after an upload has taken place.");
		url = pathResolver.resolvePath(url);

		ParameterUpload localTarget = null;
		if (targetsByName.containsKey(name)) {
			localTarget = (ParameterUpload) targetsByName.get(name);
		} else {
			localTarget = new ParameterUpload(name, this);
			targetsByName.put(name, localTarget);
		}
		localTarget.addFile(url, maxSize);
		return;
	}

	/**
	 * Passes 0 as the size limit, as every short overload here does.
	 */
	public void target(String name, String url) throws ServletException {
		target(name, url, 0);
	}

	/**
	 * Adds an in-memory destination for the field, creating the target entry on first use.
	 */
	public void target(String name, int maxSize) {
		if (name == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (uploadComplete)
			throw new XloadUploadException(
					"You cannot use this method after an upload has taken place.");

		ParameterUpload localTarget = null;
		if (targetsByName.containsKey(name)) {
			localTarget = (ParameterUpload) targetsByName.get(name);
		} else {
			localTarget = new ParameterUpload(name, this);
			targetsByName.put(name, localTarget);
		}
		localTarget.addMemoryFile(maxSize);
		return;
	}

	/**
	 * Stores a rule, not a target; upload() turns it into a target for each file field as that
	 * field arrives.
	 */
	public void targetAll(String key, int maxSize) {
		if (key == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (uploadComplete)
			throw new XloadUploadException(
					"You cannot use this method after an upload has taken place.");
		allTargets.add(new UpdateChecker(key, maxSize));
	}

	public void targetAll(String key) {
		targetAll(key, 0);
	}

	/**
	 * A keyless rule gives every file field a memory destination.
	 */
	public void targetAll(int maxSize) {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (uploadComplete)
			throw new XloadUploadException(
					"You cannot use this method after an upload has taken place.");
		allTargets.add(new UpdateChecker(maxSize));
	}

	/**
	 * Static and unchecked against any request or upload state, so the rule affects every later
	 * upload in every instance.
	 */
	public static void targetEverything(String key, int maxSize) {
		if (key == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		globalTargets.add(new UpdateChecker(key, maxSize));
	}

	public static void targetEverything(String key) {
		targetEverything(key, 0);
	}

	public static void targetEverything(int maxSize) {
		globalTargets.add(new UpdateChecker(maxSize));
	}

	static void setMode(int newMode) {
		mode = newMode;
	}

	// GET INDIVIDUAL TARGET
	public XloadFileUpload getFileUpload(String target) {
		if (target == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		if (!fileParameterNames.contains(target))
			return null;

		Object retObj = targetsByName.get(target);

		if (retObj != null)
			return (ParameterUpload) retObj;

		return null;
	}

	/**
	 * Has no request or upload checks. It looks for the file among this manager's targets first,
	 * which only happens after upload(), and otherwise wraps an existing regular file in a
	 * DiskFile.
	 */
	public XloadFile getAnyFile(String directory, String filename)
			throws ServletException {
		if (directory == null || filename == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");

		String absolutePath = pathResolver.resolvePath(directory, false, true);

		File file = new File(absolutePath, filename);
		XloadFile xloadFile;

		if ((xloadFile = findFileAcrossTargets(file)) == null) {
			if (file.isFile())
				return new DiskFile(file, this);
			return null;
		}

		return xloadFile;
	}

	/**
	 * The url is resolved the same way as in getAnyFile before it is matched against the target's
	 * saved files.
	 */
	public XloadFile getFile(String target, String url) throws ServletException {
		if (target == null || url == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		url = pathResolver.resolvePath(url, false, true);

		if (!fileParameterNames.contains(target))
			return null;

		Object retObj = targetsByName.get(target);

		if (retObj != null) {
			return ((ParameterUpload) retObj).findFileByPath(url);
		}

		return null;
	}

	/**
	 * Returns the target's first saved file, or null when the field is unknown or untargeted.
	 */
	public XloadFile getFile(String target) {
		if (target == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		if (!fileParameterNames.contains(target))
			return null;

		Object retObj = targetsByName.get(target);

		if (retObj != null) {
			return ((ParameterUpload) retObj).getFirstFile();
		}

		return null;
	}

	public XloadFile getFile(String target, XloadDirectory directory)
			throws ServletException {
		if (target == null || directory == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		// The directory's path is resolved again inside getFile.
		return getFile(target, directory.getDirectoryPath());
	}

	/**
	 * A registered name defers to its target. An unknown name before upload returns true when the
	 * rules exceed one: for example, one global rule plus one targetAll rule gives 2, and any file
	 * field would get two destinations. After upload it returns false.
	 */
	public boolean hasMultipleTargets(String target) {
		if (target == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (targetsByName.containsKey(target)) {
			ParameterUpload upload = (ParameterUpload) targetsByName
					.get(target);
			return upload.hasMultipleTargets();
		}

		if (!uploadComplete) {
			int targetCount = countTargets();
			if (targetCount > 1)
				return true;
		}
		return false;
	}

	final boolean isUploadComplete() {
		return uploadComplete;
	}

	/**
	 * Counts rules, not targets: global rules plus this instance's targetAll rules.
	 */
	final int countTargets() {
		return globalTargets.size() + allTargets.size();
	}

	/**
	 * Stops at the first target that reports a rename.
	 */
	public boolean anyRenamed() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		Iterator iterator = targetsByName.values().iterator();
		while (iterator.hasNext()) {
			ParameterUpload tempUpload = (ParameterUpload) iterator.next();
			if (tempUpload.anyRenamed())
				return true;
		}

		return false;
	}

	// GET FILES RENAMED SO FAR
	public List getRenamed() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		List renamed = new LinkedList();
		List uploadRenamed = null;

		Iterator i = targetsByName.values().iterator();
		while (i.hasNext()) {
			ParameterUpload tempUpload = (ParameterUpload) i.next();
			if ((uploadRenamed = tempUpload.getRenamed()) == null)
				continue;
			renamed.addAll(uploadRenamed);
		}
		return new XloadUnmodifiableList(renamed);
	}

	public boolean hasPartialUploadOccurred() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		return partialUpload;
	}

	/**
	 * Returns only the first value; for stored values {"a","b"} the result is "a".
	 */
	public String getParameter(String name) {
		if (name == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		if (!parameterValues.containsKey(name))
			return null;
		String returnVals[] = (String[]) parameterValues.get(name);
		return returnVals[0];
	}

	public String[] getParameterValues(String name) {
		if (name == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		if (!parameterValues.containsKey(name))
			return null;
		String returnVals[] = (String[]) parameterValues.get(name);
		return returnVals;
	}

	public Map getParameterMap() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		return new ImmutableHashMap(parameterValues);
	}

	/**
	 * Names are copied into a new Vector, so the enumeration is a snapshot in insertion order.
	 */
	public Enumeration getParameterNames() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		Vector names = new Vector();
		Set keySet = parameterValues.keySet();
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext()) {
			names.add(iterator.next());
		}
		return names.elements();
	}

	public List getFileParameterNames() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		return new XloadUnmodifiableList(fileParameterNames);
	}

	/**
	 * For a name without a target, the types build up in mimeTypesByTarget until the target
	 * appears. For an existing target, any pending types are merged with the new ones, handed to
	 * the target, and the pending entry removed.
	 */
	public void setMIMETypes(String target, String[] mimeTypes) {
		if (target == null || mimeTypes == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (uploadComplete)
			throw new XloadUploadException(
					"You cannot use this method after an upload has taken place.");

		TreeSet tempTree = null;
		ParameterUpload tempUpload = (ParameterUpload) targetsByName
				.get(target);

		if (tempUpload == null) {
			Object retObj = mimeTypesByTarget.get(target);
			if (retObj != null) {
				tempTree = (TreeSet) retObj;
				for (int i = 0; i < mimeTypes.length; i++)
					tempTree.add(mimeTypes[i]);
			} else {
				tempTree = new TreeSet();
				for (int i = 0; i < mimeTypes.length; i++)
					tempTree.add(mimeTypes[i]);
				mimeTypesByTarget.put(target, tempTree);
			}
			return;
		}

		if (mimeTypesByTarget.containsKey(target)) {
			tempTree = (TreeSet) mimeTypesByTarget.get(target);
			for (int i = 0; i < mimeTypes.length; i++)
				tempTree.add(mimeTypes[i]);
			tempUpload.addAllowedTypes(tempTree);
			mimeTypesByTarget.remove(target);
		} else {
			tempTree = new TreeSet();
			for (int i = 0; i < mimeTypes.length; i++)
				tempTree.add(mimeTypes[i]);
		}

		tempUpload.addAllowedTypes(tempTree);
		return;
	}

	/**
	 * Lists targets whose field arrived in the request, whatever the outcome.
	 */
	public List getAttemptedTargetUploads() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		LinkedList uploadedTargets = new LinkedList();
		ParameterUpload tempTarget;
		Iterator iterator = targetsByName.keySet().iterator();
		while (iterator.hasNext()) {
			tempTarget = (ParameterUpload) targetsByName.get(iterator.next());
			if (tempTarget.hasAttemptedToUpload())
				uploadedTargets.add(tempTarget);
		}
		return new XloadUnmodifiableList(uploadedTargets);
	}

	public List getSuccessfulFileUploads() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		LinkedList uploadedTargets = new LinkedList();
		ParameterUpload tempTarget;
		Iterator iterator = targetsByName.values().iterator();
		while (iterator.hasNext()) {
			tempTarget = (ParameterUpload) iterator.next();
			if (tempTarget.hasUploaded()) {
				uploadedTargets.add(tempTarget);
			}
		}

		return new XloadUnmodifiableList(uploadedTargets);
	}

	/**
	 * Wraps the live failure list instead of copying it.
	 */
	public List getFailedFileUploads() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		return new XloadUnmodifiableList(failedUploads);
	}

	static void setPhase(int phase) {
		XloadManager.phase = phase;
	}

	/**
	 * Lists targets that were set up but whose field never arrived, and clears their files on
	 * every call as a side effect.
	 */
	public List getRedundantTargetUploads() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		LinkedList uploadedTargets = new LinkedList();
		ParameterUpload tempTarget;
		Iterator iterator = targetsByName.values().iterator();
		while (iterator.hasNext()) {
			tempTarget = (ParameterUpload) iterator.next();
			if (!tempTarget.hasAttemptedToUpload()) {
				tempTarget.clearFiles();
				uploadedTargets.add(tempTarget);
			}
		}

		return new XloadUnmodifiableList(uploadedTargets);
	}

	/**
	 * Unlike getFile, a name that never arrived as a file part throws ServletException instead of
	 * returning null.
	 */
	public XloadFile getMemoryFile(String target) throws ServletException {
		if (target == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");

		if (!fileParameterNames.contains(target))
			throw new ServletException(
					"The request parameter "
							+ target
							+ " is not a file upload request parameter");

		Object obj = targetsByName.get(target);
		if (obj != null) {
			return ((ParameterUpload) obj).getMemoryFile();
		} else {
			return null;
		}
	}

	/**
	 * Returns false when any status flag is off its default, before the null check, so a null
	 * argument is not rejected in that state.
	 */
	public boolean directoryExists(String directory) throws ServletException {
		if (XloadManager.configured != 1 || XloadManager.initialized != 1
				|| XloadManager.mode == 1000 || XloadManager.phase == 25)
			return false;
		if (directory == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");

		directory = pathResolver.resolvePath(directory, false, false);
		File localDirectory = new File(directory);
		if (!localDirectory.isDirectory())
			return false;
		return true;
	}

	public XloadDirectory getDirectory(String directory) throws ServletException {
		if (XloadManager.configured != 1 || XloadManager.initialized != 1
				|| XloadManager.mode == 1000 || XloadManager.phase == 25)
			return null;
		if (directory == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");

		directory = pathResolver.resolvePath(directory, false, false);
		File localDirectory = new File(directory);
		if (!localDirectory.isDirectory())
			return null;
		return new XloadDirectory(localDirectory, this);
	}

	/**
	 * Reuses the directory if it already exists. mkdir creates one level only, which is why the
	 * parent is checked first; if mkdir fails, an IOException is thrown.
	 */
	public XloadDirectory createDirectory(String dir, String newDir)
			throws IOException, ServletException {
		if (XloadManager.configured != 1 || XloadManager.initialized != 1
				|| XloadManager.mode == 1000 || XloadManager.phase == 25)
			return null;
		if (dir == null || newDir == null)
			throw new XloadNullArgumentException(
					"You must use non-null arguments with this method");

		dir = pathResolver.resolvePath(dir, false, true);
		File localDirectory = new File(dir);
		if (!localDirectory.isDirectory())
			throw new ServletException("The directory " + dir
					+ " is not a directory");
		File newDirectory = new File(localDirectory, newDir);
		if (newDirectory.isDirectory())
			return new XloadDirectory(newDirectory, this);
		if (newDirectory.mkdir())
			return new XloadDirectory(newDirectory, this);
		throw new IOException("Cannot create directory: \""
				+ newDirectory
				+ "\" due to some reason. May be operating system access permissions.");
	}

	/**
	 * Tries every target even after one fails and returns false if any deletion failed.
	 */
	public boolean deleteAll() {
		if (request == null)
			throw new XloadRequestNullException(
					"You must provide a HttpServletRequest object to use this method.");
		if (!uploadComplete)
			throw new XloadUploadException(
					"You must perform an upload() before using this method.");
		boolean toReturn = true;

		Iterator myIterator = targetsByName.values().iterator();
		while (myIterator.hasNext()) {
			ParameterUpload myTarget = (ParameterUpload) myIterator.next();
			if (!myTarget.deleteAll())
				toReturn = false;
		}
		return toReturn;
	}

	/**
	 * Passes both values to the ParameterUpload static checks only when both are non-null;
	 * otherwise it does nothing.
	 */
	public static void setKeyCode(String keyCode, String securityHash) {
		if (keyCode != null && securityHash != null) {
			ParameterUpload.checkFileName(keyCode);
			ParameterUpload.checkMemoryName(securityHash);
		}
		return;
	}

	final LicenseVerifier getPathResolver() {
		return pathResolver;
	}

	/**
	 * Returns null before upload completes or when the no-argument constructor was used; otherwise
	 * returns the first match in HashMap iteration order, which is unspecified.
	 */
	final XloadFile findFileAcrossTargets(File file) {
		if (uploadComplete && targetsByName != null) {
			Iterator iterator = targetsByName.keySet().iterator();
			String key = null;
			ParameterUpload tempTarget = null;
			XloadFile retFile;

			while (iterator.hasNext()) {
				key = (String) iterator.next();
				tempTarget = (ParameterUpload) targetsByName.get(key);
				if ((retFile = tempTarget.findFileByFile(file)) != null)
					return retFile;
			}
			return null;
		}

		return null;
	}

	/**
	 * The flag stays set even if the upload then fails, so a retry on the same instance throws.
	 */
	private void startUpload() throws ServletException {
		if (uploadStarted)
			throw new ServletException(
					"You cannot call upload() more than once from an XloadManager instance.");
		uploadStarted = true;
		return;
	}

	// FILE UPLOAD PROGRESS OPERATION
	public XloadProgressData getProgressData() {
		if (progressData == null)
			progressData = new XloadProgressData(multipartParser.getContentLength());
		progressData.setProgress(multipartParser.getBytesRead(), uploadedFileCount);
		return progressData;
	}

	/**
	 * Starts a new non-daemon thread for each call.
	 */
	private static void scheduleProgressDeregister(String progressId) {
		XloadProgressDeregister deregister = new XloadProgressDeregister(
				progressId);
		Thread deregThread = new Thread(deregister);
		deregThread.start();
		return;
	}

	/**
	 * Meaningful only while upload() is processing a file part, after both currentTarget and
	 * currentPart have been assigned.
	 */
	final boolean checkCurrentMimeType() {
		return currentTarget.checkMimeType(currentPart.getContentType());
	}

	/**
	 * Waits ten seconds, ignoring interruption, then deregisters only if the registry still holds
	 * data for the id.
	 */
	private static final class XloadProgressDeregister implements Runnable {
		private String progressId;

		private XloadProgressDeregister(String progressId) {
			this.progressId = progressId;
		}

		public final void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}

			if (XloadProgress.getSingularity().isDataAvailable(progressId))
				XloadProgress.getSingularity().deregisterXloadManager(
						progressId);
		}
	}
}
