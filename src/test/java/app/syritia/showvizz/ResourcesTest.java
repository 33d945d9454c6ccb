/*
 * Checks, under Robolectric, that resources packaged with the app are found at run time by name
 * through Resources.getIdentifier. Each is read back with its expected value: the package name, a
 * string, a colour compared as a packed ARGB int, and an array that is empty.
 */
package app.syritia.showvizz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources aapt packages reach the app by name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void packagedResourcesAreReadByName() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        assertEquals("app.syritia.showvizz", pkg);
        assertEquals("/system/lib/", res.getString(res.getIdentifier("system_libs_prefix", "string", pkg)));
        assertEquals(0xFF1B2A41, res.getColor(res.getIdentifier("ic_launcher_background", "color", pkg), null));
        assertEquals(0, res.getStringArray(res.getIdentifier("qt_libs", "array", pkg)).length);
    }
}
