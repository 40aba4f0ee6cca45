/*
 * Runs the dialog in which the user picks which kinds of a call's data (video, audio, snapshots,
 * chat text) to share to an account. initialize maps each upload type to its checkbox, and it must
 * run before setType or setCalls, which both read that map. setCalls disables boxes whose type has
 * nothing to upload, and setType preselects the types saved for the account and hides boxes the
 * account type does not take. The "all" box is kept equal to whether every visible, enabled box is
 * checked. The OK handler passes the chosen types to the save listener and closes.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ShareListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

import org.apache.commons.collections4.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShareController extends AbstractController implements Initializable {
    @FXML
    private VBox bodyPanel;
    @FXML
    private Label errorLabel;
    @FXML
    private Label sharingLabel;
    @FXML
    private VBox forwardPanel;
    @FXML
    private ToolBar headerBar;
    @FXML
    private Label titleLabel;
    @FXML
    private CheckBox videoBox;
    @FXML
    private CheckBox audioBox;
    @FXML
    private CheckBox chatBox;
    @FXML
    private CheckBox snapBox;
    @FXML
    private CheckBox allBox;
    @FXML
    private Button shareButton;
    @Autowired
    private SettingService settingService;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private UploadService uploadService;

    private ShareListener onSave;

    private EventHandler<ActionEvent> closeListener;

    /**
     * Filled in initialize, once the FXML checkboxes have been injected; its key order is the
     * order of the list given to the save listener.
     */
    private Map<UploadType, CheckBox> fields;

    private AccountType type;
    private List<Call> calls;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        fields = new HashedMap<UploadType, CheckBox>() {{
            put(UploadType.VIDEO, videoBox);
            put(UploadType.AUDIO, audioBox);
            put(UploadType.SNAPSHOT, snapBox);
            put(UploadType.TEXT, chatBox);
        }};

        for (UploadType type : fields.keySet()) {
            CheckBox field = fields.get(type);
            // Any change to one box recomputes the "all" box.
            field.selectedProperty().addListener((observable, oldValue, newValue) -> {
                allBox.setSelected(true);
                // Starting from true and ANDing with isAllSelected on each pass leaves allBox
                // equal to isAllSelected(); the loop only repeats the same test.
                fields.values().forEach(checkBox -> allBox.setSelected(allBox.isSelected() && isAllSelected()));
            });
        }

        setDraggable(headerBar);

        toUpperCase(sharingLabel);
        toUpperCase(shareButton);

        // The body panel shows only while an error message is set, and takes no layout space
        // otherwise.
        bodyPanel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        bodyPanel.managedProperty().bind(errorLabel.textProperty().isNotEmpty());
    }

    public void handleOkButtonButtonAction() {
        List<UploadType> uploads = fields.keySet()
                .stream()
                .filter(type -> fields.get(type).isSelected()).collect(Collectors.toList());

        // With nothing selected the dialog stays open and shows an error instead of saving.
        if (uploads.isEmpty()) {
            showError(messageSource.getMessage("dialog.forward.error.sharing"));
            return;
        }

        if (getOnSave() != null) {
            getOnSave().save(uploads);
        }

        close();
    }

    public void handleCloseButtonAction(ActionEvent event) {
        // The dialog is closed before the close listener runs, and the listener gets the original
        // button event.
        close();
        if (getCloseListener() != null) {
            getCloseListener().handle(event);
        }
    }

    public void handleAllBoxAction() {
        boolean isSelected = allBox.isSelected();
        // Applies the "all" state to each box, but a disabled box is always left unchecked.
        fields.values().stream().forEach(field -> field.setSelected(isSelected && !field.isDisabled()));
    }

    public void showError(String error) {
        errorLabel.setText(error);
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType accountType) {
        this.type = accountType;
        // The account type, in lower case, is itself used as a message key for the name put into
        // the title.
        titleLabel.setText(messageSource.getMessage("dialog.sharing.title",
                messageSource.getMessage(this.type.toString().toLowerCase())));

        // The saved uploads for this account, with an empty list passed as the default, decide
        // which boxes start checked; disabled boxes stay unchecked.
        List<UploadType> uploads = settingService.getUploads(this.type, new ArrayList<>());

        for (UploadType type : fields.keySet()) {
            CheckBox field = fields.get(type);
            field.setSelected(uploads.contains(type) && !field.isDisabled());
        }

        // Chat is hidden for Facebook and snapshots for YouTube; managed follows visible, so
        // hidden boxes leave no gap.
        chatBox.setVisible(accountType != AccountType.FACEBOOK);
        chatBox.setManaged(chatBox.isVisible());
        snapBox.setVisible(accountType != AccountType.YOUTUBE);
        snapBox.setManaged(snapBox.isVisible());
    }

    public EventHandler<ActionEvent> getCloseListener() {
        return closeListener;
    }

    public void setCloseListener(EventHandler<ActionEvent> closeListener) {
        this.closeListener = closeListener;
    }

    public ShareListener getOnSave() {
        return onSave;
    }

    public void setOnSave(ShareListener onSave) {
        this.onSave = onSave;
    }

    private boolean isAllSelected() {
        // Hidden and disabled boxes are ignored. If none is left, allMatch on the empty stream
        // gives true, so "all" shows as checked.
        return fields.values().stream().filter(field -> field.isVisible() && !field.isDisabled()).allMatch(CheckBox::isSelected);
    }

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;

        // A box is disabled when the upload service finds no data of that type in the given calls.
        fields.keySet().forEach(uploadType -> fields.get(uploadType).setDisable(!uploadService.hasUpload(calls, uploadType)));

        fields.values().stream()
                .filter(Node::isDisabled)
                .forEach(field -> field.setSelected(false));

        // Clearing disabled boxes first keeps the "all" box from counting types that cannot be
        // shared.
        allBox.setSelected(isAllSelected());
    }
}
