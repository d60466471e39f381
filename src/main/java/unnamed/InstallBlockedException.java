package unnamed;

/** The installer is busy or installing is not allowed right now (toast install_busy). */
public final class InstallBlockedException extends Exception {
    public InstallBlockedException() {
        super();
    }

    public InstallBlockedException(String message) {
        super(message);
    }
}
