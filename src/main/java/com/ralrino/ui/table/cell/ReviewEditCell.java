/*
 * Shows a review button in the library table's cell. updateItem takes the call from the cell's row
 * rather than from the Boolean item and shows one lazily built button. That button's action passes
 * its screen bounds and the current call to the review listener, and it stays disabled while the
 * call is recording, through a binding.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.ReviewLightListener;

import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/**
 * The library's review column: a button that opens the review popup (video, audio, chat, snapshots) of its call.
 */
public class ReviewEditCell extends TableCell<Call, Boolean> {

    public static final String REVIEW_CLASS = "review";

    private ReviewLightListener listener;
    private LocaleMessageSource messageSource;
    private Call call;
    private Button button;

    public ReviewEditCell(ReviewLightListener listener, LocaleMessageSource messageSource) {
        this.listener = listener;
        this.messageSource = messageSource;
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // The row or its item can be null while cells are reused or laid out; the graphic is
        // cleared then so a stale button is not shown.
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            setCall(getTableRow().getItem());
            setGraphic(getButton());
        } else {
            setGraphic(null);
        }
    }

    /**
     * Built once per cell and reused; the action reads getCall() at click time, so it follows
     * whichever row the cell shows now.
     */
    private Button getButton() {
        if (button == null) {
            button = new Button();
            button.getStyleClass().add(REVIEW_CLASS);
            button.setOnAction(event -> {
                Bounds boundsInScreen = button.localToScreen(button.getBoundsInLocal());
                listener.review(boundsInScreen, getCall());
            });
            button.setTooltip(new Tooltip(messageSource.getMessage("grid.review")));
        }
        return button;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        if (call != null) {
            // bind replaces any earlier binding of the disable property, so a reused cell follows
            // the new call's recording state; with a null call the existing binding is kept.
            getButton().disableProperty().bind(call.recordingProperty());
        }
        this.call = call;
    }
}
