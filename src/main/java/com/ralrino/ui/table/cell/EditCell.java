/*
 * Shows an edit button per Call row that passes the current call to EditListener.edit, disabled
 * while that call records. The button carries an extra "edited" style class while the call's
 * edited flag is true. setCall moves one shared change listener from the previous call to the new
 * one, so only the displayed call restyles the button. Every style change is posted to the FX
 * thread.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.EditListener;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

public class EditCell extends TableCell<Call, Boolean> {

	public static final String EDIT_CLASS = "edit";
	public static final String EDITED_CLASS = "edited";

	private EditListener listener;
	private LocaleMessageSource messageSource;
	private Call call;
	private Button button;
	private ChangeListener<Boolean> editedListener;

	public EditCell(EditListener listener, LocaleMessageSource messageSource) {
		this.listener = listener;
		this.messageSource = messageSource;
	}

	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

			setCall(getTableRow().getItem());
			
			setGraphic(getButton());
			
		} else {
			setGraphic(null);
		}
	}

	private Button getButton() {
		if (button == null) {
			button = new Button();
			button.getStyleClass().add(EDIT_CLASS);
			button.setOnAction(event -> listener.edit(getCall()));
			button.setTooltip(new Tooltip(messageSource.getMessage("grid.edit")));
		}
		return button;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		// The old call is detached first; otherwise edits to a row this cell no longer shows would
		// still restyle its button.
		if (this.call != null) {
			this.call.editedProperty().removeListener(getEditedListener());
		}
		if (call != null) {
			getButton().disableProperty().bind(call.recordingProperty());
			call.editedProperty().addListener(getEditedListener());
			// The listener fires only on later changes, so the current flag is applied here
			// straight away.
			updateButton(call.isEdited());
		}
		this.call = call;
	}
	
	private void updateButton(boolean isEdited) {
		Platform.runLater(() -> {
			// Removing before adding keeps the class at most once. Two updates with true still
			// leave a single "edited" entry, and false leaves none.
			getButton().getStyleClass().remove(EDITED_CLASS);
			if (isEdited) {
				getButton().getStyleClass().add(EDITED_CLASS);
			}
		});
	}

	/**
	 * A single lambda instance is cached so that removeListener receives the same object that
	 * addListener registered.
	 */
	public ChangeListener<Boolean> getEditedListener() {
		if (editedListener == null) {
			editedListener = (observable, oldValue, isEdited) -> {
				updateButton(isEdited);
			};
		}
		return editedListener;
	}

}
