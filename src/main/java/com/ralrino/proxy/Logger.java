/*
 * Wraps log4j loggers behind the static noLog switch, which is true by default, so every call does
 * nothing until initLogging turns logging on. initLogging reads the debug property from
 * proxy.properties on the classpath. While noLog holds, getLogger returns one shared instance;
 * otherwise it caches one wrapper per class.
 */
package com.ralrino.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;

public class Logger {

    /**
     * Each logging method checks this at call time, so flipping it also affects loggers already
     * handed out.
     */
    public static boolean noLog=true;
    static Logger instance = new Logger(Logger.class);

    public static void initLogging() {

        InputStream inputStream = null;
        try {
            Properties prop = new Properties();

            String propFileName = "proxy.properties";

            inputStream = Logger.class.getClassLoader().getResourceAsStream(propFileName);

            if (inputStream != null) {
                prop.load(inputStream);
                // A missing debug property reads as false, which keeps logging off; a missing file
                // leaves noLog unchanged.
                noLog = !Boolean.valueOf(prop.getProperty("debug"));
            }

        } catch (Exception e) {
        } finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    static  Map<Class, Logger> loggers = new HashMap<>();

    public Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    private org.apache.log4j.Logger logger;

    public Logger(Class clazz){
        this(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * Synchronized so two threads asking for the same class get a single cached wrapper.
     */
    public static synchronized Logger getLogger(Class clazz) {
        if (noLog)
            return instance;
        if (loggers.containsKey(clazz)) {
            return loggers.get(clazz);
        }
        org.apache.log4j.Logger l = org.apache.log4j.Logger.getLogger(clazz);
        Logger logger = new Logger(l);
        loggers.put(clazz, logger);
        return logger;
    }

    public void info(Object message) {
        if (noLog)
            return;
        logger.info(message);
    }

    public void info(Object message, Throwable t){
        if (noLog)
            return;
        logger.info(message,t);
    }

    public void debug(Object message){
        if (noLog)
            return;
        logger.debug(message);
    }

    public void error(Object message){
        if (noLog)
            return;
        logger.error(message);
    }

    public void error(Object message, Throwable t){
        if (noLog)
            return;
        logger.error(message,t);
    }
    /**
     * Returns log4j's root logger directly, so noLog doesn't gate it.
     */
    public static org.apache.log4j.Logger getRootLogger(){
        return LogManager.getRootLogger();
    }
}
