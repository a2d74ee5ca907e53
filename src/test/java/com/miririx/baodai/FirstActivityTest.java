/*
 * Clicks FirstActivity's toSecond button and captures the intent it starts. It then runs
 * SecondActivity from that same intent and checks three things: SecondActivity finishes during
 * setup, it shows a toast, and its message ends up in FirstActivity's message view.
 */
package com.miririx.baodai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.miririx.baodai.activity.FirstActivity;
import com.miririx.baodai.activity.SecondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Test
    public void secondActivitysMessageIsShown() {
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        first.get().findViewById(R.id.toSecond).performClick();

        // getNextStartedActivity removes the recorded intent from the queue, so this one intent
        // both proves which screen was asked for and later starts it.
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        // FirstActivity is paused and stopped before SecondActivity is set up, the order Android
        // follows when one screen covers another.
        first.pause().stop();
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, started).setup().get();

        assertTrue(second.isFinishing());
        assertEquals("收到消息了", ShadowToast.getTextOfLatestToast());
        assertEquals("来自SecondActivity的消息", ((TextView) first.get().findViewById(R.id.message)).getText().toString());
        first.destroy();
    }
}
