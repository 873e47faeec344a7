package com.dralanix.uniwebview;

/**
 * Class a2, names a web view
 */
public final class a2
{
    private final String name;

    public a2(String name_a)
    {
        name = name_a;
    }

    public final String getName()
    {
        return name;
    }
}
