/*
 * Drives a dialog that edits a call's title, tags, participants, note and optional transcription,
 * then saves them through the call service. setCall loads the call into the fields and builds one
 * chip editor per tag or participant after a leading new-entry editor. It also attaches height
 * listeners so the window grows or shrinks by one row when a flow pane wraps or unwraps. The
 * static changed flags gate those listeners: a handled change latches them, and adding or removing
 * a chip releases them. Saving checks the title, copies the fields back into the call, persists
 * it, notifies the listener and closes the dialog.
 */
package com.ralrino.ui;

import com.j256.ormlite.dao.Dao;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.tools.HtmlCleaner;
import com.ralrino.ui.editors.TagsEditor;
import com.ralrino.ui.listener.CallSaveListener;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.HTMLEditor;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EditCallDialogController extends AbstractController implements Initializable {
	public static final int WAIT_EDIT_SECONDARY_START = 2000;
	/**
	 * Upper limit in pixels for a chip's text field width; addTagEditor clamps the measured width
	 * to it.
	 */
	public static final double MAX_EDITED_TAG_WIDTH = 200d;
	/**
	 * Pixel amount added to or removed from the window height when the tags or participants pane
	 * gains or loses a row.
	 */
	public static final double NEXT_ROW_HEIGHT = 34d;
	public static final String EVENT_TYPE_CLICK = "click";
	public static final String EVENT_TYPE_MOUSEOVER = "mouseover";
	public static final String EVENT_TYPE_MOUSEOUT = "mouseout";

	@FXML
	private GridPane mediaControlsPane;
	@FXML
	private HBox mediaControlsHBoxPane;
	@FXML
	private VBox editPanel;
	@FXML
	private BorderPane editBorderPanel;
	@FXML
	private HBox titleErrorBox;
	@FXML
	private Label titleErrorLable;
	@FXML
	private GridPane tagsEditorsPane;
	@FXML
	private TextField titleField;
	@FXML
	private FlowPane tagsBox;
	@FXML
	private FlowPane participantsBox;
	@FXML
	private HTMLEditor noteEditor;
	@FXML
	private Label titleLabel;
	@FXML
	private ToolBar headerBar;
	@FXML
	private Button generalButton;
	@FXML
	private Button playVideoButton;
	@FXML
	private Button playAudioButton;
	@FXML
	private Button snapshotsButton;

	@FXML
	private Button saveButton;

	@FXML
	private Label titleLbl;

	@FXML
	private Label tagsLbl;

	@FXML
	private Label participantsLbl;

	@FXML
	private HBox generalButtonBox;

	@FXML
	private VBox callEditorPane;

	@FXML
	private VBox transcribeEditorPane;

	@FXML
	private HBox editorHolderPane;

	@FXML
	private HTMLEditor transcribeEditor;

	@FXML
	private ToolBar footer;

	@Autowired
	private CallService callService;

	@Autowired
	private LocaleMessageSource messageSource;

	@Autowired
	private ThemeResolver themeResolver;

	@Autowired
	private AccessCheckerObserver accessCheckerObserver;

	@Value("${app.name}")
	private String appName;

	private static final Logger LOGGER = Logger.getLogger(EditCallDialogController.class);

	/**
	 * Created lazily by getCall when null, so a save can run even if setCall was never called.
	 */
	private Call call;

	private CallSaveListener onSave;

	private String lastHtmlText;

	/**
	 * A LinkedHashSet keeps chips in insertion order, and collectTagsData returns their texts in
	 * that order.
	 */
	private Set<TagsEditor> tagsEditors = new LinkedHashSet<>();

	private Set<TagsEditor> participantsEditors = new LinkedHashSet<>();

	/**
	 * Pixels added to the window height each time the title error box is shown.
	 */
	private static double errorAlertChangeHeight = 15;

	/**
	 * Pending window height change for the tags pane; the height listener sets it and the deferred
	 * resize puts it back to 0.
	 */
	private static double tagsChangeHeight = 0;

	private static double participantsChangeHeight = 0;

	/**
	 * While true, the tags height listener ignores changes. A handled change sets it, and adding
	 * or removing a chip clears it.
	 */
	private static boolean tagsChanged = false;

	private static boolean participantsChanged = false;

	public Call getCall() {
		if (call == null) {
			call = new Call();
		}
		return call;
	}

	public void setCall(Call call) {
		// Clears pending deltas so a previous call's leftover value cannot resize the window.
		tagsChangeHeight = 0;
		participantsChangeHeight = 0;
		this.call = call;
		if (call != null) {
			titleField.setText(call.getTitle());
			fillTags(call);
			fillParticipants(call);
			// Resize the window by one row when the tags box wraps or unwraps
			tagsBox.heightProperty().addListener((observable, oldValue, newValue) -> {
				// A shrink smaller than 18 px only latches the flag without resizing. A drop from
				// 68 to 34 (34 px) shrinks the window by one row, and any growth adds a row.
				if (!tagsChanged) {
					if (newValue.doubleValue() < oldValue.doubleValue()) {
						if (oldValue.doubleValue() - newValue.doubleValue() < 18) {
							tagsChanged = true;
							return;
						} else {
							tagsChangeHeight = -NEXT_ROW_HEIGHT;
						}
					} else {
						tagsChangeHeight = NEXT_ROW_HEIGHT;
					}
					tagsChanged = true;
					// Deferred so the resize runs after the current layout pass; the delta is then
					// zeroed so a later layoutDialog call does nothing.
					Platform.runLater(() -> {
						layoutDialog(true);
						tagsChangeHeight = 0;
					});
				}
			});
			participantsBox.heightProperty().addListener((observable, oldValue, newValue) -> {
				if (!participantsChanged) {
					if (newValue.doubleValue() < oldValue.doubleValue()) {
						if (oldValue.doubleValue() - newValue.doubleValue() < 18) {
							participantsChanged = true;
							return;
						} else {
							participantsChangeHeight = -NEXT_ROW_HEIGHT;
						}
					} else {
						// For participants, growth under 28 px is also ignored. From 34 to 56 (22
						// px) only latches the flag, while 34 to 68 adds one row.
						if (newValue.doubleValue() - oldValue.doubleValue() < 28) {
							participantsChanged = true;
							return;
						} else {
							participantsChangeHeight = NEXT_ROW_HEIGHT;
						}
					}
					participantsChanged = true;
					Platform.runLater(() -> {
						layoutDialog(false);
						participantsChangeHeight = 0;
					});
				}
			});
			noteEditor.setHtmlText(call.getNote());

			// The transcription editor may be absent from the loaded layout, hence the null check.
			if (transcribeEditor != null) {
				// Newlines become <br/> so line breaks in the plain-text transcription show up in
				// the HTML editor.
				transcribeEditor.setHtmlText(StringUtils.replace(call.getTranscription(), "\n", "<br/>"));
			}
		}
	}

	public CallSaveListener getOnSave() {
		return onSave;
	}

	public void setOnSave(CallSaveListener onSave) {
		this.onSave = onSave;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The light theme uppercases the header and field labels; the dark theme keeps their case.
		if (Theme.DARK.equals(themeResolver.getTheme())) {
			titleLabel.setText(appName + " | " + messageSource.getMessage("dialog.edit.description"));
		} else {
			titleLabel.setText(appName.toUpperCase() + " | " + messageSource.getMessage("dialog.edit.description"));
			titleLbl.setText(titleLbl.getText().toUpperCase());
			tagsLbl.setText(tagsLbl.getText().toUpperCase());
			participantsLbl.setText(participantsLbl.getText().toUpperCase());
		}

		setDraggable(headerBar);

		toUpperCase(playAudioButton);
		toUpperCase(playVideoButton);
		toUpperCase(snapshotsButton);
		toUpperCase(saveButton);

		// Both flags stay true during the first layout so the panes' initial height changes don't
		// resize the window. A later FX-thread task releases them.
		participantsChanged = true;
		tagsChanged = true;
		Platform.runLater(() -> {
			tagsChanged = false;
			participantsChanged = false;
		});

		// Removes the transcription pane from the holder so it is not shown in this dialog.
		if (editorHolderPane != null) {
			editorHolderPane.getChildren().remove(transcribeEditorPane);
		}
		// Binding managed to visible means the hidden error box takes no layout space. Showing it
		// is paired with layoutErrorAlertDialog growing the window.
		titleErrorBox.managedProperty().bind(titleErrorBox.visibleProperty());

		ArrayList<Node> canEditTextNodes = new ArrayList<>(Arrays.asList(tagsBox, noteEditor, participantsBox,
				titleField));
		// Each editable node is disabled whenever "canEditText" is not granted. The binding
		// follows later changes in that permission.
		for (Node node : canEditTextNodes) {
			node.disableProperty().bind(accessCheckerObserver.isGranted("canEditText").not());
		}

		setInitialized(true);
	}

	public void handleCancelButtonAction() {
		close();
	}

	public void handleSaveButtonAction() throws SQLException {
		// An empty or whitespace-only title shows the error and grows the window, then returns
		// without saving or closing.
		if (StringUtils.isBlank(titleField.getText())) {
			titleErrorBox.setVisible(true);
			layoutErrorAlertDialog();
			return;
		}

		licenseService.sendGoogleAnalyticsEvent("Library", "InfoEditorSaved", licenseService.getLicense().getId());
		getCall().setTitle(titleField.getText());
		getCall().setTags(collectTags());
		getCall().setNote(noteEditor.getHtmlText());
		getCall().setParticipants(collectParticipants());

		if (transcribeEditor != null) {
			getCall().setTranscription(transcribeEditor.getHtmlText());
			// A transcription whose cleaned HTML has no visible text is stored as null.
			if (StringUtils.isBlank(HtmlCleaner.clean(getCall().getTranscription()))) {
				getCall().setTranscription(null);
			}
		}
		// The listener is told only when the DAO reports a create or update; the dialog closes
		// either way. A SQLException here propagates and skips close.
		Dao.CreateOrUpdateStatus status = callService.saveOrUpdate(getCall());
		if (status.isCreated() || status.isUpdated()) {
			if (getOnSave() != null) {
				getOnSave().save(getCall());
			}
		}
		close();
	}

	private List<String> collectTags() {
		return collectTagsData(tagsEditors);
	}

	private List<String> collectParticipants() {
		return collectTagsData(participantsEditors);
	}

	/**
	 * Keeps each chip whose trimmed text is non-empty, in set order, storing the text untrimmed.
	 * The new-entry editor is never in these sets, so its pending text is not collected.
	 */
	private List<String> collectTagsData(Set<TagsEditor> tagsEditors) {
		List<String> result = new ArrayList<>();
		for (TagsEditor editor : tagsEditors) {
			if (!org.apache.commons.lang.StringUtils.isEmpty(editor.getTextField().getText().trim())) {
				result.add(editor.getTextField().getText());
			}
		}
		return result;
	}

	public void handleCloseButtonAction() {
		close();
	}

	/**
	 * Opens the file with the desktop's default application; an IOException is only logged.
	 */
	public void handlePlayVideoButtonAction() {
		try {
			Desktop.getDesktop().open(getCall().getFile());
		} catch (IOException e) {
			LOGGER.error(e);
		}
	}

	public void handlePlayAudioButtonAction() {
		try {
			Desktop.getDesktop().open(callService.getAudio(getCall()));
		} catch (IOException e) {
			LOGGER.error(e);
		}
	}

	public void handleSnapshotsButtonAction() {
		// Only the first snapshot is opened; an empty list does nothing.
		List<File> snapshots = callService.getSnapshots(call);
		if (!snapshots.isEmpty()) {
			try {
				Desktop.getDesktop().open(snapshots.get(0));
			} catch (IOException e) {
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Uses editBorderPanel when the layout has one, otherwise editPanel, to reach the window.
	 */
	private void layoutErrorAlertDialog() {
		double changeHeight = errorAlertChangeHeight;
		Node node = editBorderPanel != null ? editBorderPanel : editPanel;
		double newHeight = node.getScene().getWindow().getHeight() + changeHeight;
		node.getScene().getWindow().setHeight(newHeight);
	}

	/**
	 * Applies the pending delta for the tags or participants pane. Zero means no row change is
	 * waiting.
	 */
	private void layoutDialog(boolean isTags) {
		double changeHeight;
		if (isTags) {
			changeHeight = tagsChangeHeight;
		} else {
			changeHeight = participantsChangeHeight;
		}

		if (changeHeight != 0) {
			Node node = editBorderPanel != null ? editBorderPanel : editPanel;
			double newHeight = node.getScene().getWindow().getHeight() + changeHeight;
			node.getScene().getWindow().setHeight(newHeight);
		}
	}

	private void fillParticipants(Call call) {
		// Clears the previous chips, then adds the new-entry editor first so it stays at the
		// front, followed by one chip per participant.
		participantsEditors.clear();
		participantsBox.getChildren().clear();
		addNewEditor(participantsBox, participantsEditors, false);
		if (call.getParticipants() != null && call.getParticipants().size() > 0) {
			for (String participant : call.getParticipants()) {
				addParticipant(participant);
			}
		}
	}

	private void fillTags(Call call) {
		fillTags(call.getTags());
	}

	/**
	 * Public so the tags can be rebuilt on their own; a null or empty list leaves only the
	 * new-entry editor.
	 */
	public void fillTags(List<String> tags) {
		tagsEditors.clear();
		tagsBox.getChildren().clear();
		addNewEditor(tagsBox, tagsEditors, true);
		if (tags != null && tags.size() > 0) {
			for (String tag : tags) {
				addTag(tag);
			}
		}
	}

	/**
	 * The new-entry editor goes into the holder but not into the editors set. A mouse action or
	 * Enter ("\r") turns non-empty text into a chip and empties the field. The pane's flag is
	 * cleared first so the resulting height change can resize the window.
	 */
	private void addNewEditor(FlowPane editorsHolder, Set<TagsEditor> editors, boolean isTags) {
		NewTagsEditor editor = new NewTagsEditor();
		editor.addMouseHandlers(event -> {
			if (!org.apache.commons.lang.StringUtils.isEmpty(editor.getTextField().getText())) {
				if (isTags) {
					tagsChanged = false;
				} else {
					participantsChanged = false;
				}
				addTagEditor(editorsHolder, editors, editor.getTextField().getText(), isTags);
				editor.getTextField().setText("");
			}
		});
		editor.addKeyHandler(event -> {
			if (event.getCharacter().equals("\r") && !org.apache.commons.lang.StringUtils.isEmpty(editor.getTextField().getText())) {
				if (isTags) {
					tagsChanged = false;
				} else {
					participantsChanged = false;
				}
				addTagEditor(editorsHolder, editors, editor.getTextField().getText(), isTags);
				editor.getTextField().setText("");
			}
		});

		editorsHolder.getChildren().add(editor);
	}

	private void addParticipant(String participant) {
		addTagEditor(participantsBox, participantsEditors, participant, false);
	}

	private void addTag(String tag) {
		addTagEditor(tagsBox, tagsEditors, tag, true);
	}

	private void addTagEditor(FlowPane editorsHolder, Set<TagsEditor> editors, String editorText, boolean isTags) {
		EditTagsEditor editor = new EditTagsEditor();
		// Removing a chip clears both flags so the pane's shrink can resize the window.
		editor.addMouseHandlers((event) -> {
			participantsChanged = false;
			tagsChanged = false;
			editors.remove(editor);
			editorsHolder.getChildren().remove(editor);
		});
		editor.getTextField().focusedProperty().addListener((observable, oldValue, newValue) -> {

		});
		// Measured text width plus 20 px, rounded and capped at 200. Text measuring 60.4 px gives
		// 80; text measuring 250 px is capped to 200.
		double width = Math.round(calculateTagEditorWidth(editorText, editor));
		if (width > MAX_EDITED_TAG_WIDTH) {
			width = MAX_EDITED_TAG_WIDTH;
		}

		editor.getTextField().setStyle("-fx-pref-width: " + Math.round(width));

		editor.getTextField().setText(editorText);
		editorsHolder.getChildren().add(editor);
		editors.add(editor);
	}

	private static double calculateTagEditorWidth(String text, TagsEditor editor) {
		Font editorFont = editor.getTextField().getFont();
		// Measures at a fixed 13 pt in the editor font's family, not at the field's actual size.
		Font font = new Font(editorFont.getName(), 13);
		Text measured = new Text(text);
		measured.setFont(font);
		Bounds bounds = measured.getLayoutBounds();
		double width = bounds.getWidth();
		width += 20;
		return width;
	}

	public String getLastHtmlText() {
		return lastHtmlText;
	}

	public void setLastHtmlText(String lastHtmlText) {
		this.lastHtmlText = lastHtmlText;
	}

	/**
	 * Chip for an existing tag or participant, styled as editable.
	 */
	public static class EditTagsEditor extends TagsEditor {
		public EditTagsEditor() {
			getTextField().getStyleClass().add("tags-editor-editable");
			getGrid().getStyleClass().add("text-out-edit-tags-border-editable");
		}
		public String getGroupClass() {
			return "text-out-edit-tags-border-editable";
		}
	}

	/**
	 * Style for the leading editor that takes a new entry.
	 */
	public static class NewTagsEditor extends TagsEditor {
		public NewTagsEditor() {
			getTextField().getStyleClass().add("tags-editor-basic");
			getTextField().getStyleClass().add("tags-editor-new");
		}
		public String getButtonClass() {
			return "tags-editor-new-button";
		}
	}

}
