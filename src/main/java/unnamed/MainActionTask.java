/*
 * Runs one action for MainActivity, picked by an integer code, using one string argument. Most
 * codes pass the argument straight to an activity method, clear a game's install state, open a URI
 * or start a game. Code 10 does a one-time key attestation exchange and records that it is done in
 * the "syvirix" preferences. Code 11 fetches store, library, config and player data at the same
 * time, updates ApiRouter's server list, and posts the results to the activity's handler in a
 * ResponseHandler. Both of these codes block the running thread on network requests and futures.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.syvirix.app.MainActivity;
import com.syvirix.app.PlayActivity;
import com.syvirix.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All three fields are set only in the constructor, so an instance performs the same action each
 * time it runs.
 */
public final class MainActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    /**
     * The parameters come in a different order from the fields: activity, then argument, then
     * action code.
     */
    public MainActionTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Codes 15, 16, 17 and 20 all call startDownload with false, and only 21 passes true. Any code
        // outside 0–21 navigates to the argument as a path.
        switch (this.action) {
            case 0:
                activity.openGame(argument, null);
                break;
            case 1:
                // Both the web game's bundle and its partial file are removed (the remove of a
                // game that is not an APK). The follow-up then runs through the handler rather
                // than on this thread.
                activity.getGameFile(argument).delete();
                // partFile takes the game file and gives its partial file. Neither delete checks
                // its result, so a file that is already gone does not stop the follow-up.
                MainActivity.partFile(activity.getGameFile(argument)).delete();
                activity.handler.post(new MainRunnable(activity, 5));
                break;
            case 2:
                // Once the activity is finishing, no toast is shown.
                if (!activity.isFinishing()) {
                    activity.toast(argument);
                    break;
                }
                break;
            case 3:
                activity.updateProgress(argument, 1);
                break;
            case 4:
                // Cases 4, 5 and 6 differ only in the message. Each clears the slug from both
                // install sets and its "inst_run_" flag before refreshProgress, so the list stops
                // showing it as installing.
                activity.activeSlugs.remove(argument);
                activity.pendingInstalls.remove(argument);
                activity.prefs.edit().remove("inst_run_" + argument).apply();
                activity.toast(activity.getString(R.string.dl_damaged));
                activity.refreshProgress();
                break;
            case 5:
                activity.activeSlugs.remove(argument);
                activity.pendingInstalls.remove(argument);
                activity.prefs.edit().remove("inst_run_" + argument).apply();
                activity.toast(activity.getString(R.string.install_busy));
                activity.refreshProgress();
                break;
            case 6:
                activity.activeSlugs.remove(argument);
                activity.pendingInstalls.remove(argument);
                activity.prefs.edit().remove("inst_run_" + argument).apply();
                activity.toast(activity.getString(R.string.install_failed_space));
                activity.refreshProgress();
                break;
            case 7:
                activity.selectCategory(argument, false);
                break;
            case 8:
                activity.selectCategory(argument, true);
                break;
            case 9:
                // Any failure to start the VIEW intent is swallowed, so the action just does
                // nothing. This includes no app handling the URI.
                try {
                    activity.startActivity(
                            new Intent("android.intent.action.VIEW", Uri.parse(argument)));
                } catch (Exception ignored) {
                }
                break;
            case 10:
                Context attestContext = this.activity;
                String attestToken = this.argument;
                Context appContext = attestContext.getApplicationContext();
                // Perform one-time device attestation with the server
                if (attestToken == null
                        || appContext.getSharedPreferences("syvirix", 0).getBoolean("attested", false))
                    break;
                // The challenge is fetched before any key is made. If it is null or its mode is
                // "off", the action ends without setting "attested", so attestation is tried again
                // on a later run.
                JSONObject attestChallenge = DeviceAttestation.fetchAttestChallenge();
                if (attestChallenge == null
                        || "off".equals(attestChallenge.optString("mode")))
                    break;
                AttestationPayload clientHello = null;
                try {
                    clientHello = DeviceAttestation.generateDeviceKey(appContext, attestChallenge);
                    String keyAlias = clientHello.appId;
                    // With no attestation in the generated payload, the key is dropped and
                    // "attested" is set, so no rekey request is ever sent.
                    if (clientHello.attestation == null) {
                        DeviceAttestation.deleteKeyAlias(keyAlias);
                        appContext.getSharedPreferences("syvirix", 0).edit().putBoolean("attested", true).apply();
                    } else {
                        JSONObject postBody = new JSONObject();
                        clientHello.writeTo(postBody);
                        if (clientHello.retryCount >= 0)
                            postBody.put("unwrapMs", clientHello.retryCount);
                        ApiResult attestResult = DeviceAttestation.requestApi("POST", "/api/app/rekey", postBody,
                                attestToken);
                        // The key is kept and saved only when the request succeeds and the body
                        // has "rekeyed" set to true.
                        if (attestResult.isSuccess()
                                && attestResult.body.optBoolean("rekeyed")) {
                            DeviceAttestation.saveAttestation(appContext, clientHello);
                        } else {
                            // not rekeyed: drop this key
                            DeviceAttestation.deleteKeyAlias(keyAlias);
                            // The flag is also set when the call succeeds without rekeying, or
                            // fails with "attestation_required". Any other error leaves it unset
                            // so a later run retries.
                            if (attestResult.isSuccess()
                                    || "attestation_required".equals(attestResult.getError()))
                                appContext.getSharedPreferences("syvirix", 0).edit().putBoolean("attested", true)
                                        .apply();
                        }
                    }
                } catch (Exception exError) {
                    // clientHello is still null when generateDeviceKey itself threw. In that case
                    // there is no alias to delete, and "attested" stays unset.
                    if (clientHello != null)
                        DeviceAttestation.deleteKeyAlias(clientHello.appId);
                }
                break;
            case 11:
                ApiResult playerResult;
                Future<ApiResult> libraryFuture;

                ApiResult storeResult = null;
                ApiResult libraryResult = null;
                ApiResult configResult = null;

                // With a null argument, none of the three fetches is submitted and each future
                // stays null. Otherwise ApiFetchTask modes 0, 1 and 2 run on the executor while
                // this thread makes the store request.
                libraryFuture = argument == null ? null
                        : activity.executor.submit(new ApiFetchTask(argument, 0));

                Future<ApiResult> configFuture = argument == null ? null
                        : activity.executor.submit(new ApiFetchTask(argument, 1));

                Future<ApiResult> playerFuture = argument == null ? null
                        : activity.executor.submit(new ApiFetchTask(argument, 2));

                // The store request always runs here, even when the argument is null.
                storeResult = DeviceAttestation.requestApi("GET", "/api/app/store", null, argument);

                // Waits on each of the concurrent requests
                libraryResult = MainActivity.awaitResponse(libraryFuture);
                configResult = MainActivity.awaitResponse(configFuture);
                playerResult = MainActivity.awaitResponse(playerFuture);
                // If the library future gave no result, the library is requested again on this
                // thread. This happens only when there is an argument to send.
                if (libraryResult == null && argument != null) {
                    libraryResult = DeviceAttestation.requestApi("GET", "/api/app/library", null, argument);
                }

                // Endpoint updates and the server probe run only for a successful config response.
                if (configResult != null && configResult.isSuccess()) {
                    JSONArray endpoints = configResult.body.optJSONArray("endpoints"); // null means keep what we had
                    if (endpoints != null && endpoints.length() != 0) {
                        ArrayList<KeyPair> parsed = ApiRouter.parseServers(endpoints.toString());
                        // An endpoints array from which no server parses leaves ApiRouter.servers
                        // unchanged.
                        if (!parsed.isEmpty()) {
                            String json = endpoints.toString();
                            SharedPreferences prefs = ApiRouter.prefs;
                            // The stored JSON is rewritten and logged only when it differs from
                            // what is saved. When the preferences are not set up yet, nothing is
                            // stored, but the in-memory list still changes.
                            if (prefs != null && !json.equals(prefs.getString("endpoints", null))) {
                                prefs.edit().putString("endpoints", json).apply();
                                Logger.recordTrail("net: endpoints " + parsed);
                            }
                            ApiRouter.servers = parsed;
                            // If the current server is not in the new list, the first entry
                            // becomes current. For example, with the list [A, B] and C current,
                            // current becomes A.
                            if (!ApiRouter.containsServer(parsed, ApiRouter.getCurrent()))
                                ApiRouter.setCurrent(parsed.get(0));
                        }
                    }
                    List<KeyPair> servers = ApiRouter.servers;
                    // Servers are compared by their join() strings. The probe runs only when the
                    // current server is not the first in the list.
                    if (!servers.isEmpty() && !ApiRouter.getCurrent().join().equals(servers.get(0).join())) {
                        // probe the first host and switch back to it if it answers
                        KeyPair first = servers.get(0);
                        try {
                            // The probe result is cast to Integer. Only a positive latency
                            // switches back. Zero, a negative value, or any exception (timeout or
                            // cast failure) keeps the current server.
                            int latency = (Integer) ApiRouter.runWithTimeout(new BackgroundTask(first, 2));
                            if (latency > 0) {
                                ApiRouter.setCurrent(first);
                                Logger.recordTrail("net: back on " + first);
                                Log.i("SyvirixNet", "back on " + first + " (" + latency + ")");
                            }
                        } catch (Exception err) {
                            Log.w("SyvirixNet", "probe " + first + ": " + err);
                        }
                    }
                }

                // All four results are handed over as they are, nulls included, so the handler
                // must cope with a missing or failed result.
                activity.handler.post(new ResponseHandler(activity, argument, libraryResult, storeResult, playerResult,
                        configResult));
                break;
            case 12:
                activity.showInbox(argument);
                break;
            case 13:
                // For an unknown slug nothing happens, not even the last-played timestamp.
                JSONObject game = activity.findGameBySlug(argument);
                if (game == null)
                    break;
                // The "last_" time is written before the launch path is chosen, so it is updated
                // even when the game only starts installing.
                activity.prefs.edit().putLong("last_" + argument, System.currentTimeMillis()).apply();
                if (argument.equals(activity.pendingSlug))
                    activity.pendingSlug = null;
                // Install need is checked first. An APK that needs installing goes to
                // installGame(slug), and an APK that does not goes to installGame(game, null, 0).
                // Any other kind opens PlayActivity with the slug, the title and the stored "v_"
                // value, which defaults to 0.
                if (activity.needsInstall(game)) {
                    activity.installGame(argument);
                } else if ("apk".equals(game.optString("kind"))) {
                    activity.installGame(game, null, 0L);
                } else {
                    activity.startActivity(new Intent(activity, PlayActivity.class).putExtra("slug", argument)
                            .putExtra("title", game.optString("title")).putExtra("v", activity.prefs.getInt("v_".concat(argument), 0)));
                }
                break;
            case 14:
                activity.startWorldDownload(argument);
                break;
            case 15:
                activity.startDownload(argument, false);
                break;
            case 16:
                activity.startDownload(argument, false);
                break;
            case 17:
                activity.startDownload(argument, false);
                break;
            case 18:
                activity.installGame(argument);
                break;
            case 19:
                activity.openUrl("/games/" + argument);
                break;
            case 20:
                activity.startDownload(argument, false);
                break;
            case 21:
                activity.startDownload(argument, true);
                break;
            // Any code outside 0 to 21 falls here.
            default:
                activity.openUrl(argument);
                break;
        }
    }
}
