/*
 * Robolectric test of a show and then a hide on a FrameLayout standing in for the web view, 300 ms
 * each. It advances the main looper 500 ms, past the end of each fade, and checks visibility,
 * runningAnimation and the messages the game received. gameLog is expected to hold entries of the
 * form name.method(tag), in order.
 */
package com.dralanix.uniwebview;

import static com.welrivex.speech.Host.gameLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitionAnimationListenerTest {

    @Test
    public void transitionEndsTellTheGameAndHideTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View webView = new FrameLayout(activity);
        activity.setContentView(webView);
        AnimatedWebView owner = new AnimatedWebView(webView, "WebView1");

        // Invisible to start with, so that the show is what makes the view visible.
        webView.setVisibility(View.INVISIBLE);
        owner.playTransition(true, "in", 300);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNotNull(owner.runningAnimation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(owner.runningAnimation);
        assertEquals(List.of("WebView1.ShowTransitionFinished(in)"), gameLog());

        owner.playTransition(false, "out", 300);
        // Before the fade ends, a hide leaves the view visible.
        assertEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(owner.runningAnimation);
        // The view is expected to be invisible only after the hide's fade has finished.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(List.of("WebView1.ShowTransitionFinished(in)", "WebView1.HideTransitionFinished(out)"), gameLog());
    }
}
