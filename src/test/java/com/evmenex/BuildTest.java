package com.evmenex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void appResourcesComeFromTheAaptPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.evmenex.airplayer2", context.getPackageName());
        assertEquals("AirPlayer", context.getString(com.evmenex.airplayer2.R.string.app_name));
    }
}
