package com.bribedor.xload;

/**
 * A wildcard rule stored by targetAll and targetEverything: a directory key with a maximum size
 * in KB, or, with no key, a memory target of that maximum size.
 */
final class UpdateChecker
{
    private String key;
    private int maxSize;

    UpdateChecker(String key, int maxSize)
    {
        this.key = key;
        this.maxSize = maxSize;
    }

    UpdateChecker(int maxSize)
    {
        this(null, maxSize);
    }

    UpdateChecker()
    {
        this(null, 0);
    }

    boolean isNoKey()
    {
        return key == null;
    }

    String getKey()
    {
        return key;
    }

    int getMaxSize()
    {
        return maxSize;
    }
}
