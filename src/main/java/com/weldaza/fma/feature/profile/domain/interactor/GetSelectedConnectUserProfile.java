package com.weldaza.fma.feature.profile.domain.interactor;

import com.weldaza.fma.Application;
import com.weldaza.fma.core.domain.SubscriberClientId;

/**
 * Gives the profile the user acts as: its subscriber client id, or null when none is selected.
 */
public class GetSelectedConnectUserProfile {
    public SubscriberClientId execute() {
        return Application.getInstance().getDataRepository().getSubscriberClientId();
    }
}
