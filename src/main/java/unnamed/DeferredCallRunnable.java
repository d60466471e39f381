/*
 * Runnable that calls showLogin on its AuthScreens owner with the stored key and false; both
 * branches of the mode switch do the same thing.
 */
package unnamed;

public final class DeferredCallRunnable implements Runnable {
    public final int mode;
    public final AuthScreens owner;
    public final String key;

    public DeferredCallRunnable(AuthScreens owner, String key, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> owner.showLogin(key, false);
            default -> owner.showLogin(key, false);
        }
    }
}
