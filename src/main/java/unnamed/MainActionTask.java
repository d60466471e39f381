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
 * Runnable that performs one MainActivity operation, chosen by action, on the single string
 * argument. Most codes pass the argument through unchanged as a slug, path, URI or auth token.
 */
public final class MainActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public MainActionTask(MainActivity activity, String slug, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = slug;
    }

    @Override
    public final void run() {
        // Codes 15, 16, 17 and 20 all call startDownload with false, and only 21 passes true. Any code
        // outside 0–21 navigates to the argument as a path.
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                String argument = this.argument;
                boolean inAppPrefEnabled = MainActivity.devModeEnabled;
                activity.openGame(argument, null);
                break;
            case 1:
                MainActivity activity2 = this.activity;
                String argument2 = this.argument;
                boolean inAppPrefEnabled2 = MainActivity.devModeEnabled;
                // Both the web game's bundle and its partial file are removed (the remove of a
                // game that is not an APK). The follow-up then runs through the handler rather
                // than on this thread.
                activity2.getGameFile(argument2).delete();
                MainActivity.partFile(activity2.getGameFile(argument2)).delete();
                activity2.handler.post(new MainRunnable(activity2, 5));
                break;
            case 2:
                MainActivity activity3 = this.activity;
                String argument3 = this.argument;
                boolean isInternalBool = MainActivity.devModeEnabled;
                // A finishing activity gets no toast. The message is dropped.
                if (!activity3.isFinishing()) {
                    activity3.toast(argument3);
                    break;
                }
                break;
            case 3:
                MainActivity activity4 = this.activity;
                String argument4 = this.argument;
                boolean inAppPrefEnabled3 = MainActivity.devModeEnabled;
                activity4.updateProgress(argument4, 1);
                break;
            case 4:
                MainActivity activity5 = this.activity;
                String argument5 = this.argument;
                // Cases 4, 5 and 6 differ only in the message. Each clears the slug from both
                // install sets and its "inst_run_" flag before refreshProgress, so the list stops
                // showing it as installing.
                activity5.activeSlugs.remove(argument5);
                activity5.pendingInstalls.remove(argument5);
                activity5.prefs.edit().remove("inst_run_" + argument5).apply();
                activity5.toast(activity5.getString(R.string.dl_damaged));
                activity5.refreshProgress();
                break;
            case 5:
                MainActivity activity6 = this.activity;
                String argument6 = this.argument;
                activity6.activeSlugs.remove(argument6);
                activity6.pendingInstalls.remove(argument6);
                activity6.prefs.edit().remove("inst_run_" + argument6).apply();
                activity6.toast(activity6.getString(R.string.install_busy));
                activity6.refreshProgress();
                break;
            case 6:
                MainActivity activity7 = this.activity;
                String argument7 = this.argument;
                activity7.activeSlugs.remove(argument7);
                activity7.pendingInstalls.remove(argument7);
                activity7.prefs.edit().remove("inst_run_" + argument7).apply();
                activity7.toast(activity7.getString(R.string.install_failed_space));
                activity7.refreshProgress();
                break;
            case 7:
                MainActivity activity8 = this.activity;
                String argument8 = this.argument;
                boolean inAppPrefEnabled4 = MainActivity.devModeEnabled;
                activity8.selectCategory(argument8, false);
                break;
            case 8:
                MainActivity activity9 = this.activity;
                String argument9 = this.argument;
                boolean inAppPrefEnabled5 = MainActivity.devModeEnabled;
                activity9.selectCategory(argument9, true);
                break;
            case 9:
                Context redeemContext = this.activity;
                String redeemCode = this.argument;
                boolean inAppPrefEnabled6 = MainActivity.devModeEnabled;
                try {
                    // A failure to start the VIEW intent is swallowed, for example when no
                    // activity handles the URI. Nothing is reported.
                    redeemContext.startActivity(
                            new Intent("android.intent.action.VIEW", Uri.parse(redeemCode)));
                } catch (Exception exError) {
                }
                break;
            case 10:
                Context attestContext = this.activity;
                String attestToken = this.argument;
                boolean showLocal = MainActivity.devModeEnabled;
                // Runs until the "attested" flag is set. A null token, a null challenge or mode
                // "off" leaves the flag unset, so a later run tries again.
                Context appContext = attestContext.getApplicationContext();
                // Perform one-time device attestation with the server
                if (attestToken == null
                        || appContext.getSharedPreferences("syvirix", 0).getBoolean("attested", false))
                    break;
                JSONObject attestChallenge = DeviceAttestation.fetchAttestChallenge();
                if (attestChallenge == null
                        || "off".equals(attestChallenge.optString("mode")))
                    break;
                AttestationPayload clientHello = null;
                try {
                    clientHello = DeviceAttestation.generateDeviceKey(appContext, attestChallenge);
                    String keyAlias = clientHello.appId;
                    // Without an attestation there is nothing to send. The key is dropped and the
                    // flag set so this is not repeated.
                    if (clientHello.attestation == null) {
                        DeviceAttestation.deleteKeyAlias(keyAlias);
                        appContext.getSharedPreferences("syvirix", 0).edit().putBoolean("attested", true).apply();
                    } else {
                        JSONObject postBody = new JSONObject();
                        clientHello.writeTo(postBody);
                        // retryCount is sent as unwrapMs only when it is zero or more.
                        if (clientHello.retryCount >= 0)
                            postBody.put("unwrapMs", clientHello.retryCount);
                        ApiResult attestResult = DeviceAttestation.requestApi("POST", "/api/app/rekey", postBody,
                                attestToken);
                        // The generated key is kept only when the request succeeded and the body
                        // reports rekeyed.
                        if (attestResult.isSuccess()
                                && attestResult.body.optBoolean("rekeyed")) {
                            DeviceAttestation.saveAttestation(appContext, clientHello);
                        } else {
                            // not rekeyed: drop this key
                            DeviceAttestation.deleteKeyAlias(keyAlias);
                            // The flag is set on a success without rekey or on
                            // "attestation_required". Any other failure leaves it unset for a
                            // later retry.
                            if (attestResult.isSuccess()
                                    || "attestation_required".equals(attestResult.getError()))
                                appContext.getSharedPreferences("syvirix", 0).edit().putBoolean("attested", true)
                                        .apply();
                        }
                    }
                } catch (Exception exError) {
                    // On any exception the key is deleted if one was generated. The flag stays
                    // unset.
                    if (clientHello != null)
                        DeviceAttestation.deleteKeyAlias(clientHello.appId);
                }
                break;
            case 11:
                MainActivity activity10 = this.activity;
                String argument10 = this.argument;
                ApiResult result;
                Future<ApiResult> libraryFuture;

                ApiResult storeResult = null;
                ApiResult libraryResponse = null;
                ApiResult endpointResult = null;

                // The three token requests go to the executor and run alongside the store request
                // made on this thread.
                libraryFuture = argument10 == null ? null
                        : activity10.executor.submit(new ApiFetchTask(argument10, 0));

                Future<ApiResult> endpointFuture = argument10 == null ? null
                        : activity10.executor.submit(new ApiFetchTask(argument10, 1));

                Future<ApiResult> downloadFuture = argument10 == null ? null
                        : activity10.executor.submit(new ApiFetchTask(argument10, 2));

                storeResult = DeviceAttestation.requestApi("GET", "/api/app/store", null, argument10);

                // Waits on each of the concurrent requests
                libraryResponse = MainActivity.awaitResponse(libraryFuture);
                endpointResult = MainActivity.awaitResponse(endpointFuture);
                result = MainActivity.awaitResponse(downloadFuture);
                // A library result that came back null is fetched again synchronously, only when a
                // token exists.
                if (libraryResponse == null && argument10 != null) {
                    libraryResponse = DeviceAttestation.requestApi("GET", "/api/app/library", null, argument10);
                }

                if (endpointResult != null && endpointResult.isSuccess()) {
                    JSONArray ep = endpointResult.body.optJSONArray("endpoints"); // null means keep what we had
                    if (ep != null && ep.length() != 0) {
                        ArrayList<KeyPair> next = ApiRouter.parseServers(ep.toString());
                        // An endpoint list that parses to nothing keeps the previous server list.
                        if (!next.isEmpty()) {
                            String json = ep.toString();
                            SharedPreferences prefs = ApiRouter.prefs;
                            // The list is written and logged only when it differs from the stored
                            // one.
                            if (prefs != null && !json.equals(prefs.getString("endpoints", null))) {
                                prefs.edit().putString("endpoints", json).apply();
                                Logger.recordTrail("net: endpoints " + next);
                            }
                            ApiRouter.servers = next;
                            // If the current host is no longer listed, the first listed host
                            // becomes current.
                            if (!ApiRouter.containsServer(next, ApiRouter.getCurrent()))
                                ApiRouter.setCurrent(next.get(0));
                        }
                    }
                    List<KeyPair> order = ApiRouter.servers;
                    // When the current host is not the first listed one, the first is probed. A
                    // latency above 0 switches back to it. Any probe failure is logged and the
                    // current host kept.
                    if (!order.isEmpty() && !ApiRouter.getCurrent().join().equals(order.get(0).join())) {
                        // probe the first host and switch back to it if it answers
                        KeyPair head = order.get(0);
                        try {
                            int latency = (Integer) ApiRouter.runWithTimeout(new BackgroundTask(head, 2));
                            if (latency > 0) {
                                ApiRouter.setCurrent(head);
                                Logger.recordTrail("net: back on " + head);
                                Log.i("SyvirixNet", "back on " + head + " (" + latency + ")");
                            }
                        } catch (Exception err) {
                            Log.w("SyvirixNet", "probe " + head + ": " + err);
                        }
                    }
                }

                // All results are posted to the handler even when some are null.
                activity10.handler.post(new ResponseHandler(activity10, argument10, libraryResponse, storeResult, result,
                        endpointResult));
                break;
            case 12:
                MainActivity activity11 = this.activity;
                String argument11 = this.argument;
                boolean isDebugMode = MainActivity.devModeEnabled;
                activity11.showInbox(argument11);
                break;
            case 13:
                MainActivity activity12 = this.activity;
                String argument12 = this.argument;
                boolean isInternalBool2 = MainActivity.devModeEnabled;
                JSONObject record = activity12.findGameBySlug(argument12);
                // An unknown slug does nothing, and no play time is recorded.
                if (record == null)
                    break;
                activity12.prefs.edit().putLong("last_" + argument12, System.currentTimeMillis()).apply();
                // Clears pendingSlug only when it refers to this slug.
                if (argument12.equals(activity12.pendingSlug))
                    activity12.pendingSlug = null;
                // Three outcomes follow: install when needed, launch the apk for kind "apk",
                // otherwise open PlayActivity. The "v_" version defaults to 0.
                if (activity12.needsInstall(record)) {
                    activity12.installGame(argument12);
                } else if ("apk".equals(record.optString("kind"))) {
                    activity12.installGame(record, null, 0L);
                } else {
                    activity12.startActivity(new Intent(activity12, PlayActivity.class).putExtra("slug", argument12)
                            .putExtra("title", record.optString("title")).putExtra("v", activity12.prefs.getInt("v_".concat(argument12), 0)));
                }
                break;
            case 14:
                MainActivity activity13 = this.activity;
                String argument13 = this.argument;
                boolean isDebugEnabled = MainActivity.devModeEnabled;
                activity13.startWorldDownload(argument13);
                break;
            case 15:
                MainActivity activity14 = this.activity;
                String argument14 = this.argument;
                boolean isDebugEnabled2 = MainActivity.devModeEnabled;
                activity14.startDownload(argument14, false);
                break;
            case 16:
                MainActivity activity15 = this.activity;
                String argument15 = this.argument;
                boolean isDebugEnabled3 = MainActivity.devModeEnabled;
                activity15.startDownload(argument15, false);
                break;
            case 17:
                MainActivity activity16 = this.activity;
                String argument16 = this.argument;
                boolean isDebugEnabled4 = MainActivity.devModeEnabled;
                activity16.startDownload(argument16, false);
                break;
            case 18:
                MainActivity activity17 = this.activity;
                String argument17 = this.argument;
                boolean isDebugEnabled5 = MainActivity.devModeEnabled;
                activity17.installGame(argument17);
                break;
            case 19:
                MainActivity activity18 = this.activity;
                String argument18 = this.argument;
                boolean debugMode = MainActivity.devModeEnabled;
                activity18.openUrl("/games/" + argument18);
                break;
            case 20:
                MainActivity activity19 = this.activity;
                String argument19 = this.argument;
                boolean isDebugBool3 = MainActivity.devModeEnabled;
                activity19.startDownload(argument19, false);
                break;
            case 21:
                MainActivity activity20 = this.activity;
                String argument20 = this.argument;
                boolean isDebugBool4 = MainActivity.devModeEnabled;
                activity20.startDownload(argument20, true);
                break;
            default:
                MainActivity activity21 = this.activity;
                String argument21 = this.argument;
                boolean devMode = MainActivity.devModeEnabled;
                activity21.openUrl(argument21);
                break;
        }
    }
}
