/*
 * Gives account services a connected flag that follows their own connection reports and a set of
 * connection listeners keyed by id. It also looks up names and status messages by the lower-cased
 * type and provides upload helpers that pass a call and its chosen parts to the upload service.
 * Subclasses supply the type, account, connection state and upload. check() pushes that state to
 * every listener, including the built-in one that sets the flag.
 */
package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.UploadService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the account services share: the connected state and its listeners, the names and messages built from the
 * service's type, and the parts of a call to upload (picked by {@link UploadService}).
 */
public abstract class AbstractAccountService implements AccountService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private UploadService uploadService;

    private final BooleanProperty connected = new SimpleBooleanProperty(false);
    /**
     * Keyed by id, so adding a listener under an id already in use replaces the earlier one.
     */
    private final Map<String, ConnectionListener> listeners = new ConcurrentHashMap<>();

    // The connected state follows what the services tell their listeners (a disconnect clears it)
    {
        // The listener is registered under this class's name. A caller that adds a listener with
        // that same id replaces it, and the connected flag then stops following check().
        listeners.put(AbstractAccountService.class.getName(), new ConnectionListener() {
            @Override
            public void onConnect(String username) {
                connected.setValue(true);
            }

            @Override
            public void onDisconnect() {
                connected.setValue(false);
            }
        });
    }

    @Override
    public String getServiceId() {
        // EMAIL gives "email". A null type would give "null", since Objects.toString writes null
        // as that word.
        return Objects.toString(getType()).toLowerCase();
    }

    @Override
    public String getServiceName() {
        // The service id doubles as the message key, so each type needs a message under its
        // lower-cased name.
        return messageSource.getMessage(getServiceId());
    }

    @Override
    public StringProperty serviceNameProperty() {
        return serviceNameProperty(false);
    }

    @Override
    public StringProperty serviceNameProperty(boolean isUpperCase) {
        return isUpperCase ? messageSource.messageUpperProperty(getServiceId()) : messageSource.messageProperty(getServiceId());
    }

    @Override
    public void check() {
        // isConnected() is asked again for each listener. When it is true, getAccount() must
        // return an account, because its name is passed on.
        getListeners().forEach(listener -> {
            if (isConnected()) {
                listener.onConnect(getAccount().name);
            } else {
                listener.onDisconnect();
            }
        });
    }

    @Override
    public boolean isConnectible() {
        // Defaults to true; the resolver's placeholder service keeps this default.
        return true;
    }

    @Override
    public BooleanProperty connectedProperty() {
        // The same property object is returned each time, so bindings made on it keep following
        // the listener updates.
        return connected;
    }

    @Override
    public void addConnectionListener(String id, ConnectionListener listener) {
        listeners.put(id, listener);
    }

    public Collection<ConnectionListener> getListeners() {
        return listeners.values();
    }

    @Override
    public List<UploadType> getSupportedUploads() {
        // Every upload type by default. supports() reads this list, so a subclass that narrows it
        // narrows supports() too.
        return Arrays.asList(UploadType.values());
    }

    @Override
    public boolean supports(UploadType type) {
        return getSupportedUploads().contains(type);
    }

    @Override
    public String getDialogConnectMessage() {
        return messageSource.getMessage("dialog.account.connect", getServiceName());
    }

    @Override
    public String getConnectingMessage() {
        return messageSource.getMessage("status.account.connecting", getServiceName());
    }

    @Override
    public String getConnectedMessage() {
        return messageSource.getMessage("status.account.connected", getServiceName());
    }

    @Override
    public String getDialogConfirmMessage() {
        return messageSource.getMessage("dialog.account.confirm", getServiceName());
    }

    @Override
    public String getUploadingMessage(List<Call> calls) {
        // The call titles are joined with a comma and a space, e.g. "Call A, Call B", and passed
        // with the service name as message arguments.
        return messageSource.getMessage("status.account.uploading", getServiceName(),
                calls.stream().map(Call::getTitle).collect(Collectors.joining(", ")));
    }

    /**
     * These helpers only delegate to the upload service, which picks from the call what the given
     * upload types ask for.
     */
    protected String getUploadText(Call call, List<UploadType> types) {
        return uploadService.getUploadText(call, types);
    }

    protected File getUploadMedia(Call call, List<UploadType> types) {
        return uploadService.getUploadMedia(call, types);
    }

    protected List<File> getUploadMediaList(Call call, List<UploadType> types) {
        return uploadService.getUploadMediaList(call, types);
    }

    protected File getUploadSubtitles(Call call, List<UploadType> types) {
        return uploadService.getUploadSubtitles(call, types);
    }

    protected String getUploadTranscription(Call call, List<UploadType> types) {
        return uploadService.getUploadTranscription(call, types);
    }

    protected List<File> getUploadSnapshots(Call call, List<UploadType> types) {
        return uploadService.getUploadSnapshots(call, types);
    }

    protected boolean isEmptyUpload(Call call, List<UploadType> types) {
        return uploadService.isEmptyUpload(call, types);
    }
}
