/*
 * Shows a delete button in each non-empty Call row, and pressing it passes the row's current Call
 * to the DeleteListener. The button is built lazily once per cell and reused as the cell moves
 * between rows. Each setCall binds the button's disabled state to the new call's recording flag,
 * so the button cannot be pressed while that call records.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.DeleteListener;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

public class DeleteCell extends TableCell<Call, Boolean> {

	public static final String DELETE_CLASS = "delete";

	private DeleteListener listener;
	private LocaleMessageSource messageSource;
	private Call call;
	private Button button;

	public DeleteCell(DeleteListener listener, LocaleMessageSource messageSource) {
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
			button.getStyleClass().add(DELETE_CLASS);
			// The call is read when the button is pressed, not when the handler is created, so the
			// handler acts on whichever row the cell shows at that moment.
			button.setOnAction(event -> listener.delete(getCall()));
			button.setTooltip(new Tooltip(messageSource.getMessage("grid.delete")));
		}
		return button;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		if (call != null) {
			// bind replaces any binding from the previous row. A null call leaves the old binding
			// in place.
			getButton().disableProperty().bind(call.recordingProperty());
		}
		this.call = call;
	}

}
