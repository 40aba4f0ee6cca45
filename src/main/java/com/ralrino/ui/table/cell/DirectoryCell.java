/*
 * Shows one button per non-empty Call row that passes the row's current Call to
 * DirectoryListener.open. The button is created lazily, reused across rows, and rebound in setCall
 * so it is disabled while the displayed call is recording.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.DirectoryListener;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

public class DirectoryCell extends TableCell<Call, Boolean> {

	public static final String DIRECTORY_CLASS = "directory";

	private DirectoryListener listener;
	private LocaleMessageSource messageSource;
	private Call call;
	private Button button;

	public DirectoryCell(DirectoryListener listener, LocaleMessageSource messageSource) {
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
			button.getStyleClass().add(DIRECTORY_CLASS);
			// getCall() is evaluated when the button is pressed, so the handler always targets the
			// call the cell currently shows.
			button.setOnAction(event -> listener.open(getCall()));
			button.setTooltip(new Tooltip(messageSource.getMessage("grid.directory")));
		}
		return button;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		if (call != null) {
			// Binding the disabled state again replaces the previous row's binding; a null call
			// keeps whatever binding was already set.
			getButton().disableProperty().bind(call.recordingProperty());
		}
		this.call = call;
	}

}
