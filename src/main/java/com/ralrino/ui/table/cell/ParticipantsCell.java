/*
 * Shows a Call's participants as a comma-separated list of short names, with the full entries in a
 * wrapping tooltip. When the list is null or empty, it shows a gray "not available" message
 * instead. setCall moves a single change listener from the previous call to the new one, so the
 * label follows only the displayed call, and every text change runs on the FX thread. The label
 * also gets a style class named after the call's type, lowercased, once all ConversationType
 * classes have been removed.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

public class ParticipantsCell extends TableCell<Call, String> {

	private LocaleMessageSource messageSource;
	private DoubleBinding tipMaxWidth;
	private Label label;
	private Tooltip tooltip;
	private Call call;
	private ChangeListener<ObservableList<String>> participantsListener;

	public ParticipantsCell(LocaleMessageSource messageSource, DoubleBinding tipMaxWidth) {
		this.messageSource = messageSource;
		this.tipMaxWidth = tipMaxWidth;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

			setCall(getTableRow().getItem());
			setGraphic(getLabel());

		} else {
			setGraphic(null);
		}
	}

	private void updateParticipants(ObservableList<String> participants) {
		
		Platform.runLater(() -> {
			// A null list and an empty list take the same "not available" branch.
			if (participants != null && !participants.isEmpty()) {
				getLabel().setText(getParticipants(participants));
				getLabelTooltip().setText(StringUtils.join(participants, ", "));
				getLabel().setTooltip(getLabelTooltip());
				// Clearing the inline style removes the gray colour that an earlier empty state
				// may have set on this reused label.
				getLabel().setStyle(null);
			} else {
				getLabel().setText(messageSource.getMessage("grid.participants.not.available"));
				getLabel().setStyle("-fx-text-fill: gray");
				// The tooltip is removed so that names from an earlier state do not stay on the
				// label.
				getLabel().setTooltip(null);
			}
		});
	}

	public static String getParticipants(List<String> participants) {
		// For the entries "x (alpha)" and "beta" the result is "alpha, beta".
		return StringUtils.join(getParticipantsNames(participants), ", ");
	}
	
	public static List<String> getParticipantsNames(List<String> participants) {
		return participants.stream().map(participant -> getParticipantName(participant)).collect(Collectors.toList());
	}

	// takes the text inside the parentheses, falling back to the whole entry
	private static String getParticipantName(String participant) {
		// For "a (b) c", the text after the first "(" is "b) c", and the text before its last ")"
		// is "b". An entry without "(", or one ending in "()", yields an empty string, so the
		// whole entry is kept.
		return StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(StringUtils.substringAfter(participant, "("), ")"), participant);
	}

	public Label getLabel() {
		if (label == null) {
			label = new Label();
		}
		return label;
	}

	public Tooltip getLabelTooltip() {
		if (tooltip == null) {
			tooltip = new Tooltip();
			tooltip.setWrapText(true);
			// Without a bound width, the wrapping tooltip has no maximum width imposed by this
			// cell.
			if (tipMaxWidth != null) {
				tooltip.maxWidthProperty().bind(tipMaxWidth);
			}
		}
		return tooltip;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		if (this.call != null) {
			// Detaching from the old call stops its participant changes from overwriting the row
			// now shown.
			this.call.participantsProperty().removeListener(getParticipantsListener());
		}
		if (call != null) {
			call.participantsProperty().addListener(getParticipantsListener());
			// The current list is applied at once, because the listener only reacts to later
			// changes.
			updateParticipants(call.getParticipants());
			// All type classes are removed before one is added, so a reused cell never keeps the
			// previous call's type class.
			getLabel().getStyleClass().removeAll(ConversationType.stringValues());
			// Objects.toString turns a null type into "null", so the class added in that case is
			// "null".
			getLabel().getStyleClass().add(StringUtils.lowerCase(Objects.toString(call.getType())));
		}
		this.call = call;
	}
	
	public ChangeListener<ObservableList<String>> getParticipantsListener() {
		if (participantsListener == null) {
			// The instance is cached so that removeListener gets the same object that addListener
			// registered.
			participantsListener = (observable, oldValue, participants) -> updateParticipants(participants);
		}
		return participantsListener;
	}
}
