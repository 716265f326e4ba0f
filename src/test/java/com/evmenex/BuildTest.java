package com.evmenex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Until SenderApplication compiles (README: left out), a plain Application hosts the resources.
@Config(application = android.app.Application.class)
public class BuildTest {
    @Test
    public void appResourcesComeFromTheAaptPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.evmenex.airplayer2", context.getPackageName());
        assertEquals("AirPlayer", context.getString(com.evmenex.airplayer2.R.string.app_name));
    }
}
