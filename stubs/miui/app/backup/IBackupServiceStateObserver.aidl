// Stand-in for the platform's IBackupServiceStateObserver: told when the backup service becomes free for a waiting client.
package miui.app.backup;

interface IBackupServiceStateObserver {
    void onServiceStateIdle();
}
