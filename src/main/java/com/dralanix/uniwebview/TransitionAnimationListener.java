/*
 * Reports the end of a show or hide animation on an AnimatedWebView: it clears the owner's running
 * animation, and for a hide transition also makes the view invisible, then sends the matching
 * finished event carrying the owner's name and the caller's tag.
 */
package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Class TransitionAnimationListener, for ui transition
 */
public final class TransitionAnimationListener implements Animation.AnimationListener
{
    public final AnimatedWebView owner;
    public final String tag;
    public final boolean show;

    public TransitionAnimationListener(AnimatedWebView owner, boolean show, String tag)
    {
        this.owner = owner;
        this.show = show;
        this.tag = tag;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        owner.runningAnimation = null;
        if (show)
        {
            owner.messenger.send(owner.name.getName(), WebViewEvent.ShowTransitionFinished, tag);
        }
        else
        {
            // Hiding waits until the animation ends so the view stays visible while the animation
            // plays.
            owner.view.setVisibility(View.INVISIBLE);

            owner.messenger.send(owner.name.getName(), WebViewEvent.HideTransitionFinished, tag);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
        //Empty
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        //Empty
    }
}
