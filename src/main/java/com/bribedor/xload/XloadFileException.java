package com.bribedor.xload;

import javax.servlet.ServletException;

public class XloadFileException extends ServletException
{
    /**
     * Stays null unless setFile is called, and only package code can call it.
     */
    private XloadFile file = null;

    public XloadFileException()
    {
    }

    public XloadFileException(String message)
    {
        super(message);
    }

    final void setFile(XloadFile file)
    {
        this.file = file;
    }

    /**
     * Returns the file this exception relates to, or null if no file was set.
     */
    public XloadFile getFile()
    {
        return file;
    }
}
