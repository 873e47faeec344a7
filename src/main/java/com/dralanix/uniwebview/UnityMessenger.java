/*
 * Forwards web view events to the game by calling UnityPlayer.UnitySendMessage.
 */
package com.dralanix.uniwebview;

import com.unity3d.player.UnityPlayer;

/**
 * Sends web view events to the game
 */
public final class UnityMessenger
{
    /**
     * The web view's name is the game object, the event's name the method, the tag the message.
     */
    public final void send(String webViewName, WebViewEvent event, String tag)
    {
        // event.name() is the constant's own name, for example ShowTransitionFinished, so renaming
        // a constant changes which game method is called.
        UnityPlayer.UnitySendMessage(webViewName, event.name(), tag);
    }
}
