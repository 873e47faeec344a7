/*
 * Pairs a view with a name and a messenger and fades it in or out with an alpha animation.
 * playTransition hooks a TransitionAnimationListener carrying this owner, the direction and the
 * tag. The test expects the end of a fade to clear runningAnimation and report to the game, and a
 * hide to leave the view invisible.
 */
package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A web view on screen and its show and hide transitions
 */
public final class AnimatedWebView
{
    public final View view;
    /**
     * The running transition, null when none plays.
     */
    public Animation runningAnimation;
    public final WebViewName name;
    public final UnityMessenger messenger;

    public AnimatedWebView(View view, String name)
    {
        this.view = view;
        this.name = new WebViewName(name);
        messenger = new UnityMessenger();
    }

    /**
     * Plays a show or a hide transition on the view; the game hears when it ends.
     */
    public final void playTransition(boolean show, String tag, long duration)
    {
        Animation animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setAnimationListener(new TransitionAnimationListener(this, show, tag));
        // The view is made visible first so that the fade from alpha 0 can be seen; a hide leaves
        // the view visible while it fades.
        if (show)
        {
            view.setVisibility(View.VISIBLE);
        }
        runningAnimation = animation;
        view.startAnimation(animation);
    }
}
