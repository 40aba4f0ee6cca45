/*
 * Boots the desktop app and builds its first window. main checks the media writer, starts Spring
 * and a connection check on their own threads, then hands over to JavaFX. start waits for the
 * Spring bean factory, injects this instance, starts tray setup and a license check in the
 * background, and builds the UI. The background check waits on isInitialisedUI, so it only shows
 * the stage after the first initUI has run. Platform hooks then follow: macOS permission requests,
 * a Windows-only focus frame that brings the stage back, and the macOS reopen and quit handlers.
 */
package com.ralrino;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.ralrino.config.AppConfig;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.LogService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.permission.MacOsPermission;
import com.ralrino.tools.NetUtil;
import com.ralrino.tools.Statistics;
import com.ralrino.tools.startup.StartUpHelper;
import com.ralrino.ui.StageFactory;
import com.ralrino.ui.ThemeResolver;
import com.ralrino.ui.TrayHelper;
import com.ralrino.ui.listener.QuitListener;
import com.xuggle.ferry.JNIMemoryManager;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CallnoteApplication extends Application {
  
  @Autowired
  private LocaleResolver localeResolver;
  
  @Autowired
  private ThemeResolver themeResolver;
  
  @Autowired
  private LicenseService licenseService;
  
  @Autowired
  private StageFactory stageFactory;
  
  @Autowired
  private CallnoteApplicationContext applicationContext;
  
  @Autowired
  private ScheduledExecutorService taskExecutor;
  
  @Autowired
  private TrayHelper trayHelper;
  
  @Autowired
  private StartUpHelper startUpHelper;
  
  @Autowired
  private SettingService settingService;
  
  @Autowired
  private LogService logService;
  
  @Value("${app.name}")
  private String appName;
  
  @Value("${app.version}")
  private String appVersion;
  
  @Value("${app.build}")
  private String appBuild;
  
  private static final Logger LOGGER = Logger.getLogger(CallnoteApplication.class);
  
  /**
   * Created lazily by getSingleInstanceFrame; its fixed title is the only thing that marks it.
   */
  private JFrame singleInstanceFrame;
  
  /**
   * Set on the FX thread at the end of start's first initUI; the license task in
   * checkLicenseAndShowStage polls it before touching the stage.
   */
  private boolean isInitialisedUI = false;
  
  /**
   * Written by the license task and read in its later runLater, so a failed check's message
   * reaches the license window.
   */
  private String errorMessage;
  
  private static List<String> arguments;
  /**
   * Assigned by the spring-init-thread; start polls it until it is non-null.
   */
  private static AutowireCapableBeanFactory beanFactory;
  
  /**
   * Builds the frame on first call and returns the same one after that, so the visibility call and
   * the focus listener in start act on one window.
   */
  public JFrame getSingleInstanceFrame() {
    if (singleInstanceFrame == null) {
      singleInstanceFrame = new JFrame();
      singleInstanceFrame.setTitle("Callnote_single_instance");
      singleInstanceFrame.setUndecorated(true);
      singleInstanceFrame.setType(Window.Type.UTILITY);
      singleInstanceFrame.setEnabled(false);
    }
    
    return singleInstanceFrame;
  }

  private File getPermissionServiceApp() {
    // If DYLD_LIBRARY_PATH is unset, getenv returns null and File resolves the bare name against
    // the working directory.
    return new File(System.getenv("DYLD_LIBRARY_PATH"), "PermissionServiceApp");
  }
  
  /**
   * Only acts on macOS; it blocks the caller until the helper exits and prints any failure without
   * rethrowing.
   */
  private void receiveMacOsPermission(MacOsPermission permission) {
    try {
      if (SystemOS.isMac()) {
        //run PermissionServiceApp to receive permissions
        String cmd = getPermissionServiceApp().getCanonicalPath() + permission.getCommandLineArgument();
        LOGGER.info("Permissions: " + cmd);
        Runtime.getRuntime().exec(cmd).waitFor();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Every WINDOW_SHOWN event starts a fresh timeline, so each showing of the stage asks for screen
   * recording permission again after the delay.
   */
  private void handleWindowWasShownEvent() {
    //delay getting screen recording permission
    KeyFrame keyFrame = new KeyFrame(Duration.seconds(Constant.PAUSE_BEFORE_REQUEST_ON_SCREEN_PERMISSION), event -> receiveMacOsPermission(MacOsPermission.SCREEN_RECORDING));
    Timeline timeline = new Timeline(keyFrame);
    Platform.runLater(timeline::play);
  }
  
  @Override
  public void start(final Stage stage) throws Exception {
    if (SystemOS.isWindows()) {
      stage.getIcons().add(new Image("com/ralrino/ui/images/icon.png"));
    }
    Statistics.start("Spring init");
    // Spring starts on a separate thread in main; this waits in 10 ms steps until that thread has
    // assigned the factory.
    while (beanFactory == null) {
      Thread.sleep(10);
    }
    beanFactory.autowireBean(this);
    logService.init();
    Statistics.stop("Spring init");
    
    taskExecutor.submit(trayHelper::init);
    
    applicationContext.setStage(stage);
    // A locale or theme change rebuilds the current stage with checkValid true, so an invalid
    // license then shows the license window instead of the main one.
    localeResolver.addListener((resource) -> Platform.runLater(() -> initUI(applicationContext.getStage(), true, null)));
    themeResolver.addListener((theme) -> Platform.runLater(() -> initUI(applicationContext.getStage(), true, null)));
    
    // Must come before isInitialisedUI is set: the task it submits waits on that flag and only
    // then shows the stage.
    checkLicenseAndShowStage(stage);
    // checkValid false always builds the main window here; the license window, if needed, replaces
    // it once the background check finishes.
    initUI(stage, false, null);
    
    isInitialisedUI = true;
    
    final Date startDate = new Date();
    
    LOGGER.info("Started " + appName + " version " + appVersion + " build " + appBuild);
    try {
      LOGGER.info("Application arguments: " + StringUtils.join(arguments, " "));
      LOGGER.info("Screens: " + StringUtils.join(Screen.getScreens(), " "));
      LOGGER.info("Max memory: " + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));
      LOGGER.info("System properties:");
      for (Object key : System.getProperties().keySet()) {
        LOGGER.info(MessageFormat.format("{0} = {1}", key, System.getProperties().get(key)));
      }
      LOGGER.info(MessageFormat.format("Current working directory: {0}", new File(".").getCanonicalPath()));
    } catch (Throwable e) {
      LOGGER.error(e);
    }
    
    // Runs on the FX thread and blocks it until the helper exits.
    receiveMacOsPermission(MacOsPermission.AUDIO);
    stage.addEventHandler(WindowEvent.WINDOW_SHOWN, window -> handleWindowWasShownEvent());
    
    //the single instance frame is shown only on windows
    getSingleInstanceFrame().setVisible(SystemOS.isWindows());
    getSingleInstanceFrame().addWindowFocusListener(
        new WindowFocusListener() {
          @Override
          public void windowGainedFocus(final java.awt.event.WindowEvent e) {
            // Focus is ignored for the first timeout seconds, 20 by default. With 20, focus 10 s
            // after start does nothing, and focus 25 s after start shows the stage if it is
            // hidden.
            int timeout = (int) settingService.getSettingValue("instance-focus-timeout", 20L);
            LOGGER.info("Got focus for single instance jframe, timeout: " + timeout);
            if (DateUtils.addSeconds(startDate, timeout).before(new Date())) {
              LOGGER.info("Show window");
              Platform.runLater(() -> {
                if (!stage.isShowing()) {
                  stage.show();
                  stage.toFront();
                }
              });
            }
          }
          
          @Override
          public void windowLostFocus(final java.awt.event.WindowEvent e) {
          
          }
        }
    );
    
    if (SystemOS.isMac()) {
      com.apple.eawt.Application app = com.apple.eawt.Application.getApplication();
      LOGGER.info("eAWT app: " + app);
      app.addApplicationListener(new ApplicationAdapter() {
        @Override
        public void handleReOpenApplication(ApplicationEvent appReOpenedEvent) {
          LOGGER.info("Reopen event: " + appReOpenedEvent);
          Platform.runLater(() -> {
            if (applicationContext.getStage() != null) {
              applicationContext.getStage().show();
            }
          });
        }
        
        @Override
        public void handleQuit(final ApplicationEvent quitEvent) {
          // Marking the event handled means the app's own exit path does the shutdown.
          quitEvent.setHandled(true);
          applicationContext.exit();
          // Blocks the quit callback, polling every 100 ms, until exit's runLater has hidden the
          // stage; exit then calls System.exit.
          while (applicationContext.getStage().isShowing()) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }
  
  private void checkLicenseAndShowStage(final Stage stage) {
    taskExecutor.submit(() -> {
      // Reads the start arguments to decide whether a valid license should leave the stage hidden.
      boolean isMinimized = startUpHelper.isMinimized(arguments);
      boolean isValid = false;
      errorMessage = null;
      try {
        // Any throwable counts as invalid, and its message goes to the license window.
        isValid = licenseService.checkEmailOnly(true, true);
      } catch (Throwable e) {
        LOGGER.error(e.getMessage(), e);
        errorMessage = e.getMessage();
      }
      while (!isInitialisedUI) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          LOGGER.error(e.getMessage(), e);
          // An interrupt shows the license window with the interrupt message, but the loop keeps
          // waiting for the flag.
          Platform.runLater(
              () -> {
                initUI(stage, true, e.getMessage());
                stage.show();
              }
          );
        }
      }
      
      LOGGER.info("Valid: " + isValid);
      
      // An invalid license always shows the stage, even when started minimized.
      if (!isValid) {
        Platform.runLater(
            () -> {
              initUI(stage, true, errorMessage);
              stage.show();
            }
        );
        
        return;
      }
      
      LOGGER.info("Minimized: " + isMinimized);
      if (!isMinimized) {
        Platform.runLater(stage::show);
      }
      
      LOGGER.info(startUpHelper.toString());
    });
  }
  
  /**
   * Clears the quit listener first, so a license window never keeps the main window's listener;
   * only the main window branch sets a new one.
   */
  private void initUI(final Stage stage, boolean checkValid, String errorMessage) {
    Statistics.start("UI init");
    applicationContext.setQuitListener(null);
    
    if (checkValid && !licenseService.isValid()) {
      stageFactory.getLicenseWindow(stage, errorMessage);
    } else {
      LOGGER.info("Check valid: " + checkValid);
      LOGGER.info("License valid: " + licenseService.isValid());
      
      QuitListener ql = stageFactory.getMainWindow(stage);
      applicationContext.setQuitListener(ql);
    }
  }
  
  /**
   * Runs Spring on its own thread so main can reach launch without waiting; start does the
   * waiting.
   */
  private static void initSpring() {
    Thread thread = new Thread(
        () -> {
          Statistics.start("Spring init");
          beanFactory = new AnnotationConfigApplicationContext(AppConfig.class).getAutowireCapableBeanFactory();
        }
    );
    thread.setName("spring-init-thread");
    thread.start();
  }
  
  private static void checkConnection() {
    Thread thread = new Thread(NetUtil::hasInternetConnection);
    thread.setName("check-connection-init-thread");
    thread.start();
  }
  
  /**
   * Launch arguments are kept in a static field because JavaFX builds the Application instance
   * itself, and the license task reads them later.
   */
  public static void main(final String[] args) {
    arguments = Arrays.asList(args);
    
    LogService.prepare();
    
    try {
      //check getting media writer first
      IMediaWriter fakeWriter = ToolFactory.makeWriter(FileUtils.getFile(FileUtils.getTempDirectory(), "fake.file").getCanonicalPath());
      LOGGER.info("Fake writer created: " + fakeWriter);
      LOGGER.info("Memory model of Xuggler library: " + JNIMemoryManager.getMemoryModel());
    } catch (Throwable e) {
      LOGGER.error("Error in fake writer", e);
    }
    
    LOGGER.info("Graphics environment: " + GraphicsEnvironment.getLocalGraphicsEnvironment());
    
    initSpring();
    checkConnection();
    Statistics.start("Application start");
    launch(args);
  }
  
}
