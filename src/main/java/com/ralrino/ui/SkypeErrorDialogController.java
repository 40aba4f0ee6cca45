/*
 * Runs the dialog shown when the Skype connection fails: a connect button, a cancel action, and a
 * seven-page slider of connection-issue tips. initialize loads each page's top and bottom text,
 * plus an OS-specific part for Mac or Windows, from the message source into lists indexed by page
 * minus one. The current page is held in one field, kept between 1 and 7 by its setter.
 * updateSkypeIssuesSlider then redraws the labels, the hyperlink and the dot indicators for that
 * page. Arrow handlers and dot clicks change the page and then redraw. Connect and cancel only
 * forward to listeners set by the caller.
 */
package com.ralrino.ui;

import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.LicenseServiceImpl;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class SkypeErrorDialogController extends AbstractController implements Initializable {
    @Autowired
    private LocaleMessageSource messageSource;
    @FXML
    private Label skypeErrorLabel;
    @FXML
    private Button buttonConnect;
    @FXML
    private Label skypeIssuesTopLabel;
    @FXML
    private Label skypeIssuesBottomLabel;
    @FXML
    private Hyperlink skypeIssuesHyperlink;
    @FXML
    private Circle skypeIssuesPage1;
    @FXML
    private Circle skypeIssuesPage2;
    @FXML
    private Circle skypeIssuesPage3;
    @FXML
    private Circle skypeIssuesPage4;
    @FXML
    private Circle skypeIssuesPage5;
    @FXML
    private Circle skypeIssuesPage6;
    @FXML
    private Circle skypeIssuesPage7;

    /**
     * Must match the number of page indicator circles and of numbered message keys per text kind.
     */
    final private int SKYPE_ISSUES_MAX_PAGES_COUNT = 7;
    private int skypeIssuesCurrentPage;
    private List<String> skypeIssuesTopLabelTexts;
    private List<String> skypeIssuesAdditionalTopLabelTexts;
    private List<String> skypeIssuesBottomLabelTexts;
    private List<String> skypeIssuesAdditionalBottomLabelTexts;
    private List<Circle> skypeIssuesPageIndicators;

    /**
     * Log output from this dialog is filed under the license service's logger name, not this
     * class's.
     */
    private static final Logger LOGGER = Logger.getLogger(LicenseServiceImpl.class);
    private EventHandler<ActionEvent> connectListener;
    private EventHandler<ActionEvent> cancelListener;

    public void closeDialog() {
        close();
    }

    /**
     * Does not close the dialog itself; the cancel listener, if any, decides that and receives a
     * null event.
     */
    public void handleCloseButtonAction() {
        if (cancelListener != null) {
            cancelListener.handle(null);
        }
    }

    /**
     * Like cancel, only forwards to the listener with a null event and leaves the dialog open.
     */
    public void handleSkypeConnectButton() {
        if (connectListener != null) {
            connectListener.handle(null);
        }
    }

    public void setConnectListener(EventHandler<ActionEvent> connectListener) {
        this.connectListener = connectListener;
    }

    public void setCancelListener(EventHandler<ActionEvent> cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * The key is the id with the page number appended, e.g. "skype.connection.issues.mac.top.text"
     * and 3 give "...mac.top.text3". A missing key yields null instead of an exception, so a page
     * may lack OS-specific text.
     */
    private String getMessageText(String id, Integer index) {
        String result;

        try {
            result = messageSource.getMessage(id + index.toString());
        } catch (NoSuchMessageException nsme) {
            result = null;
        }

        return result;
    }

    private void initSkypeIssuesLabelTexts() {
        skypeIssuesTopLabelTexts = new ArrayList<>();
        skypeIssuesBottomLabelTexts = new ArrayList<>();

        // These lookups are not wrapped like getMessageText, so each of the seven pages is
        // expected to have both a top and a bottom key.
        for(Integer i = 1; i <= SKYPE_ISSUES_MAX_PAGES_COUNT; i++) {
            skypeIssuesTopLabelTexts.add(
                    messageSource.getMessage("skype.connection.issues.top.text" + i.toString())
            );

            String text = messageSource.getMessage("skype.connection.issues.bottom.text" + i.toString());
            // An empty bottom text is stored as null, which the slider later renders as an empty
            // label.
            skypeIssuesBottomLabelTexts.add(
                    text.isEmpty() ? null : text
            );
        }

        skypeIssuesAdditionalTopLabelTexts = new ArrayList<>();
        skypeIssuesAdditionalBottomLabelTexts = new ArrayList<>();
        // Each page gets one Mac or Windows entry per label, null where no key exists, so all four
        // lists stay seven entries long and line up by index.
        for(Integer i = 1; i <= SKYPE_ISSUES_MAX_PAGES_COUNT; i++) {
            String message = getMessageText(SystemOS.isMac() ?
                    "skype.connection.issues.mac.top.text" : "skype.connection.issues.win.top.text", i);
            skypeIssuesAdditionalTopLabelTexts.add(message);
            message = getMessageText(SystemOS.isMac() ?
                    "skype.connection.issues.mac.bottom.text" : "skype.connection.issues.win.bottom.text", i);
            skypeIssuesAdditionalBottomLabelTexts.add(message);
        }
    }

    private void initPageIndicator() {
        skypeIssuesPageIndicators = new ArrayList<>();
        skypeIssuesPageIndicators.add(skypeIssuesPage1);
        skypeIssuesPageIndicators.add(skypeIssuesPage2);
        skypeIssuesPageIndicators.add(skypeIssuesPage3);
        skypeIssuesPageIndicators.add(skypeIssuesPage4);
        skypeIssuesPageIndicators.add(skypeIssuesPage5);
        skypeIssuesPageIndicators.add(skypeIssuesPage6);
        skypeIssuesPageIndicators.add(skypeIssuesPage7);

        // Page indexing is started with 1, so circle n selects page n.
        int index = 1; // Page indexing is started with 1
        for(final Circle currentPageIndicator : skypeIssuesPageIndicators) {
            // The handler needs a fixed copy of the page number, since index keeps changing while
            // the loop runs.
            final int page = index;
            currentPageIndicator.setOnMouseClicked(
                    mouseEvent -> {
                        // Clicking a dot always redraws, even when that page is already shown.
                        setSkypeIssuesCurrentPage(page);
                        updateSkypeIssuesSlider();
                        // Consuming the click keeps it from reaching the dialog's parent nodes.
                        mouseEvent.consume();
                    });
            index++;
        }
    }

    private void updateSkypeIssuesSlider() {
        int currentPage = getSkypeIssuesCurrentPage();

        String additionalTopLabelText = skypeIssuesAdditionalTopLabelTexts.get(currentPage - 1);
        // The page's top text is a MessageFormat pattern, and the OS-specific text fills its first
        // argument.
        skypeIssuesTopLabel.setText(
                MessageFormat.format(skypeIssuesTopLabelTexts.get(currentPage - 1), additionalTopLabelText)
        );

        String additionalBottomLabelText = skypeIssuesAdditionalBottomLabelTexts.get(currentPage - 1);
        String bottomLabelPattern = skypeIssuesBottomLabelTexts.get(currentPage - 1);
        String bottomLabelText = bottomLabelPattern == null ? "" : MessageFormat.format(bottomLabelPattern, additionalBottomLabelText);

        // An empty bottom text counts as ending in "." so that it gets no link.
        String lastSymbolOfBottomLabelText = bottomLabelText.isEmpty() ? "." : bottomLabelText.substring(bottomLabelText.length() - 1);
        // The link shows only when the bottom text does not end in a full stop. Example: a text
        // ending in "from" leaves the sentence open and shows a "here." link after it; a text
        // ending in "." hides the link.
        skypeIssuesHyperlink.visibleProperty().setValue(!lastSymbolOfBottomLabelText.equals("."));

        if(!skypeIssuesHyperlink.visibleProperty().getValue()) {
            // Without a link, three spaces are put in front of the bottom text.
            bottomLabelText = "   " + bottomLabelText;
        }
        skypeIssuesBottomLabel.setText(bottomLabelText);
        skypeIssuesHyperlink.setText(skypeIssuesHyperlink.visibleProperty().getValue() ? "here." : "");

        String primaryColor = "#2fbf9d";
        String secondaryColor = "#dadada";
        int index = 1;
        for(Circle currentPageIndicator : skypeIssuesPageIndicators) {
            // The current page's dot gets the primary colour and radius 6; every other dot is grey
            // with radius 4.
            if(index == currentPage) {
                currentPageIndicator.setFill(Color.valueOf(primaryColor));
                currentPageIndicator.setStroke(Color.valueOf(primaryColor));
                currentPageIndicator.setRadius(6.0);
            } else {
                currentPageIndicator.setFill(Color.valueOf(secondaryColor));
                currentPageIndicator.setStroke(Color.valueOf(secondaryColor));
                currentPageIndicator.setRadius(4.0);
            }
            index++;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        toUpperCase(skypeErrorLabel);
        toUpperCase(buttonConnect);

        // The text lists and indicator list must be filled before the first redraw, which reads
        // them by page.
        initSkypeIssuesLabelTexts();
        initPageIndicator();

        // The page field starts at 0; setting page 1 before the first redraw keeps the lookup at
        // index currentPage - 1 from going to -1.
        setSkypeIssuesCurrentPage(1);
        skypeIssuesHyperlink.setVisited(true);
        // The link opens the Skype download page in the system browser through AWT Desktop;
        // without browse support it only logs an error.
        skypeIssuesHyperlink.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(new URI("https://www.skype.com/en/download-skype/skype-for-computer/"));
                    } catch (IOException | URISyntaxException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                } else {
                    LOGGER.error("Desktop does not support browse action");
                }
            }
        });

        updateSkypeIssuesSlider();
    }

    public void handleSkypeIssuesSliderToLeft() {
        int currentPage = getSkypeIssuesCurrentPage();
        currentPage--;
        // The setter clamps to the first page, so going left on page 1 changes nothing and skips
        // the redraw.
        if(setSkypeIssuesCurrentPage(currentPage)) {
            updateSkypeIssuesSlider();
        }
    }

    public void handleSkypeIssuesSliderToRight() {
        int currentPage = getSkypeIssuesCurrentPage();
        currentPage++;
        if((setSkypeIssuesCurrentPage(currentPage))) {
            updateSkypeIssuesSlider();
        }
    }

    private int getSkypeIssuesCurrentPage() {
        return skypeIssuesCurrentPage;
    }

    /**
     * Clamps the request to 1..7 and reports whether the page changed. Example: on page 7, a
     * request for 8 is stored as 7 and returns false.
     */
    private boolean setSkypeIssuesCurrentPage(int skypeIssuesCurrentPage) {
        int newValue = skypeIssuesCurrentPage < 1 ? 1 : skypeIssuesCurrentPage;
        newValue = skypeIssuesCurrentPage > SKYPE_ISSUES_MAX_PAGES_COUNT ? SKYPE_ISSUES_MAX_PAGES_COUNT : newValue;
        Boolean result = this.skypeIssuesCurrentPage != newValue;
        this.skypeIssuesCurrentPage = newValue;
        return result;
    }
}
