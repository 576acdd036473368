package com.bribedor.xload;

/**
 * The XloadNullArgumentException class signifies that a null value was passed as a parameter to a method of an Xload object.
 * 
 */
public class XloadNullArgumentException extends RuntimeException
{
    /**
     * XloadDirectory throws this from its name-taking methods before touching the disk.
     */
    public XloadNullArgumentException()
    {
    }

    public XloadNullArgumentException(String message)
    {
        super(message);
    }
}
