/*
 * Gives each storage test its own home folder and a small context of the settings and call beans
 * that opens its database there. JUnit runs pointHomeAtTemporaryFolder before each test and
 * restoreHome after, so start must be called inside a test body, once user.home already names the
 * temporary folder.
 */
package com.ralrino.service;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.ralrino.config.AppConfig;
import com.ralrino.config.BeanMock;
import com.ralrino.dao.CallDaoImpl;
import com.ralrino.dao.CallSettingDaoImpl;
import com.ralrino.dao.ConnectionFactory;
import com.ralrino.dao.SettingDaoImpl;
import com.ralrino.service.account.LicenseService;
import com.ralrino.ui.ThemeResolver;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Starts the settings and library beans with user.home in a temporary folder, on the settings database that
 * AppConfig.settingSource opens there, until the whole AppConfig context can start. The licence (never pro) and
 * the theme are not reached by these jobs.
 */
abstract class StorageTest {

    /**
     * JUnit injects a fresh temporary folder for each test and removes it afterwards, so no
     * database outlives its test.
     */
    @TempDir
    Path home;

    /**
     * Captured when JUnit creates the test instance, before the home is switched, so restoreHome
     * puts back the real value.
     */
    private final String realHome = System.getProperty("user.home");

    @BeforeEach
    void pointHomeAtTemporaryFolder() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /**
     * Each call builds a new context; calling it twice in one test reopens the same database under
     * the temporary home.
     */
    static AnnotationConfigApplicationContext start() {
        return new AnnotationConfigApplicationContext(Beans.class);
    }

    @BeanMock
    @Configuration
    @Import({SettingDaoImpl.class, CallSettingDaoImpl.class, CallDaoImpl.class, ConnectionFactory.class,
            SettingServiceImpl.class, CallServiceImpl.class})
    static class Beans {

        @Bean
        JdbcConnectionSource settingSource() throws SQLException, IOException {
            // The connection source is the one AppConfig builds, so the database is placed under
            // user.home as in the program.
            return new AppConfig().settingSource();
        }

        // A single scheduler thread, shut down when the context closes so it does not outlive the
        // test.
        @Bean(destroyMethod = "shutdown")
        ScheduledExecutorService taskExecutor() {
            return Executors.newScheduledThreadPool(1);
        }

        @Bean
        LicenseService licenseService() {
            return unreached(LicenseService.class);
        }

        @Bean
        ThemeResolver themeResolver() {
            return unreached(ThemeResolver.class);
        }

        // Each proxy call returns a fresh SimpleBooleanProperty set to false for methods typed
        // BooleanProperty and null for all others, so any such property reads as off.
        private static <T> T unreached(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                    (proxy, method, args) -> method.getReturnType() == BooleanProperty.class ? new SimpleBooleanProperty(false) : null));
        }
    }
}
