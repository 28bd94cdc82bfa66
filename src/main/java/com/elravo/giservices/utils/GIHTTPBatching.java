/*
 * Gathers HTTP requests aimed at the service's base URL into one combined call. Between
 * StartBatching and EndBatching the state is STARTING, and GIHTTPHelper.MakeRequest hands itself
 * to TryToBatch instead of connecting. EndBatching moves to FINALIZING, and sendBatch packs each
 * pending helper's path and query into a JSON list sent to the batch endpoint. Each response entry
 * is matched back by path and query to a pending helper, whose Success or Failed then reaches its
 * own listener. A failure of the whole batch fails every helper still pending, and both outcomes
 * empty the list and return to FREE.
 */
package com.elravo.giservices.utils;

import com.elravo.giservices.settings.AdsSettings;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIHTTPBatching {
    /**
     * FREE means no batch; STARTING means requests are being collected; FINALIZING means the batch
     * is sent and awaiting its reply, during which TryToBatch refuses new requests so they go out
     * on their own.
     */
    private enum BatchState { FREE, STARTING, FINALIZING }
    private static BatchState state = BatchState.FREE;

    /**
     * Helpers collected while STARTING, in the order they were added; replaced by a new empty list
     * when a batch ends.
     */
    private static List<GIHTTPHelper> pendingRequests = new LinkedList<>();

    /**
     * Has an effect only from FREE; a call during a batch is logged and ignored, so batches do not
     * nest.
     */
    public static void StartBatching() {
        synchronized (state) {
            if (state == BatchState.FREE) {
                state = BatchState.STARTING;
                GILogger.d("Waiting for batched requests");
            } else {
                GILogger.d("Trying to start batch with non-free state: " + state);
            }
        }
    }

    /**
     * Only a batch in STARTING can be ended; with nothing collected the state goes straight back
     * to FREE and no network call is made.
     */
    public static void EndBatching() {
        synchronized (state) {
            if (state != BatchState.STARTING) {
                GILogger.d("Trying to end batch with non-starting state: " + state);

                return;
            }

            state = BatchState.FINALIZING;
        }

        GILogger.d("Finalizing batch with requests: " + pendingRequests.size());

        if (pendingRequests.size() > 0) {
            sendBatch();
        } else {
            synchronized (state) {
                state = BatchState.FREE;
            }
        }
    }

    /**
     * True means the helper was taken into the batch and its caller must not send it itself; URLs
     * that do not start with the base URL are never batched.
     */
    public static boolean TryToBatch(GIHTTPHelper helper) {
        synchronized (state) {
            if (state == BatchState.STARTING && isBatchableUrl(helper.GetURL())) {
                pendingRequests.add(helper);

                return true;
            }
        }

        return false;
    }

    private static void sendBatch() {
        try {
            JSONObject request = new JSONObject();
            JSONArray requests = new JSONArray();

            for (GIHTTPHelper item : pendingRequests) {
                JSONObject entry = new JSONObject();
                // Strip the base URL and split at '?': e.g. BASE_URL + "info?id=5" gives func
                // "info" and params "id=5", while a URL without '?' keeps its whole remainder as
                // func with empty params.
                String url = item.GetURL().substring(AdsSettings.BASE_URL.length());
                String[] parts = url.split("\\?");
                if (parts.length == 2) {
                    entry.put("func", parts[0]);
                    entry.put("params", parts[1]);
                } else {
                    entry.put("func", url);
                    entry.put("params", "");
                }

                requests.put(entry);
            }

            request.put("requests", requests);
            GILogger.d("Batch request: " + request.toString());

            // The whole JSON list travels URL-encoded in the query of one request, and false means
            // the reply is not run through GIUtils.Decode. Because the state is FINALIZING,
            // TryToBatch refuses this helper, so it is sent directly.
            GIHTTPHelper helper = new GIHTTPHelper(AdsSettings.BASE_URL + "batch?q=" + URLEncoder.encode(request.toString()));
            helper.MakeRequest(false, new GIHTTPListener() {
                @Override
                public void OnSuccess(String data) {
                    try {
                        JSONObject batchResult = new JSONObject(data);

                        // The reply must carry its array under exactly this key; without it
                        // getJSONArray throws and the whole batch fails.
                        JSONArray responses = batchResult.getJSONArray("reponses");

                        for (int i = 0; i < responses.length(); i++) {
                            JSONObject response = responses.getJSONObject(i);

                            String func = response.getString("func");
                            String params = response.getString("params");
                            JSONObject result = response.getJSONObject("result");

                            // Each entry is matched on the func and params it echoes back; a 200
                            // passes its body to the helper's Success, which may decode it, and
                            // any other status fails that helper alone.
                            int statusCode = result.getInt("statusCode");
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                String body = result.getString("body");

                                GIHTTPHelper pending = findPendingRequest(func, params);
                                if (pending != null) {
                                    pending.Success(body);
                                } else {
                                    GILogger.d("Failed to find requester: " + func + " / " + params);
                                }
                            } else {
                                GILogger.d("Request failed with non-200: " + statusCode);

                                GIHTTPHelper pending = findPendingRequest(func, params);
                                if (pending != null) {
                                    pending.Failed("Batch non-200");
                                } else {
                                    GILogger.d("Failed to find requester: " + func + " / " + params);
                                }
                            }
                        }

                        // Helpers that got no matching entry are dropped here without either
                        // callback.
                        synchronized (state) {
                            pendingRequests = new LinkedList<>();
                            state = BatchState.FREE;
                        }
                    } catch (Exception ex) {
                        GILogger.d("Failed to parse batch result: " + ex.getMessage());

                        // A malformed reply fails every helper not yet answered; those already
                        // answered were removed by findPendingRequest and are not called twice.
                        failBatch();
                    }
                }

                @Override
                public void OnError(String error) {
                    failBatch();
                }
            });

        } catch (Exception ex) {
            GILogger.d("Failed to prepare batch request: " + ex.getMessage());

            failBatch();
        }
    }

    /**
     * Linear search that removes the helper it returns, so each pending helper is answered at most
     * once; returns null when nothing matches.
     */
    private static GIHTTPHelper findPendingRequest(String func, String params) {
        for (GIHTTPHelper httpHelper : pendingRequests) {
            String url = httpHelper.GetURL().substring(AdsSettings.BASE_URL.length());
            String[] parts = url.split("\\?");
            if (parts.length == 2) {
                if (parts[0].equals(func) && parts[1].equals(params)) {
                    // Answered once: an identical request batched with it gets the next answer.
                    pendingRequests.remove(httpHelper);
                    return httpHelper;
                }
            } else {
                if (parts[0].equals(func) && params.equals("")) {
                    pendingRequests.remove(httpHelper);
                    return httpHelper;
                }
            }
        }

        return null;
    }

    /**
     * Calls Failed on each helper still in the list before clearing it, then frees the state so a
     * new batch can start.
     */
    private static void failBatch() {
        GILogger.d("Batch failed");

        for (GIHTTPHelper item : pendingRequests) {
            item.Failed("Failed batch");
        }

        synchronized (state) {
            pendingRequests = new LinkedList<>();
            state = BatchState.FREE;
        }
    }

    private static boolean isBatchableUrl(String url) {
        return url.startsWith(AdsSettings.BASE_URL);
    }
}
