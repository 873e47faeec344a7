package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Class TransitionAnimationListener, for ui transition
 */
public final class TransitionAnimationListener implements Animation.AnimationListener
{
    /**
     * Owner, tag and direction are fixed at construction, so one listener reports one transition.
     */
    public final N owner;
    public final String tag;
    public final boolean show;

    public TransitionAnimationListener(N owner_a, boolean show_a, String tag_a)
    {
        owner = owner_a;
        show = show_a;
        tag = tag_a;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // Cleared first on both paths, before the finished event is sent.
        owner.j = null;
        if (show)
        {
            owner.c_2.a(owner.p.getName(), d2.ShowTransitionFinished, tag);
        }
        else
        {
            // Hidden only once the hide animation ends, so the view stays on screen while it
            // plays.
            owner.e.setVisibility(View.INVISIBLE);

            owner.c_2.a(owner.p.getName(), d2.HideTransitionFinished, tag);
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
