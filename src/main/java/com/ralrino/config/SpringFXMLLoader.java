/*
 * Loads an FXML view, optionally with a properties-file resource bundle, using the Spring context
 * as controller factory so that controllers are Spring beans. It then gives the loaded root node
 * to the controller and returns the controller. An IOException is logged and rethrown unchecked.
 */
package com.ralrino.config;

import com.ralrino.ui.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringFXMLLoader  {

    @Autowired
    private ApplicationContext context;

    private static final Logger LOGGER = Logger.getLogger(SpringFXMLLoader.class);

    public Controller load(URL url, URL resources) {
        try {
            FXMLLoader loader = new FXMLLoader(url);
            if (resources != null) {
                // Try-with-resources closes the stream once the bundle has read it.
                try (final InputStream inputStream = resources.openStream()) {
                    final ResourceBundle resourceBundle = new PropertyResourceBundle(inputStream);
                    loader.setResources(resourceBundle);
                }
            }
            // Each controller class named in the FXML is fetched through getBean(Class), so the
            // bean's scope decides whether it is shared.
            loader.setControllerFactory(context::getBean);
            if (loader.getClassLoader() == null) { // fall back to this class's loader when none is set
                loader.setClassLoader(getClass().getClassLoader());
            }
            Node view = loader.load();
            Controller controller = loader.getController();
            controller.setView(view);
            return controller;
        } catch (IOException e) {
            LOGGER.error("Can't load resource", e);
            throw new RuntimeException(e);
        }
    }
}
