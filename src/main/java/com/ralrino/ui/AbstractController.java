/*
 * Base controller for JavaFX views. It holds the view node, a set of switchable panels each paired
 * with a tab button, the open dialogs and some window helpers. setCurrentPanel swaps the visible
 * panel inside the root pane, saves the choice through the settings service and marks the matching
 * tab as selected. showDialog either shows a dialog stage or, when a stored confirmation setting
 * is true, runs the dialog's primary action without showing it. For modal stages it wraps the
 * shown and hidden handlers to keep a newest-first dialog list and to gray out this controller's
 * window. Window lookups fall back to the application stage when the view is not yet in a window.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.conversation.ConversationType;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumnBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractController implements Controller {

    @Autowired
    protected SettingService settingService;

    @Autowired
    protected LocaleResolver localeResolver;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    /**
     * Returns a new spacer pane with the box-gap style class, so the spacing comes from CSS.
     */
    public Pane getBoxGap() {
        Pane gap = new Pane();
        gap.getStyleClass().add(STYLE_CLASSES.BOX_GAP);
        return gap;
    }

    /**
     * Returns null for a null node. The gap's visibility follows the node, and managed follows
     * visibility, so a hidden node's gap takes no layout space.
     */
    public Pane getBoxGap(Node node) {
        if (node == null) return null;
        Pane gap = new Pane();
        gap.getStyleClass().add(STYLE_CLASSES.BOX_GAP);
        gap.visibleProperty().bind(node.visibleProperty());
        gap.managedProperty().bind(gap.visibleProperty());
        return gap;
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractController.class);

    private Node view;
    /**
     * Maps each switchable panel node to its tab button. When setCurrentPanel(String) finds no
     * matching id, it falls back to the first key in this map's iteration order.
     */
    private Map<Node, Button> panels;
    private Node panel;
    private Pane rootPanel;
    /**
     * Child index in rootPanel where the current panel is inserted. It must not exceed the root's
     * child count once all panels are removed.
     */
    private int panelIndex;
    /**
     * Buttons that currently carry the selected class, kept so the next setTabs call can clear
     * them.
     */
    private List<Button> selectedTabs;
    /**
     * Offsets are the window position minus the pointer's screen position at mouse press. They are
     * reused on every drag event.
     */
    private double xOffset;
    private double yOffset;
    /**
     * Created lazily by getDialogs. New dialogs are inserted at index 0, so the list runs newest
     * first.
     */
    private List<Controller> dialogs;
    private boolean isInitialized;

    /**
     * CSS class names applied by controllers. UPPER_CASE is also the selector used by
     * toUpperCaseChildren.
     */
    public interface STYLE_CLASSES {
        String TITLE = "title";
        String STATUS = "status";
        String BOX_TITLE_GAP = "box-title-gap";
        String BOX_GAP = "box-gap";
        String FORM = "form";
        String CONTROLS = "controls";
        String TABS = "tabs";
        String NOTE_UNDER = "note-under";
        String NOTE_NOTIFY = "note-notify";
        String CHILD = "child";
        String TIP = "tip";
        String SELECTED = "selected";
        String SEPARATOR = "separator";
        String ROOT_PANEL = "root-panel";
        String UPPER_CASE = "upper-case";
        String PRO = "pro";
        String REGULAR = "regular";
        String COLLAPSED = "collapsed";
        String VISUALIZER = "visualizer";
        String WARNING = "warning";
        String ADVICE = "advice";
    }

    @Override
    public Map<Node, Button> getPanels() {
        return panels;
    }

    @Override
    public void setPanels(Map<Node, Button> panels) {
        this.panels = panels;
    }

    @Override
    public int getPanelIndex() {
        return panelIndex;
    }

    @Override
    public void setPanelIndex(int panelIndex) {
        this.panelIndex = panelIndex;
    }

    /**
     * Marks the new tabs before unmarking the old ones. A style-class list allows duplicates and
     * remove drops one occurrence, so a tab in both lists keeps its selected class. Passing null
     * only clears the previous selection.
     */
    @Override
    public void setTabs(List<Button> tabs) {
        if (tabs != null) {
            tabs.forEach(tab -> tab.getStyleClass().add(STYLE_CLASSES.SELECTED));
        }
        if (selectedTabs != null) {
            selectedTabs.forEach(tab -> tab.getStyleClass().remove(STYLE_CLASSES.SELECTED));
        }
        selectedTabs = tabs;
    }

    @Override
    public Node getCurrentPanel() {
        return panel;
    }

    /**
     * A null panel is ignored. When a root pane is set, the panels map must also be set, because
     * every mapped panel is hidden and removed before the chosen one is inserted at panelIndex.
     * For example, with a header at child 0 and panelIndex 1, the panel always lands just after
     * the header. The root id and panel id are then saved so the selection can be restored later.
     */
    @Override
    public void setCurrentPanel(Node panel) {
        if (panel == null) {
            return;
        }
        if (getRootPanel() != null) {
            getPanels().keySet().forEach(p -> p.setVisible(false));
            getRootPanel().getChildren().removeAll(getPanels().keySet());
            getRootPanel().getChildren().add(getPanelIndex(), panel);
            settingService.setCurrentPanel(getRootPanel().getId(), panel.getId());
            panel.setVisible(true);
            this.panel = panel;
        }
        if (getPanels() != null) {
            setTabs(Collections.singletonList(getPanels().get(panel)));
        }
    }

    /**
     * Ids are compared with StringUtils.equals, which treats two nulls as equal. An unknown id
     * selects the first panel in map iteration order. The map must be non-empty, since
     * iterator().next() throws on an empty set.
     */
    @Override
    public void setCurrentPanel(String id) {
        if (getPanels() == null) {
            return;
        }
        Node panel = getPanels().keySet().stream().filter(node -> StringUtils.equals(node.getId(), id)).findFirst().orElse(null);
        if (panel != null) {
            setCurrentPanel(panel);
        } else {
            setCurrentPanel(getPanels().keySet().iterator().next());
        }
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void setView(Node view) {
        this.view = view;
    }

    public Pane getRootPanel() {
        return rootPanel;
    }

    public void setRootPanel(Pane rootPanel) {
        this.rootPanel = rootPanel;
    }

    /**
     * Parses the language on the task executor and applies a changed, non-null locale on the
     * JavaFX application thread via runLater. The comparison timestamp is saved even when parsing
     * yields null or the locale is unchanged.
     */
    public void setLanguage(String language) {
        taskExecutor.submit(() -> {
            Locale locale = localeResolver.parse(language);
            if (locale != null && !locale.equals(localeResolver.getLocale())) {
                Platform.runLater(() -> localeResolver.setLocale(locale));
            }
            settingService.setLanguageCompareTimestamp(new Timestamp(new Date().getTime()));
        });

    }

    public void bind(CheckBox box, String settingId) {
        // The cast to BooleanBinding picks one overload; without it, null would match both the
        // BooleanBinding and BooleanProperty versions.
        bind(box, settingId, (BooleanBinding) null);
    }

    public void bind(CheckBox box, ConversationType type, String suffix, BooleanBinding disableBinding) {
        bind(box, settingService.getId(type, suffix), disableBinding);
    }

    public void bind(CheckBox box, ConversationType type, String suffix, BooleanProperty disableBinding) {
        bind(box, settingService.getId(type, suffix), disableBinding);
    }

    /**
     * Selection is bound two-way to the setting's boolean property, so toggling the box writes the
     * setting and setting changes update the box. Disable is bound one-way, and only when a
     * binding is given.
     */
    public void bind(CheckBox box, String settingId, BooleanBinding disableBinding) {
        box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(settingId));
        if (disableBinding != null) {
            box.disableProperty().bind(disableBinding);
        }
    }

    /**
     * OR with a constant false turns the property into a BooleanBinding without changing its
     * value, since x OR false equals x.
     */
    public void bind(CheckBox box, String settingId, BooleanProperty disableBinding) {
        bind(box, settingId, disableBinding != null ? disableBinding.or(new SimpleBooleanProperty(false)) : null);
    }

    /**
     * Keeps the grab point under the cursor while dragging. For example, with the window at x 100
     * and a press at screen x 130, the offset is -30; dragging to 200 puts the window at 170.
     * These setters replace any mouse handlers already on the node, and clicks are passed to
     * setOnMouseClick.
     */
    public void setDraggable(Node node) {
        node.setOnMousePressed(event -> {
            Window stage = node.getScene().getWindow();
            if (stage != null) {
                setxOffset(stage.getX() - event.getScreenX());
                setyOffset(stage.getY() - event.getScreenY());
            }
        });
        node.setOnMouseClicked(event -> setOnMouseClick(node, event));
        node.setOnMouseDragged(event -> {
            Window stage = node.getScene().getWindow();
            if (stage != null) {
                stage.setX(event.getScreenX() + xOffset);
                stage.setY(event.getScreenY() + yOffset);
            }
        });
    }

    /**
     * Empty hook for subclasses, called on every click of a node made draggable.
     */
    protected void setOnMouseClick(Node node, MouseEvent event) {
    }

    public double getxOffset() {
        return xOffset;
    }

    public void setxOffset(double xOffset) {
        this.xOffset = xOffset;
    }

    public double getyOffset() {
        return yOffset;
    }

    public void setyOffset(double yOffset) {
        this.yOffset = yOffset;
    }

    public void toUpperCase(Labeled labeled) {
        buttonFactory.toUpperCase(labeled);
    }

    /**
     * A null column is ignored; otherwise the column's text property is handed to the button
     * factory.
     */
    public void toUpperCase(TableColumnBase column) {
        if (column != null) {
            buttonFactory.toUpperCase(column.textProperty());
        }
    }

    /**
     * lookupAll matches the parent itself as well as its descendants with the upper-case class.
     * Only Labeled matches are converted.
     */
    public void toUpperCaseChildren(Node parent) {
        if (parent != null) {
            Set<Node> nodes = parent.lookupAll("." + STYLE_CLASSES.UPPER_CASE);
            nodes.stream().filter(node -> node instanceof Labeled).forEach(node -> toUpperCase((Labeled) node));
        }
    }

    /**
     * A Stage is closed and any other window type is hidden. Because getWindow falls back to the
     * application stage, a controller whose view is not in a window closes that stage.
     */
    @Override
    public void close() {
        if (getWindow() != null) {
            if (getWindow() instanceof Stage) {
                ((Stage) getWindow()).close();
            } else {
                getWindow().hide();
            }
        }
    }

    /**
     * Walks view, then scene, then window, and stops at the first null. In that case it returns
     * the application stage instead.
     */
    @Override
    public Window getWindow() {
        if (getView() != null && getView().getScene() != null && getView().getScene().getWindow() != null) {
            return getView().getScene().getWindow();
        }
        return applicationContext.getStage();
    }

    /**
     * When the window is not a Stage, for example a popup window, the application stage is
     * returned.
     */
    @Override
    public Stage getStage() {
        if (getWindow() != null && getWindow() instanceof Stage) {
            return (Stage) getWindow();
        }
        return applicationContext.getStage();
    }

    /**
     * Centers on screen first, then over the parent if one is given, clamping the top edge to 0.
     * Example: parent x 100 and width 800 with a 400-wide window gives x = 100 + 400 - 200 = 300.
     */
    @Override
    public void setPosition(Window parent) {
        if (getWindow() != null) {
            getWindow().centerOnScreen();
            if (parent != null) {
                getWindow().setX(parent.getX() + parent.getWidth() / 2.0 - getWindow().getWidth() / 2.0);
                getWindow().setY(parent.getY() + parent.getHeight() / 2.0 - getWindow().getHeight() / 2.0);
                if (getWindow().getY() < 0) {
                    getWindow().setY(0);
                }
            }
        }
    }

    public List<Controller> getDialogs() {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs;
    }

    /**
     * Returns the first showing dialog in list order, which is the most recently registered one
     * still visible. Each dialog's getStage must be non-null.
     */
    public Controller getShowingDialog() {
        return getDialogs().stream().filter(dialog -> dialog.getStage().isShowing()).findFirst().orElse(null);
    }

    /**
     * When the confirmation setting named by getConfirmId is true (default false), the dialog is
     * skipped and its primary action runs directly. Exceptions from that action are logged and not
     * rethrown. The same controller is returned either way.
     */
    @Override
    public DialogController showDialog(DialogController controller) {
        if (StringUtils.isNotBlank(controller.getConfirmId()) && settingService.getSettingValue(controller.getConfirmId(), false)) {
            if (controller.getPrimaryAction() != null) {
                try {
                    controller.getPrimaryAction().run();
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } else {
            showDialog((Controller) controller);
        }
        return controller;
    }

    /**
     * The view must already sit in a scene whose window is a Stage with an owner, because both are
     * cast and dereferenced. If the window is null, nothing happens and the controller is still
     * returned.
     */
    @Override
    public Controller showDialog(Controller controller) {
        Node view = controller.getView();
        Stage stage = (Stage) view.getScene().getWindow();
        if (stage != null) {
            // The existing handlers are captured so the wrappers below call them first instead of
            // replacing them.
            EventHandler<WindowEvent> onShown = stage.getOnShown();
            EventHandler<WindowEvent> onHidden = stage.getOnHidden();
            getDialogs().add(0, controller);
            // Only modal stages get gray-out handling. Non-modal dialogs are still added to the
            // list but are never removed by a hidden handler.
            if (stage.getModality() != Modality.NONE) {
                stage.setOnShown(event -> {
                    if (onShown != null) {
                        onShown.handle(event);
                    }
                    // Checks membership because the dialog may have been removed, through a failed
                    // show, before the shown event arrives.
                    grayOut(getDialogs().contains(controller));
                });
                stage.setOnHidden(event -> {
                    if (onHidden != null) {
                        onHidden.handle(event);
                    }
                    getDialogs().remove(controller);
                    // After removal, the overlay stays only if another modal dialog in the list is
                    // still showing. This handles stacked modals closing in any order.
                    grayOut(getDialogs().stream().filter(dialog -> dialog.getStage().getModality() != Modality.NONE && dialog.getStage().isShowing()).findAny().orElse(null) != null);
                });
            }
            // Shows the owner if it is hidden and restores it if it is iconified, so the dialog
            // never opens over an invisible owner.
            if (!stage.getOwner().isShowing()) {
                ((Stage) stage.getOwner()).show();
            }
            if (((Stage) stage.getOwner()).iconifiedProperty().getValue()) {
                Stage parentStage = (Stage) stage.getOwner();
                parentStage.setIconified(false);
                parentStage.show();
                parentStage.toFront();
            }
            // If showing the stage or the onDialogShow hook throws, the error is logged. The
            // dialog is dropped from the list only when its stage did not actually appear.
            try {
                stage.show();
                controller.onDialogShow();
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
                if (!stage.isShowing()) {
                    getDialogs().remove(controller);
                }
            }
        }
        return controller;
    }

    /**
     * Finds the node with the modal-background class under this controller's window root and
     * places it inside the root's insets. When graying out, its preferred size is bound to the
     * root size minus insets, so it follows resizes; for example, width 800 with left and right
     * insets of 10 gives 780. Otherwise the size is unbound first, because a bound property cannot
     * be set, and then collapsed to 0.
     */
    public void grayOut(boolean isGrayedOut) {
        if (getWindow() != null && getWindow().getScene() != null && getWindow().getScene().getRoot() != null) {
            Parent root = getWindow().getScene().getRoot();
            Node node = root.lookup(".modal-background");
            if (node != null && node instanceof Region && root instanceof Region) {
                Region region = (Region) node;
                Region parent = (Region) root;
                Insets insets = parent.getInsets();
                region.setLayoutX(insets.getLeft());
                region.setLayoutY(insets.getTop());
                if (isGrayedOut) {
                    region.prefWidthProperty().bind(parent.widthProperty().subtract(insets.getLeft()).subtract(insets.getRight()));
                    region.prefHeightProperty().bind(parent.heightProperty().subtract(insets.getTop()).subtract(insets.getBottom()));
                } else {
                    region.prefWidthProperty().unbind();
                    region.setPrefWidth(0D);
                    region.prefHeightProperty().unbind();
                    region.setPrefHeight(0D);
                }
            }
        }
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onDialogShow() {
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    protected void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * Starts a new thread per call that sleeps delay milliseconds and then runs the task on that
     * background thread, not the JavaFX thread. Any Exception, including interruption or one
     * thrown by the task, is printed to standard error.
     */
    protected void setTimeout(Runnable runnable, int delay) {
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (Exception e) {
                System.err.println(e);
            }
        }).start();
    }
}
