/*
 * Forwards incoming and outgoing Skype calls alike to SkypeCallDetector.process, so the direction
 * of a call is not passed on from here.
 */
package com.ralrino.proxy.conversation;

import com.skype.Call;
import com.skype.CallListener;
import com.skype.SkypeException;

/**
 * Hands the calls Skype makes and receives to the call detector
 */
public class SkypeCallAdapter implements CallListener {

    private final SkypeCallDetector skypeCallDetector;

    public SkypeCallAdapter(SkypeCallDetector skypeCallDetector) {
        this.skypeCallDetector = skypeCallDetector;
    }

    @Override
    public void callReceived(Call receivedCall) throws SkypeException {
        // A SkypeException from process propagates back to the Skype library caller.
        skypeCallDetector.process(receivedCall);
    }

    @Override
    public void callMaked(Call makedCall) throws SkypeException {
        skypeCallDetector.process(makedCall);
    }
}
