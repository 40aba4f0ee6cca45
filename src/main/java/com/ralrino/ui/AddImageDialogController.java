/*
 * Shows an image file in a dialog and collects a duration number of at most two digits for it.
 * `setImagePath` loads the picture; it must run after the view has been loaded, because it writes
 * to the injected `imageView` and container. On save, the path and the duration are passed to the
 * registered `ImageSaveListener`, if one is set, and the dialog closes. Close and cancel just
 * close the dialog.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.ui.listener.ImageSaveListener;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddImageDialogController extends AbstractController implements Initializable {
    /**
     * Used both as the text the field starts with and as the fallback when the field is left
     * empty.
     */
    private final int DEFAULT_DURATION = 5;
    public ImageView imageView;

    @FXML
    public Button selectImageButton;
    @FXML
    public VBox addImageDialogContainer;
    @FXML
    public TextField duration;

    @FXML
    private ToolBar headerBar;
    @FXML
    private Button saveButton;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private LocaleMessageSource messageSource;
    private ImageSaveListener listener;

    private String imagePath;

    /**
     * The path must name a readable image file. The container is then fixed to a 600 px height, so
     * a tall image is shown scaled down with its aspect ratio kept.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        File image = new File(imagePath);
        // `Image` takes a URL string, not a file path, so the path is turned into a file URI
        // first.
        imageView.setImage(new Image(image.toURI().toString()));
        imageView.setPreserveRatio(true);

        addImageDialogContainer.setMaxHeight(600);
        addImageDialogContainer.setPrefHeight(600);

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        // The save button may be absent from the loaded view, hence the null check.
        if (saveButton != null) {
            toUpperCase(saveButton);
        }
        duration.setText(String.valueOf(DEFAULT_DURATION));

        // accept only up to two digits, otherwise restore the previous value
        duration.textProperty().addListener((observable, oldValue, newValue) -> {
            Pattern pattern = Pattern.compile("^[0-9]*$");
            Matcher matcher = pattern.matcher(newValue);
            if (!matcher.matches() || newValue.length() > 2) {
                ((StringProperty) observable).setValue(oldValue);
            }
        });

    }

    public void handleCloseButtonAction() {
        close();
    }

    public void handleSaveButtonAction() {
        if (getListener() != null) {
            // Runs only when a listener is registered; the dialog closes either way.
            getListener().onSave(imagePath, getDuration());
        }
        close();
    }

    private Integer getDuration() {
        // The input listener keeps the text to zero to two digits, so the parse cannot fail. For
        // example, "" gives 5 and "07" gives 7.
        return (duration.getText().length() > 0) ? Integer.valueOf(duration.getText()) : DEFAULT_DURATION;
    }

    public void handleCancelButtonAction() {
        close();
    }


    public ImageSaveListener getListener() {
        return listener;
    }

    public void setListener(ImageSaveListener listener) {
        this.listener = listener;
    }
}
