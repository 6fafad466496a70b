/*
 * Reads colours by index, with defaults for 1 and 7 and none for 12, and stores them either as
 * steps or as a raw string.
 */
package com.quarovel.karasawa.entity;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorDataManagerTest {

    @Test
    public void defaultsThenStoredStepsOrStrings() {
        assertEquals("#ff3f51b5", ColorDataManager.getColorData(app(), 1));
        assertEquals("#fffafafa", ColorDataManager.getColorData(app(), 7));
        assertNull(ColorDataManager.getColorData(app(), 12));
        // Steps 51, 10 and 0 give ff, 32 and 00, consistent with 5 per step, and the stored form
        // has no alpha.
        ColorDataManager.putColorData(app(), 7, 51, 10, 0);
        assertEquals("#ff3200", ColorDataManager.getColorData(app(), 7));
        ColorDataManager.putColorData(app(), 12, "#123456");
        assertEquals("#123456", ColorDataManager.getColorData(app(), 12));
    }
}
