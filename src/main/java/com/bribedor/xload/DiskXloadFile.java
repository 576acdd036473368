/*
 * Represents one uploaded file that lives on disk, pairing a java.io.File with the ParameterUpload
 * record it came from. Most accessors first check the deleted flag and then whether the file still
 * exists; a file that has vanished triggers delete(), which unregisters the entry from its upload,
 * after which those getters return null, 0 or false. The target and written names are each set
 * once, and whichever setter runs second compares the written name with the upload's remote name
 * to set the renamed flag. renameTo and moveTo rename the file on disk and recompute that flag,
 * while copyTo registers the copy with the same upload as a new entry.
 */
package com.bribedor.xload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;

final class DiskXloadFile extends XloadFile
{
	/**
	 * Rejects anything that is not a regular file, such as a missing path or a directory. Both
	 * setters receive the same name, so the second call reconciles the names: with useRemoteName
	 * true, a remote name of "a.txt" and a file named "a_1.txt", renamed becomes true.
	 */
	DiskXloadFile(File diskFile, ParameterUpload upload, boolean useRemoteName)
		throws ServletException
	{
		if (!diskFile.isFile())
		{
			throw new ServletException("File: " + diskFile + " is not a file on the file system.");
		}
		else
		{
			directoryPath = null;
			this.upload = upload;
			renamed = false;
			file = diskFile;
			targetNameSet = false;
			writtenNameSet = false;
			renameResolved = false;
			// remoteName must be set before the two setters below, which only fill it when null.
			// With useRemoteName false it equals the file's own name, so the entry never
			// starts out renamed.
			remoteName = useRemoteName ? getRemoteName() : diskFile.getName();
			setTargetName(diskFile.getName());
			setWrittenName(diskFile.getName());
			return;
		}
	}

	static void log(String message)
	{
		FileDeployment.storeKeyCode(message);
	}

	static void checkFileName(String fileName)
	{
		log(fileName);
	}

	private static void logWarning(String message)
	{
		FileDeployment.storeDetails(message);
	}

	/**
	 * Entry built from a directory path with no file yet; remoteName stays null so that the first
	 * setTargetName or setWrittenName call fills it from the upload.
	 */
	DiskXloadFile(String directoryPath, ParameterUpload upload)
	{
		writtenName = null;
		this.directoryPath = directoryPath;
		this.upload = upload;
		renamed = false;
		file = null;
		targetNameSet = false;
		writtenNameSet = false;
		renameResolved = false;
		remoteName = null;
	}

	/**
	 * Returns null once deleted; a file missing from disk is deleted on the spot, so even a read
	 * can unregister the entry from its upload.
	 */
	public String getTargetName()
	{
		if (deleted)
		{
			return null;
		}
		if (!file.exists())
		{
			delete();
			return null;
		}
		else
		{
			return targetName;
		}
	}

	public String getWrittenName()
	{
		if (deleted)
		{
			return null;
		}
		if (!file.exists())
		{
			delete();
			return null;
		}
		else
		{
			return writtenName;
		}
	}

	String getDirectoryPath()
	{
		return directoryPath;
	}

	/**
	 * Only the first call has effect. If the written name is already set, this call reconciles the
	 * names and then overwrites targetName with writtenName, so the argument is discarded: written
	 * "b.txt" followed by setTargetName("c.txt") leaves the target as "b.txt".
	 */
	void setTargetName(String fileName)
	{
		if (targetNameSet)
		{
			return;
		}
		targetName = fileName;
		targetNameSet = true;
		if (remoteName == null)
		{
			remoteName = getRemoteName();
		}
		if (writtenNameSet && !renameResolved)
		{
			if (!writtenName.equals(remoteName))
			{
				renamed = true;
			}
			renameResolved = true;
			targetName = writtenName;
		}
	}

	/**
	 * Mirrors setTargetName; in either call order, targetName ends up equal to the written name
	 * once both have been set.
	 */
	void setWrittenName(String fileName)
	{
		if (writtenNameSet)
		{
			return;
		}
		writtenName = fileName;
		writtenNameSet = true;
		if (remoteName == null)
		{
			remoteName = getRemoteName();
		}
		if (targetNameSet && !renameResolved)
		{
			if (!writtenName.equals(remoteName))
			{
				renamed = true;
			}
			renameResolved = true;
			targetName = writtenName;
		}
	}

	/**
	 * A missing file is deleted here, yet this call still returns the stored flag; later calls see
	 * deleted and return false.
	 */
	public boolean isRenamed()
	{
		if (deleted)
		{
			return false;
		}
		if (!file.exists())
		{
			delete();
		}
		return renamed;
	}

	public String getRemoteName()
	{
		return upload.getRemoteName();
	}

	/**
	 * Setting resolved stops a later renameTo from overwriting the target name, so a target set
	 * here survives renames.
	 */
	public void resetTargetName(String fileName)
	{
		if (fileName == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		if (deleted)
		{
			return;
		}
		if (!file.exists())
		{
			delete();
			return;
		}
		// Only takes effect once the target and written names have been reconciled.
		if (renameResolved)
		{
			resolved = true;
			targetName = fileName;
		}
	}

	public String getRequestParameter()
	{
		if (!file.exists())
		{
			delete();
		}
		return upload.getRequestParameter();
	}

	public String getMIMEType()
	{
		if (deleted)
		{
			return null;
		}
		if (!file.exists())
		{
			delete();
		}


		return upload.getMIMEType();
	}

	/**
	 * The size comes from the upload record, not from measuring the file; deleted or missing files
	 * report 0.
	 */
	public long getSize()
	{
		if (deleted)
		{
			return 0L;
		}
		if (!file.exists())
		{
			delete();
			return 0L;
		}
		else
		{
			return upload.getSize();
		}
	}

	public byte[] getBytes()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The caller owns the returned stream and must close it; null also covers a file that
	 * disappears between the exists check and the open.
	 */
	public FileInputStream getFileInputStream()
	{
		if (deleted)
		{
			return null;
		}
		if (!file.exists())
		{
			delete();
			return null;
		}
		try
		{
			return new FileInputStream(file);
		}
		catch (FileNotFoundException ex)
		{
			return null;
		}
	}

	void onResolved(boolean throwable)
	{
	}

	public boolean isDiskFile()
	{
		if (deleted)
		{
			return false;
		}
		if (!file.exists())
		{
			delete();
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * With skipCleanup true, only the file system is consulted: the deleted flag is ignored and
	 * delete() is never called.
	 */
	boolean exists(boolean skipCleanup)
	{
		if (skipCleanup)
		{
			return file.exists();
		}
		if (deleted)
		{
			return false;
		}
		if (!file.exists())
		{
			delete();
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean isFileDeployment()
	{
		return true;
	}

	public boolean isMemoryFile()
	{
		// For this class isMemoryFile(false) always returns false; the call runs only for its
		// missing-file cleanup.
		return isMemoryFile(false);
	}

	public boolean isFile()
	{
		return isDiskFile();
	}

	boolean isMemoryFile(boolean skipCleanup)
	{
		if (skipCleanup)
		{
			return false;
		}
		if (!file.exists())
		{
			delete();
		}
		return false;
	}

	public boolean isDirectory()
	{
		if (!file.exists())
		{
			delete();
		}
		return false;
	}

/////////////////////////////DISK METHODS////////////////////////////

	public XloadFile copyTo(String sDirectoryPath)
		throws ServletException, IOException, XloadFileException
	{
		if (sDirectoryPath == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		if (deleted)
		{
			throw new ServletException("Cannot copy a deleted file");
		}
		if (!file.exists())
		{
			delete();
			throw new ServletException("Cannot copy a deleted file");
		}
		// The directory check and the copy both use the resolved path rather than the caller's
		// string.
		LicenseVerifier pathResolver = upload.getManager().getPathResolver();
		sDirectoryPath = pathResolver.resolvePath(sDirectoryPath, false, true);
		if (!((new File(sDirectoryPath)).isDirectory()))
		{
			throw new ServletException("The directory " + sDirectoryPath + " is not a directory");
		}
		File f = LicenseVerifier.copyFileTo(this, sDirectoryPath);
		// Built with useRemoteName false, so the copy's remote name is its own file name and it
		// starts out not renamed; it joins the same upload as this entry.
		DiskXloadFile newFile = new DiskXloadFile(f, upload, false);
		upload.addEntry(newFile);
		return newFile;
	}

	public XloadFile copyTo(XloadDirectory xDirectory)
		throws ServletException, IOException, XloadFileException
	{
		if (xDirectory == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		return copyTo(xDirectory.getDirectoryPath());
	}

	/**
	 * A ServletException from XloadDirectory is swallowed and gives null, the same result as a
	 * deleted or missing file.
	 */
	public XloadDirectory getDirectory()
	{
		if (deleted)
		{
			return null;
		}
		if (!file.exists())
		{
			delete();
			return null;
		}
		try
		{
			return new XloadDirectory(new File(file.getParent()), getManager());
		}
		catch (ServletException ex)
		{
		}
		return null;
	}

	public XloadFileUpload getFileUpload()
	{
		if (!file.exists())
		{
			delete();
		}
		return upload;
	}

	public XloadManager getManager()
	{
		return upload.getManager();
	}

	/**
	 * Renames within the same parent directory and never overwrites: it returns false if the name
	 * is taken, the entry is deleted or missing, or File.renameTo fails. On success, renamed is
	 * recomputed, so renaming remote "a.txt" back to "a.txt" clears it.
	 */
	public boolean renameTo(String newName)
	{
		if (newName == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		if (deleted)
		{
			return false;
		}
		if (!file.exists())
		{
			delete();
			return false;
		}
		File newFile = new File(file.getParent(), newName);
		if (newFile.exists())
		{
			return false;
		}
		boolean renameSuccess = file.renameTo(newFile);
		if (renameSuccess)
		{
			file = newFile;
			renamed = !remoteName.equals(newName);
			writtenName = newName;
			if (!resolved)
			{
				targetName = newName;
			}
		}
		return renameSuccess;
	}

	/**
	 * Unlike delete(), this touches only the disk and the deleted flag and leaves the entry
	 * registered with its upload. A null file gives false; a file already gone counts as success.
	 */
	boolean deleteFromDisk()
	{
		if (deleted)
		{
			return true;
		}
		if (file == null)
		{
			return false;
		}
		if (!file.exists())
		{
			deleted = true;
			return true;
		}
		else
		{
			deleted = file.delete();
			return deleted;
		}
	}

	public boolean uploaded()
	{
		if (!file.exists())
		{
			delete();
		}
		return true;
	}

	void setFile(File newFile)
	{
		file = newFile;
	}

	File getDiskFile()
	{
		return file;
	}

	File getParentFile()
	{
		if (!file.exists())
		{
			delete();
			return null;
		}
		else
		{
			return file.getParentFile();
		}
	}

	private String getParentPath()
	{
		if (!file.exists())
		{
			delete();
			return null;
		}
		else
		{
			return file.getParent();
		}
	}

	/**
	 * The file moves under its target name, not its current written name; a clash raises
	 * XloadFileException carrying this entry. On success, the written name, renamed flag and file
	 * follow the new location.
	 */
	public XloadFile moveTo(String destinationPath)
		throws ServletException, IOException, XloadFileException
	{
		if (destinationPath == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		if (deleted)
		{
			throw new ServletException("Cannot move a deleted file");
		}
		if (!file.exists())
		{
			delete();
			throw new ServletException("Cannot move a deleted file");
		}
		LicenseVerifier pathResolver = upload.getManager().getPathResolver();
		destinationPath = pathResolver.resolvePath(destinationPath, false, true);
		File newFile = new File(destinationPath, targetName);
		if (newFile.exists())
		{
			XloadFileException xfe = new XloadFileException("File with name: " + newFile.getName() + " already exists in directory: " + destinationPath + " so cannot move.");
			xfe.setFile(this);
			throw xfe;
		}
		boolean moved = file.renameTo(newFile);
		if (moved)
		{
			writtenName = newFile.getName();
			renamed = !remoteName.equals(writtenName);
			file = newFile;
		}
		else
		{
			throw new ServletException("There was an unknown system dependant problem while moving a file.");
		}
		return null;
	}

	public XloadFile moveTo(XloadDirectory xDirectory)
		throws ServletException, IOException, XloadFileException
	{
		if (xDirectory == null)
		{
			throw new XloadNullArgumentException("You must use non-null arguments with this method");
		}
		else
		{
			return moveTo(xDirectory.getDirectoryPath());
		}
	}

	/**
	 * If the disk delete fails, this returns false and leaves the entry registered and undeleted,
	 * so it can be retried. A file already missing still counts as success and is unregistered;
	 * repeat calls return true with no further effect.
	 */
	public boolean delete()
	{
		if (deleted)
		{
			return true;
		}
		if (file.exists())
		{
			boolean success = file.delete();
			if (!success)
			{
				return success;
			}
		}
		upload.removeFile(this);
		deleted = true;
		return true;
	}

	public boolean isDeleted()
	{
		if (!file.exists())
		{
			delete();
		}
		return deleted;
	}

	public boolean exists()
	{
		return exists(false);
	}

	/**
	 * Accepts any XloadFile, not only this class, comparing through getDiskFile.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj instanceof XloadFile)
		{
			XloadFile xFile = (XloadFile)obj;
			// When isMemoryFile(true) reports false, equality rests on the two underlying File
			// paths; this class always reports false there.
			if (!xFile.isMemoryFile(true))
			{
				return xFile.getDiskFile().equals(file);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	private static String cachedName;
	private static String defaultName;
	/**
	 * Replaced by renameTo, moveTo and setFile to follow the file's current location; null for
	 * entries built from a directory path.
	 */
	private File file;
	private int index;
	private String directoryPath;
	private ParameterUpload upload;
	/**
	 * Name the upload reported; renamed is true whenever the written name differs from it.
	 */
	private String remoteName;
	private String writtenName;
	private boolean renamed;
	private boolean stateFlag;
	/**
	 * Set once both names have been reconciled; resetTargetName does nothing until then.
	 */
	private boolean renameResolved;
	private boolean writtenNameSet;
	private boolean targetNameSet;

}
