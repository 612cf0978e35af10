package com.aran.common.service;

import android.content.Context;

public class SystemConfigService {

    private final Context context;

    public SystemConfigService(Context context) {
        this.context = context;
    }

    // The app's setting of that name: its string resource
    public String GetConfigValue(String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
