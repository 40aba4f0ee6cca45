/*
 * Drives the library screen: a JavaFX table of recorded calls with a checkbox per row, paging,
 * sorting and toolbar actions for editing, transcribing, subtitles, emotion analysis, sharing and
 * deleting. Calls are loaded on taskExecutor by fill and handed to addData on the FX thread, which
 * replaces the table rows, rebuilds the pager and may schedule further fills to grow or step back
 * the page. Checkbox state lives in a map from Call to BooleanProperty, and every change to that
 * map rebuilds the hasSelection and hasAllSelection bindings that drive the toolbar. When exactly
 * one call is checked, setCall records it and derives the boolean flags that enable or disable the
 * edit buttons. Uploads pass through a synchronized queue so that one connect, confirm or share
 * dialog flow runs at a time.
 */
package com.ralrino.ui;

import com.google.common.collect.Lists;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.Order;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.LicenseType;
import com.ralrino.entities.Message;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.service.emotion.EmotionListener;
import com.ralrino.service.emotion.EmotionsDetector;
import com.ralrino.service.emotion.LogReader;
import com.ralrino.service.emotion.LogReaderImpl;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.service.subtitles.SubtitlesService;
import com.ralrino.service.transcribe.BillingType;
import com.ralrino.service.transcribe.TranscribeListener;
import com.ralrino.service.transcribe.TranscribeService;
import com.ralrino.tools.NetUtil;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.converters.DurationConverter;
import com.ralrino.ui.listener.DeleteListener;
import com.ralrino.ui.listener.DirectoryListener;
import com.ralrino.ui.listener.EditListener;
import com.ralrino.ui.listener.ForwardListener;
import com.ralrino.ui.listener.ReviewLightListener;
import com.ralrino.ui.listener.ReviewListener;
import com.ralrino.ui.table.cell.DateCell;
import com.ralrino.ui.table.cell.DeleteCell;
import com.ralrino.ui.table.cell.DirectoryCell;
import com.ralrino.ui.table.cell.DurationCell;
import com.ralrino.ui.table.cell.ForwardCell;
import com.ralrino.ui.table.cell.ForwardLightCell;
import com.ralrino.ui.table.cell.ParticipantsCell;
import com.ralrino.ui.table.cell.ReviewEditCell;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LibraryPanelController extends AbstractController implements Initializable,
        InitializingBean,
        ReviewListener,
        EditListener,
        DeleteListener,
        ForwardListener,
        RecordListener,
        ReviewLightListener,
        TranscribeListener,
        DirectoryListener,
        EmotionListener {

    /**
     * Minimum width in pixels for the participants column; the table width listener in initialize
     * otherwise gives that column whatever width the other columns leave over.
     */
    public static final int PARTICIPANT_MIN_COLUMN_WIDTH = 100;
    /**
     * Compared with the current call's lengthProperty in setCall; a shorter call sets isTooShort,
     * which disables the audio and video edit buttons.
     */
    public static final int MIN_EDIT_LENGTH = 3;
    @FXML
    private HBox buttonsToolBar;

    /**
     * Wrappers around toolbar buttons; the share and delete boxes are disabled through bindings to
     * hasSelection.
     */
    @FXML
    private HBox deleteAllButtonBox,
            shareAllButtonBox,
            editVideoButtonBox,
            editAudioButtonBox,
            editInfoButtonBox,
            transcribeButtonBox,
            subtitlesButtonBox,
            affectivaButtonBox;
    @FXML
    private Button editVideoButton;
    @FXML
    private Button editAudioButton;
    @FXML
    private Button editInfoButton;
    @FXML
    private Button transcribeButton;
    @FXML
    private Button subtitlesButton;
    @FXML
    private Button affectivaButton;
    @FXML
    private VBox libraryPanel;
    @FXML
    private TableView<Call> libraryTable;
    @FXML
    private TableColumn<Call, Boolean> checkColumn;
    @FXML
    private TableColumn<Call, String> dateColumn;
    @FXML
    private TableColumn<Call, String> participantsColumn;
    @FXML
    private TableColumn<Call, Number> durationColumn;
    @FXML
    private TableColumn<Call, Boolean> reviewColumn;
    @FXML
    public TableColumn<Call, Boolean> forwardColumn;
    @FXML
    public TableColumn<Call, Boolean> deleteColumn;
    @FXML
    public TableColumn<Call, Boolean> directoryColumn;
    @FXML
    private ToolBar pagerBar;
    @FXML
    private Button firstButton;
    @FXML
    private Button previousButton;
    @FXML
    private Button nextButton;
    @FXML
    private Button lastButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button forwardButton;
    @FXML
    private Button selectAllButton;
    @FXML
    private Button deselectAllButton;

    @Autowired
    private CallService callService;
    @Autowired
    private AccountServiceResolver accountServiceResolver;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private StatusService statusService;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private DurationConverter durationConverter;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private Recorder recorder;
    @Autowired
    private ThemeResolver themeResolver;
    @Autowired
    private TranscribeService transcribeService;
    /**
     * Not required, so the field can stay null when no bean exists; initialize and setCall reach
     * it only behind SystemOS.isWindows().
     */
    @Autowired(required = false)
    private EmotionsDetector emotionsDetector;
    @Autowired
    private AccessCheckerObserver accessCheckerObserver;
    @Autowired
    private SubtitlesService subtitlesService;
    @Autowired
    private ColumnPolicy columnPolicy;

    /**
     * Number of minutes added to the current time to build the deadline handed to
     * transcribeService.addPayPalListener.
     */
    @Value("${paypal.interval}")
    private Integer payPalInterval;

    /**
     * Used as pixel slack when sizing the participants column and widening the forward column on
     * Mac, and also as the number of rows validate adds to the page size.
     */
    public static final int ADDITIONAL_SIZE = 20;

    /**
     * Rows shown in the table; created lazily by getData, which attaches onDataChanged.
     */
    private ObservableList<Call> data;
    /**
     * Checkbox state per call, keyed by Call equality. Entries outlive page reloads, so a checked
     * call stays checked when it returns to view; entries leave only through removeSelection or
     * clear.
     */
    private ObservableMap<Call, BooleanProperty> selections;
    /**
     * Reset to false in initialize and on each locale change; nothing in this class binds it.
     */
    private BooleanProperty hasSelected = new SimpleBooleanProperty(false);
    /**
     * True when any known entry is checked, or when a select-all across pages is active and the
     * page has more rows.
     */
    private BooleanProperty hasSelection = new SimpleBooleanProperty(false);

    /**
     * True when every known entry is checked and either a select-all across pages is active or
     * there are no more rows; the header checkbox follows it.
     */
    private BooleanProperty hasAllSelection;
    /**
     * Set by selectAll. While true, new selection entries start checked and getSelectedCalls works
     * from the full call list minus unchecked entries.
     */
    private BooleanProperty hasSelectionOnOtherPages;
    /**
     * Call the toolbar edit actions act on; set through setCall when exactly one row is checked.
     */
    private Call call;
    /**
     * One Page object shared by every load: the getPage overloads change its number and size in
     * place rather than creating new pages.
     */
    private Page page;
    private CheckBox selectAllBox;
    /**
     * Pending uploads; the entry at index 0 is the one whose dialogs are being shown.
     */
    private List<UploadDto> uploadQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps checkScroll from starting another enlarged fill while one is still running.
     */
    private boolean isFilling;

    /**
     * Null counts as true; validate grows the page only while this is true.
     */
    private Boolean expands;
    /**
     * Flags describing the current call; the button bindings in initialize combine them with the
     * checked count.
     */
    private BooleanProperty hasAudio = new SimpleBooleanProperty(false);
    private BooleanProperty hasVideo = new SimpleBooleanProperty(false);
    private BooleanProperty hasSnapshots = new SimpleBooleanProperty(false);
    private BooleanProperty hasTranscription = new SimpleBooleanProperty(false);
    private BooleanProperty hasSubtitles = new SimpleBooleanProperty(false);
    private BooleanProperty isGenerating = new SimpleBooleanProperty(false);
    private BooleanProperty hasRecognition = new SimpleBooleanProperty(false);
    private BooleanProperty isDetecting = new SimpleBooleanProperty(false);
    private BooleanProperty transcribingStatus = new SimpleBooleanProperty(false);
    private BooleanProperty transcribeUploadingStatus = new SimpleBooleanProperty(false);
    private BooleanProperty isTooShort = new SimpleBooleanProperty(false);
    /**
     * Number of checked calls; the button bindings compare it with 1.
     */
    private IntegerProperty checkedCalls;

    /**
     * Assigned after emotion detection finishes for the current call.
     */
    private LogReader logReader;

    private static final Logger LOGGER = Logger.getLogger(LibraryPanelController.class);

    /**
     * Lazily builds a synchronized observable list and attaches onDataChanged, so each call added
     * to the table gets a selection entry.
     */
    public ObservableList<Call> getData() {
        if (data == null) {
            data = FXCollections.synchronizedObservableList(FXCollections.<Call>observableArrayList());
            data.addListener(this::onDataChanged);
        }
        return data;
    }

    /**
     * Creates the entry on demand, so the checkbox value factory can ask for any row and always
     * gets a property back.
     */
    public BooleanProperty getSelection(Call call) {
        if (!getSelections().containsKey(call)) {
            addSelection(call);
        }
        return getSelections().get(call);
    }

    /**
     * Null calls and existing entries are ignored, which keeps the checked state of a call across
     * refills. A new entry starts checked when a select-all across pages is active, unless the
     * call is still recording.
     */
    private void addSelection(final Call call) {
        if (call != null && !getSelections().containsKey(call)) {
            getSelections().put(call,
                    new SimpleBooleanProperty(hasSelectionOnOtherPages().getValue() && !call.isRecording()));
        }
    }

    /**
     * Removing keys fires the map listener, which rebuilds hasSelection and hasAllSelection.
     */
    private void removeSelection(final List<Call> calls) {
        if (calls != null) {
            getSelections().keySet().removeAll(calls);
        }
    }

    public BooleanProperty hasSelection() {
        if (hasSelection == null) {
            hasSelection = new SimpleBooleanProperty(false);
        }
        return hasSelection;
    }

    public BooleanProperty hasAllSelection() {
        if (hasAllSelection == null) {
            hasAllSelection = new SimpleBooleanProperty(false);
        }
        return hasAllSelection;
    }

    /**
     * Lazily created, like the other BooleanProperty getters, so bindings made before the first
     * assignment still share one instance.
     */
    public BooleanProperty hasSelectionOnOtherPages() {
        if (hasSelectionOnOtherPages == null) {
            hasSelectionOnOtherPages = new SimpleBooleanProperty(false);
        }
        return hasSelectionOnOtherPages;
    }

    /**
     * Without a select-all across pages, returns the checked keys of the map in map order. With
     * one active, loads all calls and removes those whose entry is explicitly unchecked; for
     * example all calls A, B, C, D and entries A=true, B=false give A, C, D. On SQLException it
     * logs and falls back to the checked keys.
     */
    @SuppressWarnings("unchecked")
    public List<Call> getSelectedCalls() {
        final List<Call> current = getSelections().keySet().stream()
                .filter(call -> getSelections().get(call) != null && getSelections().get(call).getValue())
                .collect(Collectors.toList());
        if (hasSelectionOnOtherPages().getValue()) {
            try {
                // The list returned for a null page is changed in place by removeAll below.
                final List<Call> all = callService.getCalls(null);
                all.removeAll(getSelections().keySet().stream()
                        .filter(call -> getSelections().get(call) != null && !getSelections().get(call).getValue())
                        .collect(Collectors.toList()));
                return all;
            } catch (SQLException e) {
                LOGGER.error(e);
            }
        }
        return current;
    }

    /**
     * Stores the name in the column's property map under COLUMN_NAME_PROPERTY for ColumnPolicy to
     * read; FXML fields that were not injected stay null and are skipped.
     */
    private void setColumnName(final TableColumn column, final String name) {
        if (column != null) {
            column.getProperties().put(ColumnPolicy.COLUMN_NAME_PROPERTY, name);
        }
    }

    private void initColumnNames() {
        setColumnName(checkColumn, ColumnPolicy.CHECK_COLUMN_NAME);
        setColumnName(dateColumn, ColumnPolicy.DATE_COLUMN_NAME);
        setColumnName(participantsColumn, ColumnPolicy.PARTICIPANTS_COLUMN_NAME);
        setColumnName(durationColumn, ColumnPolicy.DURATION_COLUMN_NAME);
        setColumnName(reviewColumn, ColumnPolicy.REVIEW_COLUMN_NAME);
        setColumnName(forwardColumn, ColumnPolicy.FORWARD_COLUMN_NAME);
        setColumnName(deleteColumn, ColumnPolicy.DELETE_COLUMN_NAME);
        setColumnName(directoryColumn, ColumnPolicy.DIRECTORY_COLUMN_NAME);

    }

    /**
     * Order matters here: the column snapshot is taken before anything changes the column list,
     * the cell factories are set before the items, and getCheckedCalls creates its property before
     * the button bindings and before cells call setCheckedCalls.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initialize(final URL location, final ResourceBundle resources) {
        // Snapshot of the FXML column order, used by the listener below to undo column drags.
        final List<TableColumn<Call, ?>> columns = new ArrayList<>(libraryTable.getColumns());
        Statistics.start(this.getClass().getName());

        setRootPanel(libraryPanel);

        initColumnNames();

        // Unbound before setValue, since setting a bound property throws.
        hasSelected().unbind();
        hasSelected.setValue(false);

        // Each time a non-empty row's checkbox cell updates, the checked count is refreshed; with
        // exactly one checked call that call becomes current, otherwise the per-call flags are
        // cleared. getSelectedCalls is called twice here and may query the database when a
        // select-all across pages is active.
        checkColumn.setCellFactory(column -> new CheckBoxTableCell<Call, Boolean>() {
            @Override
            public void updateItem(final Boolean item, final boolean empty) {
                super.updateItem(item, empty);
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    final Call call = getTableRow().getItem();
                    // A call that is still recording cannot be checked.
                    editableProperty().bind(call.recordingProperty().not());

                    setCheckedCalls(getSelectedCalls().size());
                    if (getSelectedCalls().size() == 1){
                        // setCall runs later on the FX thread, after the current cell update pass,
                        // and re-reads the selection at that moment.
                        Platform.runLater(() -> setCall(LibraryPanelController.this.getSelectedCalls().get(0)));
                    } else {
                        updateProperties();
                    }
                }
            }
        });
        // Returns the map's own property, so CheckBoxTableCell writes the checkbox state straight
        // into the selection entry.
        checkColumn.setCellValueFactory(column -> getSelection(column.getValue()));

        checkColumn.setEditable(true);
        checkColumn.setSortable(false);
        // The select-all checkbox is the column header.
        checkColumn.setGraphic(getSelectAllBox());

        libraryTable.setEditable(true);

        libraryTable.setPlaceholder(new Label(messageSource.getMessage("grid.empty")));

        libraryTable.setColumnResizePolicy(resizeFeatures -> true);
        // Restores the original column order when a column gets moved
        libraryTable.getColumns().addListener(new ListChangeListener<TableColumn<Call, ?>>() {

            // Set while setAll runs so the change it triggers does not restore the order again.
            public boolean suspended;

            @Override
            public void onChanged(Change change) {
                // Only the first change is inspected; a column move shows up as a replacement and
                // is undone by restoring the snapshot.
                change.next();
                if (change.wasReplaced() && !suspended) {
                    this.suspended = true;
                    libraryTable.getColumns().setAll(columns);
                    this.suspended = false;
                }
            }

        });

        // A call without a date gets a property holding null, and the date cell shows nothing.
        dateColumn.setCellValueFactory(cell -> {
            SimpleStringProperty property = new SimpleStringProperty();
            final Date date = cell.getValue().getDate();
            if (date != null) {
                property.setValue(Constant.DATE_FORMAT.format(date));
            }
            return property;
        });
        dateColumn.setCellFactory(
                column -> new DateCell(messageSource, recorder.statusMessageProperty(), themeResolver.getTheme()));
        // The column holds formatted strings, so the comparator parses them back with the same
        // DATE_FORMAT; strings that fail to parse compare as equal.
        dateColumn.setComparator((first, second) -> {
            try {
                final Date firstDate = Constant.DATE_FORMAT.parse(first);
                final Date secondDate = Constant.DATE_FORMAT.parse(second);
                return firstDate.compareTo(secondDate);
            } catch (ParseException e) {
                return 0;
            }
        });
        // userData is the sort key that onSort puts into Order; "recorded" matches the default
        // order from getPage.
        dateColumn.setUserData("recorded");
        toUpperCase(dateColumn);
        participantsColumn.setMinWidth(PARTICIPANT_MIN_COLUMN_WIDTH);
        // Each participants cell gets a binding to half of the table width.
        participantsColumn.setCellFactory(
                column -> new ParticipantsCell(messageSource, libraryTable.widthProperty().divide(2)));
        // A new property is made per call and kept in step with the call's participants through a
        // listener, so edits show without reloading the table.
        participantsColumn.setCellValueFactory(cell -> {
            final Call call = cell.getValue();
            StringProperty participantsProperty = new SimpleStringProperty(
                    ParticipantsCell.getParticipants(call.getParticipants()));
            call.participantsProperty().addListener((observable, oldValue, participants) -> {
                participantsProperty.setValue(ParticipantsCell.getParticipants(participants));
            });
            return participantsProperty;
        });
        participantsColumn.setUserData("participants");
        // Null-safe, trimmed and case-insensitive, so " bob" and "Bob" compare as equal.
        participantsColumn.setComparator((first, second) -> StringUtils.defaultString(first, "").trim()
                .compareToIgnoreCase(StringUtils.defaultString(second, "").trim()));
        toUpperCase(participantsColumn);
        durationColumn.setCellFactory(column -> new DurationCell(durationConverter));
        durationColumn.setCellValueFactory(cell -> cell.getValue().lengthProperty());
        durationColumn.setUserData("length");
        // Compares lengths numerically as longs rather than as display text.
        durationColumn.setComparator(Comparator.comparingLong(Number::longValue));
        toUpperCase(durationColumn);

        initReviewButton();
        initForwardColumn();

        // The delete column may not be in the FXML, so it is set up only when injected.
        if (deleteColumn != null) {
            deleteColumn.setCellFactory(column -> new DeleteCell(this, messageSource));
            toUpperCase(deleteColumn);
        }

        initDirectoryColumn();

        // A locale change clears hasSelected.
        localeResolver.addListener(resource -> {
            hasSelected().setValue(false);
        });

        // Rows use the plain TableRow; the check and action cells supply the behaviour.
        libraryTable.setRowFactory(tableView -> new TableRow<Call>());

        libraryTable.setItems(getData());

        // Gives the participants column the width that the other columns, the insets and
        // ADDITIONAL_SIZE leave free; for example a 900 pixel table, 600 pixels of other columns
        // and insets of 1 and 1 give 900 - 600 - 2 - 20 = 278.
        libraryTable.widthProperty().addListener((observable, oldValue, newValue) -> {
            final double restWidth = libraryTable.getColumns().stream()
                    .filter(column -> !column.equals(participantsColumn)).mapToDouble(TableColumnBase::getWidth).sum();
            final Insets insets = libraryTable.getInsets();
            participantsColumn
                    .setPrefWidth(newValue.doubleValue() - restWidth - insets.getLeft() - insets.getRight() - ADDITIONAL_SIZE);
        });

        // Share and delete stay disabled until something is selected.
        shareAllButtonBox.disableProperty().bind(hasSelection().not());
        deleteAllButtonBox.disableProperty().bind(hasSelection().not());

        toUpperCase(deleteButton);

        initForwardButton();

        toUpperCase(selectAllButton);
        toUpperCase(deselectAllButton);

        setSelectButton();

        // Registered under the class name, so recording events reach onInitialized and onStop.
        recorder.addListener(getClass().getName(), this);
        transcribeService.addListener(getClass().getName(), this);

        // A new store directory makes the old entries meaningless, so selections are dropped and
        // page 0 is loaded.
        settingService.getPropertyString("store-directory")
                .addListener((observable, oldValue, newValue) -> {
                    getSelections().clear();
                    fill(getPage(0));
                });

        // First load of the current page.
        refresh();

        // The pager is hidden and takes no layout space, though updatePager keeps its buttons
        // current.
        pagerBar.setVisible(false);
        pagerBar.setManaged(false);
        // Each time the panel becomes visible, validate may schedule a larger page to fill the
        // view.
        libraryPanel.visibleProperty().addListener((observable, oldValue,
                                                                                      isVisible) -> {
            if (isVisible) {
                validate(getPage());
            }
        });

        // Builds an Order from the first sort column's userData and direction; clicking duration
        // ascending gives Order("length", true). A reload happens only when rows remain beyond
        // those loaded and the order changed; otherwise the table sort over the loaded rows is
        // enough.
        libraryTable.setOnSort(event -> {
            final List<TableColumn<Call, ?>> sortOrder = libraryTable.getSortOrder();
            if (sortOrder != null && !sortOrder.isEmpty()) {
                final TableColumn<Call, ?> column = sortOrder.get(0);
                final Order order = new Order(Objects.toString(column.getUserData()),
                        column.getSortType() == TableColumn.SortType.ASCENDING);
                // Compared before the page's order is overwritten.
                final boolean hasDifferentOrder = !order.equals(getPage().order);
                getPage().order = order;
                if (getPage().hasMore() && hasDifferentOrder) {
                    refresh();
                }
            }
        });

        // In the light theme ColumnPolicy sets minimum widths, and the toolbar buttons are kept
        // from shrinking below their preferred size.
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            columnPolicy.layoutColumnsMinWidth(libraryTable, durationColumn, reviewColumn, forwardColumn, deleteColumn);
            forwardButton.setMinWidth(Button.USE_PREF_SIZE);
            deleteButton.setMinWidth(Button.USE_PREF_SIZE);
            selectAllButton.setMinWidth(Button.USE_PREF_SIZE);
            deselectAllButton.setMinWidth(Button.USE_PREF_SIZE);
        }

        Statistics.stop(this.getClass().getName());

        transcribeService.addListener(getClass().getName(), this);

        // The emotions detector is used only on Windows.
        if (SystemOS.isWindows()) {
            emotionsDetector.addListener(getClass().getName(), this);
        }

        toUpperCase(editVideoButton);
        toUpperCase(editAudioButton);
        toUpperCase(editInfoButton);
        toUpperCase(transcribeButton);
        toUpperCase(affectivaButton);
        toUpperCase(subtitlesButton);

        // Enabled only for exactly one checked call that has video and is not too short; two
        // checked calls disable it whatever the flags say.
        editVideoButton.disableProperty().bind(getCheckedCalls().isEqualTo(1).not().or(hasVideo.not().or(isTooShort)));
        editAudioButton.disableProperty().bind(getCheckedCalls().isEqualTo(1).not().or(hasAudio.not().or(isTooShort)));
        editInfoButton.disableProperty().bind(getCheckedCalls().isEqualTo(1).not());
        // Also disabled while the current call is being transcribed or its audio is being uploaded
        // for transcription.
        transcribeButton.disableProperty().bind(
                getCheckedCalls().isEqualTo(1).not()
                        .or(hasAudio.not().or(transcribingStatus).or(transcribeUploadingStatus)));
        if (SystemOS.isWindows()) {
            // When isAllowedValue is false only the checked count matters; when true the call must
            // also have video and not be under detection.
            affectivaButton.disableProperty().bind(
                    getCheckedCalls().isEqualTo(1).not()
                            .or(emotionsDetector.isAllowedValue().and(hasVideo.not().or(isDetecting))));
        }
        // Subtitles need both video and audio and no generation in progress.
        subtitlesButton.disableProperty().bind(getCheckedCalls().isEqualTo(1).not().or(hasVideo.not().or(hasAudio.not()).or(isGenerating)));

        if (!SystemOS.isWindows()) {
            affectivaButton.setVisible(false);
        }
    }

    /**
     * Builds the directory column cells with this controller as their listener and sets a
     * localized header.
     */
    private void initDirectoryColumn() {
        directoryColumn.setCellFactory(column -> new DirectoryCell(this, messageSource));
        directoryColumn.textProperty().setValue(messageSource.getMessage("grid.directory"));
        toUpperCase(directoryColumn);
    }

    /**
     * The dark theme uses ForwardCell with the account resolver and widens the column by
     * ADDITIONAL_SIZE on Mac; the light theme uses ForwardLightCell and a localized header.
     */
    private void initForwardColumn() {
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            forwardColumn.setCellFactory(column -> new ForwardCell(this, messageSource, accountServiceResolver));
            toUpperCase(forwardColumn);
            if (SystemOS.isMac()) {
                forwardColumn.setPrefWidth(forwardColumn.getWidth() + ADDITIONAL_SIZE);
            }
        } else {
            forwardColumn.setCellFactory(column -> new ForwardLightCell(this, messageSource));
            forwardColumn.textProperty().setValue(messageSource.getMessage("grid.share"));
            toUpperCase(forwardColumn);
        }
    }

    private void initForwardButton() {
        toUpperCase(forwardButton);
    }

    /**
     * Sets up the review column cells, with this controller as their review and edit listener, and
     * their header.
     */
    private void initReviewButton() {
        reviewColumn.setCellFactory(column -> new ReviewEditCell(this, messageSource));
        reviewColumn.textProperty().setValue(messageSource.getMessage("grid.review"));
        toUpperCase(reviewColumn);
    }

    /**
     * Looks up nodes with the scroll-bar style class and returns the first vertical one, or null
     * when none is found, for example before the table is laid out. The log.scroll setting turns
     * on debug logging of the result.
     */
    private ScrollBar getScrollBar() {
        final boolean logScroll = settingService.getSettingValue("log.scroll", false);
        if (libraryTable != null) {
            for (final Node node : libraryTable.lookupAll(".scroll-bar")) {
                if (node != null && node instanceof ScrollBar) {
                    final ScrollBar bar = (ScrollBar) node;
                    if (bar.getOrientation().equals(Orientation.VERTICAL)) {
                        if (logScroll) {
                            LOGGER.debug("Got scroll bar " + bar + ": " + bar.getValue());
                        }
                        return bar;
                    }
                }
            }
        }
        if (logScroll) {
            LOGGER.debug("No scroll bar");
        }
        return null;
    }

    public void fill(final Page page) {
        fill(page, null);
    }

    /**
     * When rows remain beyond those loaded, the scroll bar is missing or its max is not 1, the
     * panel is visible and expands() is true, the same page is reloaded two seconds later with
     * ADDITIONAL_SIZE more rows. addData calls validate again, so a page of 20 grows to 40, then
     * 60, until a condition fails.
     */
    @SuppressWarnings("unchecked")
    private void validate(final Page page) {
        final ScrollBar bar = getScrollBar();
        if (page.hasMore() && (bar == null || bar.getMax() != 1) && libraryPanel.isVisible() && expands()) {
            LOGGER.info("Has more calls and no scroll bar");
            taskExecutor.schedule(() -> fill(getPage(page.getNumber(), page.size + ADDITIONAL_SIZE)), 2L,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Loading happens on taskExecutor; synchronized only covers submitting the task. Calls whose
     * media no longer exists are deleted and dropped, the others get their snapshots, and the list
     * goes to addData on the FX thread. Any Throwable is logged, and addData and onFilled are then
     * skipped.
     */
    public synchronized void fill(final Page page, final Runnable onFilled) {
        taskExecutor.submit(() -> {
            try {
                final List<Call> calls = callService.getCalls(page);
                final Iterator<Call> iterator = calls.iterator();
                final BooleanProperty wasDeleted = new SimpleBooleanProperty(false);
                while (iterator.hasNext()) {
                    final Call call = iterator.next();
                    if (!callService.exists(call)) {
                        // delete is the left operand of ||, so it runs for every missing call even
                        // after wasDeleted is already true.
                        wasDeleted.setValue(callService.delete(call) || wasDeleted.getValue());
                        iterator.remove();
                    } else {
                        call.setSnapshots(callService.getSnapshots(call));
                    }
                }
                // wasDeleted tells addData to reload, since removals leave the page short.
                Platform.runLater(() -> addData(calls, page, wasDeleted.getValue(), onFilled));
            } catch (final Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
    }

    /**
     * An equal call already in the list takes the new state through set; otherwise the call is put
     * first. For example a new recording not yet listed lands at index 0.
     */
    private synchronized void updateCall(final List<Call> calls, final Call call) {
        final int index = calls.indexOf(call);
        if (index > -1) {
            calls.get(index).set(call);
        } else {
            calls.add(0, call);
        }
    }

    /**
     * Merges the recorder's live call, replaces the rows, counts the page, runs onFilled,
     * re-sorts, rebuilds the pager and lets validate grow the page. Afterwards it reloads when
     * rows were deleted, or steps back a page when this page came back empty; with deletions and
     * an empty page both branches ask for the previous page.
     */
    @SuppressWarnings("unchecked")
    private synchronized void addData(final List<Call> calls, final Page page, final boolean wasDeleted,
                                      final Runnable onFilled) {
        final Call recordingCall = recorder.getCall();
        // The recorder's in-memory copy replaces the stored copy, so an active recording shows its
        // current state; contains guarantees updateCall finds it.
        if (recordingCall != null && recordingCall.isRecording() && calls.contains(recordingCall)) {
            updateCall(calls, recordingCall);
        }
        // clear and addAll fire list changes, and onDataChanged creates selection entries for the
        // added calls.
        getData().clear();
        getData().addAll(calls);
        try {
            // Runs before updatePager, which reads the page's first and last flags and count.
            callService.count(page);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("Added " + calls.size() + " calls for page: " + page);
        if (onFilled != null) {
            onFilled.run();
        }
        // Re-applies the table's current sort to the new rows.
        libraryTable.sort();
        updatePager(page);
        validate(page);
        if (wasDeleted) {
            if (calls.isEmpty()) {
                fill(getPage(page.getNumber() - 1), onFilled);
            } else {
                fill(page, onFilled);
            }
        }
        // An empty page other than the first steps back one page, for example after the last calls
        // of page 3 are removed.
        if (calls.isEmpty() && !page.isFirst()) {
            fill(getPage(page.getNumber() - 1), onFilled);
        }
    }

    /**
     * Buttons are walked from last page to first and each is inserted just after previousButton,
     * so later inserts land further left and the bar reads in ascending order. With 10 pages and
     * page 6 current the bar shows 1 2 3 ... 5 6 7 ... 8 9 10: the highest three pages, a
     * separator, the current page with its neighbours, a separator, then the lowest three.
     */
    private synchronized void updatePager(final Page page) {
        firstButton.setDisable(page.isFirst());
        previousButton.setDisable(page.isFirst());
        nextButton.setDisable(page.isLast());
        lastButton.setDisable(page.isLast());
        removePageButtons();
        final List<Button> buttons = Lists.reverse(getPageButtons(page));
        // Cap on consecutive plain page buttons before a separator is used.
        final int maxVisibleCount = 3;
        // Fixed insertion point, right after previousButton.
        final int addIndex = pagerBar.getItems().indexOf(previousButton) + 1;
        Labeled lastAdded = null;
        int visibleCount = 0;
        for (int i = 0; i < buttons.size(); i++) {
            final Button button = buttons.get(i);
            // The last three loop positions are pages 1 to 3, which are always shown because the
            // counter restarts.
            if (i >= buttons.size() - maxVisibleCount) {
                visibleCount = 0;
            }
            // The current page brings its higher neighbour, if not yet in the bar, and its lower
            // neighbour, which the loop then skips through i++.
            if (button.getStyleClass().contains("selected")) {
                if (i > 0 && !pagerBar.getItems().contains(buttons.get(i - 1))) {
                    pagerBar.getItems().add(addIndex, buttons.get(i - 1));
                    visibleCount++;
                }
                pagerBar.getItems().add(addIndex, button);
                lastAdded = button;
                visibleCount++;
                if (i + 1 < buttons.size()) {
                    i++;
                    pagerBar.getItems().add(addIndex, buttons.get(i));
                    lastAdded = buttons.get(i);
                    visibleCount++;
                }
            } else {
                if (visibleCount >= maxVisibleCount) {
                    // A separator follows only a button, so a run of hidden pages yields one "..."
                    // label.
                    if (lastAdded != null && lastAdded instanceof Button) {
                        final Label separator = new Label("...");
                        separator.getStyleClass().add("separator");
                        pagerBar.getItems().add(addIndex, separator);
                        lastAdded = separator;
                    }
                } else {
                    pagerBar.getItems().add(addIndex, button);
                    lastAdded = button;
                    visibleCount++;
                }
            }
        }
    }

    /**
     * One button per page, labelled from 1 while page numbers start at 0; clicking loads that
     * page, and the current page gets the selected style class that updatePager looks for.
     */
    private List<Button> getPageButtons(final Page page) {
        final List<Button> buttons = new ArrayList<>();
        for (long i = 0; i < page.getCount(); i++) {
            final long number = i;
            final Button button = new Button(Long.toString(number + 1));
            button.setOnAction(event -> fill(getPage(number)));
            if (number == page.getNumber()) {
                button.getStyleClass().add("selected");
            }
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Removes every node strictly between previousButton and nextButton; the flag is cleared
     * before and set after the removal check, so both navigation buttons stay.
     */
    private void removePageButtons() {
        final Iterator<Node> iterator = pagerBar.getItems().iterator();
        boolean isPageButtons = false;
        while (iterator.hasNext()) {
            final Node node = iterator.next();
            if (node.equals(nextButton)) {
                isPageButtons = false;
            }
            if (isPageButtons) {
                iterator.remove();
            }
            if (node.equals(previousButton)) {
                isPageButtons = true;
            }
        }
    }

    public void handleSelectAllBoxAction() {
        selectAll(getSelectAllBox().isSelected());
    }

    /**
     * Sets every known entry to the requested state, except recording calls, which are forced off,
     * then reloads page 0. hasSelectionOnOtherPages is switched on only when there is more than
     * one page, and switched off on any deselect.
     */
    private synchronized void selectAll(final boolean isSelected) {
        final String marker = "Select all(" + isSelected + ")";
        Statistics.start(marker);
        // The click has already toggled the header box; resetting it to hasAllSelection leaves its
        // state to the listener added in getSelectAllBox.
        getSelectAllBox().setSelected(hasAllSelection().getValue());
        if (getPage().getCount() > 1 || !isSelected) {
            hasSelectionOnOtherPages().setValue(isSelected);
        }
        getSelections().keySet().forEach(call -> {
            final BooleanProperty select = getSelection(call);
            if (call.isRecording()) {
                select.setValue(false);
            } else {
                select.setValue(isSelected);
            }
        });
        Statistics.stop(marker);
        fill(getPage(0));
    }

    /**
     * Select All shows while not everything is selected and Deselect All shows while anything is;
     * managed follows visible so a hidden button takes no space.
     */
    private void setSelectButton() {
        getSelectAllButton().visibleProperty().bind(hasAllSelection().not());
        getSelectAllButton().managedProperty().bind(hasAllSelection().not());
        getDeselectAllButton().visibleProperty().bind(hasSelection());
        getDeselectAllButton().managedProperty().bind(hasSelection());
    }

    /**
     * Required by EditListener; editing is started from the toolbar handlers.
     */
    @Override
    public void edit(final Call call) {
    }

    /**
     * Opens the review popup anchored at the clicked cell's screen bounds.
     */
    @Override
    public void review(final Bounds buttonPosition, final Call call) {
        final LibraryPopupReviewController controller = stageFactory.getPopupReviewWindow(buttonPosition, call, this);
        controller.show(getWindow());
    }

    /**
     * A single row delete goes through the same confirmation dialog as the toolbar delete.
     */
    @Override
    public void delete(final Call call) {
        final List<Call> selected = new ArrayList<>();
        selected.add(call);
        handleDeleteButtonAction(selected);
    }

    /**
     * Opening media with the desktop application runs on taskExecutor; an IOException is logged.
     */
    @Override
    public void media(final Call call) {
        taskExecutor.submit(() -> {
            try {
                Desktop.getDesktop().open(call.getFile());
            } catch (IOException e) {
                LOGGER.error(e);
            }
        });
    }

    /**
     * Opens the first snapshot file only; a call without snapshots does nothing.
     */
    @Override
    public void snapshots(final Call call) {
        taskExecutor.submit(() -> {
            final List<File> snapshots = callService.getSnapshots(call);
            if (!snapshots.isEmpty()) {
                try {
                    Desktop.getDesktop().open(snapshots.get(0));
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        });
    }

    /**
     * Writes the call's messages, one per line in Constant.CHARSET, to a text file beside the
     * media with the same base name, for example /rec/call1.mp4 to /rec/call1.txt, replacing any
     * existing file, then opens it. A call without messages does nothing.
     */
    @Override
    public void messages(final Call call) {
        taskExecutor.submit(() -> {
            if (!call.getMessages().isEmpty()) {
                final File textFile = new File(FilenameUtils.removeExtension(call.getFilePath()) + ".txt");
                try {
                    FileUtils.writeLines(textFile, Constant.CHARSET.toString(),
                            call.getMessages().stream().map(Message::toString).collect(Collectors.toList()));
                    Desktop.getDesktop().open(textFile);
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        });
    }

    @Override
    public void transcribe(final Call call) {
        showDialog(stageFactory.getEditTranscriptionDialog(getWindow(), call));
    }

    /**
     * Resolves the account service for the type and hands the calls to the upload queue.
     */
    @Override
    public void forward(final AccountType type, final List<Call> calls, final List<UploadType> uploads) {
        upload(calls, accountServiceResolver.getService(type), uploads);
    }

    @Override
    public void forward(final AccountType type, final Call call, final List<UploadType> uploads) {
        forward(type, Collections.singletonList(call), uploads);
    }

    /**
     * Shares one call through the popup anchored at the cell's bounds.
     */
    @Override
    public void forward(final Bounds buttonPosition, final Call call) {
        final List<Call> calls = new ArrayList<>();
        calls.add(call);
        final LibraryPopupShareSendController controller = stageFactory.getPopupForwardSendWindow(buttonPosition,
                calls, this, false, true);
        controller.show(getWindow());
    }

    /**
     * A fresh request: not confirmed, not connected and not resumed from the queue.
     */
    public void upload(final List<Call> calls, final AccountService service, final List<UploadType> uploads) {
        upload(calls, service, uploads, false, false, false);
    }

    /**
     * Queue step. The request is queued; a fresh one waits while another is queued. An unconnected
     * service gets a connect dialog and open is called two seconds later. A connected one may need
     * a Yes/No confirmation, then a share dialog to pick upload types when uploads is null. With
     * types known the entry leaves the queue, each call is uploaded on taskExecutor and the next
     * entry starts at once. Callbacks re-enter with isConfirmed or isConnected set.
     */
    public synchronized void upload(final List<Call> calls, final AccountService service, final List<UploadType> uploads,
                                    final boolean isConfirmed, final boolean isConnected, final boolean isNext) {
        addUpload(service, calls, uploads);
        // Example: sharing a second call while the first one's dialog is open leaves two entries,
        // so the second returns here and waits for uploadNext.
        if (!isNext && !isConfirmed && !isConnected && getUploadQueue().size() > 1) {
            return;
        }
        if (service.isConnected()) {
            if (!isConfirmed && settingService.getConfirm(service.getType())) {
                // The handler passed ahead of the buttons drops this entry and moves the queue on;
                // Yes re-enters with isConfirmed set so this dialog is not shown again.
                Platform.runLater(
                        () -> showDialog(stageFactory.getDialog(getWindow(), service.getDialogConfirmMessage(),
                                event -> {
                                    removeUpload(service, calls, uploads);
                                    uploadNext();
                                },
                                buttonFactory.getButton(messageSource.getMessage("button.yes"), true,
                                        event -> upload(calls, service, uploads, true, isConnected, false)),
                                buttonFactory.getButton(messageSource.getMessage("button.no"), false))));
            } else if (uploads == null) {
                Platform
                        .runLater(() -> showDialog(stageFactory.getShareDialog(getWindow(), service.getType(), calls,
                                savedUploads -> {
                                    // The entry was queued with null uploads, so it is removed
                                    // with null; the re-entry queues a new entry holding the
                                    // chosen types.
                                    removeUpload(service, calls, null);
                                    upload(calls, service, savedUploads, true, isConnected, false);
                                },
                                event -> {
                                    removeUpload(service, calls, null);
                                    uploadNext();
                                })));
            } else {
                // Removed before the background upload, so uploadNext below reaches the next entry
                // without waiting for the upload to finish.
                removeUpload(service, calls, uploads);
                taskExecutor.submit(() -> {
                    final String id = statusService.appendProcess(service.getUploadingMessage(calls));
                    for (Call call : calls) {
                        try {
                            // Calls are uploaded one at a time, so a failure is reported for that
                            // call and the rest still go; all results share one status process id.
                            service.upload(Collections.singletonList(call), uploads);
                            statusService.showProcessOk(service.getUploadingMessage(Collections.singletonList(call)),
                                    id);
                        } catch (final UploadException e) {
                            LOGGER.error(e.getMessage(), e);
                            String message = e.getMessage();
                            // Unless the service has already handled the error, its message is
                            // replaced by a connectivity message: no internet at all, or the
                            // service host not reachable.
                            if (!e.isProcessed()) {
                                if (!NetUtil.hasInternetConnection()) {
                                    message = messageSource.getMessage("no.internet.connection");
                                } else if (StringUtils.isNotBlank(service.getHost())
                                        && !NetUtil.isReachable(service.getHost())) {
                                    message = messageSource.getMessage("error.account.connect", service.getServiceName());
                                }
                            }
                            statusService.showProcessError(message, id);
                        }
                    }
                });
                uploadNext();
            }
        } else {
            // Connecting re-enters with isConnected set; closing the dialog drops the entry only
            // if the service is still not connected. A ConnectException from open is only logged.
            Platform.runLater(() -> showDialog(
                    stageFactory.getConnectDialog(getWindow(), service, () -> upload(calls, service, uploads, isConfirmed,
                            true, false), event -> {
                        if (!service.isConnected()) {
                            removeUpload(service, calls, uploads);
                            uploadNext();
                        }
                    })));
            taskExecutor.schedule(() -> {
                try {
                    service.open();
                } catch (ConnectException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }, 2L, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends an analytics event, then in the light theme shows the upgrade dialog when canEditAudio
     * is not granted; otherwise opens the audio editor for the current call.
     */
    public void handleEditAudioButtonAction() throws IOException {

        licenseService.sendGoogleAnalyticsEvent("Library","AudioEditorOpened", licenseService.getLicense().getId());
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && !accessCheckerObserver.isGranted("canEditAudio").getValue()) {
            showUpgradeDialog();
            return;
        }

        stageFactory.getEditAudioWindow(getWindow(), getCall()).getStage().show();

    }

    /**
     * After the access and old-premium checks, reloads the current call. Without a transcription
     * it runs the payment dialog and starts transcription; with one it opens the transcription
     * editor. A zero-length call without a transcription does nothing.
     */
    public void handleEditTranscriptionDialog() throws IOException, LicenseValidationException, ConnectException, SQLException {

        licenseService.sendGoogleAnalyticsEvent("Library", "TranscribeEditorOpened", licenseService.getLicense().getId());
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && !accessCheckerObserver.isGranted("canAutoTranscribe").getValue()) {
            showUpgradeDialog();
            return;
        }
        if (licenseService.isOldPremium()) {
            showUpgradeDialog();
            return;
        }

        // Reloaded by id so the transcription text checked below comes from storage.
        setCall(callService.getCallById(getCall().getId().toString()));
        if (StringUtils.isBlank(getCall().getTranscription())) {
            if (getCall().getLengthInMillis() == 0) {
                return;
            }
            // showAndWait blocks until the payment dialog closes, so its status and payment fields
            // are final below.
            final TranscribePaymentDialogEditCallController controller = stageFactory.getTranscribePaymentDialogEditCall(getWindow(), licenseService.checkCustomerProfile(getCall()));
            controller.getStage().showAndWait();
            // On success the chosen service is saved and the flags switch to transcribing, which
            // disables the transcribe button through its binding.
            if (controller.getStatus()) {
                getCall().setTranscriptionService(controller.getServiceType());
                callService.saveOrUpdate(getCall());
                hasTranscription.setValue(false);
                transcribingStatus.setValue(true);
                transcribeUploadingStatus.setValue(false);
                transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribing"));
                // With the PAYPAL billing type and a positive cost, the deadline is now plus
                // payPalInterval minutes, for example 10:00 with 30 gives 10:30, and submission
                // waits for onPayPalPayment; every other case submits at once on taskExecutor with
                // the payment id.
                if (controller.getPaymentType().equalsIgnoreCase(BillingType.PAYPAL.getType()) && controller.getCost().doubleValue() > 0) {
                    Date endDate = new Date();
                    final Calendar c = Calendar.getInstance();
                    c.setTime(endDate);
                    c.add(Calendar.MINUTE, payPalInterval);
                    endDate = c.getTime();
                    transcribeService.addPayPalListener(getCall(), endDate);
                    licenseService.subtractFreeMinutes(getCall().getLengthInMillis(), getCall().getTranscriptionService());

                } else {
                    taskExecutor.submit(() -> {
                        final String id = statusService.appendProcess(transcribeService.getUploadingMessage(getCall()));
                        try {
                            transcribeService.add(getCall(), controller.getPaymentId());
                            statusService.showProcessOk(id);
                        } catch (final Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                            statusService.showProcessError(e.getMessage(), id);
                        }
                    });
                }

            }
        } else {
            // If the transcription was changed, the subtitles button goes back to its process
            // label.
            final EditTranscriptionDialogController editController = stageFactory.getEditTranscriptionDialog(getWindow(), getCall());
            editController.getStage().showAndWait();
            if (editController.isChanged()) {
                subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.process.button"));
            }
        }
    }

    /**
     * After the access check, a configured custom editor triggers a Yes/No dialog: Yes launches
     * the custom editor, No closes the dialog and opens the embedded editor. Without a custom
     * editor the embedded editor opens directly.
     */
    public void handleEditVideoButtonAction() throws IOException {
        licenseService.sendGoogleAnalyticsEvent("Library","VideoEditorOpened", licenseService.getLicense().getId());
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && !accessCheckerObserver.isGranted("canEditVideo").getValue()) {
            showUpgradeDialog();
            return;
        }
        final String customEditorPath = settingService.getCustomVideoEditor();
        if (!StringUtils.isBlank(customEditorPath)) {
            final Button noButton = buttonFactory.getButton(messageSource.getMessage("button.no"));
            noButton.setOnAction(event -> {
                try {
                    // Takes the first entry of getDialogs as the confirm dialog and hides its
                    // window before opening the embedded editor.
                    final Controller dialog = getDialogs().get(0);
                    final Parent view = (Parent) dialog.getView();
                    final Stage stage = (Stage) view.getScene().getWindow();
                    stage.hide();
                    runEmbeddedEditor();
                } catch (final IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            });
            final DialogController confirmDialog = stageFactory.getConfirmDialog(
                    getWindow(),
                    messageSource.getMessage("dialog.secondary.editor.confirm"),
                    null, () -> runSecondaryEditor(customEditorPath),
                    buttonFactory.getButton(messageSource.getMessage("button.yes"), true),
                    noButton);
            showDialog(confirmDialog);
        } else {
            runEmbeddedEditor();
        }
    }

    /**
     * Needs a transcription first, otherwise an info dialog is shown. Subtitles not yet processed
     * are generated synchronously before the editor opens; a deletion inside the editor resets the
     * button label.
     */
    public void handleEditSubtitlesDialog() {

        licenseService.sendGoogleAnalyticsEvent("Library","SubsEditorOpened", licenseService.getLicense().getId());
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && !accessCheckerObserver.isGranted("canGenerateSubtitles").getValue()) {
            showUpgradeDialog();
            return;
        }

        if (!hasTranscription.getValue()) {
            showDialog(stageFactory.getDialog(getWindow(),
                    messageSource.getMessage("dialog.subtitles.transcription.not.exist"),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
            return;
        }

        if (!subtitlesService.hasSubtitlesBeenProcessed(call.getFile())) {
            subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.generating.button"));
            isGenerating.setValue(true);
            // isGenerating stays true when getSubtitles returns false.
            hasSubtitles.set(subtitlesService.getSubtitles(getCall()));
            if (hasSubtitles.getValue()) {
                isGenerating.setValue(false);
            }
        }

        subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.exist.button"));

        final EditSubtitlesDialogController editController = (EditSubtitlesDialogController) stageFactory.getEditSubtitlesDialog(getWindow(), getCall());
        editController.getStage().showAndWait();

        if (editController.isDeleted()){
            subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.process.button"));
        }
    }

    /**
     * Applies only to the current call; the label change runs through Platform.runLater so it
     * happens on the FX thread.
     */
    @Override
    public void onTranscribe(Call call) {
        if (this.call != null && call.getId().equals(this.call.getId())) {
            transcribingStatus.setValue(false);
            transcribeUploadingStatus.setValue(false);
            hasTranscription.setValue(true);
            Platform.runLater(() -> transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribed")));
        }
    }

    /**
     * Checks canAnalyzeEmotions in both themes. A video not yet analysed starts detection on a new
     * thread, which afterwards stores the result and builds a LogReaderImpl for the log file; an
     * analysed video opens the emotions viewer instead.
     */
    public void handleEditEmotionsDialog() throws IOException {

        licenseService.sendGoogleAnalyticsEvent("Library","EmotionsViewerOpened", licenseService.getLicense().getId());

        if (!accessCheckerObserver.isGranted("canAnalyzeEmotions").getValue()) {
            showUpgradeDialog();
            return;
        }

        if (!hasRecognition.getValue()) {
            new Thread(() -> {
                emotionsDetector.detectEmotionsInVideo(getCall());
                hasRecognition.setValue(emotionsDetector.hasVideoBeenProcessed(getCall().getFile()));
                logReader = new LogReaderImpl(emotionsDetector.getLogFilePath(getCall().getFile()));
                licenseService.sendGoogleAnalyticsEvent("Library", "EmotionsAnalyzed", licenseService.getLicense().getId());
            }).start();
        } else {
            stageFactory.getEditEmotionsWindow(getWindow(), getCall()).getStage().show();
        }
    }

    /**
     * Fires when the payment for the current call arrives; the transcription is then submitted on
     * taskExecutor with that payment id.
     */
    @Override
    public void onPayPalPayment(final Call call, final Long paymentId) {
        if (this.call != null && call.getId().equals(this.call.getId())) {
            taskExecutor.submit(() -> {
                final String id = statusService.appendProcess(transcribeService.getUploadingMessage(getCall()));
                try {
                    transcribeService.add(getCall(), paymentId.toString());
                    statusService.showProcessOk(id);
                } catch (final Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                    statusService.showProcessError(e.getMessage(), id);
                }
            });
        }
    }

    private void runEmbeddedEditor() throws IOException {
        stageFactory.getEditVideoWindow(getWindow(), getCall()).getStage().show();
    }

    /**
     * On Mac a path containing ".app" is launched with /usr/bin/open -a, passing the media path
     * after --args; any other path is run directly with the media path as its single argument. Any
     * exception is logged and shown as an error dialog.
     */
    private void runSecondaryEditor(final String customEditorPath) {
        try {
            final String[] cmd;
            if (SystemOS.isMac() && customEditorPath.contains(".app")) {
                cmd = new String[]{"/usr/bin/open", "-a", customEditorPath, "--args",
                        getCall().getFile().getCanonicalPath()};
            } else {
                cmd = new String[]{customEditorPath, getCall().getFile().getCanonicalPath()};
            }
            Runtime.getRuntime().exec(cmd);
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            showErrorStartEditor();
        }
    }

    private void showErrorStartEditor() {
        showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("dialog.secondary.editor.error"),
                buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
    }

    /**
     * Resumes the head entry with isNext set so the fresh-request gate in upload does not stop it;
     * addUpload finds the equal entry and does not add it twice.
     */
    private void uploadNext() {
        if (!getUploadQueue().isEmpty()) {
            final UploadDto uploadDto = getUploadQueue().get(0);
            upload(uploadDto.calls, uploadDto.service, uploadDto.uploads, false, false, true);
        }
    }

    /**
     * Duplicates are detected through UploadDto equality, so re-entering upload with the same
     * arguments keeps one entry.
     */
    private void addUpload(final AccountService service, final List<Call> calls, final List<UploadType> uploads) {
        final UploadDto uploadDto = new UploadDto(service, calls, uploads);
        if (!getUploadQueue().contains(uploadDto)) {
            getUploadQueue().add(uploadDto);
        }
    }

    /**
     * Removes the first equal entry, if any.
     */
    private void removeUpload(final AccountService service, final List<Call> calls, final List<UploadType> uploads) {
        getUploadQueue().remove(new UploadDto(service, calls, uploads));
    }

    private List<UploadDto> getUploadQueue() {
        return uploadQueue;
    }

    /**
     * The light theme shows a popup anchored at the button's screen bounds; the dark theme shows a
     * dialog; both act on getSelectedCalls.
     */
    public void handleForwardButtonAction() {
        if (Theme.LIGHT.equals(themeResolver.getTheme())) {
            final Bounds boundsInScreen = forwardButton.localToScreen(forwardButton.getBoundsInLocal());
            final LibraryPopupShareSendController controller = stageFactory.getPopupForwardSendWindow(boundsInScreen, getSelectedCalls(), this, true, false);
            controller.show(getWindow());
        } else {
            showDialog(stageFactory.getForwardDialog(getWindow(), this, getSelectedCalls()));
        }
    }

    public void handleDeleteButtonAction() {
        handleDeleteButtonAction(getSelectedCalls());
    }

    /**
     * The confirmation text depends on whether one call or several are selected. On Yes the rows
     * and their selection entries are removed on the FX thread and the calls are deleted from
     * storage on taskExecutor; a SQLException is only logged.
     */
    private void handleDeleteButtonAction(final List<Call> selected) {
        final String deleteConfirmation;
        if (selected.size() == 1) {
            deleteConfirmation = messageSource.getMessage("dialog.delete.selected.single");
        } else {
            deleteConfirmation = messageSource.getMessage("dialog.delete.selected");
        }
        showDialog(stageFactory.getDialog(getWindow(), deleteConfirmation,
                buttonFactory.getButton(messageSource.getMessage("button.yes"), true, event -> taskExecutor.submit(() -> {
                    try {
                        Platform.runLater(() -> {
                            getData().removeAll(selected);
                            removeSelection(selected);
                        });
                        callService.delete(selected);
                        licenseService.sendGoogleAnalyticsEvent("Library","DeleteClicked", "");
                    } catch (final SQLException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                })), buttonFactory.getButton(messageSource.getMessage("button.no")))
        );
    }

    public void refresh() {
        fill(getPage());
    }

    public void handleSelectAllButtonAction() {
        selectAll(true);
    }

    /**
     * The default page sorts by "recorded" with ascending false, the same mapping onSort uses.
     */
    public Page getPage() {
        if (page == null) {
            page = new Page();
            page.order = new Order("recorded", false);
        }
        return page;
    }

    /**
     * Changes the shared page in place and clamps negative numbers to 0, so Previous on page 0
     * stays on page 0; there is no upper clamp here.
     */
    public Page getPage(final long number) {
        final Page page = getPage();
        page.setNumber(number);
        if (page.getNumber() < 0) {
            page.setNumber(0);
        }
        return page;
    }

    /**
     * Also sets the row count per page, which validate and checkScroll use to grow the loaded
     * range.
     */
    public Page getPage(final long number, final long size) {
        final Page page = getPage(number);
        page.size = size;
        return page;
    }

    public void setPage(final Page page) {
        this.page = page;
    }

    public void handleFirstButtonAction() {
        fill(getPage(0));
    }

    public void handlePreviousButtonAction() {
        fill(getPage(getPage().getNumber() - 1));
    }

    public void handleNextButtonAction() {
        fill(getPage(getPage().getNumber() + 1));
    }

    /**
     * With a count of 0 this asks for page -1, which getPage clamps to 0.
     */
    public void handleLastButtonAction() {
        fill(getPage(getPage().getCount() - 1));
    }

    @Override
    public void onStart() {
    }

    /**
     * While the recorder runs, pushes the call into the table and asks the recorder again a second
     * later, repeating until recording stops or no call is returned.
     */
    @Override
    public void onInitialized(final Call call) {
        if (recorder.isStarted() && call != null) {
            Platform.runLater(() -> updateCall(getData(), call));
            taskExecutor.schedule(() -> onInitialized(recorder.updateCall()), 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Saves the finished call and updates its row, then queues an upload for each account type
     * with auto-send on: with confirmation off it uses the saved upload types; with confirmation
     * on it passes null, so the confirm dialog comes first and then the share dialog. A
     * SQLException is shown as a process error.
     */
    @Override
    public void onStop(final Call call) {
        if (call != null) {
            final String id = statusService.appendProcess(messageSource.getMessage("status.saving", call.getTitle()));
            try {
                callService.saveOrUpdate(call);
                Platform.runLater(() -> updateCall(getData(), call));
                statusService.showProcessOk(messageSource.getMessage("status.saved", call.getTitle()), id);
                accountServiceResolver.getTypes().stream().filter(settingService::getAutoSend).forEach(type -> {
                    final List<Call> calls = new ArrayList<>();
                    calls.add(call);
                    upload(calls, accountServiceResolver.getService(type),
                            !settingService.getConfirm(type) ? settingService.getUploads(type, null) : null);
                });
                taskExecutor.submit((Runnable) this::updateOnOfflineConnection);
            } catch (SQLException e) {
                LOGGER.error(e);
                statusService.showProcessError(e.getMessage(), id);
            }
        }
    }

    /**
     * Without internet, shows a dialog whose handler switches to a temporary PREMIUM license, with
     * the message chosen by isPro. Online, when the last verification was offline, an online check
     * that fails opens the license window.
     */
    private void updateOnOfflineConnection() {
        if (!NetUtil.hasInternetConnection()) {
            final Stage stage = getStage();
            final String message = messageSource.getMessage(
                    licenseService.isPro() ? "downgrade.premium.to.pro" : "downgrade.pro.to.error");
            Platform.runLater(() -> showDialog(
                    stageFactory.getDialog(stage, message, event -> Platform.runLater(this::downgradeToPremium),
                            buttonFactory.getButton(messageSource.getMessage("button.ok"), true))));
        } else if (settingService.isLastOfflineVerification()) {
            if (!licenseDataCheckOnline()) {
                Platform.runLater(() -> stageFactory.getLicenseWindow((Stage) getWindow(), null));
            }
        }
    }

    /**
     * Any exception counts as a failed check.
     */
    private boolean licenseDataCheckOnline() {
        try {
            return licenseService.checkEmailOnlyOnline();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    private void downgradeToPremium() {
        licenseService.setTemporaryLicenseType(LicenseType.PREMIUM);
    }

    public void handleDeselectAllButtonAction() {
        selectAll(false);
    }

    public void handleProblemsAction() {
        showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }

    /**
     * Created on first use; clicking it runs selectAll with its new state, and the listener keeps
     * it in step with hasAllSelection.
     */
    public CheckBox getSelectAllBox() {
        if (selectAllBox == null) {
            selectAllBox = new CheckBox();
            selectAllBox.setOnAction(event -> handleSelectAllBoxAction());
            hasAllSelection().addListener((observable, oldValue, selection) -> selectAllBox.setSelected(selection));
        }
        return selectAllBox;
    }

    public Button getSelectAllButton() {
        return selectAllButton;
    }

    public Button getDeselectAllButton() {
        return deselectAllButton;
    }

    /**
     * Null is read as true and stored.
     */
    public Boolean expands() {
        if (expands == null) {
            expands = true;
        }
        return expands;
    }

    public void setExpands(Boolean expands) {
        this.expands = expands;
    }

    /**
     * Lazily created; every put or remove triggers onSelectionsChange, so the selection bindings
     * always cover the current entries.
     */
    public synchronized Map<Call, BooleanProperty> getSelections() {
        if (selections == null) {
            selections = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
            selections.addListener((MapChangeListener<Call, BooleanProperty>) change -> onSelectionsChange());
        }
        return selections;
    }

    /**
     * Rebuilds both bindings from scratch as OR and AND chains over all entries; for entries true,
     * false, true the OR is true and the AND false. An empty map sets both to false, which needs
     * the unbinds above because setValue throws on a bound property.
     */
    @SuppressWarnings("unchecked")
    private synchronized void onSelectionsChange() {
        BooleanBinding orAll = null;
        BooleanBinding andAll = null;
        hasAllSelection().unbind();
        hasSelection().unbind();
        for (final BooleanProperty selection : getSelections().values()) {
            // Seeded with false for OR and true for AND, so a single entry yields its own value.
            orAll = selection.or(orAll != null ? orAll : new SimpleBooleanProperty(false));
            andAll = selection.and(andAll != null ? andAll : new SimpleBooleanProperty(true));
        }
        if (orAll != null) {
            // Also true when a select-all across pages is active and unloaded rows remain.
            orAll = orAll.or(hasSelectionOnOtherPages().and(getPage().hasMoreProperty()));
            hasSelection().bind(orAll);
        } else {
            hasSelection().setValue(false);
        }
        if (andAll != null) {
            // Everything is selected only if the other pages are covered too, or there are none.
            andAll = andAll.and(hasSelectionOnOtherPages().or(getPage().hasMoreProperty().not()));
            hasAllSelection().bind(andAll);
        } else {
            hasAllSelection().setValue(false);
        }
    }

    /**
     * Gives each newly added row a selection entry, so checked state is ready before its cell
     * renders.
     */
    @SuppressWarnings("unchecked")
    private void onDataChanged(final ListChangeListener.Change<? extends Call> change) {
        while (change.next()) {
            final List<? extends Call> added = change.getAddedSubList();
            if (added != null) {
                added.forEach(this::addSelection);
            }
        }
    }

    /**
     * Runs every 500 ms. Once the vertical scroll bar passes 0.7 and unloaded rows remain, the
     * same page is reloaded with double the size, for example 20 to 40 rows; afterwards the bar is
     * set to 0.5 and isFilling cleared.
     */
    private void checkScroll() {
        final ScrollBar bar = getScrollBar();
        if (bar == null) {
            return;
        }
        if (bar.getValue() > 0.7 && getPage().hasMore() && !isFilling) {
            LOGGER.info("Scroll position: " + bar.getValue() + "; page: " + getPage());
            isFilling = true;
            fill(getPage(getPage().getNumber(), getPage().size * 2L),
                    () -> Platform.runLater(() -> {
                        bar.setValue(0.5);
                        LOGGER.info("Changed scroll position: " + bar.getValue());
                        isFilling = false;
                    }));
        }
    }

    /**
     * Starts the scroll check 500 ms after startup and repeats it every 500 ms; errors are caught
     * because a periodic task that throws is not run again.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        taskExecutor.scheduleAtFixedRate(() -> {
            try {
                checkScroll();
            } catch (final Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }, 500L, 500L, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands the call's file to FileHelper.openSelected on taskExecutor; failures are logged.
     */
    @Override
    public void open(final Call call) {
        taskExecutor.submit(() -> {
            try {
                FileHelper.openSelected(call.getFile());
            } catch (IOException e) {
                LOGGER.error("Cannot open directory with record " + e.getMessage());
            }
        });
    }

    /**
     * For the current call, marks detection as running and changes the emotions button label.
     */
    @Override
    public void onAnalyseBegin(final Call call) {
        if (this.call != null && call.getId().equals(this.call.getId())) {
            isDetecting.setValue(true);
            Platform.runLater(() -> affectivaButton.setText(messageSource.getMessage("dialog.emotions.process.button")));
        }
    }

    /**
     * For the current call, clears the detecting flag and switches the label to edit.
     */
    @Override
    public void onAnalyseEnd(final Call call) {
        if (this.call != null && call.getId().equals(this.call.getId())) {
            isDetecting.setValue(false);
            Platform.runLater(() -> affectivaButton.setText(messageSource.getMessage("dialog.emotions.edit.button")));
        }
    }

    private void showUpgradeDialog() {
        showDialog(stageFactory.getUpgradeDialogPopup(getWindow()));
    }

    /**
     * The dialog's save callback replaces only the current call field; table rows are not updated
     * here.
     */
    public void handleEditInfoButtonAction() throws SQLException {
        licenseService.sendGoogleAnalyticsEvent("Library","InfoEditorOpened", licenseService.getLicense().getId());
        showDialog(stageFactory.getEditDialog(getWindow(), getCall(), savedCall -> {
            updateCall(savedCall);
            LOGGER.info("Saved call " + savedCall);

        }));
    }

    /**
     * Unlike the list overload, this changes only the current call field.
     */
    private void updateCall(final Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

    /**
     * Makes the call current and derives every button flag and label from it; null is ignored. For
     * example a video call with an existing audio file but shorter than MIN_EDIT_LENGTH gives
     * hasVideo, hasAudio and isTooShort all true, so both edit buttons are disabled. The service
     * lookups run on the calling thread.
     */
    public void setCall(final Call call) {
        if (call != null) {
            this.call = call;

            hasSnapshots.setValue(!callService.getSnapshots(call).isEmpty());
            // Snapshot-only calls never count as having audio, whatever files exist.
            hasAudio.setValue(call.getMediaType() != RecordType.Snapshot && callService.getAudio(call) != null && callService.getAudio(call).exists());
            hasVideo.setValue(call.getMediaType() == RecordType.Video);
            // A transcription still running counts as present.
            hasTranscription.setValue(call.getTranscription() != null || transcribeService.isTranscribing(call));
            transcribingStatus.setValue(transcribeService.isTranscribing(call));
            transcribeUploadingStatus.setValue(transcribeService.isUploadingProcess(call));
            isDetecting.setValue(settingService.getAnalyzing(getCall()));
            isTooShort.setValue(getCall().lengthProperty().lessThan(MIN_EDIT_LENGTH).getValue());

            // Emotion labels in order of precedence: analysed gives edit, detecting gives process,
            // otherwise detect.
            if (getCall().getFile() != null && SystemOS.isWindows()) {
                hasRecognition.setValue(emotionsDetector.hasVideoBeenProcessed(call.getFile()));
                if (hasRecognition.getValue()) {
                    affectivaButton.setText(messageSource.getMessage("dialog.emotions.edit.button"));
                } else {
                    if (isDetecting.getValue()) {
                        affectivaButton.setText(messageSource.getMessage("dialog.emotions.process.button"));
                    } else {
                        affectivaButton.setText(messageSource.getMessage("dialog.emotions.detect.button"));
                    }
                }
            }

            // Subtitle labels: existing subtitles first, then generating, otherwise process.
            if (getCall().getFile() != null) {
                hasSubtitles.setValue(subtitlesService.hasSubtitlesBeenProcessed(call.getFile()));
                if (hasSubtitles.getValue()) {
                    subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.exist.button"));
                } else {
                    if(isGenerating.getValue()){
                        subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.generating.button"));
                    } else {
                        subtitlesButton.setText(messageSource.getMessage("dialog.subtitles.process.button"));
                    }
                }
            }

            // Transcribe labels: transcribing or uploading comes first, then transcribed,
            // otherwise the plain transcribe label.
            if (transcribeService.isTranscribing(call) || transcribeService.isUploadingProcess(call)) {
                transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribing"));
            } else if (hasTranscription.getValue()) {
                transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribed"));
            } else {
                transcribeButton.setText(messageSource.getMessage("button.transcribe"));
            }
        }
    }

    /**
     * Clears the call flags when the checked count is not 1; hasRecognition, hasSubtitles,
     * isGenerating and isTooShort keep their values.
     */
    private void updateProperties() {
        hasSnapshots.setValue(false);
        hasAudio.setValue(false);
        hasVideo.setValue(false);
        hasTranscription.setValue(false);
        transcribingStatus.setValue(false);
        transcribeUploadingStatus.setValue(false);
        isDetecting.setValue(false);
    }

    public BooleanProperty hasSelected(){
        if (hasSelected==null){
            hasSelected = new SimpleBooleanProperty(false);
        }
        return hasSelected;
    }

    /**
     * Created on first use; initialize calls it for the button bindings before any cell calls
     * setCheckedCalls.
     */
    public IntegerProperty getCheckedCalls() {
        if (checkedCalls == null){
            checkedCalls = new SimpleIntegerProperty(0);
        }
        return checkedCalls;
    }

    /**
     * Writes the field directly, so getCheckedCalls must have created the property first.
     */
    public void setCheckedCalls(int checkedCalls) {
        this.checkedCalls.set(checkedCalls);
    }
}
