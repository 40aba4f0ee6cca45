/*
 * Builds the JavaFX windows and popups the UI opens. Each factory method loads a themed, localized
 * FXML view through the Spring-aware loader and wraps the controller's view in a window: a new
 * Stage, a Popup, or, for the main and license screens, a Stage the caller supplies. It then sets
 * style, ownership, modality and show/close handlers, passes data and listeners to the controller,
 * and returns without calling show. Most positioning waits for onShown, so the controller can
 * place the window against its owner once it exists on screen. The main window also gets size,
 * position and state listeners that save its geometry on the task executor. These listener
 * instances are cached in fields, so a later rebuild of the same stage can remove them before
 * adding them again.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.SpringFXMLLoader;
import com.ralrino.dao.Call;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.ScreenService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.listener.CallSaveListener;
import com.ralrino.ui.listener.ForwardListener;
import com.ralrino.ui.listener.ImageSaveListener;
import com.ralrino.ui.listener.ReviewListener;
import com.ralrino.ui.listener.ShareListener;
import com.ralrino.ui.listener.TitlesSaveListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Under Spring's default singleton scope there is one instance, so the cached listener fields
 * below are shared by every call.
 */
@Component
public class StageFactory {

    private static final Logger LOGGER = Logger.getLogger(StageFactory.class);

    /**
     * Loads an FXML resource with a locale bundle and returns its controller. Every method here
     * casts the result to the expected controller type, so an FXML naming another controller fails
     * with ClassCastException at that cast.
     */
    @Autowired
    private SpringFXMLLoader loader;

    @Autowired
    private LocaleResolver localeResolver;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private SettingService settingService;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StatusService statusService;

    @Autowired
    private ScreenService screenService;

    /**
     * Supplies the theme-specific FXML paths, the current Theme, and the minimum window size
     * properties the main window binds to.
     */
    @Autowired
    private ThemeResolver themeResolver;

    /**
     * Injected from the app.name property and used as the title, or title prefix, of the main,
     * license, popup and editor windows.
     */
    @Value("${app.name}")
    private String appName;

    /**
     * Created lazily by getSizeListener and then reused, so removeListeners can detach exactly the
     * instance addListeners attached; a fresh lambda would never match, and removeListener would
     * silently do nothing.
     */
    private ChangeListener<Number> sizeListener;

    /**
     * Cached the same way as sizeListener, and shared by the x and y properties.
     */
    private ChangeListener<Number> positionListener;

    /**
     * Cached the same way as sizeListener, and shared by the full-screen and maximized properties.
     */
    private ChangeListener<Boolean> stateListener;

    /**
     * Builds a fixed-size, window-modal call editor; the controller receives the call and the save
     * listener, and the stage is reachable only through the controller's view.
     */
    public EditCallDialogController getEditDialog(Window owner, Call call, CallSaveListener listener) {
        EditCallDialogController editController = (EditCallDialogController)loader.load(themeResolver.getResource("edit-call-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        // A transparent scene fill plus TRANSPARENT style leaves only the shape drawn by the FXML
        // visible, with no native decorations.
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        // initOwner, initStyle and initModality are only allowed before a stage is first shown,
        // which is why they all run here and not later in the controller.
        stage.initOwner(owner);
        // Placement against the owner waits until the stage is on screen and laid out;
        // centerOnScreen above is only the starting point.
        stage.setOnShown(event -> {
            editController.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        editController.setCall(call);
        editController.setOnSave(listener);
        return editController;
    }

    /**
     * Resizable variant. The light theme gets a transparent, frameless window, and any other theme
     * gets a UTILITY window with native decorations. There is no onShown positioning, so the
     * window stays centered on screen.
     */
    public EditTranscriptionDialogController getEditTranscriptionDialog(Window owner, Call call) {
        EditTranscriptionDialogController editController = (EditTranscriptionDialogController)loader.load(themeResolver.getResource("edit-transcription-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setResizable(true);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        // ResizeController.addResizeListener hooks its resize handling onto this stage after the
        // scene is set.
        ResizeController.addResizeListener(stage);
        editController.setCall(call);
        return editController;
    }

    /**
     * Same setup as getEditTranscriptionDialog, with the subtitles FXML. It returns the general
     * Controller type, so callers need a cast to reach subtitle-specific methods.
     */
    public Controller getEditSubtitlesDialog(Window owner, Call call) {
        EditSubtitlesDialogController editController = (EditSubtitlesDialogController)loader.load(themeResolver.getResource("edit-subtitles-dialog.fxml"), localeResolver
                .getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setResizable(true);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        ResizeController.addResizeListener(stage);
        editController.setCall(call);
        return editController;
    }

    /**
     * The titles editor gets the still frame image to display and the listener that receives saved
     * titles; positioning and modality match getEditDialog.
     */
    public EditVideoTitlesDialogController getEditTitlesDialog(Window owner, Image image, TitlesSaveListener listener) {
        EditVideoTitlesDialogController editController = (EditVideoTitlesDialogController)loader.load(themeResolver.getResource("edit-video-titles-dialog.fxml"), localeResolver
                .getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            editController.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        editController.setListener(listener);
        editController.setVideoFrameView(image);
        return editController;
    }

    /**
     * The image path and save listener are handed unchanged to the controller, which owns what is
     * done with them.
     */
    public AddImageDialogController getAddImageDialog(Window owner, String imagePath, ImageSaveListener listener) {
        AddImageDialogController addImageController = (AddImageDialogController)loader.load(themeResolver.getResource("add-image-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)addImageController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            addImageController.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        addImageController.setListener(listener);
        addImageController.setImagePath(imagePath);
        return addImageController;
    }

    /**
     * Steps editor with no input data; only its FXML configures the controller.
     */
    public EditVideoStepsDialogController getStepsDialog(Window owner) {
        EditVideoStepsDialogController stepsController = (EditVideoStepsDialogController)loader.load(themeResolver.getResource("edit-video-steps-dialog.fxml"), localeResolver
                .getResource());
        Stage stage = new Stage();
        Parent root = (Parent)stepsController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            stepsController.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return stepsController;
    }

    /**
     * Audio editor window whose title is the app name plus a localized label. Like the other
     * editors, it is fixed-size and modal to the owner.
     */
    public EditAudioController getEditAudioWindow(Window owner, Call call) throws IOException {
        EditAudioController editController = (EditAudioController)loader.load(themeResolver.getResource("audio-editor-window.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setTitle(appName + " | " + messageSource.getMessage("button.edit.audio"));
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        // Consuming the close request stops JavaFX from closing the window itself;
        // editController.close() then decides how and when the window goes away.
        stage.setOnCloseRequest(event -> {
            event.consume();
            editController.close();
        });
        editController.setCall(call);
        return editController;
    }

    /**
     * Video editor window, configured like getEditAudioWindow but with the video FXML and title
     * key.
     */
    public EditVideoController getEditVideoWindow(Window owner, Call call) throws IOException {
        EditVideoController editController = (EditVideoController)loader.load(themeResolver.getResource("video-editor-window.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setTitle(appName + " | " + messageSource.getMessage("editor.edit.video"));
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setOnCloseRequest(event -> {
            event.consume();
            editController.close();
        });
        editController.setCall(call);
        return editController;
    }

    /**
     * Standalone popup with no owner and no modality, kept always on top. When shown, the
     * controller positions it against its own stage. The window icon is loaded from the classpath
     * path given.
     */
    public PopupWindowController getPopupWindow() {
        PopupWindowController controller = (PopupWindowController)loader.load(themeResolver.getResource("popup-window.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.centerOnScreen();
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(true);
        stage.setAlwaysOnTop(true);
        stage.setOnShown(event -> {
            controller.setPosition(stage);
        });
        stage.setTitle(appName);
        stage.getIcons().add(new Image("com/ralrino/ui/images/icon.png"));
        return controller;
    }

    /**
     * Uses a lightweight Popup anchored near a button instead of a Stage. autoHide hides it when
     * it loses focus, and the notify listener lets the controller hide it after a review action.
     */
    public LibraryPopupReviewController getPopupReviewWindow(Bounds buttonPosition, Call call, ReviewListener listener) {
        LibraryPopupReviewController controller = (LibraryPopupReviewController)loader.load(themeResolver.getResource("popup-window-review.fxml"), localeResolver.getResource());
        controller.setCall(call);
        controller.setButtonPosition(buttonPosition);
        controller.setReviewLightActionListener(listener);
        Popup stage = new Popup();
        stage.setAutoHide(true);
        stage.getContent().addAll(controller.getView());
        // The controller gets the popup itself so that, once it is shown, it can place it using
        // buttonPosition and the popup's own size.
        controller.setPopupStage(stage);
        // Popup has no fill setter of its own; the fill goes on its internal scene, which exists
        // once the Popup is constructed.
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.setOnShown(event -> {
            controller.setPosition(stage);
        });
        controller.setNotifyListener(() -> {
            stage.hide();
        });
        return controller;
    }

    /**
     * Same popup mechanics as getPopupReviewWindow, for forwarding or sharing one or more calls.
     * isMultiSelect and isUpperCorner are only handed to the controller.
     */
    public LibraryPopupShareSendController getPopupForwardSendWindow(Bounds buttonPosition, List<Call> calls, ForwardListener listener, boolean isMultiSelect,
            boolean isUpperCorner) {
        LibraryPopupShareSendController controller = (LibraryPopupShareSendController)loader.load(themeResolver.getResource("popup-window-share-send.fxml"),
                localeResolver.getResource());
        controller.setCalls(calls);
        controller.setButtonPosition(buttonPosition);
        controller.setForwardActionListener(listener);
        controller.setMultiSelect(isMultiSelect);
        controller.setUpperCorner(isUpperCorner);
        Popup stage = new Popup();
        stage.setAutoHide(true);
        stage.getContent().addAll(controller.getView());
        controller.setPopupStage(stage);
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.setOnShown(event -> {
            controller.setPosition(stage);
        });
        controller.setNotifyListener(() -> {
            stage.hide();
        });
        return controller;
    }

    /**
     * Central dialog builder that the other getDialog overloads and getConnectDialog delegate to.
     * A null link, confirmId, primaryAction or closeListener is passed straight to the controller
     * setters.
     */
    public DialogController getDialog(Window owner, String message, String link, String textLink, String confirmId, Runnable primaryAction, EventHandler<ActionEvent> closeListener, Button... buttons) {
        DialogController controller = (DialogController)loader.load(themeResolver.getResource("dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.centerOnScreen();
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        // Routes a window-system close request to the same controller method that the default
        // button action below uses.
        stage.setOnCloseRequest(event -> {
            controller.handleCloseButtonAction();
        });
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setCloseListener(closeListener);
        controller.setConfirmId(confirmId);
        controller.setMessage(message);
        controller.setPrimaryAction(primaryAction);
        controller.setLink(link, textLink);
        // Null entries in buttons are skipped, so callers can pass an optional button as null.
        for (Button button : buttons) {
            if (button != null) {
                // A button with no handler gets one that closes the dialog. This step runs before
                // the primary check below, so the handler captured there is never null.
                if (button.getOnAction() == null) {
                    button.setOnAction(event -> {
                        controller.handleCloseButtonAction();
                    });
                }
                // Primary buttons are re-wrapped: the dialog closes first, then primaryAction runs
                // if given, otherwise the button's previous handler. Example: a primary button
                // with no handler and a null primaryAction first gets the close handler; a click
                // then calls close() and, through the captured handler, handleCloseButtonAction.
                if (button.getStyleClass().contains(ButtonFactory.PRIMARY_CLASS)) {
                    EventHandler<ActionEvent> onAction = button.getOnAction();
                    button.setOnAction(event -> {
                        controller.close();
                        if (primaryAction != null) {
                            primaryAction.run();
                        } else {
                            onAction.handle(event);
                        }
                    });
                }
                // Buttons are added in argument order.
                controller.addButton(button);
            }
        }
        return controller;
    }

    /**
     * Confirmation dialog without a link or close listener; confirmId and primaryAction are
     * forwarded.
     */
    public DialogController getConfirmDialog(Window owner, String message, String confirmId, Runnable primaryAction, Button... buttons) {
        return getDialog(owner, message, null, null, confirmId, primaryAction, null, buttons);
    }

    /**
     * Like getConfirmDialog, but also forwards the link target and its display text.
     */
    public DialogController getDialogWithChangesLink(Window owner, String message, String link,  String textLink, String confirmId, Runnable primaryAction, Button... buttons) {
        return getDialog(owner, message, link, textLink, confirmId, primaryAction, null, buttons);
    }

    /**
     * Message-only dialog: every optional argument is null.
     */
    public DialogController getDialog(Window owner, String message, Button... buttons) {
        return getDialog(owner, message, null, null, null, null, null, buttons);
    }

    public DialogController getDialog(Window owner, String message, EventHandler<ActionEvent> closeListener, Button... buttons) {
        return getDialog(owner, message, null, null, null, null, closeListener, buttons);
    }

    /**
     * Shows the service's connect prompt with a single OK button built by buttonFactory.
     * Connecting runs on taskExecutor, not on the FX thread, so the UI is not blocked while it
     * runs.
     */
    public DialogController getConnectDialog(Window owner, AccountService service, Runnable onConnect, EventHandler<ActionEvent> closeListener) {
        return getDialog(owner, service.getDialogConnectMessage(), closeListener, buttonFactory
                .getButton(messageSource.getMessage("button.ok"), true, event -> {
                    // Hides the window holding the clicked button, but only if the event came from
                    // a Node in a scene with a window.
                    if (event.getSource() instanceof Node) {
                        Window window = ((Node)event.getSource()).getScene().getWindow();
                        if (window != null) {
                            window.hide();
                        }
                    }
                    // appendProcess registers a status entry and returns its id; every later
                    // status update for this attempt must reuse that id.
                    taskExecutor.submit(() -> {
                        String id = statusService.appendProcess(service.getConnectingMessage());
                        try {
                            service.connect();
                            // A normal return from connect() is not treated as success;
                            // isConnected decides, and a still-disconnected service is reported as
                            // a plain error.
                            if (service.isConnected()) {
                                statusService.showProcessOk(service.getConnectedMessage(), id);
                                if (onConnect != null) {
                                    // onConnect runs as a separate executor task after success has
                                    // been reported, so a slow onConnect does not hold this task.
                                    taskExecutor.submit(onConnect);
                                }
                            } else {
                                statusService.showProcessError(id);
                            }
                        } catch (ConnectException e) {
                            LOGGER.error(e.getMessage(), e);
                            statusService.showProcessError(e.getMessage(), id);
                            if (closeListener != null) {
                                closeListener.handle(new ActionEvent(event.getSource(), event.getTarget()));
                            }
                        }
                    });
                }));
    }

    /**
     * Contact form dialog. On show it calls onShow before setPosition, and since it has no
     * centerOnScreen, it starts at JavaFX's default placement.
     */
    public ContactController getContactUsDialog(Window owner) {
        ContactController controller = (ContactController)loader.load(themeResolver.getResource("contact-us-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.onShow();
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Forward dialog for a list of calls; the listener and the calls are handed unchanged to the
     * controller.
     */
    public ForwardController getForwardDialog(Window owner, ForwardListener listener, List<Call> calls) {
        ForwardController controller = (ForwardController)loader.load(themeResolver.getResource("forward-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.centerOnScreen();
        stage.setOnShown(event -> {
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setListener(listener);
        controller.setCalls(calls);
        return controller;
    }

    /**
     * Share dialog for one account type. The type, close listener, save listener and calls are
     * stored on the controller in that order.
     */
    public ShareController getShareDialog(Window owner, AccountType type, List<Call> calls, ShareListener onSave, EventHandler<ActionEvent> closeListener) {
        ShareController controller = (ShareController)loader.load(themeResolver.getResource("share-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setType(type);
        controller.setCloseListener(closeListener);
        controller.setOnSave(onSave);
        controller.setCalls(calls);
        return controller;
    }

    /**
     * Plain upgrade prompt: transparent, fixed-size and modal to the owner, with no data passed.
     */
    public UpgradeDialogController getUpgradeDialog(Window owner) {
        UpgradeDialogController controller = (UpgradeDialogController)loader.load(themeResolver.getResource("upgrade-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Same as getUpgradeDialog, loaded from the edit-call variant of the upgrade FXML.
     */
    public UpgradeDialogEditCallController getUpgradeDialogEditCall(Window owner) {
        UpgradeDialogEditCallController controller = (UpgradeDialogEditCallController)loader.load(themeResolver.getResource("upgrade-dialog-edit-call.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * map is a raw HashMap handed as-is to controller.initData, so its keys and values are
     * whatever that controller reads.
     */
    public TranscribePaymentDialogEditCallController getTranscribePaymentDialogEditCall(Window owner, HashMap map) {
        TranscribePaymentDialogEditCallController controller = (TranscribePaymentDialogEditCallController)loader.load(themeResolver.getResource("transcribe-payment-dialog-edit-call.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        // Two show handlers run. The one added with addEventHandler positions the dialog against
        // the owner; the one set through setOnShown copies the Y coordinate of the controller's
        // window onto this stage. setOnShown replaces only a handler set the same way, so it does
        // not remove the added one.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            controller.setPosition(owner);
        });
        stage.setOnShown(event -> stage.setY(controller.getWindow().getY()));
        stage.initModality(Modality.WINDOW_MODAL);
        controller.initData(map);
        return controller;
    }

    /**
     * Turns a caller-supplied stage, which may already be showing another screen, into the main
     * window. Listeners are removed first and added last, so rebuilding the same stage never
     * stacks duplicates, and the size changes made in between are not saved as user changes.
     */
    public MainController getMainWindow(Stage stage) {
        MainController mainController = (MainController)loader.load(themeResolver.getResource("main.fxml"), localeResolver.getResource());
        Parent root = (Parent)mainController.getView();
        removeListeners(stage);
        stage.setTitle(appName);
        stage.setResizable(settingService.isResizable());
        stage.setScene(new Scene(root));
        // When the theme resolver allows switching, pressing T anywhere in the scene switches the
        // theme.
        if (themeResolver.isSwitchable()) {
            stage.getScene().setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.T) {
                    themeResolver.switchTheme();
                }
            });
        }
        // Runs only when the stage is shown. If it is already visible, the block below repeats the
        // same steps directly, except the two Statistics.stop calls.
        stage.setOnShown(event -> {
            screenService.positionWindow(stage, true);
            applicationContext.setStage(stage, mainController);
            Statistics.stop("Application start");
            Statistics.stop("UI init");
            mainController.onShow();
        });
        // Clears any earlier close handler, such as the one getLicenseWindow installs on the same
        // stage that exits the application.
        stage.setOnCloseRequest(null);
        // The minimum size follows the theme through binding; getLicenseWindow unbinds it again,
        // because a bound property cannot be set directly.
        stage.minWidthProperty().bind(themeResolver.minWidthProperty());
        stage.minHeightProperty().bind(themeResolver.minHeightProperty());
        // A saved size below the minimum is raised to it. For example, a saved width of 800 with a
        // minimum of 1000 gives 1000, while 1280 stays 1280.
        stage.setWidth(Math.max(settingService.getWidth(), stage.getMinWidth()));
        stage.setHeight(Math.max(settingService.getHeight(), stage.getMinHeight()));
        // An already showing stage will not fire onShown again, so registering with the
        // application context, positioning and onShow happen here instead.
        if (stage.isShowing()) {
            applicationContext.setStage(stage, mainController);
            screenService.positionWindow(stage, true);
            mainController.onShow();
        }
        addListeners(stage);
        return mainController;
    }

    /**
     * Detaches what addListeners installs. The getters return the cached instances, so removal
     * matches the earlier additions; on a stage that never had them, the calls do nothing.
     */
    private void removeListeners(Stage stage) {
        stage.setOnHiding(null);
        stage.widthProperty().removeListener(getSizeListener(stage));
        stage.heightProperty().removeListener(getSizeListener(stage));
        stage.xProperty().removeListener(getPositionListener(stage));
        stage.yProperty().removeListener(getPositionListener(stage));
        stage.fullScreenProperty().removeListener(getStateListener(stage));
        stage.maximizedProperty().removeListener(getStateListener(stage));
    }

    /**
     * onHiding saves the position when the window is hidden. Width and height changes go to the
     * size listener, x and y to the position listener, and full-screen or maximized toggles to the
     * state listener; each saves on the task executor.
     */
    private void addListeners(Stage stage) {
        stage.setOnHiding(event -> {
            taskExecutor.submit(() -> {
                screenService.savePositionWindow(stage);
            });
        });
        stage.widthProperty().addListener(getSizeListener(stage));
        stage.heightProperty().addListener(getSizeListener(stage));
        stage.xProperty().addListener(getPositionListener(stage));
        stage.yProperty().addListener(getPositionListener(stage));
        stage.fullScreenProperty().addListener(getStateListener(stage));
        stage.maximizedProperty().addListener(getStateListener(stage));
    }

    /**
     * Created once, capturing the stage from the first call, and reused afterwards; the saved
     * stage is the one captured then. Null values and changes of 1 pixel or less are ignored: a
     * width going from 1024 to 1024.5 saves nothing, while 1024 to 1030 submits one save task.
     */
    private ChangeListener<Number> getSizeListener(Stage stage) {
        if (sizeListener == null) {
            sizeListener = (observable, oldValue, newValue) -> {
                if (oldValue != null && newValue != null && Math.abs(newValue.doubleValue() - oldValue.doubleValue()) > 1) {
                    taskExecutor.submit(() -> {
                        screenService.saveSizeWindow(stage);
                    });
                }
            };
        }
        return sizeListener;
    }

    /**
     * Same create-once rule and 1-pixel threshold as getSizeListener, but it saves the position. x
     * and y share this instance, so a diagonal move can submit two save tasks.
     */
    private ChangeListener<Number> getPositionListener(Stage stage) {
        if (positionListener == null) {
            positionListener = (observable, oldValue, newValue) -> {
                if (oldValue != null && newValue != null && Math.abs(newValue.doubleValue() - oldValue.doubleValue()) > 1) {
                    taskExecutor.submit(() -> {
                        screenService.savePositionWindow(stage);
                    });
                }
            };
        }
        return positionListener;
    }

    /**
     * Saves the position on every change of full-screen or maximized state, with no threshold,
     * because both values are booleans.
     */
    private ChangeListener<Boolean> getStateListener(Stage stage) {
        if (stateListener == null) {
            stateListener = (observable, oldValue, newValue) -> {
                taskExecutor.submit(() -> {
                    screenService.savePositionWindow(stage);
                });
            };
        }
        return stateListener;
    }

    /**
     * Reuses the caller's stage for the start page and returns it unshown. Geometry listeners are
     * removed and not added back, so this screen's size and position are not saved.
     */
    public Stage getLicenseWindow(Stage stage, String errorMessage) {
        StartPagePanelController startPagePanelController = (StartPagePanelController)loader.load(themeResolver.getResource("start-page-panel.fxml"), localeResolver
                .getResource());
        VBox root = (VBox)startPagePanelController.getView();
        removeListeners(stage);
        stage.setTitle(appName);
        stage.setResizable(false);
        stage.setMaximized(false);
        stage.setScene(new Scene(root));
        // Each bound min-size property is unbound before its setter runs, since setting a bound
        // property throws. A zero minimum lets the stage shrink to the start page's preferred
        // size.
        stage.minWidthProperty().unbind();
        stage.setMinWidth(0);
        stage.minHeightProperty().unbind();
        stage.setMinHeight(0);
        // The size is set explicitly from the VBox's preferred size, because a reused stage may
        // still carry the main window's larger size.
        stage.setWidth(root.getPrefWidth());
        stage.setHeight(root.getPrefHeight());
        // Closing this screen exits the whole application; getMainWindow clears this handler when
        // the stage becomes the main window.
        stage.setOnCloseRequest(event -> {
            applicationContext.exit();
        });
        // Registration and centering also run right below, so a stage that is already showing, and
        // will never fire onShown again, is still set up.
        stage.setOnShown(event -> {
            screenService.centerWindowOnScreen(stage);
            applicationContext.setStage(stage, startPagePanelController);
            Statistics.stop("Application start");
            Statistics.stop("UI init");
        });
        // The error text goes to the controller before the stage is registered or shown.
        startPagePanelController.showError(errorMessage);
        applicationContext.setStage(stage, startPagePanelController);
        screenService.centerWindowOnScreen(stage);
        return stage;
    }

    /**
     * Logout dialog with separate handlers for logging out and for exiting; the controller wires
     * them to its own buttons.
     */
    public LogoutDialogController getLogoutDialogWindow(Window owner, EventHandler<ActionEvent> logoutListener, EventHandler<ActionEvent> exitListener) {
        LogoutDialogController controller = (LogoutDialogController)loader.load(themeResolver.getResource("logout-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        controller.setExitListener(exitListener);
        controller.setLogoutListener(logoutListener);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Connection error dialog with connect and cancel handlers. A window-system close request goes
     * through handleCloseButtonAction, like a close button.
     */
    public SkypeErrorDialogController getSkypeErrorDialogWindow(Window owner, EventHandler<ActionEvent> connectListener, EventHandler<ActionEvent> cancelListener) {
        SkypeErrorDialogController controller = (SkypeErrorDialogController)loader.load(themeResolver.getResource("skype-error-dialog.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        controller.setConnectListener(connectListener);
        controller.setCancelListener(cancelListener);
        stage.setOnCloseRequest(event -> {
            controller.handleCloseButtonAction();
        });
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Emotion editor window, set up like getEditAudioWindow: theme-dependent style, fixed size, a
     * localized title, and close requests consumed and passed to editController.close().
     */
    public EditEmotionsController getEditEmotionsWindow(Window window, Call call) throws IOException {
        EditEmotionsController editController = (EditEmotionsController)loader.load(themeResolver.getResource("emotion-editor-window.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setTitle(appName + " | " + messageSource.getMessage("editor.edit.emotions"));
        stage.setResizable(false);
        stage.initOwner(window);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setOnCloseRequest(event -> {
            event.consume();
            editController.close();
        });
        editController.setCall(call);
        return editController;
    }

    /**
     * Modal upgrade prompt loaded from the edit-transcription upgrade FXML and returned as the
     * general Controller type.
     */
    public Controller getUpgradeDialogPopup(Window owner) {
        UpgradeDialogPopupController controller = (UpgradeDialogPopupController)loader.load(themeResolver.getResource("upgrade-dialog-edit-transcription.fxml"), localeResolver.getResource());
        Stage stage = new Stage();
        Parent root = (Parent)controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

}
