/*
 * Sets out what a window controller offers: a map of panels to tab buttons with index and
 * current-panel switching, access to its view, stage and window, and positioning. It also covers
 * showing other controllers as dialogs and callbacks run when the view or a dialog is shown.
 */
package com.ralrino.ui;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

public interface Controller {

    Map<Node, Button> getPanels();

    void setPanels(Map<Node, javafx.scene.control.Button> panels);

    int getPanelIndex();

    void setPanelIndex(int panelIndex);

    void setTabs(List<Button> tabs);

    Node getCurrentPanel();

    void setCurrentPanel(Node node);

    void setCurrentPanel(String id);

    Node getView();

    void close();

    void setView(Node view);

    Window getWindow();

    Stage getStage();

    void setPosition(Window window);

    Controller showDialog(Controller dialogController);

    /**
     * The overload for `DialogController` returns that type, so callers can keep configuring the
     * message dialog.
     */
    DialogController showDialog(DialogController dialogController);

    void onShow();

    void onDialogShow();

    boolean isInitialized();
}
