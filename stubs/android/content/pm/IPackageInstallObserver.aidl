// Stand-in for the framework's IPackageInstallObserver (removed in newer Android): told the result of a package install.
package android.content.pm;

oneway interface IPackageInstallObserver {
    void packageInstalled(in String packageName, int returnCode);
}
