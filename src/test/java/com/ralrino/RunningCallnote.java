package com.ralrino;

import com.ralrino.config.LocaleMessageSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Starts Callnote once for all the tests of a JVM, as the README's start with the server stand-in does
 * (CallnoteApplication.main), with its home in a temporary folder, and waits for the licence window. Tests reach the
 * program's beans and its JavaFX thread through here.
 */
public final class RunningCallnote {

    private static AutowireCapableBeanFactory beanFactory;
    private static Stage licenceStage;

    private RunningCallnote() {
    }

    /**
     * Synchronized and guarded by beanFactory, so the program starts only once per JVM, however
     * many tests call in at the same time.
     */
    public static synchronized AutowireCapableBeanFactory start() throws Exception {
        if (beanFactory == null) {
            ServerStandIn.start();
            // Set before main runs, so the program keeps its files in a fresh folder.
            System.setProperty("user.home", Files.createTempDirectory("callnote-home").toString());
            Thread main = new Thread(() -> CallnoteApplication.main(new String[0]), "callnote-main");
            // Daemon, so the program's thread never keeps the test JVM alive.
            main.setDaemon(true);
            main.start();
            // The program's private static factory, read by reflection. It stays null until the
            // program has made it.
            Field field = CallnoteApplication.class.getDeclaredField("beanFactory");
            field.setAccessible(true);
            long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
            AutowireCapableBeanFactory factory = null;
            // Polls every 200 ms for up to two minutes.
            while (licenceStage == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                factory = (AutowireCapableBeanFactory) field.get(null);
                if (factory != null) {
                    licenceStage = runOnFx(shownLicenceWindow(factory));
                }
            }
            if (licenceStage == null) {
                throw new IllegalStateException("Callnote did not show its licence window");
            }
            // Keeps the JavaFX thread alive after the program's windows close, because every onFx
            // call needs it.
            Platform.setImplicitExit(false);
            // Set last, so a failed start leaves it null and the next call tries again.
            beanFactory = factory;
        }
        return beanFactory;
    }

    private static Callable<Stage> shownLicenceWindow(AutowireCapableBeanFactory factory) {
        return () -> {
            Stage stage = factory.getBean(CallnoteApplicationContext.class).getStage();
            boolean shown = stage != null && stage.isShowing() && stage.getScene() != null
                    && "startPagePanel".equals(stage.getScene().getRoot().getId());
            return shown ? stage : null;
        };
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return start().getBean(type);
    }

    /** The program's texts (the bean its classes get as "messageSource"). */
    public static LocaleMessageSource messages() throws Exception {
        return start().getBean("messageSource", LocaleMessageSource.class);
    }

    /** The window the start showed once the licence check was done. */
    public static Stage licenceStage() throws Exception {
        start();
        return licenceStage;
    }

    public static <T> T onFx(Callable<T> action) throws Exception {
        start();
        return runOnFx(action);
    }

    /**
     * start uses this itself, because going through onFx would call start again.
     */
    private static <T> T runOnFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                // Throwable, so errors also reach the caller instead of leaving it waiting.
                result.completeExceptionally(e);
            }
        });
        // Throws TimeoutException if the JavaFX thread has not run the action within 30 seconds.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the check, run on the JavaFX thread, holds. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        // The check runs at least once, then every 100 ms for 30 seconds.
        while (!onFx(check)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }
}
