/*
 * Base for popups anchored to a button in a call library view. It stores the selected call or
 * calls, the anchor button's bounds, the popup window and a listener told about actions.
 * setPosition first lets the subclass choose which buttons are visible, then lets it size the
 * window. It then places the given window left of the button's horizontal center, level with the
 * button's top. show displays the popup over a parent window and then runs the afterShow hook.
 */
package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.ui.listener.PopupActionNotificationListener;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

public abstract class AbstractLibraryPopupController extends AbstractController implements Initializable {
    public static final int BUTTON_WIDTH = 30;
    public static final int BUTTON_PADDING = 5;
    public static final int BUTTON_EDGE_PADDING = 25;

    @FXML
    private Pane rootPane;
    @FXML
    private HBox upperCorner;
    @FXML
    private HBox buttonsPanel;

    private PopupWindow popupStage;
    private Call call;
    private List<Call> calls;
    protected Bounds buttonPosition;
    private PopupActionNotificationListener notifyListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Does nothing when no listener is set.
     */
    protected void fireNotifyListener() {
        if (getNotifyListener() != null) {
            getNotifyListener().popupActionNotify();
        }
    }

    /**
     * Subclasses size the popup here and return its width in pixels.
     */
    protected abstract int setWindowWidth();

    /**
     * Subclasses set up the popup's buttons here and return how many are visible; setPosition uses
     * the count for spacing.
     */
    protected abstract int setButtonsVisible();

    /**
     * buttonPosition must be set first. The visible count is taken before the width, and width/2
     * is integer division. Example: minX 500, button width 30, popup width 300 and 8 visible
     * buttons give 515 - (150 + 25 + 5 * 15 + 13) = 252.
     */
    @Override
    public void setPosition(Window parent) {
        int visibleCount = setButtonsVisible();
        int width = setWindowWidth();
        parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2 - (width / 2 + (BUTTON_EDGE_PADDING + BUTTON_PADDING * (2 * visibleCount - 1)) + 13));
        parent.setY(buttonPosition.getMinY());
    }

    public PopupWindow getPopupStage() {
        return popupStage;
    }

    public void setPopupStage(PopupWindow popupStage) {
        this.popupStage = popupStage;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;
    }

    public Bounds getButtonPosition() {
        return buttonPosition;
    }

    public void setButtonPosition(Bounds buttonPosition) {
        this.buttonPosition = buttonPosition;
    }

    public HBox getButtonsPanel() {
        return buttonsPanel;
    }

    public void setButtonsPanel(HBox buttonsPanel) {
        this.buttonsPanel = buttonsPanel;
    }

    public PopupActionNotificationListener getNotifyListener() {
        return notifyListener;
    }

    public void setNotifyListener(PopupActionNotificationListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    protected void afterShow() {
    }

    /**
     * The popup stage must be set before showing, and afterShow runs only after show returns.
     */
    protected void show(Window parent) {
        getPopupStage().show(parent);
        afterShow();
    }
}
