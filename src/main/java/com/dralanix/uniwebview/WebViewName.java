/*
 * Holds a web view's name string and returns it unchanged from getName.
 */
package com.dralanix.uniwebview;

/**
 * Names a web view
 */
public final class WebViewName
{
    private final String name;

    public WebViewName(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }
}
