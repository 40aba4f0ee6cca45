/*
 * Runs a leaner variant of the upgrade dialog as a Spring component: initialize only makes the
 * header bar drag the window and upper-cases the upgrade button, leaving the title label
 * untouched. The upgrade handler opens the desktop browser at the pay URL from licenseService, and
 * an I/O failure is logged and sent to the status service.
 */
package com.ralrino.ui;

import com.ralrino.service.StatusService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpgradeDialogEditCallController extends AbstractController implements Initializable {

    @FXML
    private VBox dialogPanel;

    @FXML
    private ToolBar headerBar;

    @FXML
    private Label titleLabel;

    @FXML
    private Label listTitleLabel;

    @FXML
    private Button upgradeButton;

    @Autowired
    private StatusService statusService;

    @Value("${app.name}")
    private String appName;

    private final static Logger LOGGER = Logger.getLogger(StageFactory.class);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        toUpperCase(upgradeButton);
    }

    public void handleCloseButtonAction() {
        close();
    }

    public void handleUpgradeButtonAction() {
        try {
            // The dialog stays open after the browser launches; only the close handler dismisses
            // it. An IllegalArgumentException from URI.create is not caught here.
            Desktop.getDesktop().browse(URI.create(licenseService.getUpgradePayUrl()));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(),e);
            statusService.appendError(e.getMessage());
        }
    }
}
