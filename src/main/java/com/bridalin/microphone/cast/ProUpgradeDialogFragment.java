/*
 * Runs the pro upgrade flow inside a dialog backed by a Play Billing client. onCreateDialog builds
 * the client, a setup listener and a purchases listener, and shows a connecting layout, and
 * showing the dialog starts the connection. When setup succeeds, the existing in-app purchases are
 * queried and the newest is picked. Its state decides whether showUpgradeDialog reports an owned
 * or pending purchase, or queries the price of "pro_upgrade" and offers a buy button. Billing
 * callbacks reach the views through runOnUiThread and getDialog(), and failures swap in an error
 * text with retry through showUpgradeError. onDestroy ends the connection and clears
 * billingClient, which every later use checks for null.
 */
package com.bridalin.microphone.cast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * [ProUpgradeDialogFragment] Fragment to display in-app purchases to upgrade to pro
 */
public final class ProUpgradeDialogFragment extends DialogFragment {

    /**
     * Read by onShow and by the retry button. Both skip the startConnection() call while this
     * field or billingClient is null.
     */
    private BillingClientStateListener setupListener;
    /**
     * Built in onCreateDialog and cleared in onDestroy; every reader copies it to a local and
     * skips its billing call when it is null.
     */
    private BillingClient billingClient;

    /**
     * Shows the pro upgrade dialog
     *
     * @param fragmentManager fragment manager
     */
    public final void showProUpgrade(final FragmentManager fragmentManager) {
        // Adds this fragment under the tag "PRO"; the dialog itself is built afterwards by
        // onCreateDialog.
        show(fragmentManager, "PRO");
    }

    /**
     * Ends the billing connection when the fragment is destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Any Throwable from endConnection() is swallowed, so the field below is still cleared.
        try {
            final BillingClient client = this.billingClient;
            if (client != null) {
                client.endConnection();
            }
        } catch (Throwable ignored) {
            // failures while ending the billing connection are ignored
        }
        // Cleared even if endConnection() threw, so later callbacks, retry clicks and the buy
        // button find null and skip their billing calls.
        this.billingClient = null;
    }

    /**
     * Creates the billing client and the connecting dialog; the billing connection starts when the dialog is shown
     */
    @Override
    public final Dialog onCreateDialog(final Bundle bundle) {
        // Kept in a field rather than passed directly, so both onShow and the retry button can
        // start the connection again with the same listener.
        setupListener = new BillingClientStateListener() {
            // onBillingServiceDisconnected() shows the connection message with a retry button. Retry
            // calls startConnection() again with this same listener.
            @Override
            public void onBillingServiceDisconnected() {
                showUpgradeError(false);
            }

            /**
             * The callback function executed after setup completes.
             * @param   result  The BillingResult result.
             */
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only a getResponseCode() of 0 leads to a purchase lookup. Any other value shows
                // the connection message.
                if (result.getResponseCode() == 0) {
                    // Reads the field once; it is null after onDestroy, which sends this path to
                    // the plain offer.
                    BillingClient client = billingClient;
                    Purchase.PurchasesResult purchasesResult;
                    List<Purchase> purchases;
                    Purchase purchase;
                    // A null client, a null queryPurchases() result or a null getPurchasesList() list
                    // all count as no purchase and lead to the plain offer.
                    if (client != null && (purchasesResult = client.queryPurchases("inapp")) != null
                            && (purchases = purchasesResult.getPurchasesList()) != null) {
                        // pick the most recent purchase
                        Iterator<Purchase> iterator = purchases.iterator();
                        // An empty purchase list yields no purchase, so the offer is shown.
                        if (!iterator.hasNext()) {
                            purchase = null;
                        } else {
                            Purchase element = iterator.next();
                            // A single-element list skips the loop and that element is used as it
                            // is.
                            if (iterator.hasNext()) {
                                // Keeps the purchase with the largest getPurchaseTime(). The strict
                                // comparison keeps the earlier one on ties. Example:
                                // getPurchaseTime() values 100, 300, 300 pick the second entry.
                                long l = element.getPurchaseTime();
                                do {
                                    Purchase next = iterator.next();
                                    long l2 = next.getPurchaseTime();
                                    if (l < l2) {
                                        l = l2;
                                        element = next;
                                    }
                                } while (iterator.hasNext());
                            }
                            purchase = element;
                        }
                    } else {
                        purchase = null;
                    }

                    // -1 stands for no purchase and matches neither state branch below.
                    int state;
                    if (purchase == null) {
                        state = -1;
                    } else {
                        state = purchase.getPurchaseState();
                    }

                    // Play Billing uses state 1 for purchased and 2 for pending. State 1 shows the
                    // owned text and state 2 the pending text. Anything else, such as -1 or 0,
                    // leads to the price query and buy button.
                    if (state != 1) {
                        if (state != 2) {
                            showUpgradeDialog(null, null, null);
                        } else {
                            showUpgradeDialog(null, null, purchase);
                        }
                    } else {
                        showUpgradeDialog(purchase, null, null);
                    }
                } else {
                    showUpgradeError(false);
                }
            }
        };

        // Receives the outcome of purchase flows started by the buy button through
        // launchBillingFlow.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // Only a code 0 with a non-empty list looks for a purchase; the newest is chosen
                // with the same strict comparison as in onBillingSetupFinished.
                if (result.getResponseCode() == 0 && purchases != null && !purchases.isEmpty()) {
                    // pick the most recent purchase
                    Purchase purchase;
                    Iterator<Purchase> iterator = purchases.iterator();
                    if (!iterator.hasNext()) {
                        purchase = null;
                    } else {
                        Purchase element = iterator.next();
                        if (iterator.hasNext()) {
                            long l = element.getPurchaseTime();
                            do {
                                Purchase next = iterator.next();
                                long l2 = next.getPurchaseTime();
                                if (l < l2) {
                                    l = l2;
                                    element = next;
                                }
                            } while (iterator.hasNext());
                        }
                        purchase = element;
                    }

                    // A purchased state is reported as a new purchase; any other state, not only
                    // 2, is passed as the pending purchase.
                    if (purchase != null && purchase.getPurchaseState() == 1) {
                        showUpgradeDialog(null, purchase, null);
                    } else {
                        showUpgradeDialog(null, null, purchase);
                    }
                } else if (result.getResponseCode() == 1) {
                    // Code 1 calls dismiss() with no message. Code 6 shows the declined message, and
                    // anything else the connection message.
                    dismiss();
                } else if (result.getResponseCode() == 6) {
                    showUpgradeError(true);
                } else {
                    showUpgradeError(false);
                }
            }
        };

        // The listener is set before build() builds the client. billingClient is assigned before the
        // dialog exists, so onShow finds it.
        BillingClient.Builder builder = BillingClient.newBuilder(requireActivity());
        builder.setListener(purchasesUpdatedListener);
        // Lets purchases arrive in the pending state, which both listeners pass on as the pending
        // purchase.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // The dialog opens with the connecting layout; showUpgradeDialog and showUpgradeError
        // later replace its content view.
        final Dialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.DialogTheme)
                .setView(R.layout.pro_upgrade_dialog_connecting)
                .create();
        // Because the connection starts on show rather than here, getDialog() and its window exist
        // by the time any billing callback looks up views.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(final DialogInterface dialogInterface) {
                // The loading indicator is set up before startConnection() is called, so it is in
                // place before any listener callback can replace the layout.
                showLoadingIndicator();
                final BillingClientStateListener listener = setupListener;
                if (listener != null) {
                    final BillingClient client = billingClient;
                    if (client != null) {
                        client.startConnection(listener);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Replaces the dialog content with the connecting layout in its error form: it hides the
     * loading icon, shows retry and an error text, and makes close dismiss. declined picks the
     * declined message over the connection message. The work is posted with runOnUiThread because
     * billing callbacks call this; with no activity attached nothing changes.
     */
    private void showUpgradeError(final boolean declined) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        // Resetting the layout clears whatever offer or loading state was on
                        // screen before, so the lookups below find views of this layout.
                        dialog.setContentView(R.layout.pro_upgrade_dialog_connecting);
                    }

                    Dialog dialog1 = getDialog();
                    Window window;
                    ImageView loadingIcon;
                    // Each lookup goes through getDialog() and its window; a missing dialog or
                    // window gives null views, and every use below checks for null.
                    if (dialog1 != null && (window = dialog1.getWindow()) != null) {
                        loadingIcon = (ImageView) window.findViewById(R.id.loadingIcon);
                    } else {
                        loadingIcon = null;
                    }

                    Dialog dialog2 = getDialog();
                    Window window2;
                    Button btnClose;
                    if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
                        btnClose = (MaterialButton) window2.findViewById(R.id.close);
                    } else {
                        btnClose = null;
                    }

                    Dialog dialog3 = getDialog();
                    Window window3;
                    Button btnRetry;
                    if (dialog3 != null && (window3 = dialog3.getWindow()) != null) {
                        btnRetry = (MaterialButton) window3.findViewById(R.id.retry);
                    } else {
                        btnRetry = null;
                    }

                    Dialog dialog4 = getDialog();
                    TextView textUpgradeError = null;
                    if (dialog4 != null) {
                        Window window4 = dialog4.getWindow();
                        if (window4 != null) {
                            textUpgradeError = (TextView) window4.findViewById(R.id.errorText);
                        }
                    }

                    if (loadingIcon != null) {
                        // 8 is View.GONE and 0 is View.VISIBLE, so the spinner goes away and retry
                        // appears.
                        loadingIcon.setVisibility(8);
                    }
                    if (btnRetry != null) {
                        btnRetry.setVisibility(0);
                    }
                    if (btnRetry != null) {
                        // A fresh listener is set each time the error is displayed, on the button
                        // views created by the layout reset above.
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Retry repeats the onShow steps: the loading indicator, then
                                // startConnection() with the same listener and client.
                                showLoadingIndicator();
                                final BillingClientStateListener listener = setupListener;
                                if (listener != null) {
                                    final BillingClient client = billingClient;
                                    if (client != null) {
                                        client.startConnection(listener);
                                    }
                                }
                            }
                        });
                    }

                    if (textUpgradeError != null) {
                        textUpgradeError.setVisibility(0);
                    }
                    // Only the code 6 branch of the purchases listener passes true; all other
                    // callers pass false.
                    if (declined) {
                        if (textUpgradeError != null) {
                            textUpgradeError.setText(R.string.pro_upgrade_error_declined);
                        }
                    } else if (textUpgradeError != null) {
                        textUpgradeError.setText(R.string.pro_upgrade_error_conn);
                    }

                    // Close is wired again after the layout reset, since setContentView created
                    // new button views without listeners.
                    if (btnClose != null) {
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows and starts the loading icon and makes close dismiss, in whatever layout is currently
     * set. It is called without runOnUiThread, from onShow and the retry click, which both run on
     * the UI thread.
     */
    private void showLoadingIndicator() {
        Dialog dialog = getDialog();
        Window window;
        ImageView loadingIcon;
        if (dialog != null && (window = dialog.getWindow()) != null) {
            loadingIcon = (ImageView) window.findViewById(R.id.loadingIcon);
        } else {
            loadingIcon = null;
        }

        Dialog dialog2 = getDialog();
        Window window2;
        Button btnClose;
        if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
            btnClose = (MaterialButton) window2.findViewById(R.id.close);
        } else {
            btnClose = null;
        }

        if (loadingIcon != null) {
            // The icon is made visible first, because showUpgradeError leaves it at GONE before a
            // retry.
            loadingIcon.setVisibility(0);
        }
        if (loadingIcon != null) {
            AndroidExtensionsKt.showProgress(loadingIcon, 0, -1);
        }
        // Wired here too, so the dialog can be closed while the connection is still pending.
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Swaps in the upgrade layout and fills it for one of four cases: an owned purchase, a new
     * purchase, a pending purchase, or none, in which case the price is queried and a buy button
     * offered. Every caller here passes at most one non-null purchase. Like showUpgradeError, it
     * posts to the UI thread and does nothing without an activity.
     */
    private void showUpgradeDialog(final Purchase ownedPurchase, final Purchase newPurchase,
                                   final Purchase pendingPurchase) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        // The views looked up below belong to this new layout, not to the
                        // connecting layout shown before.
                        dialog.setContentView(R.layout.pro_upgrade_dialog);
                    }
                    Dialog dialog1 = getDialog();
                    if (dialog1 != null) {
                        dialog1.setTitle(R.string.pro_upgrade_title);
                    }

                    Dialog dialog2 = getDialog();
                    Window window;
                    HtmlTextView htmlTextView;
                    if (dialog2 != null && (window = dialog2.getWindow()) != null) {
                        htmlTextView = (HtmlTextView) window.findViewById(R.id.upgradeDesc);
                    } else {
                        htmlTextView = null;
                    }

                    Dialog dialog3 = getDialog();
                    Window window2;
                    HtmlTextView htmlTextView2;
                    if (dialog3 != null && (window2 = dialog3.getWindow()) != null) {
                        htmlTextView2 = (HtmlTextView) window2.findViewById(R.id.upgradePrice);
                    } else {
                        htmlTextView2 = null;
                    }

                    Dialog dialog4 = getDialog();
                    Window window3;
                    Button button;
                    if (dialog4 != null && (window3 = dialog4.getWindow()) != null) {
                        button = (MaterialButton) window3.findViewById(R.id.close);
                    } else {
                        button = null;
                    }

                    Dialog dialog5 = getDialog();
                    MaterialButton button2 = null;
                    if (dialog5 != null) {
                        Window window4 = dialog5.getWindow();
                        if (window4 != null) {
                            button2 = (MaterialButton) window4.findViewById(R.id.buy);
                        }
                    }

                    // Close is wired straight away, so it works in every case, even while the
                    // price query is still pending.
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                dismiss();
                            }
                        });
                    }

                    final HtmlTextView priceTextView = htmlTextView2;
                    final MaterialButton buyButton = button2;
                    if (buyButton != null) {
                        // Price and buy start hidden; only a successful product query in the
                        // no-purchase case shows them, so the owned, new and pending cases never
                        // offer a buy.
                        buyButton.setVisibility(8);
                    }
                    if (priceTextView != null) {
                        priceTextView.setVisibility(8);
                    }

                    // Picks the first non-null of owned, new and pending and passes it with the
                    // client to AdsManagerKt.acknowledgePurchase; with no purchase or a null
                    // client, nothing is passed.
                    Purchase dismissPurchase = ownedPurchase;
                    if (dismissPurchase == null) {
                        dismissPurchase = newPurchase;
                    }
                    if (dismissPurchase == null) {
                        dismissPurchase = pendingPurchase;
                    }
                    if (dismissPurchase != null) {
                        BillingClient client = billingClient;
                        if (client != null) {
                            AdsManagerKt.acknowledgePurchase(client, dismissPurchase);
                        }
                    }

                    // The text follows the same order, and getOrderId() of the chosen purchase
                    // fills the string's argument.
                    if (ownedPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setFormattedText(R.string.pro_upgrade_owned_desc, new Object[]{ownedPurchase.getOrderId()});
                        }
                    } else if (newPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setFormattedText(R.string.pro_upgrade_new_purchase_desc, new Object[]{newPurchase.getOrderId()});
                        }
                    } else if (pendingPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setFormattedText(R.string.pro_upgrade_pending_desc, new Object[]{pendingPurchase.getOrderId()});
                        }
                    } else {
                        // With no purchase, asks for the details of the single in-app product id
                        // "pro_upgrade".
                        SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
                        b.setSkusList(CollectionsKt.listOf("pro_upgrade"));
                        b.setType("inapp");

                        // A null client skips the query, leaving price and buy hidden with no
                        // error shown.
                        BillingClient cVar = billingClient;
                        if (cVar != null) {
                            cVar.querySkuDetailsAsync(b.build(), new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(BillingResult result,
                                                    List<SkuDetails> detailsList) {
                                    SkuDetails details;
                                    if (detailsList != null) {
                                        // Only the first entry of the returned details is used.
                                        details = CollectionsKt.firstOrNull(detailsList);
                                    } else {
                                        details = null;
                                    }

                                    // A null list, an empty list or a non-zero getResponseCode()
                                    // all show the connection message.
                                    if (result.getResponseCode() == 0 && details != null) {
                                        // Uses getActivity() for the activity here. If it is null, the
                                        // price and buy button stay hidden and no message is shown.
                                        Activity activity1 = getActivity();
                                        if (activity1 != null) {
                                            final SkuDetails skuDetails = details;
                                            // View changes are posted to the UI thread, as in the
                                            // other display methods.
                                            activity1.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (priceTextView != null) {
                                                        priceTextView.setVisibility(0);
                                                    }
                                                    if (priceTextView != null) {
                                                        // The price string from SkuDetails fills the
                                                        // argument of pro_upgrade_price.
                                                        priceTextView.setFormattedText(R.string.pro_upgrade_price,
                                                                new Object[]{skuDetails.getPrice()});
                                                    }
                                                    if (buyButton != null) {
                                                        buyButton.setVisibility(0);
                                                    }
                                                    if (buyButton != null) {
                                                        // The click handler keeps the SkuDetails from this
                                                        // response, so the purchase uses the same product
                                                        // details whose price is displayed.
                                                        buyButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public final void onClick(View view) {
                                                                // Builds the purchase flow for the displayed
                                                                // product.
                                                                BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                                                                paramsBuilder.setSkuDetails(skuDetails);
                                                                BillingFlowParams params = paramsBuilder.build();

                                                                BillingClient client = billingClient;
                                                                BillingResult billingResult;
                                                                Integer responseCode;
                                                                // requireActivity() throws if the fragment is no
                                                                // longer attached when the button is clicked.
                                                                if (client != null
                                                                        && (billingResult = client.launchBillingFlow(requireActivity(), params)) != null) {
                                                                    responseCode = billingResult.getResponseCode();
                                                                } else {
                                                                    responseCode = null;
                                                                }

                                                                // A null client, a null result or any non-zero code
                                                                // shows the connection message. A code 0 only means
                                                                // the flow started, and its outcome arrives later in
                                                                // the purchases listener.
                                                                if (responseCode == null || responseCode.intValue() != 0) {
                                                                    showUpgradeError(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        showUpgradeError(false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
