/*
 * Game method names; a constant's name is the method that gets called.
 */
package com.dralanix.uniwebview;

/**
 * Events that the game hears from a web view
 */
public enum WebViewEvent
{
    ShowTransitionFinished,
    HideTransitionFinished
}
