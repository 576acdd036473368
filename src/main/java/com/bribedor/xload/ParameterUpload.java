package com.bribedor.xload;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import javax.servlet.ServletException;

// This class stores details about a file upload for a single request parameter.
final class ParameterUpload implements XloadFileUpload {

  // Stores the total size of all the files uploaded (1 or more) 
  // for this particular parameter field.
  private long totalSize;

  // Stores the name of the request parameter used to upload the files
  private String parameterName;

  // This boolean is true if a file uploaded for this request 
  // parameter exceeded the maximum upload size
  private boolean fileTooLarge;

  // This flag is set to true if the form field used to upload files
  // was left blank upon submission
  private boolean formFieldBlank;

  // This flag is set to true if the form field used to upload files
  // contains no filename, or a filename that does not correspond
  // to a file at all
  private boolean notAFile;

  // This boolean is true while no non-zero maximum size has been
  // stored yet for this parameter upload.
  private boolean maxSizeUnset;

  // This boolean is set to true if the MIME type sent for this
  // particular parameter is not one of the allowed MIME types
  private boolean incorrectMime;

  // This flag is set to true if an IO error occurred
  // while uploading a file for this request parameter
  private boolean ioError;

  // Stores the maximum allowed size of file(s) as an integer value
  // in kilobytes.
  private int maxSizeKb;

  // Stores a LinkedList of the disk files uploaded for the request
  // parameter that is named by the 'parameterName' variable in this class.
  private LinkedList files;

  // Stores the single file uploaded through the memory buffer
  private FileDeployment memoryFile;

  // This flag is set to true if the upload for this
  // parameter was successful.
  private boolean uploaded;

  // This flag is set to true if any at least one file 
  // upload has been attempted, regardless of its outcome.
  private boolean attempted;

  // This holds the filename of the remote file being uploaded,
  // as reported by the client.
  private String remoteName;

  // Stores a TreeSet containing all the allowed MIME types that
  // files in this form upload field must contain
  private TreeSet allowedTypes;

  // Used to store the MIME type of any file being uploaded to disk.
  private String mimeType;

  // This flag is set to true once all the files in this
  // parameter upload have been deleted
  private boolean deleted;

  // Holds the files currently being iterated over
  // with the hasMore and getNext methods
  private LinkedList filteredFiles;

  // The iterator which points to list elements in the LinkedList
  private Iterator fileIterator;

  // This boolean is true while rejected files still have to be
  // deleted before the next iteration with hasMore begins.
  private boolean needsReset;

  // This variable stores the number of upload targets (disk files
  // and the memory file) held by this particular request parameter upload.
  private int targetCount;


  // This constructor initializes the parameter upload class with
  // the name of the request parameter which it is storing
  // the parsed file uploads for, and the manager of the request.
  // Neither the remoteName nor the mimeType fields are set by
  // this constructor.
  ParameterUpload(String parameterName, XloadManager manager)
  { 

    // Set the name for this particular request parameter upload
    this.parameterName = parameterName;

    // Set the default max size (in KB) to be one GIGABYTE
    maxSizeKb = 1048576;

    // Mark the max size as not yet set
    maxSizeUnset = true;

    // Add all the filesizes together in a variable
    totalSize = 0L;

    // Get a reference to a new LinkedList in which to store files
    files = new LinkedList();

    // Deploy no memory file at the moment
    memoryFile = null;

    // Initialise this flag
    uploaded = false;

    // The 'attempted' flag is set to true if any at least one file 
    // upload has been attempted, regardless of its outcome.
    attempted = false;

    // Initialise this flag
    formFieldBlank = false;

    // Initialise this flag
    notAFile = false;

    // Initialise this flag
    fileTooLarge = false;

    // Initialise this flag
    incorrectMime = false;

    // Initialise the treeset that stores all the allowed
    // MIME types for files being uploaded under this request parameter
    allowedTypes = null;

    // Get a reference to the upload manager
    this.manager = manager;

    // The filtered list of files used for iteration.
    // This is created when the hasMore methods are first called.
    filteredFiles = null;

    // This iterator is used to retrieve files from an iterable
    // collection. It's initial value must be null.
    fileIterator = null;

    // Initialise this flag
    deleted = false;

    // Initialise this counter
    targetCount = 0;

    // Rejected files are deleted on the first call of
    // one of the hasMore methods
    needsReset = true;

    // Stores the MIME type of any file being uploaded to disk
    mimeType = null;

  }


  // This method adds a disk file, to be written to the given
  // file path, to this parameter upload, and stores the smallest
  // non-zero maximum size given so far.
  final void addFile(String filePath, int maxSize) {

    // If the max size is smaller than the previous one stored,
    // store the smaller one. If it is the very first time that the
    // maxSize is getting set, then the boolean 'maxSizeUnset' will
    // still be true, so the first non-zero value is always stored.
    if((maxSize < maxSizeKb) || maxSizeUnset) {
      // A maximum of 0 never replaces the stored value, so the one gigabyte default stays until a
      // non-zero size arrives. Example: calls with 0, 500, 200 and 800 leave maxSizeKb at 200.
      if(maxSize != 0) {
        maxSizeUnset = false;
        maxSizeKb = maxSize;
      }
    }

    // Get a reference to a new DiskXloadFile object, which
    // represents just the one file that has been uploaded for this 
    // field.
    DiskXloadFile f = new DiskXloadFile(filePath, this);
    // Disk files keep the order they were added in. The indices of getFile(int) and the
    // first-match searches rely on that order.
    files.add(f);

    // Increment the target count for this parameter upload
    targetCount++;

  }



  // This method adds a memory file to this parameter upload. However, 
  // if a memory file has already been uploaded for this parameter upload,
  // then calling this method will not add another one.
  // The filePath is not supplied to this method, because there is no
  // file path associated with a memory file
  final void addMemoryFile(int maxSize) {

    // If the max size is smaller than the previous one stored,
    // store the smaller one. If it is the very first time that the
    // maxSize is getting set, then the boolean 'maxSizeUnset' will
    // still be true, so the first non-zero value is always stored.
    if((maxSize < maxSizeKb) || maxSizeUnset) {
      // Disk files and the memory file share one stored maximum, so the smallest non-zero size
      // given to either kind wins.
      if(maxSize != 0) {
        maxSizeUnset = false;
        maxSizeKb = maxSize;
      }
    }

    // If no memory file has yet been uploaded for this request parameter,
    // then go ahead and instantiate one to represent the memory file
    if(memoryFile == null) {
      // A second call keeps the existing memory file, so targetCount counts it at most once.
      memoryFile = new FileDeployment(this);
      // Increment the target count for this parameter upload
      targetCount++;
    }

  }


  // This method adds a file entry to the 
  // request parameter upload as long as the file list is not null 
  final void addEntry(XloadFile entry) {
    // After a failure flag, clearFiles or deleteAll the list is null, and an entry added then is
    // silently dropped.
    if(files == null) {
      return;
    } else {
      files.add(entry);
    }
  }



  // This boolean method returns true if this parameter's
  // files were successfully uploaded
  public final boolean hasUploaded() {
    return uploaded;
  }



  // This boolean method returns true once a file upload has been
  // attempted for this parameter, whatever its outcome
  public final boolean hasAttemptedToUpload() {
    return attempted;
  }



  // This method is called to set the uploaded state of this parameter
  // to either true, or to false, depending on whether the upload
  // for this parameter succeeded or not.
  final void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  } 



  // Variable to store a reference to a XloadManager object.
  // The reference to the manager is obtained using the getManager() method.
  private XloadManager manager;

  // Get the manager who is controlling all the file uploads for 
  // a particular multipart request
  final XloadManager getManager() {
    return manager;
  }



  // This method sets the remote filename that is sent from the client
  // upon a file upload being attempted. When multiple files are
  // uploaded under a single request parameter, the last filename
  // stored is the one returned by getRemoteName.
  final void setRemoteName(String remoteName) {
    this.remoteName = remoteName;
  }



  // This method returns the last remote filename that was sent
  // up by the client for this parameter upload.
  public final String getRemoteName() {
    return remoteName;
  }




  // This method should be called when an upload for this parameter
  // is attempted. The 'attempted' boolean is set to true the first
  // time, and any subsequent call raises a ServletException, since
  // only one file upload is allowed per request parameter.
  final void markUploadAttempt() throws ServletException {

    // If no files have yet been attempted yet, then go
    // ahead and permit the file to be uploaded
    if(!attempted) {
      // Only the first call succeeds. From here on isAnUploadFailure reports true until
      // setUploaded(true) is called.
      attempted = true;
    }

    // A file upload has been attempted again for this request parameter.
    else {
      throw new ServletException("More than one file has " +
      "been attempted to be uploaded for a single request\n" +
      "parameter. You are allowed one file upload per request parameter.\n" +
      "Request parameter is: " + parameterName);
    }

  }



  // This method is called to indicate whether the form field for
  // this parameter was left blank. If it was, the stored files
  // are discarded.
  final void setFormFieldBlank(boolean b) {
    // Passing false only clears the flag. Files discarded by an earlier call with true are not
    // restored.
    formFieldBlank = b;
    // If the form field was blank, we shouldn't store the files
    if(formFieldBlank) {
      files = null;
      memoryFile = null;
    }
  }



  // Returns true if the form field for this parameter was
  // left blank.
  public final boolean formFieldBlank() {
    return formFieldBlank;
  }



  // This method is called to indicate whether an IO error occurred
  // during the upload for this parameter. If it did, the stored
  // files are discarded.
  final void setIOError(boolean b) {
    // As with the other failure setters, false does not bring back discarded files.
    ioError = b;
    // If there was an IO error, we shouldn't store the files
    if(ioError) {
      files = null;
      memoryFile = null;
    }
  }

  // Returns true if an IO error occurred during the upload
  // for this parameter.
  public final boolean IOError() {
    return ioError;
  }



  // This method is used to set a boolean value that indicates
  // whether any of the file uploads under this request
  // parameter exceeded the maximum file size. If it did, the
  // stored files are discarded.
  final void setFileTooLarge(boolean b) {
    // As with the other failure setters, false does not bring back discarded files.
    fileTooLarge = b;
    // If a file was too large, we shouldn't store the files
    if(fileTooLarge) {
      files = null;
      memoryFile = null;
    }
  }



  // Method used to get the condition 'fileTooLarge',
  // which is true if any of the file uploads under this request
  // parameter exceeded the maximum file size. The maximum size
  // can be obtained from the getMaxSize method.
  public final boolean fileTooLarge() {
    return fileTooLarge;
  }



  // This method is used to set a boolean value that indicates
  // whether the upload for this request parameter was not a file.
  // If so, the stored files are discarded.
  final void setNotAFile(boolean b) {
    // As with the other failure setters, false does not bring back discarded files.
    notAFile = b;
    // If the upload was not a file, we shouldn't store the files
    if(notAFile) {
      files = null;
      memoryFile = null;
    }
  }



  // This method is used to get the boolean value that indicates
  // whether the upload for this particular request
  // parameter was not a file
  public final boolean notAFile() {
    return notAFile;
  }



  // Method used to get the condition 'incorrectMime'.
  // True if the MIME type of the file being uploaded does
  // not match any of the allowed MIME types, false otherwise.
  public final boolean hasIncorrectMIME() {
    return incorrectMime;
  }


  // Used by the upload manager to add a set of allowed upload
  // MIME types to this particular parameter.
  final void addAllowedTypes(TreeSet t) {
    // Create the TreeSet to store the allowed MIME types
    // for this particular parameter, but only when this
    // method is first called.
    if (allowedTypes == null) {
      // Created lazily. While allowedTypes stays null, any MIME type is accepted.
      allowedTypes = new TreeSet();
    }
    // Sets from several calls are merged, so a type allowed by any call is accepted.
    allowedTypes.addAll(t);
  }



  // This method, called by the upload manager 
  // to empty the files array
  final void clearFiles() {
    files = null;
    memoryFile = null;
  }



  // This returns the set that contains all the allowed MIME types
  // files may be of in this particular parameter upload
  private TreeSet getAllowedTypes() {
    return allowedTypes;
  }



  // This method stores the given MIME type and checks that it
  // is included in the set of allowed MIME types. If it is not,
  // a flag is set, the stored files are discarded and the method
  // returns false. It returns true if the MIME type was fine
  // or if no allowed MIME types were set.
  final boolean checkMimeType(String contentType) {

    // Store the MIME type that was sent up with this file part upload
    mimeType = contentType;

    // If there are no TreeSet values to check, then just return
    // true straight away 
    if (allowedTypes == null) {
      // With no allowed set, every type passes, including null, and no flag is set.
      return true;
    }
    // Check the MIME type in the set
    if (allowedTypes.contains(contentType)) {
      // The set holds Strings in natural order, so matching is exact. Letter case and any
      // parameters such as a charset must match too.
      return(true);
    }

    // The MIME type of this file was found not to be within the set
    else {
      // Set the boolean so that this parameter upload
      // knows that an invalid MIME type has been sent
      incorrectMime = true;
      // Because the file is rejected, discard all files
      files = null;
      // The rejected type stays stored in mimeType, so getMIMEType still reports it.
      memoryFile = null;
      // Return false because the contentType String does not match 
      // any of the allowed MIME types
      return(false);
    }

  }




  // This method returns an unmodifiable List view of the disk
  // file(s) uploaded for this particular request parameter.
  // Returns null if the files have been deleted, if no upload was
  // attempted, or if the upload failed.
  public final List getDiskFiles() {

    // Delete files which are rejected
    deleteRejectedFiles();

    // Do not return files if an upload failure occurred for them
    if(deleted == true || attempted == false || isAnUploadFailure()) {
      return null;
    } else {
      return new XloadUnmodifiableList(files);
    }

  }



  // Gets the LinkedList containing the DiskXloadFiles
  // to which this request parameter's files have uploaded to
  // Better check for failed upload before doing this method
  final LinkedList getFiles() {
    return files;
  }



  // This method scans through the linked list of files uploaded
  // by this element, checks that they still exist, and deletes
  // those which were rejected.
  private void deleteRejectedFiles() {

    // Don't do anything if all files have already been deleted,
    // if no upload was attempted, or if the upload failed
    if(deleted == true || attempted == false || isAnUploadFailure()) {
      return;
    }

    // Get an iterator over the list
    Iterator i = files.iterator();

    // Get a reference to a linked list which will store all the
    // rejected files
    LinkedList rejections = new LinkedList();

    // Rejected files are collected first and deleted only after the scan has finished. This way no
    // deletion happens while 'files' is being iterated.
    while(i.hasNext()) {

      // Get a reference to the next element in the list
      DiskXloadFile f = (DiskXloadFile)i.next();

      // Add the element to the list of rejected files 
      if(f.exists(true) == false) { 
        // A file that no longer exists is rejected.
        rejections.add(f);
      }

    }

    // Delete each rejected file
    for(;;) {

      // Get the file to delete
      DiskXloadFile f = null;
      try {
        // removeFirst signals the empty list with NoSuchElementException, which ends the loop.
        f = (DiskXloadFile)rejections.removeFirst();
      } catch(NoSuchElementException e) {
        break;
      }

      f.delete();

    }

  }



  // This method checks whether a given file name is 
  // in an appropriate format to write to.
  static void checkFileName(String fileName) {
    if(fileName.length() > 0) {
      char c = fileName.charAt(0);
    }
    DiskXloadFile.checkFileName(fileName);
  }



  // This method returns the request parameter that this
  // class represents
  public final String getRequestParameter() {
    return parameterName;
  }



  // This returns this upload field's maximum allowable
  // upload size in bytes.
  public final long getMaxSize() {
    // The 1024L operand makes the product a long. Example: the default of 1048576 KB gives
    // 1073741824 bytes. Any KB value above 2097151 would overflow in int arithmetic.
    return maxSizeKb * 1024L;
  }



  // This returns the MIME type (such as image/jpg) sent up 
  // with a file upload in its entirety, including the sub
  // type. If nothing was sent up, then this will return null.
  public final String getMIMEType() {
    return mimeType;
  }



  // This method returns the total size of all the files
  // uploaded for this particular field.
  public final long getSize() {

    // Remember to delete any rejected files
    deleteRejectedFiles();

    // This is the value given to setSize. deleteAll and removing the last file reset it to 0.
    return totalSize;

  }



  // This is method is used merely to set the total size for this 
  // upload field.
  final void setSize(long totalSize) {
    this.totalSize = totalSize;
  }



  // This method tells you whether you have 
  // more files to process under this upload. Use it in a loop
  // together with the getNext() method. The iteration may begin
  // again after first calling the reset() method.
  // The memory file, if any, comes first, followed by the disk files.
  // On the first call, rejected files are deleted.
  // Returns false if no upload was attempted, if the upload
  // failed, or if the files have been deleted.
  public final boolean hasMore() {
    // Rejected files are deleted once per iteration. reset() raises the flag again for the next
    // one.
    if(needsReset == true) {
      deleteRejectedFiles();
      needsReset = false;
    }
    // Don't proceed if the upload for this form field didn't go well
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return false;
    } else if(filteredFiles == null) {
      // Get a new LinkedList of the disk file uploads
      filteredFiles = new LinkedList(files);
      // If any memory file has been uploaded to this parameter upload,
      // then add it to the head of the file upload list
      if(memoryFile != null) {filteredFiles.addFirst(memoryFile);}
      // Get an iterator from the filteredFiles array
      fileIterator = filteredFiles.iterator();
    }
    // Once a filtered list exists, every hasMore variant continues it. A different directory
    // argument only takes effect after reset().
    return fileIterator.hasNext();
  }



  // This method is the same as above, but only iterates over
  // the disk files of this parameter upload whose parent
  // directory matches the resolved path given by 'targetDir'.
  // null arguments are not permitted.
  public final boolean hasMore(String targetDir) throws ServletException {
    if(targetDir == null) {
      throw new XloadNullArgumentException("You must use non-null arguments" + 
      " with this method");
    }
    if(needsReset == true) {
      deleteRejectedFiles();
      needsReset = false;
    }
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return false;
    } else {
      // The path is resolved before comparison so differently written paths can match. File.equals
      // compares path names, not the files on disk.
      targetDir = manager.getPathResolver().resolvePath(targetDir, false, true);                             
      if(filteredFiles == null) {
        filteredFiles = new LinkedList();
        DiskXloadFile f = null;
        for(Iterator i = files.iterator(); i.hasNext(); ) {
          f = (DiskXloadFile)i.next();
          // Register this file if its parent directory matches
          if((f.getParentFile()).equals(new File(targetDir))) {
            // The memory file is never included, because it has no parent directory.
            filteredFiles.add(f);
          }
        }
        fileIterator = filteredFiles.iterator();
      }
      return fileIterator.hasNext();
    }
  }



  // This is the same method as hasMore(String) but this
  // method instead takes an XloadDirectory.
  public final boolean hasMore(XloadDirectory d) {
    if(d == null) {
      throw new XloadNullArgumentException("You must use non-null arguments" + 
      " with this method");
    }
    if(needsReset == true) {
      deleteRejectedFiles();
      needsReset = false;
    }
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return false;
    } else {
      if(filteredFiles == null) {
        filteredFiles = new LinkedList();
        DiskXloadFile f = null;
        for(Iterator i = files.iterator(); i.hasNext(); ) {
          f = (DiskXloadFile)i.next();
          // Register this file if its parent directory matches
          if((f.getParentFile()).equals(d.getDirectoryFile())) {
            filteredFiles.add(f);
          }
        }
        fileIterator = filteredFiles.iterator();
      }
      return fileIterator.hasNext();
    }
  }



  // This method checks the given name of a direct-to-memory
  // file upload.
  static void checkMemoryName(String fileName) {
    FileDeployment.storeDetails(fileName);
  }



  // This method returns the next file of the current iteration
  // started by one of the hasMore methods. Throws a
  // NoSuchElementException if no iteration has been started.
  public final XloadFile getNext() {
    // After the iteration is exhausted, the iterator's next() also throws NoSuchElementException.
    if(fileIterator == null) {
      throw new NoSuchElementException("The getNext() method of the" +
      " XloadFileUpload class has been called from an inappropriate location.");
    } else {
      return (XloadFile)fileIterator.next();
    }

  }



  // This method is called to reset the pointers used to travel along
  // the collection of files in this request parameter upload, so that
  // the next call of hasMore() starts a new iteration.
  public final void reset() {
    // Remember to delete any rejected files
    deleteRejectedFiles();
    // Do nothing if no upload was attempted, if the upload
    // failed, or if the files have been deleted
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return;
    } else {
      // Dropping the list makes the next hasMore build a fresh one, possibly with a different
      // directory filter.
      filteredFiles = null;
      fileIterator = null;
      needsReset = true;
    }
  }



  // This method returns the first file uploaded for this parameter
  // upload, regardless of where the iteration pointer might currently
  // be. The memory file is returned if there is one.
  final XloadFile getFirstFile() {

    deleteRejectedFiles();

    // Return NULL if no upload was attempted, if the upload
    // failed, or if the files have been deleted
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    }

    XloadFile r = null;

    // Return the memory file if a memory file has been uploaded
    if(memoryFile != null) {
      r = memoryFile;
    } 
    // Otherwise return the first disk file uploaded under this
    // parameter upload
    else {
      // LinkedList.getFirst throws NoSuchElementException when there is neither a memory file nor
      // any disk file.
      r = (XloadFile)files.getFirst();
    }

    return r;

  }



  // This method returns the first disk file within this parameter
  // upload whose parent directory matches the given path. If it
  // can't find one, or if no upload was attempted, the upload failed
  // or the files have been deleted, then this method returns null.
  // The memory file is not searched, since it has no path.
  final XloadFile findFileByPath(String path) {
    if(path == null) {
      throw new XloadNullArgumentException("You must use non-null arguments" + 
      " with this method");
    }
    deleteRejectedFiles();
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    } else {
      DiskXloadFile f = null;
      for(Iterator i = files.iterator(); i.hasNext(); ) {
        f = (DiskXloadFile)i.next();
        // Return the first file whose parent directory
        // matches the given path
        if((f.getParentFile()).equals(new File(path))) {
          return f;
        }
      }
    }
    // No matching path has been found
    return null;

  }



  // This method checks whether any of the disk files
  // of this particular parameter have been renamed.
  // Rejected files are deleted first. If the files have been
  // deleted, if no upload was attempted, or if the upload
  // failed, then this method returns false.
  public final boolean anyRenamed() {
    deleteRejectedFiles();
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return false;
    } else {
      DiskXloadFile f = null;
      for(Iterator i = files.iterator(); i.hasNext(); ) {
        f = (DiskXloadFile)i.next();
        // Check if the current file is renamed
        if(f.isRenamed() == true) {
          return true;
        }
      }
    }
    // No renamed files were found
    return false;
  }



  // This method returns an unmodifiable List of every disk file
  // that has been renamed. If the files have been deleted, if no
  // upload was attempted, or if the upload failed, then this
  // method returns null.
  public final List getRenamed() {
    deleteRejectedFiles();
    // Return null if no upload was attempted, if the upload
    // failed, or if the files have been deleted
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    } else {
      Iterator i = files.iterator();
      LinkedList l = new LinkedList();
      while(i.hasNext()) {
        DiskXloadFile f = (DiskXloadFile)i.next();
        if(f.isRenamed() == true) {
          l.add(f);
        }
      }
      return new XloadUnmodifiableList(l);
    }

  }



  // This method returns the file at the given 1-based index, where
  // the memory file, if any, is number 1. Returns null if the index
  // is out of range, if no upload was attempted, if the upload
  // failed, or if the files have been deleted.
  public final XloadFile getFile(int index) {
    deleteRejectedFiles();
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    } else if(index <= 0) {
      // Indices are 1-based. Zero and negative values give null rather than an exception.
      return null;
    } else {
      // If we have a memory file, then return that
      if(memoryFile != null) {
        // If the memory file was the file 1, then return that
        if(index == 1)
        return memoryFile;
        // Else, subtract 2 from index and return from the files array
        else {
          // If there is no file of index, then return null
          try {
            // Example: with a memory file, index 2 maps to files.get(0) and index 3 to
            // files.get(1).
            return (DiskXloadFile)files.get(index - 2);
          } catch(IndexOutOfBoundsException e) {
            return null;
          }
        }
      } 
      // If there is no memory file, then simply return files(index -1)
      else {
        // If there is no file of index, then return null
        try {
          // Example: without a memory file, index 1 maps to files.get(0).
          return (DiskXloadFile)files.get(index - 1);
        } catch(IndexOutOfBoundsException e) {
          return null;
        }
      }
    }
  }



  // This method returns the first disk file of this parameter upload
  // in the given directory, or null if none is found.
  // A null argument is not permitted.
  public final XloadFile getFile(XloadDirectory d) {
    if(d == null) {
      throw new XloadNullArgumentException("You must use non-null arguments" + 
      " with this method");
    }
    // Do a complete findFileByPath search
    return findFileByPath(d.getDirectoryPath());
  }



  // This method returns the first disk file of this parameter upload
  // in the directory given by the resolved 'targetDir', or null
  // if none is found.
  // null arguments are not permitted
  public final XloadFile getFile(String targetDir) throws ServletException {
    if(targetDir == null) {
      throw new XloadNullArgumentException("You must use non-null arguments" + 
      " with this method");
    }
    // Do a complete findFileByPath search
    return findFileByPath(manager.getPathResolver().resolvePath(
      targetDir, false, true));                       
  }



  // This method checks if there is more than one target
  // in this parameter upload, or, while the upload is not
  // complete, in the whole request together with the
  // manager's target count.
  public final boolean hasMultipleTargets() {
    if(manager.isUploadComplete() == true) {
      // After completion only this parameter's own targets count.
      if(targetCount <= 1) {
        return false;
      } else {
        return true;
      }
    } else {
      // While uploading, the manager's running count is added. For example, 1 there plus 0 here
      // gives false, and 1 plus 1 gives true.
      if(manager.countTargets() + targetCount <= 1) {
        return false;
      } else {
        return true;
      }
    }
  }



  // This method releases the memory file and deletes all the disk
  // files uploaded for this parameter, and marks this parameter
  // upload as deleted. Returns false if any disk file could
  // not be deleted.
  public final boolean deleteAll() {

    deleteRejectedFiles();

    boolean fullSuccess = true;

    // If the files have not been deleted yet,
    // then delete them all.
    if(deleted == false) {

      // Release the memory file if it has been uploaded
      if(memoryFile != null) {
        // The memory file is released rather than deleted, and this never affects the return
        // value.
        memoryFile.release();
        memoryFile = null;
      }

      if(files != null) {

        Iterator i = files.iterator();

        while(i.hasNext()) {
          DiskXloadFile f = (DiskXloadFile)i.next();
          // A failed deletion does not stop the loop; the remaining files are still tried.
          if(f.deleteFromDisk() == false) {
            fullSuccess = false;
          }
        }

      }

      // Remove all files from the array
      files = null;
      filteredFiles = null;
      fileIterator = null;

      totalSize = 0L;

      // Once this is set, a repeated call skips everything and returns true.
      deleted = true;

    }

    return fullSuccess;
  }





  // This method is used to directly remove a single file 
  // from the file list
  final boolean removeFile(XloadFile file) {

    // Return false if all files in this parameter upload are already deleted
    if(deleted == true) {
      return false;
    }

    // A true result means the file is handled as the memory file
    if(file.isMemoryFile(true)) {

      // If this file is the memory file, then treat it as such
      // by setting the memoryFile to null
      if(file == memoryFile) {
        memoryFile = null;
        // The upload counts as deleted only once neither the memory file nor any disk file
        // remains.
        if(files.size() == 0) {
          files = null;
          filteredFiles = null;
          fileIterator = null;

          totalSize = 0L;

          deleted = true;

        }
        // Return true because the memory file has been
        // discarded
        return true;
      } else {
        // The file was not this parameter upload's memory file,
        // so no change has been performed
        return false;
      }

    }

    // Find the entry for the file in the disk file list
    int pos = files.indexOf(file);

    // Delete the file from the file list
    if(pos != -1) {
      // Removes the first entry equal to the given file.
      files.remove(pos);
      // If there is no memory file and the files array is now
      // empty, set the deleted flag of this parameter upload to true
      if(memoryFile == null) {
        // The same rule as for the memory file: deleted is set only when nothing at all remains.
        if(files.size() == 0) {
          files = null;
          filteredFiles = null;
          fileIterator = null;
          totalSize = 0L;

          deleted = true;

        }
      }
      return true;
    } else {
      return false;
    }

  }



  // This method returns true if an upload was attempted for this
  // parameter but it was not successful, and false otherwise.
  public final boolean isAnUploadFailure() {

    // A parameter with no attempt is not a failure. It is then neither uploaded nor failed.
    if(attempted == true && uploaded == false) {
      return true;
    } else {
      return false;
    }

  }



  // This method returns true if the files in this parameter upload
  // have been deleted, using either the deleteAll method, or by
  // removing each of those files separately.
  public final boolean isDeleted() {
    deleteRejectedFiles();
    return deleted;
  }



  // This method returns the single memory file
  // for this parameter. Returns null if no upload was attempted,
  // if the upload failed, if the files have been deleted, or
  // if there is no memory file.
  public final XloadFile getMemoryFile() {
    // Unlike most public getters here, this one does not delete rejected files first.
    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    } else {
      // If we have a memory file, then return that
      if(memoryFile != null) {
        return memoryFile;
      } else {
        return null;
      }
    }
  }



  // This method is package private, and returns the memory
  // file object without any checks
  final XloadFile getMemoryFileUnchecked() {
    return memoryFile;
  }



  // This method is to a disk file what the method
  // findFileByPath is to a directory; it returns the disk file
  // whose File equals the File passed to it. 
  // Memory files are not searched.
  final XloadFile findFileByFile(File sought) {

    deleteRejectedFiles();

    if(attempted == false || isAnUploadFailure() || deleted == true) {
      return null;
    } else {
      DiskXloadFile f = null;
      for(Iterator i = files.iterator(); i.hasNext(); ) {
        f = (DiskXloadFile)i.next();
        // Return the first matching file to the given
        // object through a simple file comparison. 
        if((f.getDiskFile()).equals(sought)) {
          return f;
        }
      }
    }
    // No matching File has been found
    return null;
  }



  // This method returns the failure code of this upload:
  // 1 form field blank, 2 not a file, 3 incorrect MIME type,
  // 4 file too large, 5 IO error, and 0 for no failure.
  public final int getFailureCode() {
    // The checks run in a fixed order, so when several flags are set the lowest code wins. For
    // example, blank plus too large gives 1.
    if(this.formFieldBlank()) {
      return 1;
    } else if(this.notAFile()) {
      return 2;
    } else if(this.hasIncorrectMIME()) {
      return 3;
    } else if(this.fileTooLarge()) {
      return 4;
    } else if(this.IOError()) {
      return 5;
    } else {
      // Also returned when no upload was attempted at all.
      return 0;
    }
  }




}
