/*
 * Declares what a caller can ask about one upload: failure flags and failure code, size limit,
 * remote name, MIME type and size, and the files written for it. Files can be fetched by index, by
 * target name or by directory, or walked with hasMore, getNext and reset. Bulk operations cover
 * deleting all files and listing renamed ones. Only the target-name overloads declare
 * ServletException.
 */
package com.bribedor.xload;

import java.util.List;

import javax.servlet.ServletException;

public interface XloadFileUpload
{
    public boolean formFieldBlank();

    public boolean fileTooLarge();

    public boolean IOError();

    public boolean notAFile();

    public boolean hasIncorrectMIME();

    public List getDiskFiles();

    public String getRequestParameter();

    public long getMaxSize();

    public String getRemoteName();

    public String getMIMEType();

    public long getSize();

    public XloadFile getFile(XloadDirectory f);

    public XloadFile getFile(String targetName) throws ServletException;

    public XloadFile getFile(int index);

    public XloadFile getMemoryFile();

    public XloadFile getNext();

    public List getRenamed();

    public void reset();

    public boolean hasMore();

    public boolean hasMore(String targetName) throws ServletException;

    public boolean hasMore(XloadDirectory f);

    public boolean hasMultipleTargets();

    public boolean deleteAll();

    public boolean anyRenamed();

    public boolean isDeleted();

    public boolean hasUploaded();

    public boolean hasAttemptedToUpload();

    public boolean isAnUploadFailure();

    public int getFailureCode();
}
