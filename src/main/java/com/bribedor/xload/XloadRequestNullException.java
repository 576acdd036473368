/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.bribedor.xload;

public class XloadRequestNullException extends RuntimeException
{
    public XloadRequestNullException()
    {
    }

    public XloadRequestNullException(String message)
    {
        super(message);
    }
}
