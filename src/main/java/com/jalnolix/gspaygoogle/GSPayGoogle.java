/*
 * Adapts the generic payment-processing base to a Google Play billing client. Init builds the
 * handler objects and the StoreClient, starts the connection and caches the Activity that later
 * purchase flows are launched on. Product queries go out through queryProducts, and
 * handleProductsResponse merges the results into the lock-guarded products list that every price,
 * title, description and currency getter searches. Purchase results reaching
 * handlePurchasesUpdated pass through handlePurchaseResponse, handleReceipt and handlePurchase to
 * server validation. From there handleValidationSuccess or handleValidationFailure updates the
 * purchase database, consumes the purchase and fires the base class success or failure event.
 * m_currentPurchases holds the request IDs started in this process, so repeated callbacks for an
 * in-flight purchase can be told apart from new ones.
 */
package com.jalnolix.gspaygoogle;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import payprocessing.IPayInitListener;
import payprocessing.PayFailReason;
import payprocessing.PayProcessingBase;
import payprocessing.PurchaseRecord;
import payprocessing.PurchaseStatus;
import payprocessing.ValidationError;
import payprocessing.ValidationListener;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import common.Pair;

import utils.DelayedTask;
import utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import modules.ModuleContext;

import org.json.JSONObject;

import billing.AccountIds;
import billing.ConsumeRequest;
import billing.PurchasesQuery;
import billing.StoreClient;

import handlers.ConnectionHandler;
import handlers.ConsumeHandler;
import handlers.ProductDetailsHandler;
import handlers.PurchaseUpdateHandler;
import handlers.RestoreHandler;

/**
 * GSPayGoogle payments module, implements the payment processing base class
 * on top of Google Play billing.
 */
public class GSPayGoogle extends PayProcessingBase
{
    /**
     * Sets the fixed store name and version and preloads m_currencies with every Currency the
     * runtime knows. getCurrency can then map a product's currency code to an existing Currency
     * instance instead of creating one.
     */
    public GSPayGoogle(ModuleContext context)
    {
        super(context);

        // set implementation details
        m_storeName = "Google";
        m_version = "2.0.3 (6.0.1)";

        // Currency.getAvailableCurrencies returns the whole runtime set. A product whose code is
        // missing from it makes getCurrency return null and GetCurrencyUnit return an empty
        // string.
        m_currencies.addAll(Currency.getAvailableCurrencies());
    }

    /**
     * Give implemented module name
     * @return public module name
     */
    @Override
    public String GetName()
    {
        return m_storeName;
    }

    /**
     * Give implemented module version
     * @return module version
     */
    @Override
    public String GetVersion()
    {
        return m_version;
    }

    /**
     * Both are assigned once in the constructor; GetName and GetVersion only return them.
     */
    public final String m_storeName;
    public final String m_version;

    /**
     * Every handler receives this module, so its callbacks can route back into the handle methods.
     * The handlers must exist before the StoreClient is built, because the builder takes
     * m_updateListener as its listener. The connection is started before super.Init runs, and
     * IsReady also requires v_connection.isConnected(), so the module is not ready until the
     * handler reports a connection.
     */
    @Override
    public void Init(Activity context, IPayInitListener initListener)
    {
        // create the Google Payments callbacks
        m_updateListener = new PurchaseUpdateHandler(this);
        v_connection = new ConnectionHandler(this);
        // This instance is passed to every product query in queryProducts; it also gets the base
        // class reporter.
        productDetailsCallback = new ProductDetailsHandler(this, reporter);
        consumeCallback = new ConsumeHandler(this);
        restoreCallback = new RestoreHandler(this);

        // init billing client
        m_billingClient = StoreClient.newBuilder(context)
               .setListener(m_updateListener)
               .enablePendingPurchases()
               .build();

        // set up the connection to Google Play
        v_connection.connect();

        // Cached for PurchaseImpl, which needs it both to post onto the UI thread and as the
        // Activity passed to launchBillingFlow. Until this line runs, PurchaseImpl reports an
        // issue instead of launching.
        m_cachedActivity = context;

        super.Init(context, initListener);
    }

    /**
     * Always false; SetSandbox likewise only reports an issue, so there is no way to switch this
     * through the module.
     */
    @Override
    public boolean IsSandbox()
    {
        // sandbox isn't controlled directly through API, refer to documentation
        return false;
    }

    /**
     * Returns the value of offer.c() for a known SKU with OneTimePurchaseOfferDetails. It returns
     * an empty string both for a SKU that is not in the products list and for a product without
     * one-time offer details, so callers cannot tell these two cases apart from the result.
     */
    @NonNull
    @Override
    public String GetCurrencyCode(String sku)
    {
        String result = "";

        // get product details
        ProductDetails product = findProduct(sku);
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetCurrencyCode '" + sku +
                    "': trying to GetCurrency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            // try to get currency from product details
            ProductDetails.OneTimePurchaseOfferDetails offer = product.b();
            if (offer != null)
            {
                result = offer.c();
                Logger.info("GSPayGoogle [main]: GetPriceWithCurrency '" + sku + "': " + result);
            }
            else
            {
                Logger.info("GSPayGoogle [main]: GetPriceWithCurrency '" + sku + "': item isn't a one time offer, will return empty string");
            }
        }

        return result;
    }

    /**
     * Goes through getCurrency, so the symbol comes from the matching Currency in m_currencies and
     * follows the default locale, as Currency.getSymbol does. The result is empty when the SKU is
     * unknown, has no one-time offer, or its code has no Currency in m_currencies.
     */
    @NonNull
    @Override
    public String GetCurrencyUnit(String sku)
    {
        String result = "";

        Currency currency = getCurrency(sku);
        if (currency != null)
        {
            result = currency.getSymbol();
        }

        Logger.info("GSPayGoogle [main]: GetCurrencyUnit '" + sku + "': " + result);

        return result;
    }

    /**
     * Uses the same lookup as GetCurrencyCode but returns the string from b().a() on the product
     * unchanged. The result is empty for an unknown SKU or a product with no one-time offer
     * details.
     */
    @NonNull
    @Override
    public String GetPriceWithCurrency(String sku)
    {
        String result = "";

        // get product details
        ProductDetails product = findProduct(sku);
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetPriceWithCurrency '" + sku +
                    "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            // try to get price with currency from product details
            if (product.b() != null)
            {
                result = product.b().a();
                Logger.info("GSPayGoogle [main]: GetPriceWithCurrency '" + sku + "': " + result);
            }
            else
            {
                Logger.info("GSPayGoogle [main]: GetPriceWithCurrency '" + sku + "': item isn't a one time offer, will return empty string");
            }
        }

        return result;
    }

    /**
     * The text is derived from GetPriceAsDouble, so an unknown SKU yields "0.0" rather than the
     * empty string the other string getters return. Double.toString switches to exponent notation
     * for values below 0.001 or at or above 10,000,000.
     */
    @NonNull
    @Override
    public String GetPriceAsString(String sku)
    {
        String result = "";

        double resultDouble = GetPriceAsDouble(sku);
        try
        {
            // If conversion ever throws, result keeps its empty initial value and the error is
            // logged.
            result = Double.toString(resultDouble);
        }
        catch (Exception exception)
        {
            Logger.error("GSPayGoogle [main]: GetPriceAsString: exception converting double price '" + resultDouble + "' to string: " + exception.getMessage());
        }

        Logger.info("GSPayGoogle [main]: GetPriceAsString '" + sku + "': converted '" + resultDouble + "' -> " + result);
        return result;
    }

    /**
     * Returns 0.0 both for an unknown SKU and for a product without one-time offer details, so a
     * zero result cannot be told apart from a missing product.
     */
    @Override
    public double GetPriceAsDouble(String sku)
    {
        double result = 0.0;

        // get product details
        ProductDetails product = findProduct(sku);
        long resultLong = 0;
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetPriceAsDouble '" + sku +
                    "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            // try to get price in micros from product details
            ProductDetails.OneTimePurchaseOfferDetails offer = product.b();
            if (offer != null)
            {
                resultLong = offer.b();
                // Scales the micro-unit amount to whole currency units. For example, offer.b() of
                // 1,990,000 times 0.000001 gives roughly 1.99 as a binary double.
                result = (double)resultLong * 0.000001;
            }
            else
            {
                Logger.info("GSPayGoogle [main]: GetPriceAsDouble '" + sku + "': item isn't a one time offer, will return empty string");
            }
        }

        Logger.info("GSPayGoogle [main]: GetPriceAsDouble '" + sku + "': "+"converted '" + resultLong + "' -> " + result);
        return result;
    }

    /**
     * Returns product.a() for a known SKU and an empty string otherwise. Unlike the price getters,
     * it does not need one-time offer details.
     */
    @NonNull
    @Override
    public String GetDescription(String sku)
    {
        String result = "";

        // get product details
        ProductDetails product = findProduct(sku);
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetDescription '" + sku +
                    "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            result = product.a();
            Logger.info("GSPayGoogle [main]: GetDescription '" + sku + "': " + result);
        }

        return result;
    }

    /**
     * Returns product.e() for a known SKU and an empty string otherwise; it needs no offer
     * details.
     */
    @NonNull
    @Override
    public String GetTitle(String sku)
    {
        String result = "";

        // get product details
        ProductDetails product = findProduct(sku);
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetTitle '" + sku +
                    "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            result = product.e();
            Logger.info("GSPayGoogle [main]: GetTitle '" + sku + "': " + result);
        }

        return result;
    }

    /**
     * True only means the SKU is in the products list from an earlier query result. It does not
     * check the connection or the offer type, and it is false until handleProductsResponse has
     * stored the product.
     */
    @Override
    public boolean IsAvailable(String sku)
    {
        // get product details
        ProductDetails product = findProduct(sku);
        boolean result = product != null;

        Logger.info("GSPayGoogle [main]: IsAvailable '" + sku + "': " + result);
        return result;
    }

    /**
     * The checks run in order of precedence. A missing connection handler means Init never ran; a
     * disconnected client reports the handler's own status text; only a connected client defers to
     * the base class reasons.
     */
    @Override
    public String GetUnreadyReason()
    {
        if(v_connection == null)
        {
            return "System is not initialized";
        }
        if(!v_connection.isConnected())
        {
            return v_connection.getStatusMessage();
        }
        return super.GetUnreadyReason();
    }

    /**
     * Requires both base readiness and a live connection. OnResume and onInitialized use this to
     * decide whether to start a restore query.
     */
    @Override
    public boolean IsReady()
    {
        return super.IsReady() &&
                v_connection != null &&
                v_connection.isConnected();
    }

    /**
     * Base cleanup runs first, then the connection handler and the billing client are shut down.
     * Both fields are assigned in Init, so this relies on Init having run.
     */
    @Override
    public void OnDestroy()
    {
        super.OnDestroy();

        Logger.info("GSPayGoogle [main]: OnDestroy");

        // release the connection to Google Play
        v_connection.disconnect();

        // release the billing client
        m_billingClient.endConnection();
    }

    /**
     * Null before Init; read by PurchaseImpl and, on the UI thread, by launchPurchaseFlow.
     */
    public Activity m_cachedActivity = null;

    /**
     * Reuses the ID of a request the base class already holds for this SKU, so a repeated purchase
     * keeps the same identity; otherwise it creates a random UUID. The ID enters
     * m_currentPurchases and is registered before the flow launches. As a result, a purchase
     * callback that arrives while the flow is open counts as in progress in
     * handlePurchaseResponse.
     */
    @Override
    public void PurchaseImpl(String sku)
    {
        // get stored request ID or generate new one
        String requestID = super.hasPendingRequest(sku) ? super.getPendingRequest(sku) : null;
        String correctID = requestID != null ? requestID : UUID.randomUUID().toString();

        Logger.info("GSPayGoogle [main]: PurchaseImpl: starting for SKU: " + sku + ", request ID " + (requestID != null ? "restored" : "generated") + " : " + correctID);

        addCurrentPurchase(correctID);
        // registerRequest belongs to the base class and is called only after the local pool has
        // been updated.
        registerRequest(correctID);

        // actually launch the purchase flow
        if (m_cachedActivity != null)
        {
            // The flow is posted to the UI thread of the cached Activity, so PurchaseImpl returns
            // before the flow starts. Errors thrown while launching are reported later, from
            // launchPurchaseFlow, through reportFailure.
            m_cachedActivity.runOnUiThread(() -> launchPurchaseFlow(sku, correctID));
        }
        else
        {
            // On this branch the ID stays in m_currentPurchases and no failure event fires; only
            // an issue is reported.
            reporter.reportIssue("GSPayGoogle [main]: PurchaseImpl: called without being previously initialized", "gspaygoogle_purchase_without_init");
        }
    }

    /**
     * Copies the base class registered SKUs into a list and sends them as one query. The return
     * value is always true, because queryProducts reports nothing synchronously.
     */
    @Override
    public boolean QueryRegisteredProductsImpl()
    {
        return queryProducts(new ArrayList<>(getRegisteredSkus()));
    }

    /**
     * Uses the same path for a single SKU. Results merge into the products list rather than
     * replacing it, so products cached by earlier queries stay available.
     */
    @Override
    public boolean QueryProductImpl(String sku)
    {
        return queryProducts(new ArrayList<>(Collections.singletonList(sku)));
    }

    /**
     * Both arguments are ignored; every call reports an issue under the
     * "gspaygoogle_setting_sandbox" key.
     */
    @Override
    public void SetSandbox(boolean sandbox, boolean enableLogs)
    {
        // ignore this one so far, sandbox isn't controlled directly through API, refer to documentation
        String message = "GSPayGoogle [main]: SetSandbox: sandbox isn't controlled directly through API, refer to documentation";
        reporter.reportIssue(message, "gspaygoogle_setting_sandbox");
    }

    @Override
    public boolean IsQAPUSupported()
    {
        // yes, this implementation supports QAPU
        return true;
    }

    /**
     * Starts a restore query on every resume while ready, so the same owned purchase can be seen
     * many times. handlePurchaseResponse skips a receipt whose request is still in
     * m_currentPurchases or whose record is CONSUMED.
     */
    @Override
    public void OnResume()
    {
        super.OnResume();

        if(IsReady())
        {
            restoreTransactions();
        }
    }

    /**
     * Base initialization runs first, so IsReady reflects it. The restore is then handed to a
     * DelayedTask with a value of 100 instead of running inline.
     */
    @Override
    public void onInitialized()
    {
        // restore transactions after a short delay
        super.onInitialized();
        if (IsReady())
        {
            new DelayedTask(() -> {restoreTransactions();}, 100);
        }
    }

    /**
     * Empties the list under productsLock, so a getter running at the same time sees either the
     * old entries or none. initProducts must have run first, because it creates the lock.
     */
    @Override
    public void clearProducts()
    {
        synchronized (productsLock)
        {
            products.clear();
        }
    }

    /**
     * Creates the lock and the list together. clearProducts, findProduct, getAvailableSkus and
     * handleProductsResponse all synchronize on productsLock, so this has to run before any of
     * them.
     */
    @Override
    public void initProducts()
    {
        productsLock = new Object();
        products = new LinkedList<>();
    }

    /**
     * Builds a fresh set from product.c() of each cached product while holding the lock. Callers
     * get a snapshot they can iterate without holding productsLock.
     */
    @Override
    public Set<String> getAvailableSkus()
    {
        Set<String> result = new HashSet<>();

        // store SKUs here
        synchronized (productsLock)
        {
            if (products != null)
            {
                for (ProductDetails product : products)
                {
                    result.add(product.c());
                }
            }
        }

        return result;
    }

    // Fields and helper methods below
    // ==================================================================================================

    // here goes fields storing some objects

    public Object productsLock;
    /**
     * Guarded by productsLock. handleProductsResponse keeps at most one entry per c() value,
     * because it removes any older entry before adding the new one.
     */
    public List<ProductDetails> products;

    /**
     * Filled once in the constructor; getCurrency only reads it afterwards.
     */
    public final Set<Currency> m_currencies = new HashSet<>();

    // ----------------------------

    // here goes fields storing requests info

    // current pending requests holder
    public final Set<String> m_currentPurchases = new HashSet<>();

    // ----------------------------

    // here goes Google Payments API related fields
    
    // Purchase updates listener
    public PurchaseUpdateHandler m_updateListener;

    // Google Payments connection
    public ConnectionHandler v_connection;

    // callback for products query
    public ProductDetailsHandler productDetailsCallback;

    // callback for consume purchase response
    public ConsumeHandler consumeCallback;

    // callback for restore purchases query
    public RestoreHandler restoreCallback;

    // main Google Payments API instance
    public StoreClient m_billingClient = null;

    // ----------------------------

    // here goes Google Payments API related methods

    public String buildLogPrefix(String methodName)
    {
        // Produces the same prefix the other log lines write by hand. For example,
        // "HandlePurchase" gives "GSPayGoogle [main]: HandlePurchase: ".
        String result = "GSPayGoogle " + "[main]"+ ": ";
        result += methodName;
        result += ": ";

        return result;
    }

    /**
     * Adding an ID already present leaves the set unchanged, so a request ID reused by
     * PurchaseImpl is held once.
     */
    public final void addCurrentPurchase(String correctID)
    {
        m_currentPurchases.add(correctID);
        Logger.info("GSPayGoogle [main]: CurrentPurchaseRequestsAdd: added request to current purchases pool: " + m_currentPurchases.toString());
    }

    public final boolean isRequestPending(String purchaseRequest)
    {
        return m_currentPurchases.contains(purchaseRequest);
    }

    /**
     * Removing an ID that is not in the pool only logs. reportFailure and handleValidationSuccess
     * call this unconditionally, so responses for requests never added in this process end up in
     * the else branch.
     */
    public final void removeCurrentPurchase(String purchaseRequest)
    {
        if (isRequestPending(purchaseRequest))
        {
            Logger.info("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: remove request '" + purchaseRequest + "' from current purchases pool: " + m_currentPurchases.toString());
            boolean result = m_currentPurchases.remove(purchaseRequest);
            Logger.info("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: result = " + result);
        }
        else
        {
            Logger.info("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: cannot find purchase with request '" + purchaseRequest + "' in active purchases pool: " + m_currentPurchases.toString());
        }
    }

    /**
     * Fires the base failure event before dropping the request from m_currentPurchases, so the
     * request still counts as pending while the event runs.
     */
    public final void reportFailure(PayFailReason payFail, String productId, String receipt, String requestID, String failMessage)
    {
        // report failure through the base class
        super.onPurchaseFailed(payFail, productId, receipt, requestID, failMessage);
        removeCurrentPurchase(requestID);
    }

    /**
     * Scans linearly and returns the first product whose c() equals sku, or null for a null list,
     * a null sku or no match. Callers must hold productsLock when passing the shared products
     * list.
     */
    public final ProductDetails findProductIn(String sku, List<ProductDetails> source)
    {
        ProductDetails result = null;

        if (source == null)
        {
            return null;
        }

        // find corresponding product
        for (ProductDetails product : source)
        {
            if (product.c().equals(sku))
            {
                result = product;
                break;
            }
        }
        
        return result;
    }

    /**
     * Holds productsLock only for the search; the returned ProductDetails is used after the lock
     * is released.
     */
    public final ProductDetails findProduct(String sku)
    {
        ProductDetails result;

        synchronized (productsLock)
        {
            // find corresponding product
            result = findProductIn(sku, products);
        }
        
        return result;
    }

    /**
     * Builds one Product entry per SKU, each with type "inapp", and sends them all in a single
     * query whose results go to productDetailsCallback. It always returns true, even for an empty
     * list.
     */
    public final boolean queryProducts(List<String> skus)
    {
        // build query
        List<QueryProductDetailsParams.Product> skuProductList = new ArrayList<>();
        for(String sku : skus)
        {
            // The "inapp" type set here is the same type that handleReceipt requires before
            // validation and that restoreTransactions queries.
            QueryProductDetailsParams.Product skuProduct = QueryProductDetailsParams.Product.a()
                    .b(sku)
                    .c("inapp")
                    .a();

            skuProductList.add(skuProduct);
        }

        QueryProductDetailsParams query = QueryProductDetailsParams.a()
                .b(skuProductList)
                .a();

        // send query
        m_billingClient.queryProductDetails(query, productDetailsCallback);
        return true;
    }

    /**
     * Queries owned purchases of type "inapp" only and delivers them to restoreCallback. It needs
     * m_billingClient, which Init creates.
     */
    public final void restoreTransactions()
    {
        // This query is to get all inapp products that have already been purchased.
        Logger.info("GSPayGoogle [main]: RestoreTransactionsLeft");
        m_billingClient.queryPurchases(PurchasesQuery.newBuilder().setProductType("inapp").build(), restoreCallback);
    }

    /**
     * Runs on the UI thread, posted by PurchaseImpl, and correctID goes into the flow parameters
     * twice. Any exception while building or launching becomes a DEVELOPER failure for sku, which
     * also removes correctID from m_currentPurchases.
     */
    private void launchPurchaseFlow(String sku, String correctID)
    {
        Logger.info("GSPayGoogle [main]: PurchaseImpl: before billing flow launch");

        try
        {
            // get corresponding SKU details
            ProductDetails product = findProduct(sku);

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new LinkedList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.a()
                    .b(product)
                    .a());

            // build parameters
            BillingFlowParams purchaseParams = BillingFlowParams.a()
                    .d(productDetailsParamsList)
                    .b(correctID)
                    .c(correctID)
                    .a();

            // launch the purchase flow
            BillingResult billingResult = m_billingClient.launchBillingFlow(m_cachedActivity, purchaseParams);
            // The launch result is only logged; nothing here reports a failure for a non-OK
            // result.
            Logger.info("GSPayGoogle [main]: PurchaseImpl: launch result: " +
                    describeBillingResult(billingResult));
        }
        catch (Exception exception)
        {
            Logger.error("GSPayGoogle [main]: PurchaseImpl: exception during firing a purchase flow: " + exception.getMessage());
            reportFailure(PayFailReason.DEVELOPER,
                    sku,
                    "",
                    correctID,
                    "Failed to launch purchase flow, exception: " + exception.getMessage());
        }
    }

    // ----------------------------
    
    // here goes Google Payment API data parsing

    public final PayFailReason getFailReason(int responseStatus)
    {
        // Maps a billing response code to a PayFailReason, with UNKNOWN as the default. Codes -1
        // and 0 and any unlisted code, such as -3, all return UNKNOWN; code 0 and unlisted codes
        // are also logged. For example, 12 maps to NETWORK like 2, and -2 maps to NOT_SUPPORTED
        // like 3.
        PayFailReason failReason = PayFailReason.UNKNOWN;

        // get fail reason from response code
        switch (responseStatus)
        {
            case -1:
            {
                // Play Billing Library service has been disconnected
            }
            break;

            case 1:
            {
                // user pressed back or canceled a dialog
                failReason = PayFailReason.CANCELLED;
            }
            break;

            case 2:
            case 12:
            {
                // network connection is down
                failReason = PayFailReason.NETWORK;
            }
            break;

            case 3:
            case -2:
            {
                // billing is not supported
                failReason = PayFailReason.NOT_SUPPORTED;
            }
            break;

            case 4:
            {
                // requested product is not available for purchase
                failReason = PayFailReason.UNAVAILABLE_SKU;
            }
            break;

            case 5:
            {
                // invalid arguments provided to the API
                failReason = PayFailReason.DEVELOPER;
            }
            break;

            case 6:
            {
                // fatal error during the API action
                failReason = PayFailReason.FAILED;
            }
            break;

            case 7:
            {
                // item is already owned
                failReason = PayFailReason.ALREADY_OWNED;
            }
            break;

            case 8:
            {
                // User does not own the item
                failReason = PayFailReason.NOT_OWNED;
            }
            break;

            // A success code is not expected here; it is logged as an error and still yields
            // UNKNOWN.
            case 0:
            {
                // OK
                Logger.error("GSPayGoogle [main]: GetFailReason: trying to get fail reason for a successful status code");
            }
            break;

            default:
            {
                Logger.warning("GSPayGoogle [main]: GetFailReason: trying to get fail reason for a non supported status code: " + responseStatus);
            }
        }

        // return fail reason
        return failReason;
    }

    /**
     * Gives the name of a response code for logs only. Any code not listed, including 12, gives
     * "UNKNOWN".
     */
    public final String getResponseCodeName(int responseCode)
    {
        if(responseCode == -1)
        {
            return "SERVICE_DISCONNECTED";
        }
        if(responseCode == 0)
        {
            return "OK";
        }
        if(responseCode == 1)
        {
            return "USER_CANCELED";
        }
        if(responseCode == 2)
        {
        return "SERVICE_UNAVAILABLE";
    }
        if(responseCode == 3)
        {
        return "BILLING_UNAVAILABLE";
    }
        if(responseCode == 4)
        {
        return "ITEM_UNAVAILABLE";
    }
        if(responseCode == 5)
        {
        return "DEVELOPER_ERROR";
    }
        if(responseCode == 6)
        {
        return "ERROR";
    }
        if(responseCode == 7)
        {
        return "ITEM_ALREADY_OWNED";
    }
        if(responseCode == 8)
        {
        return "ITEM_NOT_OWNED";
    }
        if(responseCode == -2)
        {
        return "FEATURE_NOT_SUPPORTED";
    }
        if(responseCode == -3)
        {
        return "SERVICE_TIMEOUT";
    }
        return "UNKNOWN";
    }

    /**
     * Only 0 and 1 get their own label. For example, code 7 gives "Failure (code: 7:
     * ITEM_ALREADY_OWNED)" and code 1 gives "Cancelled (code: 1: USER_CANCELED)".
     */
    public final String describeResponseCode(int responseCode)
    {
        String result = "";

        if (responseCode == 0)
        {
            result += "Success";
        }
        else if (responseCode == 1)
        {
            result += "Cancelled";
        }
        else
        {
            result += "Failure";
        }

        result += " (code: " + responseCode + ": " + getResponseCodeName(responseCode) + ")";

        return result;
    }

    /**
     * Appends billingResult.a() to the code description, giving for example "Success (code: 0: OK)
     * (message: ...)". billingResult is dereferenced directly, so it must not be null.
     */
    public String describeBillingResult(BillingResult billingResult)
    {
        String result = "";

        result += describeResponseCode(billingResult.b());
        result += " (message: " + billingResult.a() + ")";

        return result;
    }

    /**
     * An unrecognised state number is returned in the text and also reported as an issue each time
     * it is described. A null purchase returns a fixed text without reporting.
     */
    public final String getPurchaseStateDescription(Purchase purchase)
    {
        String result;

        if (purchase != null)
        {
            int state = purchase.e();
            if (state == Purchase.PurchaseState.PENDING)
            {
                result = "PENDING";
            }
            else if (state == Purchase.PurchaseState.PURCHASED)
            {
                result = "PURCHASED";
            }
            else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE)
            {
                result = "UNSPECIFIED_STATE";
            }
            else
            {
                result = "UNKNOWN (" + state + ")";
                String message = "GSPayGoogle [main]: GetStateDescription: try to get desc of unknown purchase state (" + state + ")";
                reporter.reportIssue(message, "gspaygoogle_unsupported_purchase_state");
            }
        }
        else
        {
            result = "UNKNOWN (purchase is null)";
        }

        return result;
    }

    /**
     * getPurchaseJson, getSignature, getReceipt, getPurchaseToken and getQuantity all map a null
     * purchase to an empty string or 0. This lets handlePurchaseResponse log a null purchase
     * without separate checks.
     */
    public final String getPurchaseJson(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            result = purchase.c();
        }

        return result;
    }

    public final String getSignature(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            result = purchase.h();
        }

        return result;
    }

    public final String getReceipt(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            result = purchase.b();
        }

        return result;
    }

    /**
     * Reads the account ID from the purchase's AccountIds and returns an empty string when the
     * purchase or that object is null. handlePurchaseResponse compares this value with
     * m_currentPurchases and with the last request ID saved in the database.
     */
    public final String getRequestId(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            AccountIds obfuscatedId = purchase.a();
            if (obfuscatedId != null)
            {
                result = obfuscatedId.getAccountId();
            }
        }

        return result;
    }

    /**
     * Takes the first entry of purchase.d(). A list with more than one entry still returns the
     * first but reports an issue. An empty list throws inside the try, so the result stays empty
     * and only a log line is written.
     */
    public final String getSku(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            try
            {
                result = purchase.d().get(0);
                if (purchase.d().size() != 1)
                {
                    String message = "GSPayGoogle [main]: GetSKU: more than one SKU within purchase: " + purchase.toString();
                    reporter.reportIssue(message, "gspaygoogle_unsupported_multiple_skus");
                }
            }
            catch (Exception exception)
            {
                Logger.info("GSPayGoogle [main]: GetSKU: exception (will return '" + result + "'): " + exception.getMessage());
            }
        }

        return result;
    }

    public final String getPurchaseToken(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            result = purchase.f();
        }

        return result;
    }

    /**
     * The type comes from the cached ProductDetails, not from the purchase, so it is empty when
     * the SKU was never queried. handleReceipt checks findProduct first, so that empty value is
     * not treated as a wrong type.
     */
    public final String getProductType(Purchase purchase)
    {
        String result = "";

        if (purchase != null)
        {
            ProductDetails product = findProduct(getSku(purchase));
            if (product != null)
            {
                result = product.d();
            }
        }

        return result;
    }

    public final int getQuantity(Purchase purchase)
    {
        int result = 0;

        if (purchase != null)
        {
            result = purchase.g();
        }

        return result;
    }

    /**
     * Returns null for an unknown SKU, for a product without one-time offer details, or for a code
     * with no Currency in m_currencies. The match is an exact comparison of currency code strings.
     */
    public final Currency getCurrency(String sku)
    {
        Currency result = null;

        // get corresponding product
        ProductDetails product = findProduct(sku);
        if (product == null)
        {
            Logger.warning("GSPayGoogle [main]: GetCurrency '" + sku +
                    "': trying to get currency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }
        else
        {
            // get currency from product details
            ProductDetails.OneTimePurchaseOfferDetails offer = product.b();
            if (offer != null)
            {
                String currencyCode = offer.c();
                Logger.info("GSPayGoogle [main]: GetCurrency '" + sku + "': currency code: " + currencyCode);

                try
                {
                    // try to find corresponding Currency object instance from this module store
                    for (Currency currency : m_currencies)
                    {
                        // use currency code to search
                        if (currency.getCurrencyCode().equals(currencyCode))
                        {
                            result = currency;
                            Logger.info("GSPayGoogle [main]: GetCurrency: found currency corresponding to current product: " + result.toString());
                            break;
                        }
                    }
                }
                catch (Exception exception)
                {
                    Logger.error("GSPayGoogle [main]: GetCurrency: exception on currency check: " + exception.getMessage());
                }
            }
            else
            {
                Logger.info("GSPayGoogle [main]: GetCurrency '" + sku + "': item isn't a one time offer, will return empty string");
            }
        }

        return result;
    }

    // ----------------------------
    
    public final void handlePurchase(final @NonNull Purchase purchase)
    {
        // Packs the purchase JSON and signature under "pay_json" and "pay_sign" and passes them to
        // the base validatePurchase with the SKU, receipt, request ID and the "gp" tag. A
        // validated or skipped validation leads to handleValidationSuccess; a failed one leads to
        // handleValidationFailure. If anything throws, the purchase is neither consumed nor
        // reported here.
        logPurchase("HandlePurchase", purchase);

        try
        {
            // create the full response JSON string
            JSONObject data = new JSONObject();

            // add purchase itself to the JSON
            try
            {
                // If a put fails, data keeps whatever was added before it, and validation still
                // proceeds.
                data.put("pay_json", getPurchaseJson(purchase));
                data.put("pay_sign", getSignature(purchase));
            }
            catch (Exception exception)
            {
                Logger.info("GSPayGoogle [main]: HandlePurchase: exception: " + exception.getMessage());
            }

            // validate the purchase
            final GSPayGoogle self = this;
            super.validatePurchase(getSku(purchase),
                    getReceipt(purchase),
                    "",
                    data.toString(),
                    "gp",
                    new ValidationListener() {
                @Override
                public void onValidated()
                {
                    onValidationSuccess(self, purchase);
                }

                @Override
                public void onValidationSkipped()
                {
                    onValidationSuccess(self, purchase);
                }

                @Override
                public void onValidationFailed(ValidationError payFailReason)
                {
                    onValidationFailure(self, purchase);
                }
            },
            getRequestId(purchase));
        }
        catch (Exception exception)
        {
            Logger.info("GSPayGoogle [main]: HandlePurchase: exception while handling (just waiting for another callback from Google to try again): " + exception.getMessage());
        }
    }

    /**
     * Static bridges, so the anonymous ValidationListener reaches the instance handlers explicitly
     * through self.
     */
    public static void onValidationSuccess(GSPayGoogle self, Purchase purchase) {
        self.handleValidationSuccess(purchase);
    }

    public static void onValidationFailure(GSPayGoogle self, Purchase purchase) {
        self.handleValidationFailure(purchase);
    }

    /**
     * Hands the token and receipt to consumeCallback before the request goes out. consumeCallback
     * is one shared instance, so it holds whichever purchase was set last.
     */
    public final void consumePurchase(@NonNull Purchase purchase)
    {
        Logger.info("GSPayGoogle [main]: Consume: " + getPurchaseJson(purchase));

        // consume non-subscription purchase
        String token = getPurchaseToken(purchase);
        String receipt = getReceipt(purchase);
        consumeCallback.setPurchase(token, receipt);

        ConsumeRequest consumeParams = ConsumeRequest.newBuilder()
              .setPurchaseToken(token)
              .build();

        m_billingClient.consume(consumeParams, consumeCallback);

        // acknowledge subscription purchase NOT IMPLEMENTED HERE
    }

    /**
     * If the base checkConsumed says the receipt is already consumed, the purchase is consumed
     * again and reported as ALREADY_CONSUMED with the message from the Pair. Otherwise the status
     * moves from RECEIVED or VALIDATION_RETRY to VALIDATED, then from VALIDATED to CONSUMED,
     * before consumption and the success event. Failed status updates are logged and do not stop
     * delivery.
     */
    public final void handleValidationSuccess(@NonNull Purchase purchase)
    {
        // check if it was already consumed
        String receipt = getReceipt(purchase);
        String sku = getSku(purchase);
        Pair result = checkConsumed(receipt,"", sku);

        // result.first must hold a Boolean and result.second a String, as the casts require.
        if ((Boolean)result.first)
        {
            // already consumed
            logPurchase("HandleValidationSuccess: got purchase, but it's already consumed", purchase);
            consumePurchase(purchase);
            reportFailure(PayFailReason.ALREADY_CONSUMED,  getSku(purchase), getReceipt(purchase), getRequestId(purchase), (String)result.second);
        }
        else
        {
            logPurchase("HandleValidationSuccess: got purchase", purchase);

            // try to mark purchase as validated
            String originalReceipt = getReceipt(purchase);

            // The second update is tried only when the first fails, which covers a purchase that
            // sits in VALIDATION_RETRY instead of RECEIVED.
            if (!database.updateStatus(originalReceipt, PurchaseStatus.RECEIVED, PurchaseStatus.VALIDATED) && !database.updateStatus(originalReceipt, PurchaseStatus.VALIDATION_RETRY, PurchaseStatus.VALIDATED))
            {
                Logger.error("GSPayGoogle [main]: HandleValidationSuccess: cannot update status, continue anyway");
            }

            // try to mark purchase as fulfilled
            if (!database.updateStatus(originalReceipt, PurchaseStatus.VALIDATED, PurchaseStatus.CONSUMED))
            {
                // it can be either error or this purchase has been fulfilled by second validation (in case app has been restarted during validation and then receipt was returned again)
                Logger.error("GSPayGoogle [main]: HandleValidationSuccess: cannot update status, fulfill and grant access anyway (as servers response has higher priority)");
            }
            else
            {
                Logger.info("GSPayGoogle [main]: HandleValidationSuccess: successfully updated purchase status to CONSUMED");
            }

            // Consumption is requested before the success event fires; the ConsumeHandler receives
            // its response separately.
            consumePurchase(purchase);

            Logger.info("GSPayGoogle [main]: HandleValidationSuccess: successfully paid and saved information!");

            // Builds the receipt sent with the success event from the purchase JSON and signature,
            // under "originalJSON" and "signature". It stays empty if building fails.
            String fullServerReceipt = "";
            try
            {
                JSONObject fullServerReceiptJSON = new JSONObject();
                fullServerReceiptJSON.put("originalJSON", getPurchaseJson(purchase));
                fullServerReceiptJSON.put("signature", getSignature(purchase));
                fullServerReceipt = fullServerReceiptJSON.toString();
            }
            catch (Exception exception)
            {
                Logger.error("GSPayGoogle [main]: HandleValidationSuccess: failed to add signature to full response JSON string: " + exception.getMessage());
            }

            String requestID = getRequestId(purchase);

            // fire the success event
            super.onPurchaseSucceeded(getSku(purchase),
                getQuantity(purchase),
                originalReceipt,
                requestID,
                fullServerReceipt);

            // This runs last, so the request counts as in progress until the success event has
            // fired.
            removeCurrentPurchase(requestID);
        }
    }

    /**
     * In testMode a failed validation is treated as a success and follows the success path.
     * Otherwise only a record in RECEIVED state moves to CONSUMED. The purchase is consumed
     * regardless and a VERIFICATION_FAILED failure fires, so the item is not delivered.
     */
    public final void handleValidationFailure(@NonNull Purchase purchase)
    {
        if (testMode)
        {
            Logger.warning("GSPayGoogle [main]: HandleValidationFailure: return success as server validation in test mode");
            handleValidationSuccess(purchase);
            return;
        }

        // update information in DB
        String originalReceipt = getReceipt(purchase);
        String originalSKU = getSku(purchase);

        logPurchase("HandleValidationFailure", purchase);

        // check that it was correct
        PurchaseRecord record = database.findRecord(originalReceipt, "");
        // A missing record is only logged; the purchase is still consumed and the failure is still
        // reported.
        if (record == null)
        {
            Logger.error("GSPayGoogle [main]: HandleValidationFailure: no record in database (how it was pushed to validation?)");
        }
        else
        {
            if (!database.updateStatus(originalReceipt, PurchaseStatus.RECEIVED, PurchaseStatus.CONSUMED))
            {
                Logger.error("GSPayGoogle [main]: HandleValidationFailure: cannot mark it as fulfilled (is it in received state?)");
            }
        }

        // consume the purchase without delivering to user
        consumePurchase(purchase);

        // fire the failure event
        reportFailure(PayFailReason.VERIFICATION_FAILED,
                originalSKU,
                originalReceipt,
                getRequestId(purchase),
                "Server validation failed");
    }

    /**
     * Gates validation on product type. A cached product whose type is not "inapp" is reported and
     * dropped, without being consumed and without a failure event. An unknown SKU passes through
     * as if it were a consumable in-app item.
     */
    public void handleReceipt(@NonNull Purchase purchase)
    {
        Logger.info("GSPayGoogle [main]: HandleReceipt:\nSKU: " + getSku(purchase) +
            "\nquantity: " + getQuantity(purchase) +
            "\nrequest: " + getRequestId(purchase));

        // get product type
        boolean canBeValidated = true;
        ProductDetails product = findProduct(getSku(purchase));
        if (product != null)
        {
            String productType = getProductType(purchase);
            Logger.info("GSPayGoogle [main]: HandleReceipt: product type: " + productType);

            if (!productType.equals("inapp"))
            {
                String message = "GSPayGoogle [main]: HandleReceipt: got receipt with unsupported product type (" + productType + "): " + getSku(purchase);
                reporter.reportIssue(message, "gspaygoogle_unsupported_product_receipt");
                canBeValidated = false;
            }
        }
        else
        {
            Logger.warning("GSPayGoogle [main]: HandleReceipt: ignoring product type, hope it is a consumable inapp");
        }

        // only supported product types go to validation
        if (canBeValidated)
        {
            handlePurchase(purchase);
        }
    }

    /**
     * First filters repeated deliveries by receipt: if a database record exists, a request still
     * in m_currentPurchases or a CONSUMED record ends processing. For a non-null purchase, the
     * request SKU, last SKU and last request ID are cross-checked, but mismatches are only logged.
     * It then dispatches on purchase state: PENDING waits, PURCHASED goes to handleReceipt on code
     * 0 or reportFailure otherwise, and any other state fails against the last saved SKU and
     * request ID.
     */
    public void handlePurchaseResponse(@NonNull BillingResult billingResult, @Nullable Purchase purchase)
    {
        Logger.info("GSPayGoogle [main]: HandlePurchaseResponse:\nresult: " + describeBillingResult(billingResult) +
             "\npurchase: " + getPurchaseJson(purchase) +
             "\nsignature: " + getSignature(purchase) +
             "\nreceipt: " + getReceipt(purchase) +
             "\nquantity: " + getQuantity(purchase));

        // try to get existing record
        PurchaseRecord record = database.findRecord(getReceipt(purchase), "");
        if (record != null)
        {
            Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: purchase record found, status: " + record.getStatus());
            // The pending check comes before the status check, so a purchase this process started
            // is skipped even if its record is not yet CONSUMED. A record from an earlier process
            // falls through to the CONSUMED check or to normal handling.
            if (isRequestPending(getRequestId(purchase)))
            {
                Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: this purchase was already processed or in progress, so skip further operations (in most cases it's just an attempt to restore transaction alongside with an actual purchase flow)");
                return;
            }
            else if (record.getStatus() == PurchaseStatus.CONSUMED)
            {
                Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: this purchase was already processed and marked as CONSUMED, so skip further operations (in most cases it's just an attempt to restore transaction with skipped validation)");
                return;
            }
            else
            {
                Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: this purchase isn't in current purchases list, so proceed with it's handling: " + m_currentPurchases.toString());
            }
        }
        else
        {
            Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: no purchase record found for this receipt, proceed with processing");
        }

        int responseCode = billingResult.b();

        // check the response code of purchase action
        // Note: purchase OK doesn't mean that purchase was finished, need to check the returned info further
        if (purchase != null)
        {
            String purchaseSKU = getSku(purchase);
            String purchaseRequestID = getRequestId(purchase);

            // check if SKU from request and actual item are in sync
            try
            {
                // These comparisons only log. Any exception, such as one from calling equals on a
                // null value, is caught and logged, and processing continues.
                String requestSKU = database.getRequestSku(purchaseRequestID);
                if (!requestSKU.equals(purchaseSKU))
                {
                    Logger.error("GSPayGoogle [main]: HandlePurchaseResponse: SKU from request saved in DB differs with one came with receipt: " + requestSKU + " VS " + purchaseSKU);
                }

                String lastKnownSKU = database.getLastSku();
                if (!lastKnownSKU.equals(purchaseSKU))
                {
                    Logger.error("GSPayGoogle [main]: HandlePurchaseResponse: last SKU from saved in DB differs with one came with receipt: " + lastKnownSKU + " VS " + purchaseSKU);
                }
            }
            catch (Exception exception)
            {
                Logger.error("GSPayGoogle [main]: HandlePurchaseResponse: exception on SKU check: " + exception.getMessage());
            }

            // check if last saved one is correct
            try
            {
                String lastSavedRequest = database.getLastRequestId();
                if (!lastSavedRequest.equals(purchaseRequestID))
                {
                    Logger.error("GSPayGoogle [main]: HandlePurchaseResponse: last requestID from saved in DB differs with one came with receipt: " + lastSavedRequest + " VS " + purchaseRequestID);
                }
            }
            catch (Exception exception)
            {
                Logger.error("GSPayGoogle [main]: HandlePurchaseResponse: exception on requestID check: " + exception.getMessage());
            }

            // here goes all the handling needed to successfully finish the purchase
            Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: purchase state: " + getPurchaseStateDescription(purchase));
            // The response code is checked only in the PURCHASED branch. For example, a PURCHASED
            // purchase with code 7 becomes an ALREADY_OWNED failure using the purchase's own SKU,
            // receipt and request ID.
            switch (purchase.e())
            {
                case Purchase.PurchaseState.PENDING: {
                    // here goes handling of pending purchases
                    Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: PENDING state so waiting for an update");
                }
                break;

                case Purchase.PurchaseState.PURCHASED: {
                    // receive the purchase only if everything went fine and validate it on server side
                    if (responseCode == 0)
                    {
                        handleReceipt(purchase);
                    }
                    else
                    {
                        // report purchase failure
                        reportFailure(getFailReason(responseCode),
                            purchaseSKU,
                            getReceipt(purchase),
                            purchaseRequestID,
                            describeBillingResult(billingResult));
                    }
                }
                break;

                // Without a usable purchase state, the failure is attributed to the last SKU and
                // request ID the database saved, with an empty receipt.
                case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                    reportFailure(getFailReason(responseCode),
                        database.getLastSku(),
                        "",
                        database.getLastRequestId(),
                        describeBillingResult(billingResult) + " (UNSPECIFIED_STATE)");
                }
                break;

                default: {
                    reportFailure(getFailReason(responseCode),
                        database.getLastSku(),
                        "",
                        database.getLastRequestId(),
                        describeBillingResult(billingResult) + " (unknown purchase state: " + purchase.e() + ")");
                }
            }
        }
        else
        {
            Logger.info("GSPayGoogle [main]: HandlePurchaseResponse: product is null, so use the last saved credentials");
            // For example, code 1 with no purchase becomes a CANCELLED failure for the last saved
            // SKU and request ID.
            reportFailure(getFailReason(responseCode),
                    database.getLastSku(),
                    "",
                    database.getLastRequestId(),
                    describeBillingResult(billingResult) + " (purchase returned is null)");
        }
    }

    /**
     * Handles each purchase independently with the same billing result. A null list still reaches
     * handlePurchaseResponse once with null, so a failure is reported; an empty list handles
     * nothing and reports nothing.
     */
    public void handlePurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        Logger.info("GSPayGoogle [main]: HandlePurchasesUpdated:\nresult: " + describeBillingResult(billingResult) +
                "\nproducts amount: " + ((purchases != null) ? purchases.size() : "null"));

        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchaseResponse(billingResult, purchase);
            }
        }
        else
        {
            handlePurchaseResponse(billingResult, null);
        }
    }

    /**
     * Merges the received details into products under productsLock, then reports the resulting SKU
     * set. Products cached by earlier queries stay and appear in realSKUs, so the set can hold
     * more SKUs than this response returned. A non-null list is merged even when the code is not
     * OK, before onProductsFailed is called.
     */
    public void handleProductsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList)
    {
        Logger.info("GSPayGoogle [main]: HandleProductsResponse:" +
                "\nresult: " + describeBillingResult(billingResult) +
                "\nSKUs amount: " + getRegisteredSkus().size() +
                "\navailable products came: " + ((productDetailsList != null) ? productDetailsList.size() : "'null'"));

        boolean productDetailsUpdated = false;

        // put products details into collection
        if (productDetailsList != null)
        {
            synchronized (productsLock)
            {
                for (ProductDetails productDetails : productDetailsList)
                {
                    // print out received details
                    Logger.info("GSPayGoogle [main]: HandleProductsResponse: product: " + productDetails.toString());

                    // try to find old offer
                    ProductDetails oldProduct = findProductIn(productDetails.c(), products);
                    Logger.info("GSPayGoogle [main]: HandleProductsResponse: existing product: " + oldProduct);
                    if (oldProduct != null)
                    {
                        // remove it
                        Logger.info("GSPayGoogle [main]: HandleProductsResponse: it's an old product, but content differs, substituting the old with the new one");
                        // Removing before adding keeps one entry per SKU; the old entry is
                        // replaced whether or not its content differs.
                        products.remove(oldProduct);
                    }

                    // put new offer
                    products.add(productDetails);
                    // Set true for any received product, even one identical to the entry it
                    // replaced.
                    productDetailsUpdated = true;
                }
            }
        }

        // get the SKUs of the products now present in the collection
        Set<String> realSKUs = getAvailableSkus();

        // check the response code for errors
        int responseCode = billingResult.b();
        if (responseCode == 0) // OK
        {
            super.onProductsReceived(realSKUs, productDetailsUpdated);
        }
        else
        {
            // get failure reason
            PayFailReason payFailReason = getFailReason(responseCode);
            super.onProductsFailed(payFailReason, describeBillingResult(billingResult), realSKUs);
        }
    }

    /**
     * Writes the prefix from buildLogPrefix followed by SKU, receipt and request ID; a null
     * purchase prints empty values.
     */
    public void logPurchase(String methodName, Purchase purchase)
    {
        Logger.info(buildLogPrefix(methodName) +
                "\nSKU: " + getSku(purchase) +
                "\nreceipt: " + getReceipt(purchase) +
                "\nrequest: " + getRequestId(purchase));
    }

}
