/*
 * Shows a Call's length as text produced by the DurationConverter. A per-cell string property
 * holds that text and a lazily created label is bound to it. Each update writes the new text into
 * the property, and the bound label follows without the node being replaced.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.dao.Call;
import com.ralrino.ui.converters.DurationConverter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

public class DurationCell extends TableCell<Call, Number> {

	private DurationConverter converter;
	private StringProperty durationProperty;
	private Label label;
	
	public DurationCell(DurationConverter converter) {
		this.converter = converter;
	}
	
	@Override
	protected void updateItem(Number length, boolean empty) {
		super.updateItem(length, empty);
		// The row's item only decides whether anything is shown; the displayed text comes from the
		// cell's own Number value.
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

			durationProperty().setValue(converter.toString(length));
			getLabel().textProperty().bind(durationProperty());
			setGraphic(getLabel());
		} else {
			setGraphic(null);
		}
	}
	
	public StringProperty durationProperty() {
		if (durationProperty == null) {
			durationProperty = new SimpleStringProperty();
		}
		return durationProperty;
	}
	
	public Label getLabel() {
		if (label == null) {
			label = new Label();
		}
		return label;
	}

}
