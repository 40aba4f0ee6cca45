/*
 * Shows a box of account buttons for each Call row, in a fixed order. Each button forwards the
 * row's current call to the ForwardListener with its AccountType and null upload types. Buttons
 * are created lazily, cached in a map keyed by type, and styled and labelled from the resolved
 * service's id. The EMAIL and GMAIL buttons exclude each other: GMAIL shows while the Gmail
 * service is connected, and EMAIL shows otherwise. Every button in the box is disabled while the
 * displayed call records.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.ui.listener.ForwardListener;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class ForwardCell extends TableCell<Call, Boolean> {

	private ForwardListener listener;
	private LocaleMessageSource messageSource;
	private AccountServiceResolver accountServiceResolver;
	private Call call;
	private HBox buttonBox;
	private Map<AccountType, Button> buttons;

	public ForwardCell(ForwardListener listener, LocaleMessageSource messageSource, AccountServiceResolver accountServiceResolver) {
		this.listener = listener;
		this.messageSource = messageSource;
		this.accountServiceResolver = accountServiceResolver;
	}

	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

			setCall(getTableRow().getItem());
			
			setGraphic(getButtonBox());
			
		} else {
			setGraphic(null);
		}
	}
	

	/**
	 * synchronized covers the check and the put on the HashMap, so a type gets one button even if
	 * this method is entered twice. Later calls return the cached button.
	 */
	public synchronized Button getButton(AccountType type) {
		if (!getButtons().containsKey(type)) {
			Button button = new Button();
			AccountService service = accountServiceResolver.getService(type);
			button.getStyleClass().add(service.getServiceId());
			// The call is read when the button is pressed, and upload types are passed as null.
			button.setOnAction(event -> listener.forward(type, getCall(), null));
			button.setTooltip(new Tooltip(messageSource.getMessage(service.getServiceId())));
			// Because managed follows visible, a hidden button leaves no gap in the HBox.
			button.managedProperty().bind(button.visibleProperty());
			// plain e-mail is offered only while Gmail is not connected
			if (type == AccountType.EMAIL) {
				button.visibleProperty().bind(accountServiceResolver.getService(AccountType.GMAIL).connectedProperty().not());
			}
			// GMAIL binds to the same connected property that EMAIL negates, so exactly one of the
			// two is visible at any time.
			if (type == AccountType.GMAIL) {
				button.visibleProperty().bind(service.connectedProperty());
			}
			
			getButtons().put(type, button);
			
		}
		return getButtons().get(type);
	}

	private HBox getButtonBox() {
		if (buttonBox == null) {
			buttonBox = new HBox();
			// The box is filled once with eight buttons, and this order fixes their left-to-right
			// order.
			buttonBox.getChildren().addAll(getButton(AccountType.EVERNOTE), getButton(AccountType.FACEBOOK), getButton(AccountType.DROPBOX), getButton(AccountType.YOUTUBE), getButton(AccountType.DRIVE), getButton(AccountType.EMAIL), getButton(AccountType.GMAIL), getButton(AccountType.ONEDRIVE));
		}
		return buttonBox;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		if (call != null) {
			// Every child of the box is rebound to the new call's recording flag, replacing the
			// previous row's binding. A null call changes nothing.
			getButtonBox().getChildren().forEach(node -> node.disableProperty().bind(call.recordingProperty()));
		}
		this.call = call;
	}

	public Map<AccountType, Button> getButtons() {
		if (buttons == null) {
			buttons = new HashMap<>();
		}
		return buttons;
	}

}
