package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: API contract only, to be filled in (issue 7).
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
