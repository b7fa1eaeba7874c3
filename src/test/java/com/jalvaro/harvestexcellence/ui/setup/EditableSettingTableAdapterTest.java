/*
 * Checks EditableSettingTableAdapter.checkRange on JSON settings built from a type, a range string
 * written as low-high, and a value string. The cases show how bounds are read: a comma counts as a
 * decimal point, bounds may come in either order and may be negative, and the type matches Range
 * in any case.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditableSettingTableAdapterTest {

    /**
     * Builds the object checkRange receives, with type, range and value all as strings.
     */
    private static boolean inRange(String type, String range, String value) throws Exception {
        return EditableSettingTableAdapter.checkRange(new JSONObject().put("type", type).put("range", range).put("value", value));
    }

    @Test
    public void checkRangeReadsCommaDecimalsAndReversedBounds() throws Exception {
        // The lower bound 10,5 reads as 10.5, so 10,4 reads as 10.4 and falls below; 20 is inside,
        // 20.1 is not.
        assertTrue(inRange("Range", "10,5-20", "10.5"));
        assertTrue(inRange("Range", "10,5-20", "20"));
        assertFalse(inRange("Range", "10,5-20", "10,4"));
        assertFalse(inRange("Range", "10,5-20", "20.1"));
        assertTrue(inRange("range", "20-10", "15"));
        assertFalse(inRange("Range", "20-10", "9"));
    }

    @Test
    public void checkRangePassesAnEmptyRangeOrAnotherTypeAndFailsAnUnreadableValue() throws Exception {
        // Only an unreadable value fails: an empty range, another type, or a setting with no type
        // and range all pass.
        assertTrue(inRange("Range", "", "anything"));
        assertTrue(inRange("Combo", "1-2", "5"));
        assertTrue(EditableSettingTableAdapter.checkRange(new JSONObject().put("value", "5")));
        assertFalse(inRange("Range", "1-2", "one"));
    }

    @Test
    public void checkRangeReadsNegativeBoundsAndPassesARangeWithoutTwoReadableBounds() throws Exception {
        // A leading minus belongs to the first bound, so -10-20 spans -10 to 20; in -20--10 the
        // upper bound is -10 and -5 lies above it. A range without two numeric bounds passes any
        // value.
        assertTrue(inRange("Range", "-10-20", "-5"));
        assertFalse(inRange("Range", "-20--10", "-5"));
        assertTrue(inRange("Range", "100", "5"));
        assertTrue(inRange("Range", "low-high", "5"));
        assertTrue(inRange("Range", "1-high", "5"));
    }
}
