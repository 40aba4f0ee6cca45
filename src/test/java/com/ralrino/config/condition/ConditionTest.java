/*
 * Checks that, on a machine that is not Windows, a fresh Spring context given WinStartUpHelper
 * holds no StartUpHelper bean, so its condition leaves it out.
 */
package com.ralrino.config.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralrino.SystemOS;
import com.ralrino.tools.startup.StartUpHelper;
import com.ralrino.tools.startup.WinStartUpHelper;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConditionTest {

    @Test
    void windowsOnlyBeansAreLeftOutOffWindows() {
        // Precondition: the exclusion is only shown when the test runs off Windows.
        assertFalse(SystemOS.isWindows());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WinStartUpHelper.class)) {
            assertEquals(0, context.getBeanNamesForType(StartUpHelper.class).length);
        }
    }
}
