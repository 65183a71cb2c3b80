package com.pribenia.clc.api;

/**
 * Told of a release newer than the installed app (MainActivityCallback shows it on the main screen).
 */
public interface UpdateCallback {
    void onUpdateFound(UpdateInfo info);
}
