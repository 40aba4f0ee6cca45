package com.ralrino.config.condition;

import com.ralrino.SystemOS;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Every OS that is not Windows takes the Mac branch, as AppConfig.settingSource does.
 */
public class MacCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !SystemOS.isWindows();
    }
}
