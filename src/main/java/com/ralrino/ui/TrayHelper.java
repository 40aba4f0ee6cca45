/*
 * Puts the application in the system tray with an icon and a popup menu to open the window, start
 * or stop recording, and exit, and mirrors the recorder's state in the icon and menu. Spring calls
 * afterPropertiesSet first, which builds the menu, its localized labels and the call-detector
 * hooks. init then keeps JavaFX alive without windows, and createTrayIcon attaches the icon and
 * registers for recorder events. AWT events are handed to the JavaFX thread with
 * Platform.runLater, and recording start and stop run on the task executor.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.dao.Call;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.account.LicenseService;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.stage.Screen;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class TrayHelper implements RecordListener, InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(TrayHelper.class);

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private Recorder recorder;

    @Autowired
    private CallnoteApplicationContext context;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private LocaleResolver localeResolver;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private CallDetectorResolver callDetectorResolver;

    private TrayIcon trayIcon;
    private MenuItem openItem;
    private MenuItem startItem;
    private MenuItem stopItem;
    private MenuItem exitItem;

    private PopupMenu menu;

    private Image startedImage;
    private Image stoppedImage;

    private SystemTray tray;

    private Font font;

    /**
     * Repeated calls return early once the icon exists; when the tray is unsupported trayIcon
     * stays null.
     */
    public void init() {
        if (trayIcon != null) {
            return;
        }
        // Keeps the JavaFX runtime running after its last window closes, so the app can live in
        // the tray.
        Platform.setImplicitExit(false);
        createTrayIcon();
    }

    /**
     * Called at setup and on every locale change to relabel the menu items.
     */
    private synchronized void updateLabels() {
        openItem.setLabel(messageSource.getMessage("tray.open"));
        startItem.setLabel(messageSource.getMessage("tray.start"));
        stopItem.setLabel(messageSource.getMessage("tray.stop"));
        exitItem.setLabel(messageSource.getMessage("tray.exit"));
    }

    /**
     * Reads the primary screen's DPI for logging only; the size is 12 multiplied by scale, which
     * is 1.0 here.
     */
    private int getScaledFontSize() {
        double dpi = 96;
        double scale = 1.0;

        final int defaultSize = 12;
        int size = defaultSize;

        if (Screen.getPrimary() != null) {
            dpi = Screen.getPrimary().getDpi();
            LOGGER.info("Primary dpi: " + dpi);

            LOGGER.info("Primary scale: " + scale);

            size = (int) (defaultSize * scale);
            LOGGER.info("Scaled font size: " + size);
        }

        return size;
    }

    public void createTrayIcon() {
        if (SystemTray.isSupported()) {
            stoppedImage = Toolkit.getDefaultToolkit().getImage(TrayHelper.class.getResource("/com/ralrino/ui/images/tray.png"));
            startedImage = Toolkit.getDefaultToolkit().getImage(TrayHelper.class.getResource("/com/ralrino/ui/images/tray-recording.png"));
            tray = SystemTray.getSystemTray();

            // Relies on afterPropertiesSet having created the menu.
            menu.setFont(new Font("Dialog", Font.PLAIN, getScaledFontSize()));

            trayIcon = new TrayIcon(stoppedImage, messageSource.getMessage("tray.hint"), menu);
            // Both the tray icon's action event and a single left click open the application
            // window.
            trayIcon.addActionListener(event -> Platform.runLater(this::onAppOpen));
            trayIcon.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only a single left click reacts here; other buttons are left to the popup
                    // menu.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                        Platform.runLater(TrayHelper.this::onAppOpen);
                    }
                }
            });
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                LOGGER.error(e.getMessage(), e);
            }
            recorder.addListener(this.getClass().getName(), this);
        }
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        menu = new PopupMenu();
        openItem = new MenuItem();
        startItem = new MenuItem();
        stopItem = new MenuItem();
        exitItem = new MenuItem();
        // Relabels the menu whenever the locale changes.
        localeResolver.addListener(resource -> updateLabels());
        updateLabels();
        openItem.addActionListener(e -> Platform.runLater(this::onAppOpen));
        menu.add(openItem);
        startItem.addActionListener(e -> Platform.runLater(this::onRecordStart));
        menu.add(startItem);
        stopItem.addActionListener(e -> Platform.runLater(this::onRecordStop));
        menu.add(stopItem);
        // ask for confirmation before exiting the application
        exitItem.addActionListener(e -> Platform.runLater(() -> {
            // Without a stage controller, the exit confirmation cannot be shown, so the click does
            // nothing.
            if (context.getStageController() == null) {
                return;
            }
            context.getStageController().showDialog(stageFactory.getDialog(
                    context.getStage(),
                    messageSource.getMessage("dialog.exit"),
                    buttonFactory.getButton(messageSource.getMessage("button.yes"), true, event -> onExit()),
                    buttonFactory.getButton(messageSource.getMessage("button.no"))));
            // Shows the stage and brings it forward so the dialog is visible even when the window
            // was hidden in the tray.
            context.getStage().show();
            context.getStage().toFront();
        }));
        menu.add(exitItem);
        // Start is enabled only while the call detector reports a conversation.
        callDetectorResolver.addStartListener(this.getClass().getName(), type -> startItem.setEnabled(true));
        callDetectorResolver.addStopListener(this.getClass().getName(), type -> startItem.setEnabled(false));
        callDetectorResolver.check();
    }

    public void onAppOpen() {
        context.applicationOpen();
    }


    public void onRecordStart() {
        Mixer.Info[] info = AudioSystem.getMixerInfo();
        // Without any audio mixer there is nothing to record from, so the request is dropped.
        if (info.length == 0) {
            return;
        }
        // Starting the recorder runs off the JavaFX thread; an IOException is only logged.
        taskExecutor.submit(() -> {
            try {
                recorder.start(null);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
    }

    public void onRecordStop() {
        taskExecutor.submit(recorder::stop);
    }

    public void onExit() {
        context.exit();
    }

    @Override
    public void onStart() {
        startItem.setEnabled(false);
        stopItem.setEnabled(true);
        if (tray != null) {
            // getTrayIcons returns only icons added by this application, so index 0 is the one
            // added in createTrayIcon.
            TrayIcon[] icons = tray.getTrayIcons();
            icons[0].setImage(startedImage);
        }
    }

    @Override
    public void onInitialized(Call call) {

    }


    @Override
    public void onStop(Call call) {
        // After a stop, Start is re-enabled only if a conversation is still detected.
        startItem.setEnabled(callDetectorResolver.hasConversation());
        stopItem.setEnabled(false);
        if (tray != null) {
            TrayIcon[] icons = tray.getTrayIcons();
            icons[0].setImage(stoppedImage);
        }
    }


}
