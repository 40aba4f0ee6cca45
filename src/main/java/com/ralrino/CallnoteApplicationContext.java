/*
 * Holds the current stage, its controller and the quit listener, and runs the shutdown path. exit
 * goes through the quit listener when there is one, and it only hides the stage and ends the
 * process when the listener calls back. Without a listener it does both at once. Fatal errors show
 * a single exit dialog through the stage controller, and that dialog's button calls exit.
 */
package com.ralrino;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.record.Recorder;
import com.ralrino.service.ScreenService;
import com.ralrino.ui.ButtonFactory;
import com.ralrino.ui.Controller;
import com.ralrino.ui.StageFactory;
import com.ralrino.ui.listener.QuitListener;

import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class CallnoteApplicationContext {
  
  @Autowired
  private ScheduledExecutorService taskExecutor;
  
  @Autowired
  private ScreenService screenService;
  
  @Autowired
  private Recorder recorder;
  
  @Autowired
  private StageFactory stageFactory;
  
  @Autowired
  private ButtonFactory buttonFactory;
  
  @Autowired
  private LocaleMessageSource messageSource;
  
  private QuitListener quitListener;
  private Stage stage;
  private Controller stageController;
  
  /**
   * Stays true after the first fatal error, even if no dialog could be shown because there was no
   * controller.
   */
  private boolean hadError = false;
  
  /**
   * Both branches run on the FX thread, since they touch the stage; with a listener, shutdown only
   * happens if onQuit calls the callback it is given.
   */
  public void exit() {
    if (quitListener != null) {
      Platform.runLater(
          () -> quitListener.onQuit(
              () -> {
                getStage().hide();
                forceExit();
              }
          )
      );
    } else {
      Platform.runLater(() -> {
        getStage().hide();
        forceExit();
      });
    }
  }
  
  /**
   * Stops an active recording and saves the window position before the executor and the runtime
   * shut down; System.exit then ends the process whatever threads remain.
   */
  private void forceExit() {
    if (recorder.isStarted()) {
      recorder.stop();
    }
    screenService.savePositionWindow(stage);
    if (taskExecutor != null) {
      taskExecutor.shutdown();
    }
    
    Platform.exit();
    System.exit(0);
  }
  
  /**
   * Synchronized so that two threads cannot both pass the hadError check; the dialog itself is
   * built later on the FX thread.
   */
  public synchronized void onFatalError(String message) {
    //hadError is used to prevent error dialogs from opening endlessly
    if (hadError) {
      return;
    }
    hadError = true;
    Platform.runLater(
        () -> {
          if (getStageController() == null) {
            return;
          }
          getStageController().showDialog(
              stageFactory.getDialog(getStage(), message,
                  buttonFactory.getButton(messageSource.getMessage("button.exit"), true, event -> exit())
              )
          );
        }
    );
  }
  
  public void applicationOpen() {
    stage.setIconified(false);
    stage.show();
    stage.toFront();
  }
  
  public void setStage(Stage stage, Controller controller) {
    this.stage = stage;
    this.stageController = controller;
  }
  
  /**
   * Clears the controller, so isInitialized stays false until the two-argument setter is called.
   */
  public void setStage(Stage stage) {
    this.stage = stage;
    this.stageController = null;
  }
  
  public Stage getStage() {
    return stage;
  }
  
  public Controller getStageController() {
    return stageController;
  }
  
  public boolean isInitialized() {
    return getStage() != null && getStageController() != null;
  }
  
  public QuitListener getQuitListener() {
    return quitListener;
  }
  
  public void setQuitListener(final QuitListener listener) {
    this.quitListener = listener;
  }
}
