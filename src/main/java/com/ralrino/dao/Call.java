/*
 * Persisted record of one recorded conversation, mapped by ORMLite onto the calls table. Column
 * names come from CallDao constants, and custom persisters handle dates, string lists, messages
 * and the conversation type. Next to the stored fields it keeps lazily created JavaFX properties,
 * so views can bind to recording state, the edit flag, length, transcription and the message,
 * participant and snapshot lists. Setters for these values update the field and its property
 * together, and the list setters replace contents in place so existing bindings keep working.
 * Identity is the database id alone, and set() copies another instance through these setters.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;
import com.ralrino.service.transcribe.ServiceType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Loaded and saved through CallDaoImpl, which stores filePath relative to the store directory.
 */
@DatabaseTable(tableName = "calls", daoClass = CallDaoImpl.class)
public class Call implements Serializable {

    /**
     * Null until the row is first saved; equals and hashCode depend only on this value.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField(columnName = CallDao.TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = CallDao.FILE_PATH_COLUMN)
    private String filePath;

    @DatabaseField(columnName = CallDao.NOTE_COLUMN)
    private String note;

    @DatabaseField(columnName = CallDao.TRANSCRIPTION_COLUMN)
    private String transcription;

    /**
     * Length in seconds, as getLengthInMillis shows; it may be null in storage but reads as 0
     * through the getters.
     */
    @DatabaseField(columnName = CallDao.LENGTH_COLUMN)
    private Long length;

    /**
     * Stored as a number; DateConverter also accepts values written in seconds.
     */
    @DatabaseField(columnName = CallDao.DATE_COLUMN, persisterClass = DateConverter.class)
    private Date date;

    @DatabaseField(columnName = CallDao.EDITED_COLUMN)
    private boolean edited;

    /**
     * setParticipants changes this list's contents rather than replacing it, so
     * participantsProperty, which wraps the same list, keeps seeing updates.
     */
    @DatabaseField(columnName = CallDao.PARTICIPANTS_COLUMN, persisterClass = StringListConverter.class)
    private ObservableList<String> participants;

    /**
     * A stored name with no matching RecordType constant is read as the constant named None.
     */
    @DatabaseField(columnName = CallDao.RECORD_TYPE_COLUMN, unknownEnumName = "None")
    private RecordType mediaType;

    /**
     * Unlike the observable lists, setTags stores the given list itself, so two calls joined
     * through set() share one tags list.
     */
    @DatabaseField(columnName = CallDao.TAGS_COLUMN, persisterClass = StringListConverter.class)
    private List<String> tags;

    @DatabaseField(columnName = CallDao.SOURCE_COLUMN, persisterClass = ConversationTypeConverter.class)
    private ConversationType type;

    /**
     * Refilled in place by setMessages because messagesProperty wraps this same list.
     */
    @DatabaseField(columnName = CallDao.MESSAGES_COLUMN, persisterClass = MessageListConverter.class)
    private ObservableList<Message> messages;

    @DatabaseField(columnName = CallDao.LANGUAGE_COLUMN)
    private String language;

    /**
     * Holds the service's short name as text; getTranscriptionService parses it back into a
     * ServiceType.
     */
    @DatabaseField(columnName = CallDao.TRANSCRIPTION_SERVICE_COLUMN)
    private String transcriptionService;

    /**
     * The property fields have no database column and start null; each accessor creates its
     * property on first use. Recording state and snapshots are only held here and are never
     * written to the database.
     */
    private BooleanProperty recordingProperty;
    private BooleanProperty editedProperty;
    private LongProperty lengthProperty;
    private ListProperty<Message> messagesProperty;
    private ListProperty<String> participantsProperty;
    private ListProperty<File> snapshotsProperty;
    private StringProperty transcriptionProperty;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Builds a File from the stored path as it is; filePath must be non-null, or the File
     * constructor throws NullPointerException.
     */
    public File getFile() {
        return new File(filePath);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns 0 rather than null when no length is set, so callers can unbox the value without a
     * null check.
     */
    public Long getLength() {
        if (length == null) {
            return 0l;
        }
        return length;
    }

    /**
     * Converts seconds to milliseconds, for example 90 becomes 90000; a null length gives 0.
     */
    public long getLengthInMillis() {
        if (length != null) {
            return TimeUnit.SECONDS.toMillis(length);
        }
        return 0l;
    }

    public void setLength(Long length) {
        this.length = length;
        // Keeps lengthProperty in step; a null length appears there as 0.
        lengthProperty().setValue(length != null ? length : 0l);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ObservableList<String> getParticipants() {
        if (participants == null) {
            participants = FXCollections.observableArrayList();
        }
        return participants;
    }

    public void setParticipants(List<String> participants) {
        // Compares element counts and ignores order, so an equal list, or the same elements in a
        // new order, changes nothing and fires no events. The list instance itself is never
        // replaced.
        if (!CollectionUtils.isEqualCollection(getParticipants(), participants)) {
            getParticipants().clear();
            getParticipants().addAll(participants);
        }
    }

    public RecordType getMediaType() {
        return mediaType;
    }

    public void setMediaType(RecordType mediaType) {
        this.mediaType = mediaType;
    }

    public List<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
        editedProperty().setValue(edited);
    }

    public BooleanProperty editedProperty() {
        if (editedProperty == null) {
            editedProperty = new SimpleBooleanProperty(isEdited());
        }
        return editedProperty;
    }

    public ObservableList<Message> getMessages() {
        if (messages == null) {
            messages = FXCollections.observableArrayList();
        }
        return messages;
    }

    public void setMessages(List<Message> messages) {
        // Uses the same in-place refill as setParticipants, so a change of order alone is not
        // applied.
        if (!CollectionUtils.isEqualCollection(getMessages(), messages)) {
            getMessages().clear();
            getMessages().addAll(messages);
        }
    }

    public Call() {
        // for ORMLite
    }

    public Call(Call other) {
        set(other);
    }

    /**
     * Copies every persisted and in-memory value from other through the setters, so bound
     * properties fire. A null other leaves this call unchanged. Observable lists are refilled,
     * while tags are shared by reference.
     */
    public void set(Call other) {
        if (other == null) {
            return;
        }
        setId(other.getId());
        setTitle(other.getTitle());
        setFilePath(other.getFilePath());
        setNote(other.getNote());
        setLength(other.getLength());
        setDate(other.getDate());
        setMessages(other.getMessages());
        setType(other.getType());
        setMediaType(other.getMediaType());
        setTags(other.getTags());
        setParticipants(other.getParticipants());
        setIsRecording(other.isRecording());
        setEdited(other.isEdited());
        setSnapshots(other.getSnapshots());
        setTranscription(other.getTranscription());
        setLanguage(other.getLanguage());
        // Copies the raw stored string directly and skips the parse done by
        // getTranscriptionService.
        transcriptionService = other.transcriptionService;
    }

    /**
     * Calls with equal ids are equal, and two unsaved calls whose ids are both null are also equal
     * to each other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object other) {
        if ((other != null) && other instanceof Call) {
            final Call call = (Call) other;
            return Objects.equals(getId(), call.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public BooleanProperty recordingProperty() {
        if (recordingProperty == null) {
            recordingProperty = new SimpleBooleanProperty(false);
        }
        return recordingProperty;
    }

    public boolean isRecording() {
        // Recording state lives only in this property; no field or column backs it.
        return recordingProperty().getValue();
    }

    public void setIsRecording(boolean isRecording) {
        recordingProperty().set(isRecording);
    }

    public LongProperty lengthProperty() {
        if (lengthProperty == null) {
            lengthProperty = new SimpleLongProperty(length != null ? length : 0l);
        }
        return lengthProperty;
    }

    public ListProperty<Message> messagesProperty() {
        if (messagesProperty == null) {
            // Wraps the list returned by getMessages, so in-place edits made through setMessages
            // show through the property.
            messagesProperty = new SimpleListProperty(getMessages());
        }
        return messagesProperty;
    }

    public ListProperty<String> participantsProperty() {
        if (participantsProperty == null) {
            participantsProperty = new SimpleListProperty(getParticipants());
        }
        return participantsProperty;
    }

    public ListProperty<File> snapshotsProperty() {
        if (snapshotsProperty == null) {
            // Snapshots have no backing field: the property's own list is the only store, and
            // getSnapshots returns that list directly.
            snapshotsProperty = new SimpleListProperty(FXCollections.observableArrayList());
        }
        return snapshotsProperty;
    }

    public List<File> getSnapshots() {
        return snapshotsProperty().get();
    }

    public void setSnapshots(List<File> snapshots) {
        // Refills the property's list in place only when the elements or their counts differ.
        if (!CollectionUtils.isEqualCollection(getSnapshots(), snapshots)) {
            snapshotsProperty().getValue().clear();
            snapshotsProperty().getValue().addAll(snapshots);
        }
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
        // Updates both the persisted text and the bound property. A null value is passed on as
        // null, while the property's initial value maps null to an empty string.
        transcriptionProperty().setValue(transcription);
    }

    public StringProperty transcriptionProperty() {
        if (transcriptionProperty == null) {
            transcriptionProperty = new SimpleStringProperty(StringUtils.defaultString(getTranscription(), ""));
        }
        return transcriptionProperty;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Looks next to the media file for a .srt file with the same name; for /rec/a.mp4 it checks
     * /rec/a.srt and returns null if that file does not exist.
     */
    public File getSubtitles() {
        File subtitles = new File(FilenameUtils.removeExtension(getFile().getAbsolutePath()) + ".srt");
        if (subtitles.exists()) {
            return subtitles;
        }
        return null;
    }

    public ServiceType getTranscriptionService() {
        return ServiceType.parse(transcriptionService);
    }

    public void setTranscriptionService(ServiceType transcriptionService) {
        // Stores only the short name, so the argument must be non-null.
        this.transcriptionService = transcriptionService.getShortName();
    }


}
