package com.dralanix.uniwebview;

import com.unity3d.player.UnityPlayer;

/**
 * Class c2, sends web view events to the game
 */
public final class c2
{
    /**
     * The web view's name is the game object, the event's name the method, the tag the message.
     */
    public final void a(String name_a, d2 event_a, String tag_a)
    {
        UnityPlayer.UnitySendMessage(name_a, event_a.name(), tag_a);
    }
}
