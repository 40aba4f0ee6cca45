package com.ralrino.service.account;

/**
 * Told when an account service is found connected (with the account's name) or disconnected.
 */
public interface ConnectionListener {

    void onConnect(String username);

    void onDisconnect();
}
