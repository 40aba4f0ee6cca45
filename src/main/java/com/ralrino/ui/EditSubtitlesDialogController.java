/*
 * Edits, as plain text, the .srt subtitles file that sits beside a call's media file. setCall
 * derives the subtitles path from the call's file path and loads the file's lines. Save and delete
 * each ask for confirmation in a dialog before they touch the file. isDeleted reports afterwards
 * whether a confirmed delete removed it. setCall must run first, because both actions use the path
 * it stores.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditSubtitlesDialogController extends AbstractController implements Initializable {

	@FXML
	private Button deleteButton;

	@FXML
	private TextArea subtitlesArea;

	@FXML
	private Label appName;

	@FXML
	private ToolBar headerBar;

	@FXML
	private Button saveButton;

	@Autowired
	private StageFactory stageFactory;

	@Autowired
	private LocaleMessageSource messageSource;

	@Autowired
	private ButtonFactory buttonFactory;

	private Call call;
	private String filePath;
	/**
	 * True only after a confirmed delete actually removed the file; save and cancel reset it to
	 * false.
	 */
	private boolean isDeleted;

	private static final Logger LOGGER = Logger.getLogger(EditSubtitlesDialogController.class);

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setDraggable(headerBar);
		toUpperCase(saveButton);
		toUpperCase(deleteButton);
		toUpperCase(appName);
	}

	public void handleCloseButtonAction() {
		close();
	}

	public void handleSaveButtonAction() {
		// The analytics event is sent before the confirmation, so it is sent even if the user
		// cancels.
		licenseService.sendGoogleAnalyticsEvent("Library", "SubsEditorSaved", licenseService.getLicense().getId());
		showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("dialog.subtitles.edit"),
				buttonFactory.getButton(messageSource.getMessage("button.ok"), true,
						(ActionEvent event) -> {
							try {
								isDeleted = false;
								save();
							} catch (SQLException | IOException e) {
								LOGGER.error(e.getMessage(), e);
							}
						}),
				buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
	}

	private void save() throws SQLException, IOException {
		close();

		// The existing subtitles file is replaced with the edited text
		File subtitles = new File(filePath);
		// Nothing is written unless the old file is both deleted and recreated, so no file appears
		// when none existed.
		if (subtitles.delete() && subtitles.createNewFile()) {
			Writer fileWriter = new OutputStreamWriter(new FileOutputStream(subtitles), StandardCharsets.UTF_8);
			fileWriter.write(subtitlesArea.getText());
			fileWriter.close();
		}
	}

	public void handleCancelButtonAction() {
		isDeleted = false;
		close();
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
		if (call != null) {
			subtitlesArea.setText(getSubtitlesFileContent(call.getFilePath()));
		}
	}

	private String getSubtitlesFileContent(String path) {
		final String extension = FilenameUtils.getExtension(path);
		// Swaps the media extension for .srt, for example "/calls/a.mp4" becomes "/calls/a.srt".
		// The path is stored even when reading fails.
		filePath = path.replace("." + extension, ".srt");
		final List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
			// A missing or unreadable file is logged and shown as empty text.
			return "";
		}
		StringBuilder subtitles = new StringBuilder();
		for (String line: lines) {
			// Each line gets "\n", so CRLF line endings become LF when the text is saved back.
			subtitles.append(line).append("\n");
		}
		return subtitles.toString();
	}

	public void handleDeleteButtonAction() {
		showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("dialog.subtitles.delete"),
				buttonFactory.getButton(messageSource.getMessage("button.ok"), true,
						(ActionEvent event) -> {
							try {
								// True only if the file existed and was removed; the dialog closes
								// even after an IOException.
								isDeleted = Files.deleteIfExists(Paths.get(filePath));
							} catch (IOException e) {
								LOGGER.error(e.getMessage(), e);
							}
							close();
						}),
				buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
	}

	public boolean isDeleted() {
		return isDeleted;
	}
}
