/*
 * Stores application settings as string values keyed by id in SettingDao, with typed readers and
 * writers that convert booleans, numbers and newline- or pipe-separated lists to and from those
 * strings. Reads go through getSetting, which sends the database-version key to CallSettingDao and
 * attaches the license service's pro property to window-ratio keys. Writes go through
 * setSetting(String, String), which saves the value and then updates any cached JavaFX property
 * for that key. Two concurrent maps cache one observable property per key, and their listeners
 * save UI edits back. Log, snapshot and record folders are derived from the store directory and
 * created on demand.
 */
package com.ralrino.service;

import com.ralrino.FileHelper;
import com.ralrino.SystemOS;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.dao.CallSettingDao;
import com.ralrino.dao.Setting;
import com.ralrino.dao.SettingDao;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.ThemeResolver;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SettingServiceImpl implements SettingService {
	@Autowired
	private SettingDao settingDao;
	
	@Autowired
	private CallDao callDao;
	
	@Autowired
	private CallSettingDao callSettingDao;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private ThemeResolver themeResolver;
	
	@Value("${app.name}") 
	private String appName;
	
	/**
	 * Keys whose settings get the license pro property as their dependency in addDependency;
	 * getPropertyBoolean never reuses a cached property for these keys.
	 */
	public static final List<String> PRO_SETTINGS = Arrays.asList(
			"skype-window-ratio",  	
			"viber-window-ratio",   
			"gotomeeting-window-ratio",  
			"facebook-window-ratio",
			"hangouts-window-ratio"
	);
	
	/**
	 * Caches one observable per key so repeated callers share a property; setSetting and delete
	 * keep the cached values in step with the database.
	 */
	private Map<String, BooleanProperty> booleanProperties = new ConcurrentHashMap<>();
	private Map<String, StringProperty> stringProperties = new ConcurrentHashMap<>();

	private final static Logger LOGGER = Logger.getLogger(SettingServiceImpl.class);
	/**
	 * Format for the per-id transcribe start dates; a stored value must match it, or the date
	 * getter throws ParseException.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	@Override
	public Setting getSetting(String id){
		// A SQLException is logged and turned into null, so callers cannot tell a failed query
		// from a missing key.
		try {
			// This key is not a row in the settings table; CallSettingDao answers it, and it gets
			// no dependency.
			if (StringUtils.equals("database-version", id)){
				return callSettingDao.getVersion();
			}
			return addDependency(settingDao.queryForId(id));
		}catch (SQLException e){
			LOGGER.error(e);
		}
		return null;
	}	

	private Setting addDependency(Setting setting){
		// A null setting passes through unchanged, so callers can still apply their defaults.
		if (setting != null && PRO_SETTINGS.contains(setting.getId()) ){
			setting.setDependency(licenseService.proProperty());
		}
		return setting;
	}	
	
	/**
	 * Returns the stored setting, or an unsaved one built from the default; nothing is written to
	 * the database.
	 */
	private Setting getSetting(String id, boolean defaultValue){
		Setting setting = getSetting(id);
		if (setting == null){
			return addDependency(new Setting(id, defaultValue));
		}
		return setting;
	}
	
	private Setting getSetting(String id, Number defaultValue){
		Setting setting = getSetting(id);
		if (setting == null){
			return addDependency(new Setting(id, defaultValue));
		}
		return setting;
	}
	
	/**
	 * With createIfAbsent the default is saved first and then read back; if that write fails, the
	 * second lookup still falls back to an in-memory setting that carries the default, so the
	 * result is never null.
	 */
	private Setting getSetting(String id, Number defaultValue, boolean createIfAbsent){
		Setting setting = getSetting(id);
		if (setting == null){
			if (createIfAbsent){
				setSetting(id, defaultValue);
			}
			return getSetting(id, defaultValue);
		}
		return setting;
	}
	
	@Override
	public BooleanProperty getPropertyBoolean(String id){
		Setting setting = getSetting(id, false);
		// A cached property is reused only for keys without a dependency; for PRO_SETTINGS keys
		// each call builds a fresh property from the stored value and replaces the cache entry.
		if (booleanProperties.containsKey(id) && setting.getDependency() == null){
			return booleanProperties.get(id);
		}
		BooleanProperty property = new SimpleBooleanProperty(setting.getValueBoolean());
		// Edits made through the property are saved back; setSetting(id, Boolean) then sets this
		// same property to an equal value, which fires no change event, so the round trip stops
		// there.
		property.addListener((observable, oldValue, newValue) -> {
			if (!newValue.equals(oldValue)) {
				this.setSetting(id, newValue);
			}
		});
		
		booleanProperties.put(id, property);
		return property;
	}
	
	@Override
	public StringProperty getPropertyString(String id) {
		// Unlike the boolean variant, a cached string property is always reused; setSetting keeps
		// its value current.
		if (stringProperties.containsKey(id)){
			return stringProperties.get(id);
		}
		Setting setting = getSetting(id);
		// A missing key starts as an empty string rather than null.
		StringProperty property = new SimpleStringProperty(null, id, setting != null ? setting.getValue() : "");
		property.addListener((observable, oldValue, newValue) -> {
			if (!StringUtils.equals(oldValue, newValue)) {
				this.setSetting(id, newValue);
			}
		});
		
		stringProperties.put(id, property);
		return property;
	}

	@Override
	public File getRootLog() {
		return new File(getLogDirectory(),"system.log");
	}
	
	@Override
	public String getEmail() {
		return getSettingValue("email");
	}

	@Override
	public void setEmail(String email) {
		setSetting("email", email);
	}

	@Override
	public String getKey() {
		return getSettingValue("key");
	}

	@Override
	public void setKey(String key) {
		setSetting("key", key);
	}

	@Override
	public long getRecordsNumber() {
		return getSettingValue("records-number-this-month", 0L);
	}

	@Override
	public void setRecordsNumber(long recordsNumber) {
		setSetting("records-number-this-month", recordsNumber);
	}
	
	@Override
	public void setWidth(Number width) {
		setSetting("main-width", width);
	}

	@Override
	public double getWidth() {
		// With no stored width, the theme's minimum width is the default; getHeight does the same
		// with the minimum height.
		return getSettingValue("main-width", themeResolver.minWidthProperty().getValue()).doubleValue();
	}

	@Override
	public void setHeight(Number height) {
		setSetting("main-height", height);
	}

	@Override
	public double getHeight() {
		return getSettingValue("main-height", themeResolver.minHeightProperty().getValue()).doubleValue();
	}
	
	@Override
	public double getPositionX() {
		return getSettingValue("main-position-x", 0D).doubleValue();
	}

	@Override
	public void setPositionX(Number x) {
		setSetting("main-position-x", x);
	}
	
	@Override
	public double getPositionY() {
		return getSettingValue("main-position-y", 0D).doubleValue();
	}

	@Override
	public void setPositionY(Number y) {
		setSetting("main-position-y", y);
	}

	@Override
	public boolean isMaximize() {
		return getSettingValue("main-maximized", false);
	}

	@Override
	public void setMaximize(boolean maximize) {
		setSetting("main-maximized", maximize);
	}
	
	@Override
	public Integer getVideoHeight() {
		// Stored as a number and truncated to int; a missing key yields 450.
		return getSettingValue("video-height", 450D).intValue();
	}

	@Override
	public Integer getVideoHeightSecured(boolean isPro) {
		Integer result = getVideoHeight();
		
		if (result == null){
			setSetting("video-height", SettingDao.VIDEO_HEIGHT_REGULAR);
			return getVideoHeight();
		}
		
		// Without pro, a stored height other than the regular one is overwritten with
		// VIDEO_HEIGHT_REGULAR before it is read back, so a non-pro caller gets the regular
		// height.
		if (!isPro && !result.equals(SettingDao.VIDEO_HEIGHT_REGULAR)){
			setSetting("video-height", SettingDao.VIDEO_HEIGHT_REGULAR);
		}
		return getVideoHeight();
	}
	
	@Override
	public void setVideoHeight(Integer videoHeight) {
		setSetting("video-height", videoHeight);
	}
	
	@Override
	public Property<String> getUploadsProperty(AccountType accountType){
		// The key is the lower-cased account type name plus "-upload"; a null type gives
		// "null-upload".
		return getPropertyString(Objects.toString(accountType).toLowerCase() + "-upload");
	}
	
	@Override
	public List<UploadType> getUploads(AccountType accountType, List<UploadType> defaultUploads){
		String value = getSettingValue(Objects.toString(accountType).toLowerCase() + "-upload");
		
		if (value == null){
			return defaultUploads;
		}
		
		// Values are joined by "|", and StringUtils.split drops empty tokens, so "A||B" yields two
		// entries. Names that are not UploadType constants are skipped, and if none remain the
		// defaults are returned.
		List<String> values = Arrays.asList(StringUtils.split(value, "|"));
		List<UploadType> uploads = new ArrayList<>();
		values.forEach((String v) -> {
			try {
				uploads.add(UploadType.valueOf(v));
			}catch(IllegalArgumentException e){
				// unknown upload types are skipped
			}
		});
		return uploads.isEmpty()  ?  defaultUploads : uploads;
	}
	
	@Override
	public void setUploads(AccountType accountType, List<UploadType> uploads){
		// A null list stores a null value; this method and getUploads use the same "|" separator.
		setSetting(Objects.toString(accountType).toLowerCase() + "-upload", uploads != null ? StringUtils.join(uploads, "|") : null);
	}
	
	@Override
	public boolean getRecordVideo(ConversationType type){
		return getSettingValue(getId(type, "-record-video"), false);
	}
	
	@Override
	public BooleanProperty recordVideoProperty(ConversationType type){
		return getPropertyBoolean(getId(type, "-record-video"));
	}

	@Override
	public String getId(ConversationType type) {
		// The lower-cased enum name is the prefix of per-conversation keys; a null type gives
		// "null".
		return Objects.toString(type).toLowerCase();
	}
	
	@Override
	public String getId(ConversationType type, String suffix) {
		return getId(type) + suffix;
	}
	
	@Override
	public boolean getRecord(ConversationType type){
		// The stored flag disables recording, so it is inverted here: a missing key means
		// recording is on.
		return !getSettingValue(getId(type, "-disable-record"), false);
	}
	
	@Override
	public BooleanBinding recordProperty(ConversationType type){
		// A live view of the same inverted flag; the binding is read-only, so changes must go
		// through the underlying boolean property.
		return getPropertyBoolean(getId(type, "-disable-record")).not();
	}
	
	@Override
	public List<String> getRecordWindowNames(ConversationType type){
		// Lists are stored as newline-joined strings and split back by the List overload of
		// getSettingValue.
		return getSettingValue(Objects.toString(type).toLowerCase() + "-record-window-names", new ArrayList<String>());
	}
	
	@Override
	public void setRecordWindowNames(ConversationType type, List<String> names){
		setSetting(Objects.toString(type).toLowerCase() + "-record-window-names", StringUtils.join(names, "\n"));
	}
	
	@Override
	public List<String> getRecordWindowClasses(ConversationType type){
		return getSettingValue(getId(type, "-record-window-classes"), new ArrayList<String>());
	}
	
	@Override
	public void setRecordWindowClasses(ConversationType type, List<String> classes){
		setSetting(getId(type, "-record-window-classes"), StringUtils.join(classes, "\n"));
	}
	
	@Override
	public List<String> getConversationProcesses(ConversationType type){
		return getSettingValue(getId(type, "-conversation-processes"), new ArrayList<String>());
	}
	
	@Override
	public void setConversationProcesses(ConversationType type, List<String> processes){
		setSetting(getId(type, "-conversation-processes"), StringUtils.join(processes, "\n"));
	}
	
	@Override
	public boolean getWindowRatio(ConversationType type){
		return getSettingValue(Objects.toString(type).toLowerCase() + "-window-ratio", false);
	}
	
	@Override
	public boolean getAutoRecord(ConversationType type){
		return getSettingValue(Objects.toString(type).toLowerCase() + "-auto-record", false);
	}
	
	@Override
	public boolean getRecordChat(ConversationType type){
		// This flag and the two below apply to one conversation type only; any other type reads
		// false whatever value is stored.
		return type == ConversationType.SKYPE && getSettingValue("record-chat", false);
	}
	
	@Override
	public boolean getMessageSend(ConversationType type){
		return type == ConversationType.SKYPE && getSettingValue("notify-participants", false);
	}
	
	@Override
	public boolean getOnTop(ConversationType type){
		return type == ConversationType.SKYPE && getSettingValue("skype-on-top", false);
	}
	
	@Override
	public boolean getConfirm(AccountType accountType){
		return getSettingValue(Objects.toString(accountType).toLowerCase() + "-confirm-before-send", false);
	}
	
	@Override
	public void setConfirm(AccountType accountType, boolean confirm){
		setSetting(Objects.toString(accountType).toLowerCase() + "-confirm-before-send", confirm);
	}

	@Override
	public boolean getAutoSend(AccountType accountType){
		return getSettingValue(Objects.toString(accountType).toLowerCase() + "-auto-send", false);
	}
	
	@Override
	public Date getPayDate() {
		// A missing date is read as 0 ms, the epoch; getTrialDate behaves the same way.
		return new Date(getSettingValue("pay", 0L));
	}

	@Override
	public LicenseType getLicenseType() {
		// A blank or missing value falls back to the REGULAR name before parsing.
		return LicenseType.parse(getSettingValue("license-type", LicenseType.REGULAR.toString()));
	}

	@Override
	public Date getTrialDate() {
		return new Date(getSettingValue("trial", 0L));
	}

	@Override
	public boolean isLastOfflineVerification() {
		return getSettingValue("offline-verification-used", false);
	}
	
	@Override
	public boolean isStartOnStartup() {
		return getSettingValue("start-on-startup", false);
	}

	@Override
	public boolean isMinimizeOnStartup() {
		return getSettingValue("minimize-on-startup", false);
	}
	
	@Override
	public boolean isResizable() {
		return getSettingValue("resizable", false);
	}

	@Override
	public void setStartOnStartup(boolean value) {
		setSetting("start-on-startup", value);
	}


	@Override
	public void setMinimizeOnStartup(boolean value) {
		setSetting("minimize-on-startup", value);
	}


	@Override
	public void setResizable(boolean value) {
		setSetting("resizable", value);
	}
	
	@Override
	public String getSettingValue(String id){
		Setting setting = getSetting(id);
		if (setting != null){
			return setting.getValue();
		}
		return null;
	}
	
	@Override
	public String getSettingValue(String id, String defaultValue){
		// A blank stored value counts as missing, so an empty string also yields the default.
		return StringUtils.defaultIfBlank(getSettingValue(id), defaultValue);
	}

	public List<String> getSettingValue(String id, List<String> defaultValue){
		String value = getSettingValue(id);
		if (StringUtils.isBlank(value)){
			return defaultValue;
		}
		// Arrays.asList over the split array gives a fixed-size list; a blank value returns the
		// caller's own default object.
		return Arrays.asList(StringUtils.split(value, "\n"));
	}
	
	@Override
	public boolean getSettingValue(String id, boolean defaultValue){
		Setting setting = getSetting(id);
		// A missing key uses the default; a stored value is read through Setting.getValueBoolean.
		return setting != null ? setting.getValueBoolean() : defaultValue;
	}
	
	@Override
	public long getSettingValue(String id, long defaultValue){
		// Boxes the default and uses the Number overload; for example, a missing key with default
		// 0 returns 0L.
		return getSettingValue(id, new Long(defaultValue)).longValue();
	}

	public Number getSettingValue(String id, Number defaultValue){
		Setting setting = getSetting(id);
		if (setting != null){
			return setting.getValueNumber();
		}
		return defaultValue;
	}	
	
	public Number getSettingValue(String id, Number defaultValue, boolean createIfAbsent){
		// getSetting with createIfAbsent never returns null, so this dereference needs no check.
		return getSetting(id, defaultValue, createIfAbsent).getValueNumber();
	}
	
	@Override
	public void setSetting(String id, String value){
		// A new store directory is applied to both call DAOs first; if either one fails, the error
		// is logged and the new path is not saved.
		if (StringUtils.equals(id, "store-directory")){
			try {
				callDao.setStoreDirectory(new File(value));
				callSettingDao.setStoreDirectory(new File(value));
			}catch(IOException | SQLException e){
				LOGGER.error(e);
				return;
			}
		}
		
		try {
			// The value is saved before the property is updated; the property's listener then
			// calls setSetting again with the same value, and setting an equal value fires no
			// further event.
			settingDao.createOrUpdate(new Setting(id, value));
			if (stringProperties.containsKey(id)){
				stringProperties.get(id).setValue(value);
			}
		}catch(SQLException e){
			LOGGER.error(e);
		}
	}	
	
	/**
	 * Removes the row, then resets any cached property to false or to an empty string.
	 */
	@Override
	public void delete(String id) throws SQLException{
		settingDao.deleteById(id);
		if (booleanProperties.containsKey(id)){
			booleanProperties.get(id).setValue(false);
		}
		if (stringProperties.containsKey(id)){
			stringProperties.get(id).setValue("");
		}
	}
	
	@Override
	public void delete(String ... ids) throws SQLException{
		for (String id : ids){
			delete(id);
		}
	}
	
	@Override
	public void setSetting(String id, Boolean value){
		// The cached boolean property is updated before saving so that bindings see the change;
		// its listener also writes the same value.
		if (booleanProperties.containsKey(id)){
			booleanProperties.get(id).setValue(value);
		}
		
		setSetting(id, value != null ? value.toString() : null);
	}
	
	@Override
	public void setSetting(String id, long value){
		// Stored as decimal text, so 42 becomes "42".
		setSetting(id, value + "");
	}
	
	@Override
	public void setSetting(String id, Number value){
		setSetting(id, value != null ? value.toString() : null);
	}

	@Override
	public File getStoreDirectory(){
		String path  = getSettingValue("store-directory");

		// With no stored path, Windows uses a folder under the file system view's default
		// directory, and other systems use a folder under the user's home Library directory. The
		// path is saved straight through SettingDao, bypassing setSetting, so the call DAOs are
		// not told and no cached property changes.
		if (StringUtils.isBlank(path)){
			if (SystemOS.isWindows()) {
				JFileChooser chooser = new JFileChooser();
				FileSystemView view = chooser.getFileSystemView();
				path = FileHelper.getPath(view.getDefaultDirectory().getPath()) + FileHelper.getPath("Callnote");
			}else{
				path = new File(new File(System.getProperty("user.home"), "Library"), "Callnote").getAbsolutePath();
			}
			
			try{
				settingDao.createOrUpdate(new Setting("store-directory", path));
			}catch (SQLException e){
				LOGGER.error(e.getMessage(), e);
			}
		}

		File storeDirectory = new File(path);
		// Created on demand, so callers normally get a directory that exists.
		if (!storeDirectory.exists())     storeDirectory.mkdirs();
		return storeDirectory;
	}
	
	@Override
	public void setStoreDirectory(String path){
		// A blank path is ignored, so the default-directory logic in getStoreDirectory still
		// applies.
		if (StringUtils.isNotBlank(path)){
			setSetting("store-directory", path);
		}
	}
	
	@Override
	public File getLogDirectory(){
		// Each subfolder getter reads the store directory again, so it follows the current setting
		// and creates the subfolder on demand.
		File logDirectory = new File(getStoreDirectory(), "logs");
		if (!logDirectory.exists())   logDirectory.mkdirs();
		return logDirectory;
	}
	
	@Override
	public File getSnapDirectory(){
		File snapDirectory = new File(getStoreDirectory(), "snapshots");
		if (!snapDirectory.exists())  snapDirectory.mkdirs();
		return snapDirectory;
	}
	
	@Override
	public File getRecordsDirectory(){
		File recordsDirectory = new File(getStoreDirectory(), "records");
		if (!recordsDirectory.exists())  recordsDirectory.mkdirs();
		return recordsDirectory;
	}

	@Override
	public void setCurrentPanel(String rootId, String panelId) {
		setSetting("current-panel-" + rootId, panelId);
	}
	
	@Override
	public String getCurrentPanel(String rootId) {
		return getSettingValue("current-panel-" + rootId);
	}
	
	@Override
	public String getLanguage(){
		return getSettingValue("language");
	}

	@Override
	public void setLanguage(String lang) {
		setSetting("language", lang);
		
	}

	@Override
	public Timestamp getLanguageCompareTimestamp() {
		String value = getSettingValue("language-update-time");
		// A missing value maps to the epoch; a value that cannot be parsed is logged and returns
		// null, so callers must handle both cases.
		if (StringUtils.isEmpty(value)){
			return new Timestamp(0);
		}
		try {
			return new Timestamp(SettingDao.dateFormat.parse(value).getTime());
		}catch(ParseException e){
			LOGGER.error(e);
		}
		return null;
	}

	@Override
	public void setLanguageCompareTimestamp(Timestamp time) {
		// A null time removes the key rather than storing an empty value.
		if (time == null){
			try{
				delete("language-update-time");
			}catch(SQLException e){
				LOGGER.error(e);
			}
			return;
		}
		
		String value =  SettingDao.dateFormat.format(time);
		setSetting("language-update-time", value);
	}
	
	@Override
	public double getMaxCpu(double defaultMaxCpu) {
		// These performance reads save the caller's default on first use, so later reads return
		// that value even if a different default is passed.
		return getSettingValue("performance-max-cpu", defaultMaxCpu, true).doubleValue();
	}

	@Override
	public long getMinMemory(long defaultMinMemory) {
		return getSettingValue("performance-min-memory", defaultMinMemory, true).longValue();
	}

	@Override
	public long getStartUpTimeout(long defaultTimeout) {
		return getSettingValue("minimize-timeout", defaultTimeout, true).longValue();
	}
	
	@Override
	public boolean getNotifySoundSwitching(ConversationType type) {
		// Reads through the observable property, which also caches it for this key.
		return getPropertyBoolean(getId(type, "-notify-sound-switching")).getValue();
	}

	@Override
	public void setNotifySoundSwitching(ConversationType type, boolean notify){
		setSetting(getId(type, "-notify-sound-switching"), notify);
	}

	@Override
	public String getCustomVideoEditor() {
		return getSettingValue("custom-video-editor");
	}

	@Override
	public void setCustomVideoEditor(String editor) {
		setSetting("custom-video-editor", editor);
	}
	
	@Override
	public List<String> getTranscribeFileNames(){
		return getSettingValue("transcribe-files", new ArrayList<String>());
	}
	
	@Override
	public void setTranscribeFileNames(List<String> names){
		setSetting("transcribe-files", StringUtils.join(names, "\n"));
	}
	
	@Override
	public void setTranscribeId(String fileName, Long id) {
		String settingId = "transcribe-id-" + fileName;
		if (id == null){
			try {
				delete(settingId);
			}catch (SQLException e){
				LOGGER.error(e.getMessage(), e);
			}
		}else{
			setSetting(settingId, id);
		}
	}

	@Override
	public Long getTranscribeId(String fileName) {
		long id = getSettingValue("transcribe-id-" + fileName, 0L);
		// 0 also means "absent", so a stored id of 0 reads as null.
		return id != 0 ? id : null;
	}
	
	@Override
	public void setTranscribeUploading(Call call, boolean isProgress) {
		String settingId = "transcribe-uploading-id-" + call.getId();
		setSetting(settingId, isProgress);
	}

	@Override
	public boolean getTranscribeUploading(Call call) {
		String settingId = "transcribe-uploading-id-" + call.getId();
		return getSettingValue(settingId, false);
	}
	
	@Override
	public void setTranscribePayPalDate(String id, Date startDate) {
		String settingId = "transcribe-paypal-id-" + id;
		setSetting(settingId, df.format(startDate));
	}
	
	@Override
	public Date getTranscribePayPalDate(String id) throws ParseException {
		String settingId = "transcribe-paypal-id-" + id;
		// A missing date defaults to now, formatted and parsed back, so the result is cut to whole
		// seconds.
		return df.parse(getSettingValue(settingId, df.format(new Date())));
	}
	
	@Override
	public List<String> getTranscribePayPalFiles() {
		return getSettingValue("paypal-files", new ArrayList<String>());
	}
	
	@Override
	public void setTranscribePayPalFiles(List<String> id) {
		setSetting("paypal-files", StringUtils.join(id, "\n"));
	}
	
	@Override
	public void setTranscriptionMethod(String transcriptionMethod){
		setSetting("transcription-method", transcriptionMethod);
	}
	
	@Override
	public String getTranscriptionMethod(){
		// A fixed method name is the default when nothing, or only blank text, is stored.
		return  getSettingValue("transcription-method", "watson");
	}

	@Override
	public void setAnalyzing(Call call, boolean isAnalyzing) {
		String settingId = "affectiva-analyze-id-" + call.getId();
		setSetting(settingId, isAnalyzing);
	}

	@Override
	public boolean getAnalyzing(Call call) {
		String settingId = "affectiva-analyze-id-" + call.getId();
		return getSettingValue(settingId, false);
	}
}
