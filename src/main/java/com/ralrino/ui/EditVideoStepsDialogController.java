/*
 * Runs the steps dialog: the close button's text is upper-cased on load, and closing stores the
 * confirm checkbox under "steps-confirm". EditVideoController reads that setting to decide whether
 * to show the dialog again.
 */
package com.ralrino.ui;

import com.ralrino.service.SettingService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditVideoStepsDialogController extends AbstractController implements Initializable {
    public static final String CONFIRM = "steps-confirm";
    @FXML
    private Button closeButton;

    @FXML
    private CheckBox confirmBox;

    @Autowired
    private SettingService settingService;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        toUpperCase(closeButton);
    }

    /**
     * The setting is saved before the window closes, whether or not the box is ticked.
     */
    public void handleCloseButtonAction(){
        settingService.setSetting(CONFIRM, confirmBox.isSelected());
        close();
    }
}
