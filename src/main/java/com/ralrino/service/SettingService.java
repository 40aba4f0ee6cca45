/*
 * Declares the contract for reading and writing application settings by string key, with typed
 * overloads whose default argument also sets the return type, plus named accessors for
 * directories, window geometry, licensing, startup options and transcription state. Many settings
 * take a ConversationType, AccountType or Call argument, so one method name serves a separate
 * value per type or call. Some values are also exposed as JavaFX properties or bindings so UI code
 * can observe them.
 */
package com.ralrino.service;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.Setting;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;

public interface SettingService {
    Setting getSetting(String key);

    String getSettingValue(String key);

    /**
     * The overload is picked by the static type of defaultValue: getSettingValue("k", 5) resolves
     * to the long version, because the int literal widens to long and matches neither String nor
     * boolean.
     */
    String getSettingValue(String key, String defaultValue);

    boolean getSettingValue(String key, boolean defaultValue);

    long getSettingValue(String key, long defaultValue);

    void setSetting(String key, String value);

    void setSetting(String key, Boolean value);

    void setSetting(String key, long value);

    /**
     * A call with one key binds here rather than to the varargs form, because Java tries varargs
     * only after fixed-arity matches fail. Both forms declare a checked SQLException that callers
     * must handle.
     */
    void delete(String key) throws SQLException;

    void delete(String... keys) throws SQLException;

    /**
     * For setSetting("k", 5) the long overload wins, because widening is tried before boxing. For
     * setSetting("k", 5.0) the double is boxed to Double, and this Number overload is then chosen.
     */
    void setSetting(String key, Number value);

    File getStoreDirectory();

    void setStoreDirectory(String path);

    File getLogDirectory();

    File getSnapDirectory();

    File getRecordsDirectory();

    void setCurrentPanel(String rootId, String panelId);

    String getCurrentPanel(String rootId);

    BooleanProperty getPropertyBoolean(String key);

    StringProperty getPropertyString(String key);

    File getRootLog();

    String getEmail();

    void setEmail(String value);

    String getKey();

    void setKey(String value);

    long getRecordsNumber();

    void setRecordsNumber(long recordsNumber);

    /**
     * The width, height and position setters accept any Number subtype, such as Integer or Double,
     * while the matching getters return double.
     */
    void setWidth(Number width);

    double getWidth();

    void setHeight(Number height);

    double getHeight();

    double getPositionX();

    boolean isMaximize();

    void setMaximize(boolean value);

    void setPositionX(Number x);

    double getPositionY();

    void setPositionY(Number y);

    Integer getVideoHeight();

    Integer getVideoHeightSecured(boolean record);

    void setVideoHeight(Integer videoHeight);

    /**
     * Each AccountType gets its own property, which callers can bind to or listen on instead of
     * polling getUploads.
     */
    Property<String> getUploadsProperty(AccountType type);

    List<UploadType> getUploads(AccountType type, List<UploadType> defaultUploads);

    void setUploads(AccountType type, List<UploadType> uploads);

    boolean getRecordVideo(ConversationType type);

    BooleanProperty recordVideoProperty(ConversationType type);

    String getId(ConversationType type);

    String getId(ConversationType type, String defaultValue);

    boolean getRecord(ConversationType type);

    /**
     * Returns a BooleanBinding rather than a BooleanProperty, so callers can observe this value
     * but have no setter to change it through.
     */
    BooleanBinding recordProperty(ConversationType type);

    List<String> getRecordWindowNames(ConversationType type);

    void setRecordWindowNames(ConversationType type, List<String> list);

    List<String> getRecordWindowClasses(ConversationType type);

    void setRecordWindowClasses(ConversationType type, List<String> list);

    List<String> getConversationProcesses(ConversationType type);

    void setConversationProcesses(ConversationType type, List<String> list);

    boolean getWindowRatio(ConversationType type);

    boolean getAutoRecord(ConversationType type);

    boolean getRecordChat(ConversationType type);

    boolean getMessageSend(ConversationType type);

    boolean getOnTop(ConversationType type);


    boolean getConfirm(AccountType type);

    void setConfirm(AccountType type, boolean value);

    boolean getAutoSend(AccountType type);

    Date getPayDate();

    LicenseType getLicenseType();

    Date getTrialDate();

    boolean isLastOfflineVerification();

    boolean isStartOnStartup();

    boolean isMinimizeOnStartup();

    boolean isResizable();

    void setStartOnStartup(boolean value);

    void setMinimizeOnStartup(boolean value);

    void setResizable(boolean value);

    String getLanguage();

    void setLanguage(String locale);

    Timestamp getLanguageCompareTimestamp();

    void setLanguageCompareTimestamp(Timestamp time);

    /**
     * These three getters take their fallback as an argument instead of holding a fixed default,
     * so each caller supplies the limit it wants.
     */
    double getMaxCpu(double defaultMaxCpu);

    long getMinMemory(long defaultMinMemory);

    long getStartUpTimeout(long defaultTimeout);

    boolean getNotifySoundSwitching(ConversationType conversationType);

    void setNotifySoundSwitching(ConversationType conversationType, boolean value);

    String getCustomVideoEditor();

    void setCustomVideoEditor(String value);

    List<String> getTranscribeFileNames();

    void setTranscribeFileNames(List<String> list);

    void setTranscribeId(String key, Long value);

    Long getTranscribeId(String key);

    void setTranscribeUploading(Call call, boolean value);

    boolean getTranscribeUploading(Call call);

    void setTranscribePayPalDate(String key, Date value);

    /**
     * Unlike its setter, this getter declares a checked ParseException, so every caller must catch
     * or rethrow it.
     */
    Date getTranscribePayPalDate(String key) throws ParseException;

    List<String> getTranscribePayPalFiles();

    void setTranscribePayPalFiles(List<String> list);

    boolean getAnalyzing(Call call);

    void setAnalyzing(Call call, boolean analyzing);

    void setTranscriptionMethod(String value);

    String getTranscriptionMethod();
}
