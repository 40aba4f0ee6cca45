/*
 * Holds one account service together with the calls and upload types that go with it, as public
 * mutable fields; equality compares all three.
 */
package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.UploadType;

import java.util.List;
import java.util.Objects;

public class UploadDto {

    public AccountService service;
    public List<Call> calls;
    public List<UploadType> uploads;

    public UploadDto(AccountService service, List<Call> calls, List<UploadType> uploads) {
        this.service = service;
        this.calls = calls;
        this.uploads = uploads;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Objects.equals lets two null fields match, and the lists
        // compare element by element in order.
        if (o instanceof UploadDto) {
            UploadDto dto = (UploadDto)o;
            return Objects.equals(service, dto.service)
                            && Objects.equals(calls, dto.calls)
                            && Objects.equals(uploads, dto.uploads);
        }
        return false;
    }



}
