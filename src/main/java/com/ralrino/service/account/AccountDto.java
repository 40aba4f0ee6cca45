package com.ralrino.service.account;

/**
 * The stored sign-in of an account: its token (key), a second secret where the service has one, and the user's name.
 */
public class AccountDto {

    public String key;
    public String secret;
    public String name;

    public AccountDto() {
    }

    public AccountDto(String key, String secret, String name) {
        this.key = key;
        this.secret = secret;
        this.name = name;
    }
}
