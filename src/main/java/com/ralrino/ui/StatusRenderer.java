/*
 * Callback that receives the status service's messages for display.
 */
package com.ralrino.ui;

import com.ralrino.service.StatusService;

import java.util.List;

public interface StatusRenderer {

    void onRenderMessages(List<StatusService.Message> messages);
}
