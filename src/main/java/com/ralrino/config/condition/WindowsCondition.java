/*
 * Matches only when SystemOS reports Windows; MacCondition matches the exact negation, so each OS
 * gets exactly one branch.
 */
package com.ralrino.config.condition;

import com.ralrino.SystemOS;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class WindowsCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return SystemOS.isWindows();
    }
}
