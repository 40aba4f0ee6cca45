package com.ralrino.service.account;

import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.service.security.RestrictedElement;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * A place calls are shared to (e-mail, Evernote, Gmail, OneDrive, Facebook): its sign-in, its stored account and the
 * upload of the chosen parts of calls.
 */
public interface AccountService extends RestrictedElement {

    AccountType getType();

    /**
     * The lower-cased type: prefix of the service's settings, its message key and style class.
     */
    String getServiceId();

    String getServiceName();

    StringProperty serviceNameProperty();

    StringProperty serviceNameProperty(boolean isUpperCase);

    /**
     * The host the uploads go to, checked for reachability when an upload fails; null when there is none.
     */
    String getHost();

    /**
     * Opens the service's sign-in page.
     */
    void open() throws ConnectException;

    /**
     * Takes the account the sign-in has given and stores it.
     */
    void connect() throws ConnectException;

    /**
     * Tells the connection listeners whether the service is connected.
     */
    void check();

    boolean isConnected();

    /**
     * Whether the service is signed in to (and so has a panel with connect and disconnect).
     */
    boolean isConnectible();

    void disconnect();

    BooleanProperty connectedProperty();

    void addConnectionListener(String id, ConnectionListener listener);

    void setAccount(AccountDto account);

    AccountDto getAccount();

    void upload(List<Call> calls, List<UploadType> types) throws UploadException;

    List<UploadType> getSupportedUploads();

    boolean supports(UploadType type);

    String getDialogConnectMessage();

    String getConnectingMessage();

    String getConnectedMessage();

    String getDialogConfirmMessage();

    String getUploadingMessage(List<Call> calls);
}
