/*
 * Connects to Play Billing in the background, checks whether the newest owned purchase is in the
 * purchased state and, if not, starts the Mobile Ads SDK, then pushes the resulting adLoaded and
 * purchased flags to weakly held listeners on the main thread. A caller constructs it, calls
 * initialize to create the main-thread handler and launch startConnection on the IO dispatcher,
 * and finally calls destroy. A successful billing setup triggers a purchase query whose result
 * flows into onPurchasesUpdated, while a failed setup or a lost connection schedules one delayed
 * re-run of initialize. A purchased state is passed to AdsManagerKt.acknowledgePurchase and sent
 * to a Firebase callable function, whose reply can clear it again and start ads. Apart from the
 * immediate report in addListener, listeners hear of changes only through notifyListeners, which
 * does nothing until initialize has created the handler.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import app.strings.StringDecoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Tracks Mobile Ads initialization and the purchase state, and notifies
 * registered listeners about changes.
 */
public final class AdsManager implements OnInitializationCompleteListener, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Held weakly so the manager does not keep the context alive; each user re-reads it and skips
     * its work once it is cleared, as after destroy.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Created in initialize and null until then, or when the context was already gone; every post
     * through it is skipped while it is null.
     */
    private Handler mainHandler;
    /**
     * Starts true and is set false only by destroy or by the first retry, so at most one delayed
     * retry of initialize runs over the object's life.
     */
    private boolean active;
    /**
     * Set true when the Mobile Ads SDK reports initialization complete and cleared when a
     * purchased state is found.
     */
    private boolean adLoaded;
    /**
     * True while the newest purchase is in the purchased state, until a matching verification
     * reply resets it.
     */
    private boolean purchased;
    /**
     * Weak references let listeners be collected without being removed; cleared entries stay in
     * the list and are skipped when notifying.
     */
    private List<WeakReference<AdsListener>> listeners;
    /**
     * Built on the first getBillingClient call, after which the same instance is returned.
     */
    private final Lazy<BillingClient> billingClient;

    public AdsManager(Context context) {
        active = true;
        contextRef = new WeakReference<>(context);
        listeners = new ArrayList<>();
        
        // Billing client is created lazily on first use
        billingClient = LazyKt.lazy(new Function0<BillingClient>() {
            @Override
            public final BillingClient invoke() {
                BillingClient.Builder builder = BillingClient.newBuilder(context);
                // Store purchase updates come back to onPurchasesUpdated on this object.
                builder.setListener(AdsManager.this);
                builder.enablePendingPurchases();
                return builder.build();
            }
        });
    }
    
    /**
     * Adds a listener unless it is already registered and reports the current state to it
     */
    public final void addListener(AdsListener listener) {
        // Duplicates are detected by identity of the referenced object, so a listener registered
        // twice is stored and notified once.
        List<WeakReference<AdsListener>> currentList = listeners;
        boolean exists = false;
        for (WeakReference<AdsListener> ref : currentList) {
            AdsListener existingListener = ref.get();
            if (existingListener == listener) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            listeners.add(new WeakReference<>(listener));
            // The new listener hears the current flags at once on the caller's thread, not through
            // the main handler.
            listener.onAdStateChanged(adLoaded, purchased);
        }
    }
    
    /**
     * Removes every registration of the given listener
     */
    public final void removeListener(AdsListener target) {
        // ListenerMatcher removes every entry whose referent is the target by identity; with a
        // null target it removes the entries whose listeners were already collected.
        CollectionsKt.removeAll(listeners, new ListenerMatcher(target));
    }
    
    /**
     * Ends the billing connection and releases the held references
     */
    public final void destroy() {
        try {
            // Clearing the flag first makes a pending delayed retry do nothing even if ending the
            // connection throws.
            active = false;
            getBillingClient().endConnection();
        } catch (Throwable ignored) {}
        
        try {
            // After this, posted ad initialization and the analytics logging find no context and
            // skip their work.
            contextRef.clear();
        } catch (Throwable ignored) {}
        
        listeners.clear();
    }
    
    /**
     * Creates the main thread handler and starts the billing connection
     */
    public final void initialize() {
        Context context = contextRef.get();
        Looper mainLooper;
        // The handler is bound to the context's main looper; without a context no handler exists,
        // so notifications, ad start-up and retries are all skipped.
        mainHandler = (context != null && (mainLooper = context.getMainLooper()) != null) ? new Handler(mainLooper) : null;
        
        // Start tasks in IO dispatcher
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new InitializeCoroutine(null));
    }

    /**
     * Coroutine launched by initialize, run as a two-state machine: label 0 switches to the IO
     * dispatcher to run InitializeInnerCoroutine, label 1 resumes after that block finishes, and
     * any other label throws.
     */
    @DebugMetadata(c = "com.bridalin.microphone.cast.AdsManager$initialize$2", f = "AdsManager.kt", l = {69}, m = "invokeSuspend")
    final class InitializeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        // Resume point: 0 before the first run, 1 after suspending in withContext.
        int label;

        @Override
        public final Object invokeSuspend(Object $result) {
            Object $COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

            switch (label) {
                case 0:
                    ResultKt.throwOnFailure($result);
                    CoroutineDispatcher $receiver = Dispatchers.getIO();
                    InitializeInnerCoroutine $continuation = new InitializeInnerCoroutine(null);
                    // Set before the call so that, if withContext suspends, the next resume enters
                    // case 1.
                    label = 1;
                    if (BuildersKt.withContext($receiver, $continuation, this) == $COROUTINE_SUSPENDED) {
                        return $COROUTINE_SUSPENDED;
                    }
                    break;
                case 1:
                    ResultKt.throwOnFailure($result);
                    break;
                default:
                    throw new IllegalStateException(StringDecoder.decode(375478946613012755L));
            }

            return Unit.INSTANCE;
        }

        InitializeCoroutine(Continuation completion) {
            super(2, completion);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            // Each launch gets a fresh instance bound to its completion, so labels never carry
            // over between runs.
            return (Continuation<Unit>) (Continuation) new InitializeCoroutine(completion);
        }

        @Override
        public final Object invoke(Object value, Object continuation) {
            // Builds a new instance and starts it with Unit as the initial result, so case 0 runs
            // first.
            return ((InitializeCoroutine) (Object) create(value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * Single-state block run inside withContext that asks the billing client to connect with this
     * manager as its state listener.
     */
    @DebugMetadata(c = "com.bridalin.microphone.cast.AdsManager$initialize$2$1", f = "AdsManager.kt", l = {}, m = "invokeSuspend")
    final class InitializeInnerCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        int label;

        @Override
        public final Object invokeSuspend(Object $result) {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            if (label != 0) {
                throw new IllegalStateException(StringDecoder.decode(375481124161431827L));
            } else {
                ResultKt.throwOnFailure($result);
                // startConnection returns before setup ends; the outcome is delivered later to the
                // BillingClientStateListener callbacks.
                AdsManager.this.getBillingClient().startConnection(AdsManager.this);
                return Unit.INSTANCE;
            }
        }

        InitializeInnerCoroutine(Continuation completion) {
            super(2, completion);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation<Unit>) (Continuation) new InitializeInnerCoroutine(completion);
        }

        @Override
        public final Object invoke(Object value, Object continuation) {
            return ((InitializeInnerCoroutine) (Object) create(value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }
    
    /**
     * Notifies all live listeners on the main thread
     */
    private void notifyListeners() {
        // The flags are read when the posted runnable runs on the main thread, so listeners get
        // the values at that moment rather than at posting time.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    for (WeakReference<AdsListener> ref : listeners) {
                        final AdsListener listener = ref.get();
                        if (listener != null) {
                            listener.onAdStateChanged(adLoaded, purchased);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Initializes the Mobile Ads SDK on the main thread if the context is still available
     */
    private void loadAd() {
        // Posted to the main thread; completion arrives in onInitializationComplete, which sets
        // adLoaded and notifies.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Context context = contextRef.get();
                    if (context != null) {
                        MobileAds.initialize(context, AdsManager.this);
                    }
                }
            });
        }
    }
    
    /**
     * Billing setup callback: queries existing purchases on success, otherwise schedules a retry
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // 0 is the billing library's OK response code; any other code goes through the same
        // delayed retry as a lost connection.
        if (billingResult.getResponseCode() == 0) {
            // Start purchase query in IO dispatcher
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new BillingSetupCoroutine(null));
        } else {
            onBillingServiceDisconnected();
        }
    }
    
    /**
     * Coroutine started after a successful setup: label 0 runs QueryPurchasesCoroutine on the IO
     * dispatcher, label 1 resumes with its result, and in both paths the PurchasesResult goes on
     * to onPurchasesUpdated.
     */
    @DebugMetadata(c = "com.bridalin.microphone.cast.AdsManager$onBillingSetupFinished$1", f = "AdsManager.kt", l = {78}, m = "invokeSuspend")
    final class BillingSetupCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        int label;
        
        @Override
        public final Object invokeSuspend(Object $result) {
            Object $COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            
            switch (label) {
                case 0:
                    ResultKt.throwOnFailure($result);
                    CoroutineDispatcher $receiver = Dispatchers.getIO();
                    QueryPurchasesCoroutine $continuation = new QueryPurchasesCoroutine(null);
                    label = 1;
                    // $result is reused: on an immediate return it already holds the query result,
                    // otherwise the resume delivers it to case 1.
                    $result = BuildersKt.withContext($receiver, $continuation, this);
                    if ($result == $COROUTINE_SUSPENDED) return $COROUTINE_SUSPENDED;
                    break;
                case 1:
                    ResultKt.throwOnFailure($result);
                    break;
                default:
                    throw new IllegalStateException(StringDecoder.decode(375468952224114963L));
            }
            
            Purchase.PurchasesResult result = (Purchase.PurchasesResult) $result;
            // Runs on an IO thread; onPurchasesUpdated reaches listeners only through the main
            // handler.
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
            return Unit.INSTANCE;
        }
        
        BillingSetupCoroutine(Continuation completion) {
            super(2, completion);
        }
        
        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation<Unit>) (Continuation) new BillingSetupCoroutine(completion);
        }
        
        @Override
        public final Object invoke(Object value, Object continuation) {
            return ((BillingSetupCoroutine) (Object) create(value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @DebugMetadata(c = "com.bridalin.microphone.cast.AdsManager$onBillingSetupFinished$1$queryPurchases$1", f = "AdsManager.kt", l = {}, m = "invokeSuspend")
    final class QueryPurchasesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        int label;

        @Override
        public final Object invokeSuspend(Object $result) {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            if (label != 0) {
                throw new IllegalStateException(StringDecoder.decode(375487025446496531L));
            }
            ResultKt.throwOnFailure($result);
            // Synchronous query of already owned purchases for the product type given by the
            // decoded string; the PurchasesResult becomes the value of withContext.
            return AdsManager.this.getBillingClient().queryPurchases(StringDecoder.decode(375487051216300307L));
        }

        QueryPurchasesCoroutine(Continuation completion) {
            super(2, completion);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            return (Continuation<Unit>) (Continuation) new QueryPurchasesCoroutine(completion);
        }

        @Override
        public final Object invoke(Object value, Object continuation) {
            return ((QueryPurchasesCoroutine) (Object) create(value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * Handles purchase updates based on the most recent purchase
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Picks the purchase with the greatest purchaseTime, and the strict comparison keeps the
        // earlier-listed one on ties. For times 100, 300, 200 the loop moves to 300 and keeps it
        // because 200 is smaller.
        Purchase pa = null;
        if (purchases != null) {
            Iterator<Purchase> iterator = purchases.iterator();
            if (iterator.hasNext()) {
                pa = iterator.next();
                if (iterator.hasNext()) {
                    long bstTime = pa.getPurchaseTime();
                    do {
                        Purchase candidate = iterator.next();
                        long candidateTime = candidate.getPurchaseTime();
                        if (bstTime < candidateTime) {
                            pa = candidate;
                            bstTime = candidateTime;
                        }
                    } while (iterator.hasNext());
                }
            }
        }
        
        // 1 is the library's purchased state; a null or empty list, or a newest purchase in any
        // other state, takes the else branch.
        if (pa != null && pa.getPurchaseState() == 1) {
            purchased = true;
            // Ads are marked not loaded while a purchase is in the purchased state.
            adLoaded = false;
            notifyListeners();
            
            BillingClient billingClient = getBillingClient();
            // Only the newest purchase is handed on, before the server verification starts.
            AdsManagerKt.acknowledgePurchase(billingClient, pa);
            
            String purchaseToken = pa.getPurchaseToken();
            verifyPurchase(purchaseToken);
        } else {
            purchased = false;
            // No direct notification here: listeners hear of the change when ad initialization
            // completes and onInitializationComplete posts one.
            loadAd();
        }
    }
    
    /**
     * Verifies purchase using Firebase Functions
     */
    private void verifyPurchase(String receiptData) {
        // Covers failures thrown while building or sending the call; errors while reading the
        // reply are handled inside the success listener.
        Throwable exception = null;
        try {
            FirebaseFunctions.getInstance()
                .getHttpsCallable(StringDecoder.decode(375479462009088275L))
                .call(MapsKt.mapOf(TuplesKt.to(StringDecoder.decode(375479436239284499L), receiptData)))
                .addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                    @Override
                    public final void onSuccess(HttpsCallableResult response) {
                        Throwable exception = null;
                        try {
                            Object data = response.getData();
                            // A reply that is not a map yields a null status, which leaves the
                            // state unchanged.
                            Map<?, ?> map = data instanceof Map ? (Map<?, ?>) data : null;
                            Object status = map != null ? map.get(StringDecoder.decode(375478680325040403L)) : null;
                            
                            // The status matches either as the integer 1 or as the decoded string;
                            // on a match the purchased flag is dropped, ads are started and
                            // listeners are notified.
                            if (Intrinsics.areEqual(status, 1) || Intrinsics.areEqual(status, StringDecoder.decode(375478620195498259L))) {
                                Context context = contextRef.get();
                                if (context != null) {
                                    AndroidExtensionsKt.logAnalyticsEvent(context, StringDecoder.decode(375478611605563667L), null);
                                }
                                purchased = false;
                                loadAd();
                                notifyListeners();
                            }
                        } catch (Throwable th) {
                            exception = th;
                        }
                        
                        // A failure while handling the reply is logged as an analytics event,
                        // skipped once the context is gone, and recorded to Crashlytics.
                        if (exception != null) {
                            Context context = contextRef.get();
                            if (context != null) {
                                AndroidExtensionsKt.logAnalyticsEvent(context, StringDecoder.decode(375478581540792595L), null);
                            }
                            AndroidExtensionsKt.recordThrowableToCrashlytics(exception);
                        }
                    }
                });
        } catch (Throwable th) {
            exception = th;
        }
        
        if (exception != null) {
            Context context = contextRef.get();
            if (context != null) {
                AndroidExtensionsKt.logAnalyticsEvent(context, StringDecoder.decode(375479410469480723L), null);
            }
            AndroidExtensionsKt.recordThrowableToCrashlytics(exception);
        }
    }
    
    /**
     * Mobile Ads SDK initialization callback
     */
    @Override
    public void onInitializationComplete(InitializationStatus status) {
        // Set on every completion callback, whatever adapter statuses are reported.
        adLoaded = true;
        notifyListeners();
    }
    
    /**
     * Retries initialization once after a delay
     */
    @Override
    public void onBillingServiceDisconnected() {
        // With no handler no retry is scheduled.
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // active is never set back to true, so only the first scheduled retry re-runs
                    // initialize; later ones do nothing, and destroy cancels a pending one by
                    // clearing the flag.
                    if (active) {
                        active = false;
                        // Rebuilds mainHandler and reconnects with the same lazily built billing
                        // client.
                        initialize();
                    }
                }
            }, 2500L);
        }
    }
    
    public final boolean getAdLoaded() {
        return adLoaded;
    }

    /**
     * The first call builds the client through the lazy initializer set up in the constructor.
     */
    private BillingClient getBillingClient() {
        return billingClient.getValue();
    }
}
