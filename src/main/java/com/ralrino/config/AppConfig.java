/*
 * Configures the Spring context: it loads a properties file, scans com.ralrino while excluding
 * classes annotated with BeanMock, and defines the settings database, message source, window
 * finder and scheduler pool. The settings bean builds an SQLite connection under the per-user
 * application data folder, first copying an older database file when the new one is absent.
 * Scheduling is routed to the 100-thread pool, onto which configureTasks puts the window finder
 * and every detector from the resolver as trigger tasks. The window finder bean exists in two
 * platform variants under one name, and the conditions decide which one is registered.
 */
package com.ralrino.config;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.ralrino.SystemOS;
import com.ralrino.config.condition.MacCondition;
import com.ralrino.config.condition.WindowsCondition;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.record.window.MacWindowFinder;
import com.ralrino.record.window.WinWindowFinder;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.record.window.WindowFinderTrigger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@PropertySource("/com/ralrino/config/config.properties")
@ComponentScan(value = "com.ralrino", excludeFilters = @ComponentScan.Filter(BeanMock.class))
public class AppConfig implements SchedulingConfigurer {

    @Autowired
    private ApplicationContext context;

    /**
     * Declared static because a placeholder configurer is a bean factory post-processor; it must
     * exist before other beans are created so that property placeholders in them get resolved.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public JdbcConnectionSource settingSource() throws SQLException, IOException {
        // On Windows the base comes from the AppData environment variable; otherwise it is
        // Library/Application Support under the user's home.
        final String appData = SystemOS.isWindows() ?
                System.getenv("AppData") :
                System.getProperty("user.home") + "/Library/Application Support";

        final File oldSettingFile = FileUtils.getFile(appData, "TideSDK", "Callnote", "callnote.db");
        final File newSettingFile = FileUtils.getFile(appData, "Callnote", "callnote.db");
        // Migration happens only while the new file is missing, so an existing new database is
        // never overwritten. For example, the old AppData/TideSDK/Callnote/callnote.db is copied
        // to AppData/Callnote/callnote.db, after creating that parent folder.
        if (!newSettingFile.exists()) {
            newSettingFile.getParentFile().mkdirs();
            if (oldSettingFile.exists()) {
                FileUtils.copyFile(oldSettingFile, newSettingFile);
            }
        }

        return new JdbcConnectionSource("jdbc:sqlite:" + newSettingFile.getCanonicalPath());
    }

    @Bean
    public MessageSource messageSource() {
        LocaleMessageSource source = new LocaleMessageSource();
        source.setBasename(LocaleMessageSource.BASE_NAME);
        // The instance is made with new here, so this call injects its @Autowired locale resolver,
        // which init and every lookup depend on.
        context.getAutowireCapableBeanFactory().autowireBean(source);
        return source;
    }

    /**
     * Both finder methods use the bean name windowFinder, which is the name configureTasks looks
     * it up by.
     */
    @Bean(name = "windowFinder")
    @Conditional(WindowsCondition.class)
    public WindowFinder winWindowFinder() {
        return new WinWindowFinder();
    }

    @Bean(name = "windowFinder")
    @Conditional(MacCondition.class)
    public WindowFinder macWindowFinder() {
        return new MacWindowFinder();
    }

    /**
     * Spring calls shutdown on this pool when the context closes, which stops the scheduled tasks.
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService taskExecutor() {
        return Executors.newScheduledThreadPool(100, new ThrowableThreadFactory());
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        final BeanFactory beanFactory = context.getAutowireCapableBeanFactory();
        // Inside a @Configuration class, Spring intercepts this call and returns the existing
        // singleton pool rather than building a second one.
        taskRegistrar.setScheduler(taskExecutor());
        taskRegistrar.addTriggerTask(beanFactory.getBean("windowFinder", WindowFinder.class), new WindowFinderTrigger());

        final CallDetectorResolver callDetectorResolver = beanFactory.getBean("callDetectorResolver", CallDetectorResolver.class);
        for (CallDetector detector : callDetectorResolver.getDetectors()) {
            // Each detector gets its own new trigger instance, just as the window finder does.
            taskRegistrar.addTriggerTask(detector, new WindowFinderTrigger());
        }
    }
}
