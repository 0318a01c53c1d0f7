package com.miui.backup;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class BackupApp extends Application {

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new BackupAppDelegate();
    }

    private class BackupAppDelegate extends ApplicationDelegate {

        /**
         * Runs the base setup first, then initializes MiStatHelper with the application.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            MiStatHelper.initialize(BackupApp.this);
        }

    }
}
