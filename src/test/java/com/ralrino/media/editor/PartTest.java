/*
 * Checks Part, whose bounds are microseconds. Its length is end minus begin, and containment of a
 * part or a time includes both bounds. Its empty property follows a zero length as the bounds
 * change.
 */
package com.ralrino.media.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartTest {

    @Test
    void containsWholePartsAndItsBoundsAndIsEmptyWhileItHasNoLength() {
        Part part = new Part(1_000_000, 3_000_000);

        assertEquals(2_000_000, part.getLength());
        assertTrue(part.contains(new Part(1_000_000, 3_000_000)));
        assertTrue(part.contains(new Part(1_500_000, 2_000_000)));
        assertFalse(part.contains(new Part(500_000, 2_000_000)));
        assertFalse(part.contains(new Part(2_000_000, 3_500_000)));
        assertTrue(part.contains(1_000_000));
        // contains(long) is inclusive at the end: 3,000,000 is inside, 3,000,001 is not.
        assertTrue(part.contains(3_000_000));
        assertFalse(part.contains(3_000_001));

        assertFalse(part.emptyProperty().get());
        // Setting the end equal to the begin flips emptyProperty, so the property tracks later
        // changes to the bounds.
        part.setEnd(part.getBegin());
        assertTrue(part.emptyProperty().get());
        assertTrue(new Part().isEmpty());
    }
}
