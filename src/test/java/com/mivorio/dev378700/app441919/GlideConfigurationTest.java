/*
 * Checks that starting Glide applies the app's manifest-declared module, which must select
 * ARGB_8888 decoding.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleSetsDecodeFormatOfGlide() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat"); // package-level in Glide 3.8.0
        // setAccessible lets the test call the getter from outside Glide's package.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
