package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Class N, a web view on screen and its show and hide transitions
 */
public final class N
{
    public final View e;
    /**
     * The running transition, null when none plays.
     */
    public Animation j;
    public final a2 p;
    public final c2 c_2;

    public N(View view_a, String name_a)
    {
        e = view_a;
        p = new a2(name_a);
        c_2 = new c2();
    }

    /**
     * Plays a show or a hide transition on the view; the game hears when it ends.
     */
    public final void a(boolean show_a, String tag_a, long duration_a)
    {
        Animation animation = show_a ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(duration_a);
        animation.setAnimationListener(new TransitionAnimationListener(this, show_a, tag_a));
        if (show_a)
        {
            e.setVisibility(View.VISIBLE);
        }
        j = animation;
        e.startAnimation(animation);
    }
}
