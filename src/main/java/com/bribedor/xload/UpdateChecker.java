package com.bribedor.xload;

/**
 * A wildcard rule stored by targetAll and targetEverything: a directory key with a maximum size
 * in KB, or, with no key, a memory target of that maximum size.
 */
final class UpdateChecker
{
    private String key;
    private int version;

    UpdateChecker(String key, int version)
    {
        this.key = key;
        this.version = version;
    }

    UpdateChecker(int version)
    {
        this(null, version);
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

    int getVersion()
    {
        return version;
    }
}
