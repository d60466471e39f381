package unnamed;

/** The APK could not be installed as it is: damaged or not verifiable (toast dl_damaged). */
public final class InstallAbortedException extends Exception {
    public InstallAbortedException() {
        super();
    }

    public InstallAbortedException(String message) {
        super(message);
    }
}
