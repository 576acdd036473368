package com.bribedor.xload;

/**
 * The XloadIncorrectSortByCodeException class extends RuntimeException to state that a sort code specified for sorting members of an XloadDirectory was invalid.
 * 
 */
public class XloadIncorrectSortByCodeException extends RuntimeException
{
    public XloadIncorrectSortByCodeException()
    {

    }

    /**
     * XloadDirectory.sortBy passes the rejected code as the message.
     */
    public XloadIncorrectSortByCodeException(String message)
    {
        super(message);
    }
}
