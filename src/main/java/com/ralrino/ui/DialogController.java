/*
 * A prototype-scoped message dialog, so Spring makes a new instance each time one is requested. It
 * shows the app name as title and a message, plus buttons added at runtime. Setting a confirm id
 * reveals a checkbox; setting a link reveals a link button. A primary button is wrapped so that,
 * before its own handler runs, the checkbox state is saved through `SettingService` under the
 * confirm id, unless the dialog is closing.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DialogController extends AbstractController implements Initializable {

    @FXML
    private Pane confirmGapPane;
    @FXML
    private VBox dialogPanel;
    @FXML
    private Label messageLabel;
    @FXML
    private ToolBar buttonsBar;
    @FXML
    private ToolBar headerBar;
    @FXML
    private Label titleLabel;
    @FXML
    private CheckBox confirmBox;
    @FXML
    private Button linkButton;
    @FXML
    private HBox linkHbox;

    @Value("${app.name}")
    private String appName;
    @Autowired
    private SettingService settingService;
    @Autowired
    private LocaleMessageSource messageSource;

    private static final Logger LOGGER = Logger.getLogger(AbstractController.class);
    private EventHandler<ActionEvent> closeListener;
    /**
     * A null or empty id hides the checkbox and its gap pane and takes both out of layout.
     */
    private StringProperty confirmIdProperty = new SimpleStringProperty();
    /**
     * Created lazily by `linkProperty()`; `initialize` already calls it for the bindings.
     */
    private StringProperty link;

    private List<Button> buttons = new ArrayList<>();

    /**
     * While true, the primary button skips saving the checkbox state.
     */
    private boolean isClosing = false;

    private Runnable primaryAction;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        titleLabel.setText(appName);
        confirmBox.visibleProperty().bind(confirmIdProperty.isNotEmpty());
        confirmGapPane.visibleProperty().bind(confirmBox.visibleProperty());
        // Binding `managed` as well as `visible` makes hidden nodes take up no space.
        confirmBox.managedProperty().bind(confirmIdProperty.isNotEmpty());
        confirmGapPane.managedProperty().bind(confirmBox.managedProperty());

        linkButton.visibleProperty().bind(linkProperty().isNotEmpty());
        linkButton.managedProperty().bind(linkButton.visibleProperty());
        linkHbox.visibleProperty().bind(linkProperty().isNotEmpty());
    }

    public void setMessage(String message) {
            // Goes through `runLater`, so it can be called from any thread; the text appears after
            // the current event finishes.
            Platform.runLater(() -> messageLabel.setText(message));
    }

    public void addButton(Button button) {
        if (button.getStyleClass().contains(ButtonFactory.PRIMARY_CLASS)) {
            // The handler is captured now, so it must be set before `addButton`. A later
            // `setOnAction` replaces the wrapper and with it the setting save.
            EventHandler<ActionEvent> action = button.getOnAction();
            // remember the confirm checkbox state before running the primary action
            button.setOnAction((ActionEvent event) -> {
                // `isNotEmpty` treats both null and "" as empty.
                if (confirmIdProperty.isNotEmpty().getValue() && !isClosing()) {
                    settingService.setSetting(confirmIdProperty.getValue(), confirmBox.isSelected());
                }
                if (action != null) {
                    action.handle(event);
                }
            });
        }
        buttons.add(button);
        // The button joins the list at once, but the toolbar only on the JavaFX thread, later.
        Platform.runLater(() -> buttonsBar.getItems().add(button));
    }

    public void handleCloseButtonAction() {
        // Closes first, then calls the listener with a null event, which the listener must accept.
        close();
        if (getCloseListener() != null) {
            getCloseListener().handle(null);
        }
    }

    public EventHandler<ActionEvent> getCloseListener() {
        return closeListener;
    }

    public void setCloseListener(EventHandler<ActionEvent> closeListener) {
        this.closeListener = closeListener;
    }

    public void setConfirmId(String confirmId) {
        confirmIdProperty.set(confirmId);
    }

    public String getConfirmId() {
        return confirmIdProperty.getValue();
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void setIsClosing(boolean isClosing) {
        this.isClosing = isClosing;
    }

    public Runnable getPrimaryAction() {
        return primaryAction;
    }

    public void setPrimaryAction(Runnable primaryAction) {
        this.primaryAction = primaryAction;
    }

    public CheckBox getConfirmBox() {
        return confirmBox;
    }

    public Button getPrimaryButton() {
        // Returns a button carrying the primary style class, or null when none was added.
        return buttons.stream()
                .filter(button -> button.getStyleClass().contains(ButtonFactory.PRIMARY_CLASS))
                .findAny().orElse(null);
    }

    public String getLink() {
        return linkProperty().get();
    }

    private StringProperty linkProperty() {
        if(link == null) {
            link = new SimpleStringProperty();
        }
        return link;
    }

    public void setLink(String link, String textLink) {
        linkProperty().set(link);
        // The button text is the message looked up by `textLink`, and only when both arguments are
        // non-null; otherwise it is null.
        linkButton.setText(link != null && textLink != null ? messageSource.getMessage(textLink) : null);
    }

    public void handleLinkButtonAction() {
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            // Browsing errors are logged, not thrown, and the dialog stays as it is.
            try {
                desktop.browse(new URI(getLink()));
            } catch (IOException | URISyntaxException e) {
                LOGGER.error(e.getMessage(), e);
            }
        } else {
            LOGGER.error("Desktop does not support browse action");
        }
    }
}
