/*
 * Drives the forward dialog, where the user picks destination accounts and the kinds of upload to
 * send for a list of calls. Checkboxes and panels are built lazily on first access and cached: one
 * destination box per account service, one sharing box per UploadType, and an everything box.
 * setCalls disables upload kinds the calls lack. Picking destinations preselects each one's
 * configured uploads and shows only the kinds some picked service supports. The forward button
 * checks that at least one destination and one upload are chosen, closes the dialog and calls the
 * ForwardListener once per destination.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ForwardListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForwardController extends AbstractController implements Initializable {

    /**
     * CSS style class names applied to the panels, their titles and the everything box.
     */
    public interface STYLE_CLASSES {
        String FORM = "form";
        String TITLE = "title";
        String ALL = "all";
    }

    @FXML
    private VBox bodyPanel;

    @FXML
    private Label errorLabel;

    @FXML
    private ToolBar headerBar;

    @FXML
    private HBox optionsPanel;

    @FXML
    private Button forwardButton;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private UploadService uploadService;

    @Autowired
    private GmailService gmailService;

    @Autowired
    private AccountServiceResolver serviceResolver;

    private CheckBox allBox;

    /**
     * Keyed in UploadType declaration order; the LinkedHashMap keeps that order for the panel
     * layout and for getUploads.
     */
    private Map<UploadType, CheckBox> uploadBoxes;

    private Map<AccountType, CheckBox> sourceBoxes;

    private VBox sharePanel;

    private VBox destinationPanel;

    private BooleanBinding hasAnySourceSelection;

    private List<Call> calls;

    private ForwardListener listener;

    public Map<UploadType, CheckBox> getUploadBoxes() {
        // The map is assigned before the loop because getUploadBox calls back into this getter;
        // with the field still null that call would recurse without end.
        if (uploadBoxes == null) {
            uploadBoxes = new LinkedHashMap<>();
            for (UploadType type : UploadType.values()) {
                getUploadBox(type);
            }
        }
        return uploadBoxes;
    }

    public Map<AccountType, CheckBox> getSourceBoxes() {
        // As in getUploadBoxes, assigning first breaks the mutual call with getSourceBox; there is
        // one box per service the resolver returns, in its order.
        if (sourceBoxes == null) {
            sourceBoxes = new LinkedHashMap<>();
            for (AccountService service : serviceResolver.getServices()) {
                getSourceBox(service.getType());
            }
        }
        return sourceBoxes;
    }

    public CheckBox getUploadBox(UploadType type) {
        if (!getUploadBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            box.textProperty().bind(messageSource.messageProperty(type.getId()));
            // Any change to an upload box recomputes the everything box, so it stays checked only
            // while every enabled, visible upload is selected.
            box.selectedProperty().addListener((observable, oldValue, newValue) ->
                    getAllBox().setSelected(isAllSelected()));
            // Binding managed to visible lets hidden boxes drop out of the layout.
            box.managedProperty().bind(box.visibleProperty());
            getUploadBoxes().put(type, box);
        }
        return getUploadBoxes().get(type);
    }

    public CheckBox getAllBox() {
        if (allBox == null) {
            allBox = new CheckBox();
            allBox.textProperty().bind(messageSource.messageProperty("share.page.checkbox.everything"));
            allBox.getStyleClass().add(STYLE_CLASSES.ALL);
            // Copies the everything box's state onto enabled upload boxes only. Each change then
            // fires the listener above, which sets the everything box back to isAllSelected.
            allBox.setOnAction(event -> {
                boolean isSelected = allBox.isSelected();
                getUploadBoxes().values().stream()
                        .filter(box -> !box.isDisabled())
                        .forEach(field -> field.setSelected(isSelected));
            });
        }
        return allBox;
    }

    public VBox getSharePanel() {
        if (sharePanel == null) {
            Label label = new Label();
            sharePanel = new VBox();
            HBox.setHgrow(sharePanel, Priority.ALWAYS);
            sharePanel.getStyleClass().add(STYLE_CLASSES.FORM);
            label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.sharing.options"));
            label.getStyleClass().add(STYLE_CLASSES.TITLE);
            sharePanel.getChildren().add(label);
            sharePanel.getChildren().addAll(getUploadBoxes().values());
            sharePanel.getChildren().add(getAllBox());
            // The sharing options appear only once some destination is checked.
            sharePanel.visibleProperty().bind(hasAnySourceSelectionProperty());
            sharePanel.managedProperty().bind(sharePanel.visibleProperty());
        }
        return sharePanel;
    }

    public CheckBox getSourceBox(AccountType type) {
        if (!getSourceBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            box.textProperty().bind(serviceResolver.getService(type).serviceNameProperty());
            box.managedProperty().bind(box.visibleProperty());
            // The EMAIL and GMAIL boxes are bound to opposite states of the Gmail connection, so
            // at most one of the two is visible.
            if (type == AccountType.EMAIL) {
                box.visibleProperty().bind(gmailService.connectedProperty().not());
            }
            if (type == AccountType.GMAIL) {
                box.visibleProperty().bind(gmailService.connectedProperty());
            }
            box.setOnAction(event -> handleSourceBoxAction());
            getSourceBoxes().put(type, box);
        }
        return getSourceBoxes().get(type);
    }

    public VBox getDestinationPanel() {
        if (destinationPanel == null) {
            Label label = new Label();
            destinationPanel = new VBox();
            HBox.setHgrow(destinationPanel, Priority.ALWAYS);
            destinationPanel.getStyleClass().add(STYLE_CLASSES.FORM);
            label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.destination"));
            label.getStyleClass().add(STYLE_CLASSES.TITLE);
            destinationPanel.getChildren().add(label);
            destinationPanel.getChildren().addAll(getSourceBoxes().values());
        }
        return destinationPanel;
    }

    public Button getForwardButton() {
        return forwardButton;
    }

    public VBox getBodyPanel() {
        return bodyPanel;
    }

    public Label getErrorLabel() {
        return errorLabel;
    }

    public BooleanBinding hasAnySourceSelectionProperty() {
        if (hasAnySourceSelection == null) {
            // Starts from a constant false (the negation of true) and ORs in each destination box,
            // so with no services it stays false.
            hasAnySourceSelection = new SimpleBooleanProperty(true).not();
            for (CheckBox box : getSourceBoxes().values()) {
                hasAnySourceSelection = hasAnySourceSelection.or(box.selectedProperty());
            }
        }
        return hasAnySourceSelection;
    }

    public boolean hasAnySourceSelection() {
        return hasAnySourceSelectionProperty().getValue();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Destinations start unchecked, so the sharing panel, bound to hasAnySourceSelection,
        // starts hidden.
        getSourceBoxes().values().forEach(box -> box.setSelected(false));
        optionsPanel.getChildren().addAll(getDestinationPanel(), getSharePanel());
        setDraggable(headerBar);
        toUpperCase(forwardButton);
        // The body panel is shown only while the error label has text.
        bodyPanel.visibleProperty().bind(getErrorLabel().textProperty().isNotEmpty());
        bodyPanel.managedProperty().bind(bodyPanel.visibleProperty());
        setInitialized(true);
    }

    public List<UploadType> getUploads() {
        // Returns the selected upload kinds in UploadType order.
        return getUploadBoxes().keySet().stream()
                .filter(type -> getUploadBoxes().get(type).isSelected())
                .collect(Collectors.toList());
    }

    public void handleForwardButtonAction() {
        // Both an upload and a destination are required; otherwise the error is shown and the
        // dialog stays open.
        if (getUploads().isEmpty() || !hasAnySourceSelection()) {
            showError(messageSource.getMessage("dialog.forward.error.sharing"));
            return;
        }
        // The dialog closes before forwarding; the listener gets the same calls and upload list
        // once for each checked destination.
        close();
        getSelectedTypes().forEach(type -> getListener().forward(type, getCalls(), getUploads()));
    }

    public void showError(String error) {
        getErrorLabel().setText(error);
    }

    public void handleCloseButtonAction() {
        close();
    }

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;
        // An upload kind is enabled only when uploadService reports that the calls contain it.
        // Disabled boxes are then unchecked so they are not forwarded, and the everything box is
        // recomputed.
        getUploadBoxes().keySet().forEach(uploadType ->
                getUploadBoxes().get(uploadType).setDisable(!uploadService.hasUpload(calls, uploadType)));
        getUploadBoxes().values().stream().filter(Node::isDisabled).forEach(field -> field.setSelected(false));
        getAllBox().setSelected(isAllSelected());
    }

    public void handleSourceBoxAction() {
        List<AccountType> types = getSelectedTypes();
        // With no destination checked, the upload choices are left as they are; the sharing panel
        // is hidden in that case.
        if (types.isEmpty()) {
            return;
        }
        // A single destination replaces the current upload choice with its configured set. With
        // several, each destination's configured uploads are checked on top of what is already
        // selected, so picking A then B keeps A's and adds B's.
        if (types.size() == 1) {
            getUploadBoxes().values().forEach(field -> field.setSelected(false));
        }
        for (AccountType type : types) {
            for (UploadType uploadType : settingService.getUploads(type, new ArrayList<>())) {
                // Configured uploads are checked unless they are disabled for these calls.
                getUploadBox(uploadType).setSelected(!getUploadBox(uploadType).isDisabled());
            }
        }
        for (UploadType uploadType : getUploadBoxes().keySet()) {
            // An upload kind stays visible while at least one checked destination's service
            // supports it.
            boolean supports = types.stream().anyMatch(type -> serviceResolver.getService(type).supports(uploadType));
            getUploadBox(uploadType).setVisible(supports);
        }
        getAllBox().setSelected(isAllSelected());
    }

    private List<AccountType> getSelectedTypes() {
        return getSourceBoxes().keySet().stream()
                .filter(type -> getSourceBox(type).isSelected())
                .collect(Collectors.toList());
    }

    private boolean isAllSelected() {
        // Only enabled, visible boxes count. If none qualify, allMatch over the empty stream is
        // true and the everything box shows as checked.
        return getUploadBoxes().values().stream()
                .filter(field -> !field.isDisabled() && field.isVisible())
                .allMatch(CheckBox::isSelected);
    }

    public ForwardListener getListener() {
        return listener;
    }

    public void setListener(ForwardListener listener) {
        this.listener = listener;
    }
}
