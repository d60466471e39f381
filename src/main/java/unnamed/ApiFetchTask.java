package unnamed;

import java.util.concurrent.Callable;

/**
 * One of the signed-in GETs that the refresh (MainActionTask 11) runs in parallel with the store
 * request. Kind 0 = the library, 1 = the app config (the server list "endpoints" and the
 * self-update offer "app"), 2 = the player profile (level, xp, stars, avatars).
 */
public final class ApiFetchTask implements Callable<ApiResult> {
    public final String token;
    public final int kind;

    public ApiFetchTask(String token, int kind) {
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final ApiResult call() {
        switch (this.kind) {
            case 0:
                return DeviceAttestation.requestApi("GET", "/api/app/library", null, token);
            case 1:
                return DeviceAttestation.requestApi("GET", "/api/app/config", null, token);
            default:
                return DeviceAttestation.requestApi("GET", "/api/app/player", null, token);
        }
    }
}
