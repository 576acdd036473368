package com.bribedor.xload;

/**
 * One part of a multipart/form-data body, named by its form field. isFormField() answers true
 * for a text field (XloadMemoryFormItem) and false for a file part (DownloadTask).
 */
class NamedEntry
{
    private String name;

    NamedEntry(String name)
    {
        this.name = name;
    }

    NamedEntry()
    {
        name = null;
    }

    final String getName()
    {
        return name;
    }

    boolean isFormField()
    {
        return false;
    }
}
