/*
 * Keeps the injected account services sorted by type and looks one up by type. For a type with no
 * service, it builds an inner placeholder service once per type and has Spring fill its injected
 * fields. Later lookups return that same placeholder.
 */
package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Knows the account services the program has. A type with no service (Dropbox, Google Drive, YouTube) is answered
 * with a service that is never connected, supports no upload and whose sign-in fails with the program's error.
 */
@Component
public class AccountServiceResolver {

    /**
     * Spring injects every AccountService bean; init sorts this list in place.
     */
    @Autowired
    private List<AccountService> services;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private ApplicationContext context;

    /**
     * Holds the placeholders made so far, one per type. An EnumMap is not thread-safe, which is
     * why getService is synchronized.
     */
    private final Map<AccountType, AccountService> missingServices = new EnumMap<>(AccountType.class);

    @PostConstruct
    public void init() {
        // Enums compare in declaration order, so EMAIL sorts before EVERNOTE, and GMAIL before
        // ONEDRIVE.
        services.sort(Comparator.comparing(AccountService::getType));
    }

    public List<AccountService> getServices() {
        return Collections.unmodifiableList(services);
    }

    /**
     * The services, only those signed in to (with a connect and disconnect) when onlyConnectible is set.
     */
    public List<AccountService> getServices(boolean onlyConnectible) {
        return services.stream().filter(service -> !onlyConnectible || service.isConnectible()).collect(Collectors.toList());
    }

    public List<AccountType> getTypes() {
        return services.stream().map(AccountService::getType).collect(Collectors.toList());
    }

    public synchronized AccountService getService(AccountType type) {
        // If two services share a type, the first in sorted order wins. computeIfAbsent builds the
        // placeholder only on the first miss for that type.
        return services.stream().filter(service -> service.getType() == type).findFirst()
                .orElseGet(() -> missingServices.computeIfAbsent(type, this::createMissingService));
    }

    private AccountService createMissingService(AccountType type) {
        AccountService service = new MissingService(type);
        // The placeholder is made with new, so its injected message source and upload service are
        // set here. Without this step, getServiceName would fail on a null message source.
        context.getAutowireCapableBeanFactory().autowireBean(service);
        return service;
    }

    /**
     * Being an inner class, it reads the resolver's message source for its error texts.
     */
    private class MissingService extends AbstractAccountService {

        private final AccountType type;

        private MissingService(AccountType type) {
            this.type = type;
        }

        @Override
        public AccountType getType() {
            return type;
        }

        @Override
        public String getHost() {
            return null;
        }

        @Override
        public void open() throws ConnectException {
            // Opening goes straight to connect, so it always throws.
            connect();
        }

        @Override
        public void connect() throws ConnectException {
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void setAccount(AccountDto account) {
        }

        @Override
        public AccountDto getAccount() {
            // Returns a fresh empty account each time. check() never reads its name, because
            // isConnected is false.
            return new AccountDto();
        }

        @Override
        public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
            throw new UploadException(messageSource.getMessage("error.account.connect", getServiceName()));
        }

        @Override
        public List<UploadType> getSupportedUploads() {
            // Empty, so supports() is false for every upload type.
            return Collections.emptyList();
        }

        @Override
        public String getRequiredPermission() {
            // For DROPBOX this gives "canSaveDropbox".
            return "canSave" + type.getName();
        }
    }
}
