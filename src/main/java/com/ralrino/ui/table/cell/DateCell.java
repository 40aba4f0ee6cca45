/*
 * Renders the date column of a Call row as an HBox holding a date label and a status label, and
 * only one of the two is shown at a time. The date shows while the call is not recording, and the
 * status shows while it is. The date text is built from the day number, a month name looked up
 * through the message source, and the year and time. Seconds are dropped under the LIGHT theme.
 * The cell's own String item is never displayed; the row's Call supplies all the data. The status
 * label is created once per cell and follows the shared statusProperty.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.ui.Theme;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public class DateCell extends TableCell<Call, String> {

	public static final DateFormat DAY_FORMAT = new SimpleDateFormat("dd");
	/**
	 * The month is formatted in the default locale and then lowercased to form a message key. For
	 * example, if MMM yields Mar, the key looked up is date.mar.
	 */
	public static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMM", LocaleResolver.DEFAULT_LOCALE);
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy HH:mm:ss");
	public static final DateFormat DATE_FORMAT_LIGHT = new SimpleDateFormat("yyyy HH:mm");

	private LocaleMessageSource messageSource;
	private StringProperty statusProperty;
	private Call call;
	private HBox labels;
	private Label dateLabel;
	private Label statusLabel;
	private Theme theme;
	private ChangeListener<String> statusListener;
	
	
	public DateCell(LocaleMessageSource messageSource, StringProperty statusProperty, Theme theme) {
		this.messageSource = messageSource;
		this.statusProperty = statusProperty;
		this.theme = theme;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

			setCall(getTableRow().getItem());
			Date date = getCall().getDate();
			
			// A day of 05, month key date.mar and time 14:07:09 give "05/<text for date.mar>/yyyy
			// 14:07:09", or "05/<text for date.mar>/yyyy 14:07" when the theme is LIGHT.
			getDateLabel().setText(DAY_FORMAT.format(date) + "/" + messageSource.getMessage("date." + StringUtils.lowerCase(MONTH_FORMAT.format(date))) + "/" + (Theme.LIGHT.equals(theme) ? DATE_FORMAT_LIGHT.format(date) : DATE_FORMAT.format(date)));
			// Binding again on each update replaces the earlier binding, so a cell reused for
			// another row follows that row's recording flag.
			getDateLabel().visibleProperty().bind(getCall().recordingProperty().not());
			getDateLabel().managedProperty().bind(getCall().recordingProperty().not());
			
			// The status label mirrors the inverse of the date label, so exactly one of them is
			// visible and takes up layout space.
			getStatusLabel().visibleProperty().bind(getDateLabel().visibleProperty().not());
			getStatusLabel().managedProperty().bind(getDateLabel().managedProperty().not());

			// The same label nodes are re-added on every update, so the children are cleared
			// first; otherwise JavaFX would reject the duplicate children.
			getLabels().getChildren().clear();
			getLabels().getChildren().add(getDateLabel());
			getLabels().getChildren().add(getStatusLabel());
			getLabels().setAlignment(Pos.CENTER_LEFT);
			
			setGraphic(getLabels());
		} else {
			// Empty cells and cells without a row item show no graphic.
			setGraphic(null);
		}
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}
	
	public HBox getLabels() {
		if (labels == null) {
			labels = new HBox();
		}
		return labels;
	}
	
	public Label getDateLabel() {
		if (dateLabel == null) {
			dateLabel = new Label();
		}
		return dateLabel;
	}


	public Label getStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new Label();
			// Without a status property, the status label stays blank.
			if (statusProperty != null) {
				statusLabel.setText(statusProperty.getValue());
				// The listener is kept in a field because WeakChangeListener holds it only weakly;
				// without the field it could be collected and status updates would stop. The text
				// is set through runLater so it changes on the FX thread, whichever thread changed
				// the status.
				statusListener = (observable, oldValue, status) -> Platform.runLater(() -> statusLabel.setText(status));
				statusProperty.addListener(new WeakChangeListener<>(statusListener));
			}
		}
		return statusLabel;
	}

}
