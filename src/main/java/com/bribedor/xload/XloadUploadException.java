/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.bribedor.xload;

public class XloadUploadException extends RuntimeException
{
    public XloadUploadException()
    {
    }

    public XloadUploadException(String message)
    {
        super(message);
    }
}
