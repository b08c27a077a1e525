/*
 * Tests VoiceWaveView's animation lifecycle in the main layout. The animator exists only while
 * streaming is on and the view is reported visible, and turning streaming off also clears the
 * level.
 */
package cn.lanvinor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import cn.lanvinor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoiceWaveViewTest {
    @Test
    public void animatesOnlyWhileStreamingAndShownInTheStudioLayout() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // The layout is inflated into a plain Activity, so no app sign-in or console logic runs.
        activity.setContentView(R.layout.activity_main);
        controller.start().resume().visible();
        VoiceWaveView wave = activity.findViewById(R.id.voice_wave);

        // The console starts hidden behind the login form, so streaming waits for it to show.
        wave.setStreaming(true);
        // The console is not visible yet, so turning streaming on does not start the animator.
        assertNull(wave.animator);
        // Android reports the console becoming visible through onVisibilityAggregated.
        activity.findViewById(R.id.console_view).setVisibility(View.VISIBLE);
        wave.onVisibilityAggregated(true);
        assertNotNull(wave.animator);

        // Losing aggregated visibility stops the animator even though streaming is still on.
        wave.onVisibilityAggregated(false);
        assertNull(wave.animator);

        wave.setLevel(80);
        wave.setStreaming(false);
        assertNull(wave.animator);
        // A level set while streaming is reset to 0 when streaming stops.
        assertEquals(0f, wave.level, 0f);
    }
}
