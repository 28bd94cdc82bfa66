/*
 * Keeps a persistent queue of store purchases that still need server validation, and sends them to
 * the server one at a time. Payment appends a purchase and saves the queue to the encoded file
 * "gi.p". TryToSend checks a series of gates, then either schedules a delayed retry on a
 * background thread or claims the Uploading state and calls SendPayment. SendPayment validates the
 * head payment through Validate, and each callback updates the queue, releases Uploading and calls
 * TryToSend again, so the queue drains request by request. paymentState guards against parallel
 * uploads, queued and queueThread track the one sleeping retry, and paused stops delayed retries.
 */
package com.elravo.gigameplay.payments;

import android.app.Activity;

import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.billing.GIPaymentFailReason;
import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.billing.GIPurchaseValidatorListener;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIPaymentManager implements GIPurchaseValidator {
    /**
     * None means idle and Uploading means a validation request is in flight. Only TryToSend moves
     * the state to Uploading, and only SendPayment and its callbacks set it back.
     */
    PaymentState paymentState;
    GIGameplay gameplay;
    List<PendingPayment> pendingPayments;
    /**
     * Retry wait in seconds, multiplied by 1000 before sleeping. It is reset to
     * AdsSettings.PAY_RETRY after any answer that removes a payment.
     */
    int retryDelay;
    /**
     * Set while a delayed-retry thread is sleeping, so further delayed calls return instead of
     * starting a second thread.
     */
    boolean queued;
    /**
     * Blocks only delayed retries. A TryToSend(0) made while paused still sends.
     */
    boolean paused;
    Thread queueThread;

    public GIPaymentManager(GIGameplay gm)
    {
        this.gameplay = gm;
        this.pendingPayments = new LinkedList<PendingPayment>();
        this.paymentState = PaymentState.None;
        this.retryDelay = AdsSettings.PAY_RETRY;
        this.queued = false;
        this.queueThread = null;
        // Restores payments that were unsent in an earlier session and tries to send them right
        // away.
        LoadPayments();
    }

    public void LoadPayments()
    {
        GILogger.d("Loading payments");
        try
        {
            String data = this.gameplay.GetServices().LoadEncodedFile("gi.p");
            GILogger.d("Loaded: " + data);
            JSONArray ar = new JSONObject(data).getJSONArray("payments");
            // The list is replaced only once the "payments" array is found. A missing file or bad
            // JSON leaves the current queue and is only logged.
            this.pendingPayments = new LinkedList<PendingPayment>();
            for (int i=0;i<ar.length();i++)
            {
                JSONObject obj = ar.getJSONObject(i);
                PendingPayment payment = new PendingPayment(obj.getString("json"), obj.getString("sign"), obj.getString("price"), obj.getString("currency"));
                this.pendingPayments.add(payment);
            }
            GILogger.d("Loaded " + this.pendingPayments.size() + " pending payments");
        }catch (Exception e)
        {
            GILogger.d("Failed to load payments: " + e.getMessage());
        }
        // Runs even when loading failed. With an empty queue it returns at the first size check.
        TryToSend(0);
    }

    public void OnInternetAvailable()
    {
        TryToSend(0);
    }


    public void OnPause(final Activity activity)
    {
        GILogger.d("Pause pay received");
        this.paused = true;
        if (queueThread != null)
        {
            // Interrupting ends the sleep early. The thread then sees paused, clears queued and
            // queueThread, and exits without sending.
            synchronized (queueThread)
            {
                if (queueThread != null)
                    queueThread.interrupt();
             }
        }

    }

    public void OnResume(Activity activity)
    {
        GILogger.d("Resume pay received");
        this.paused = false;
        // The zero delay bypasses the queued and paused checks, so a send starts at once if
        // nothing is uploading.
        TryToSend(0);
    }
    public void OnSettingsUpdated()
    {
        TryToSend(0);
    }

    public void Payment(String json, String sign, String price, String currency)
    {
        GILogger.d("Incoming payment: " + price);
        PendingPayment payment = new PendingPayment(json, sign, price, currency);
        this.pendingPayments.add(payment);
        // Saving before sending means a purchase stays on disk until one of the removal callbacks
        // runs.
        SavePayments();
        TryToSend(0);
    }

    public void SavePayments()
    {
        GILogger.d("Saving payments");
        try
        {
            JSONObject obj = new JSONObject();
            JSONArray ar = new JSONArray();
            obj.put("payments", ar);
            // Each entry keeps the four fields Payment received, which LoadPayments reads back
            // under the same keys.
            for (PendingPayment pending : this.pendingPayments)
            {
                JSONObject payObj = new JSONObject();
                payObj.put("json", pending.json);
                payObj.put("sign", pending.sign);
                payObj.put("price", pending.price);
                payObj.put("currency", pending.currency);
                ar.put(payObj);
            }
            String data = obj.toString();
            this.gameplay.GetServices().SaveEncodedFile("gi.p", data);
            GILogger.d("Saved: " + data);
        }catch (Exception e)
        {
            GILogger.d("Failed to save payments: " + e.getMessage());
       }
    }

    /**
     * Sends the head of the queue. A validated, duplicate or wrong-receipt answer removes that
     * exact payment object; every answer releases Uploading and tries again, after a growing delay
     * on a network error.
     */
    public void SendPayment()
    {
        if (this.pendingPayments.size() > 0)
        {
            GILogger.d("Trying to send payment");
            // The head stays in the queue during the request. Only a callback removes it, so a
            // failed attempt retries the same payment first.
            final PendingPayment payment = this.pendingPayments.get(0);
            Validate(payment.json, payment.sign, payment.price, payment.currency, new GIPurchaseValidatorListener() {
                @Override
                public void OnPurchaseDuplicate() {
                    // Pushing next payment
                    GILogger.d("Payment duplicate");
                    synchronized (GIPaymentManager.this.pendingPayments)
                    {
                        GIPaymentManager.this.pendingPayments.remove(payment);
                    }
                    GIPaymentManager.this.SavePayments();
                    synchronized (GIPaymentManager.this.paymentState)
                    {
                        if (GIPaymentManager.this.paymentState == PaymentState.Uploading)
                            GIPaymentManager.this.paymentState = PaymentState.None;
                    }
                    // A resolved payment resets the backoff, so the next payment starts from the
                    // base delay.
                    GIPaymentManager.this.retryDelay = AdsSettings.PAY_RETRY;
                    TryToSend(0);
                }

                @Override
                public void OnPurchaseFailedToValidate(GIPaymentFailReason reason) {
                    if (reason == GIPaymentFailReason.WRONG_RECEIPT)
                    {
                        GILogger.d("Payment - wrong receipt");
                        // Receipt is wrong - just drop it
                        synchronized (GIPaymentManager.this.pendingPayments)
                        {
                            GIPaymentManager.this.pendingPayments.remove(payment);
                        }
                        GIPaymentManager.this.SavePayments();
                        synchronized (GIPaymentManager.this.paymentState)
                        {
                            if (GIPaymentManager.this.paymentState == PaymentState.Uploading)
                                GIPaymentManager.this.paymentState = PaymentState.None;
                        }
                        GIPaymentManager.this.retryDelay = AdsSettings.PAY_RETRY;
                    } else if (reason == GIPaymentFailReason.NETWORK_ERROR)
                    {
                        GILogger.d("Payment network error - will retry");
                        // Retry later with an increasing delay
                        synchronized (GIPaymentManager.this.paymentState)
                        {
                            if (GIPaymentManager.this.paymentState == PaymentState.Uploading)
                                GIPaymentManager.this.paymentState = PaymentState.None;
                        }
                        // With a delay of 10, a factor of 2 and a cap of 60, successive network
                        // errors wait 20, 40, 60, 60 seconds.
                        GIPaymentManager.this.retryDelay = GIPaymentManager.this.retryDelay * AdsSettings.PAY_INCREASE;
                        if (GIPaymentManager.this.retryDelay >= AdsSettings.PAY_MAX_RETRY)
                            GIPaymentManager.this.retryDelay = AdsSettings.PAY_MAX_RETRY;

                        TryToSend(GIPaymentManager.this.retryDelay);
                        // Returning skips the immediate retry below, so the only retry is the
                        // delayed one, which still targets this payment.
                        return;
                    } else
                    {
                        // Any other reason keeps the payment and retries at once, without changing
                        // the backoff delay.
                        GILogger.d("Payment - unknown error");
                        synchronized (GIPaymentManager.this.paymentState)
                        {
                            if (GIPaymentManager.this.paymentState == PaymentState.Uploading)
                                GIPaymentManager.this.paymentState = PaymentState.None;
                        }
                    }
                    TryToSend(0);
                }

                @Override
                public void OnPurchaseValidated() {
                    GILogger.d("Payment sent and validated");
                    synchronized (GIPaymentManager.this.pendingPayments)
                    {
                        GIPaymentManager.this.pendingPayments.remove(payment);
                    }
                    GIPaymentManager.this.SavePayments();
                    synchronized (GIPaymentManager.this.paymentState)
                    {
                        if (GIPaymentManager.this.paymentState == PaymentState.Uploading)
                            GIPaymentManager.this.paymentState = PaymentState.None;
                    }
                    GIPaymentManager.this.retryDelay = AdsSettings.PAY_RETRY;
                    TryToSend(0);
                }
            });
        } else
        {
            // Reached when the queue emptied before this call. Releasing Uploading lets a later
            // Payment start a fresh send.
            synchronized (this.paymentState)
            {
                if (this.paymentState == PaymentState.Uploading)
                    this.paymentState = PaymentState.None;
            }
        }
    }

    public void SetUserID(String userid)
    {
        TryToSend(0);
    }

    /**
     * The gates run in a fixed order: global block flag, empty queue, missing user id, then delay
     * handling, then the single-upload check. The user id gate exists because Validate puts the id
     * in the request.
     */
    public void TryToSend(int delay)
    {
        // Check all conditions.
        if (AdsSettings.PAY_QUEUE_BLOCKED == 1)
        {
            GILogger.d("Blocking pay queue");
            return;
        }

        if (this.pendingPayments.size() <= 0)
        {
            GILogger.d("Nothing to push - no payments");
            return;
        }

        if (this.gameplay.GetServices().GetUser().GetUserID() == null || this.gameplay.GetServices().GetUser().GetUserID().isEmpty())
        {
            GILogger.d("Can't send payments prior to getting user id");
            return;
        }

        if (delay > 0)
        {
            if (this.queued)
            {
                GILogger.d("Pay already queued");
                return;
            }

            if (this.paused)
            {
                GILogger.d("Pay in pause state - ignoring queue");
                return;
            }
            // Set before the thread starts, so a second delayed call made during the sleep sees it
            // and returns.
            this.queued = true;
            this.queueThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GILogger.d("Retrying in " + delay*1000 + " seconds");
                    try
                    {
                        // An interrupt from OnPause lands here and is swallowed. The paused check
                        // that follows decides what happens next.
                        Thread.sleep(delay*1000);
                    }catch (Exception e)
                    { }

                    // A pause during the sleep drops the retry. The next resume, network or
                    // settings event restarts sending.
                    if (GIPaymentManager.this.paused)
                    {
                        GILogger.d("Removed sleeping queue thread");
                        GIPaymentManager.this.queued = false;
                        if (GIPaymentManager.this.queueThread != null)
                            synchronized (GIPaymentManager.this.queueThread)
                            {
                                GIPaymentManager.this.queueThread = null;
                            }
                        return;
                    }

                    GILogger.d("Pushing pay after delay");
                    GIPaymentManager.this.queued = false;
                    if (GIPaymentManager.this.queueThread != null)
                        synchronized (GIPaymentManager.this.queueThread)
                        {
                            GIPaymentManager.this.queueThread = null;
                        }
                    // Runs on the background thread, so the retried upload and its HTTP request
                    // start from that thread.
                    TryToSend(0);
                }
            });
            queueThread.start();
            return;
        }


        // ok now we can send a payment
        synchronized (this.paymentState)
        {
            // A second caller returns here while a request is in flight. The finishing callback's
            // TryToSend picks up the rest of the queue.
            if (this.paymentState != PaymentState.None)
            {
                GILogger.d("Can't send payment, state: " + this.paymentState);
                return;
            }

            this.paymentState = PaymentState.Uploading;
        }
        SendPayment();
    }

    @Override
    public void Validate(String json, String sign, String price, String currency, final GIPurchaseValidatorListener listener) {
        GILogger.d("Validating payment");
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("pay_json", json);
            obj.put("pay_sign", sign);
        } catch (Exception e)
        {
        }
        String postdata = "c=" + GIUtils.Encode(obj.toString());

        String url = AdsSettings.VALIDATE_URL;
        postdata += "&key=YOUR_VALIDATE_KEY&";
        postdata += "app=" + this.gameplay.GetServices().GetProjectID() + "&";
        postdata += "user=" + this.gameplay.GetServices().GetUser().GetUserID()+"&";
        postdata += "store=gp";
        GILogger.d("Getting url: " + url);
        GILogger.d("With post data: " + postdata);
        GIHTTPHelper helper = new GIHTTPHelper(url).SetPostData(postdata);
        helper.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnError(String error) {
                GILogger.d("Request failed: " + error);
                // Every transport failure is reported as NETWORK_ERROR, which triggers the backoff
                // path in SendPayment.
                listener.OnPurchaseFailedToValidate(GIPaymentFailReason.NETWORK_ERROR);
            }

            @Override
            public void OnSuccess(String value) {
                GILogger.d("Request got: " + value);
                try
                {
                    JSONObject obj = new JSONObject(value);
                    String status = obj.getString("status");
                    if (status.equals("OK"))
                    {
                        // payment validated
                        listener.OnPurchaseValidated();
                        return;
                    }

                    if (status.equals("DUPLICATE"))
                    {
                        // Duplicate payment
                        listener.OnPurchaseDuplicate();
                        return;
                    }

                    // Any status other than OK or DUPLICATE, for example an empty string, is
                    // treated as a wrong receipt, and the payment is dropped.
                    listener.OnPurchaseFailedToValidate(GIPaymentFailReason.WRONG_RECEIPT);
                }catch (Exception e)
                {
                    GILogger.d("Failed to parse validation response: " + e.getMessage());
                }
            }
        });
    }
}
