package app.res;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the code takes from its layouts inside a catch-all or without a check, so that the jobs' tests would not see it
 * go wrong: the layouts themselves are inflated and their views found by those tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutTablesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void senderLayersTakeLandscapeMarginsAndTheBufferBarShowsProgress() {
        // SenderActivity.adjustLayoutMargins casts both layers' params in a catch-all (margins only in landscape).
        View main = LayoutInflater.from(context).inflate(LayoutIds.main, null);
        assertTrue(main.findViewById(ViewIds.frontlayer).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(main.findViewById(ViewIds.backlayer).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // SeekBarDialog's bar takes any drawable; only a layered one shows the progress apart from the track.
        assertTrue(context.getResources().getDrawable(DrawableIds.seekBarProgress) instanceof LayerDrawable);
    }
}
