/*
 * Puts both dialog buttons' labels in upper case and passes clicks on exit and sign-out to
 * handlers the caller registers; close only closes the dialog.
 */
package com.ralrino.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import org.springframework.stereotype.Component;

@Component
public class LogoutDialogController extends AbstractController implements Initializable{
    @FXML private Button logoutButtonExit;
    @FXML private Button logoutButtonSignOut;

    private EventHandler<ActionEvent> exitListener;
    private EventHandler<ActionEvent> logoutListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        toUpperCase(logoutButtonExit);
        toUpperCase(logoutButtonSignOut);
    }

    public void handleCloseButtonAction(){
        close();
    }

    public void handleLogoutTabButtonAction(){
        // Does nothing until a listener has been set, and the listener always receives a null
        // event.
        if(logoutListener != null){
            logoutListener.handle(null);
        }
    }

    public void handleExitTabButtonAction(){
        if(exitListener != null){
            exitListener.handle(null);
        }
    }

    public void setExitListener(EventHandler<ActionEvent> exitListener) {
        // Replaces any earlier handler, so only the most recent listener is called.
        this.exitListener = exitListener;
    }

    public void setLogoutListener(EventHandler<ActionEvent> logoutListener) {
        this.logoutListener = logoutListener;
    }
}
