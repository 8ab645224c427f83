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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * [ProUpgradeDialogFragment] Fragment to display in-app purchases to upgrade to pro
 */
public final class ProUpgradeDialogFragment extends androidx.fragment.app.d_2 {

    /**
     * Read by onShow and by the retry button. Both skip the g() call while this field or
     * billingClient is null.
     */
    private com.android.billingclient.api.f_2 setupListener;
    private com.android.billingclient.api.c_2 billingClient;

    /**
     * Shows the pro upgrade dialog
     *
     * @param fragmentManager fragment manager
     */
    public final void showProUpgrade(final androidx.fragment.app.n fragmentManager) {
        g2(fragmentManager, "PRO");
    }

    /**
     * Anything b() throws is swallowed, so billingClient is always cleared. Every later callback
     * reads the field and skips client calls once it is null.
     */
    @Override
    public final void A0() {
        super.A0();
        try {
            final com.android.billingclient.api.c_2 client = this.billingClient;
            if (client != null) {
                client.b();
            }
        } catch (Throwable ignored) {
            // failures while ending the billing connection are ignored
        }
        this.billingClient = null;
    }

    /**
     * Creates the billing client and the connecting dialog; the billing connection starts when the dialog is shown
     */
    @Override
    public final Dialog Y1(final Bundle bundle) {
        // Assigned before the dialog is created, because onShow reads this field. Each call
        // replaces both the listener and the client.
        setupListener = new com.android.billingclient.api.f_2() {
            // d() shows the connection message with a retry button. Retry calls g() again with
            // this same listener.
            @Override
            public void d() {
                showUpgradeError(false);
            }

            /**
             * The callback function executed after setup completes.
             * @param   result  The BillingResult result.
             */
            @Override
            public void b(com.android.billingclient.api.h_2 result) {
                // Only an a() of 0 leads to a purchase lookup. Any other value shows the
                // connection message.
                if (result.a() == 0) {
                    com.android.billingclient.api.c_2 client = billingClient;
                    Purchase.a purchasesResult;
                    List<Purchase> purchases;
                    Purchase purchase;
                    // A null client, a null e() result or a null b() list all count as no purchase
                    // and lead to the plain offer.
                    if (client != null && (purchasesResult = client.e("inapp")) != null
                            && (purchases = purchasesResult.b()) != null) {
                        // pick the most recent purchase
                        Iterator<Purchase> iterator = purchases.iterator();
                        if (!iterator.hasNext()) {
                            purchase = null;
                        } else {
                            Purchase element = iterator.next();
                            if (iterator.hasNext()) {
                                // Keeps the purchase with the largest d(). The strict comparison
                                // keeps the earlier one on ties. Example: d() values 100, 300, 300
                                // pick the second entry.
                                long l = element.d();
                                do {
                                    Purchase next = iterator.next();
                                    long l2 = next.d();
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

                    int state;
                    if (purchase == null) {
                        // -1 marks no purchase, so it falls through to the offer branch below.
                        state = -1;
                    } else {
                        state = purchase.c();
                    }

                    // A c() of 1 shows the owned text and 2 the pending text. Any other value,
                    // including -1, shows the offer and starts the details query.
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

        com.android.billingclient.api.i_2 purchasesUpdatedListener = new com.android.billingclient.api.i_2() {
            @Override
            public final void a(com.android.billingclient.api.h_2 result, List<Purchase> purchases) {
                // A 0 code with a null or empty list is neither 1 nor 6, so it ends in the
                // connection message.
                if (result.a() == 0 && purchases != null && !purchases.isEmpty()) {
                    // pick the most recent purchase
                    Purchase purchase;
                    Iterator<Purchase> iterator = purchases.iterator();
                    // The list is non-empty here, so an element is always found.
                    if (!iterator.hasNext()) {
                        purchase = null;
                    } else {
                        Purchase element = iterator.next();
                        if (iterator.hasNext()) {
                            long l = element.d();
                            do {
                                Purchase next = iterator.next();
                                long l2 = next.d();
                                if (l < l2) {
                                    l = l2;
                                    element = next;
                                }
                            } while (iterator.hasNext());
                        }
                        purchase = element;
                    }

                    // Only a c() of 1 counts as a new purchase. Any other value is shown with the
                    // pending text.
                    if (purchase != null && purchase.c() == 1) {
                        showUpgradeDialog(null, purchase, null);
                    } else {
                        showUpgradeDialog(null, null, purchase);
                    }
                } else if (result.a() == 1) {
                    // Code 1 calls U1() with no message. Code 6 shows the declined message, and
                    // anything else the connection message.
                    U1();
                } else if (result.a() == 6) {
                    showUpgradeError(true);
                } else {
                    showUpgradeError(false);
                }
            }
        };

        // The listener is set before a() builds the client. billingClient is assigned before the
        // dialog exists, so onShow finds it.
        com.android.billingclient.api.c_2.a builder = com.android.billingclient.api.c_2.d(x1());
        builder.c(purchasesUpdatedListener);
        builder.b();
        billingClient = builder.a();

        // Starts with the connecting layout. showUpgradeDialog and showUpgradeError later replace
        // the content view.
        final Dialog dialog = new MaterialAlertDialogBuilder(y1(), R.style.DialogTheme)
                .K(R.layout.pro_upgrade_dialog_connecting)
                .a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(final DialogInterface dialogInterface) {
                // The loading indicator is set up before g() is called, so it is in place before
                // any listener callback can replace the layout.
                showLoadingIndicator();
                final com.android.billingclient.api.f_2 listener = setupListener;
                if (listener != null) {
                    final com.android.billingclient.api.c_2 client = billingClient;
                    if (client != null) {
                        client.g(listener);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Posted with runOnUiThread because it is called from the listener callbacks. With no
     * activity, nothing happens. declined picks the declined text over the connection text.
     */
    private void showUpgradeError(final boolean declined) {
        Activity activity = UtilExtensionKt.getActivityOrNull(this);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Dialog dialog = W1();
                    if (dialog != null) {
                        // Resetting the layout first means every view looked up below comes from a
                        // fresh connecting layout. A lookup that finds no dialog or window leaves
                        // its view null, and that view's step is skipped.
                        dialog.setContentView(R.layout.pro_upgrade_dialog_connecting);
                    }

                    Dialog dialog1 = W1();
                    Window window;
                    ImageView loadingIcon;
                    if (dialog1 != null && (window = dialog1.getWindow()) != null) {
                        loadingIcon = (ImageView) window.findViewById(R.id.loadingIcon);
                    } else {
                        loadingIcon = null;
                    }

                    Dialog dialog2 = W1();
                    Window window2;
                    Button btnClose;
                    if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
                        btnClose = (MaterialButton) window2.findViewById(R.id.close);
                    } else {
                        btnClose = null;
                    }

                    Dialog dialog3 = W1();
                    Window window3;
                    Button btnRetry;
                    if (dialog3 != null && (window3 = dialog3.getWindow()) != null) {
                        btnRetry = (MaterialButton) window3.findViewById(R.id.retry);
                    } else {
                        btnRetry = null;
                    }

                    Dialog dialog4 = W1();
                    TextView textUpgradeError = null;
                    if (dialog4 != null) {
                        Window window4 = dialog4.getWindow();
                        if (window4 != null) {
                            textUpgradeError = (TextView) window4.findViewById(R.id.errorText);
                        }
                    }

                    if (loadingIcon != null) {
                        // 8 is GONE, which hides the spinner and frees its space. 0 is VISIBLE and
                        // shows retry.
                        loadingIcon.setVisibility(8);
                    }
                    if (btnRetry != null) {
                        btnRetry.setVisibility(0);
                    }
                    if (btnRetry != null) {
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Retry repeats the onShow steps: the loading indicator, then g()
                                // with the same listener and client.
                                showLoadingIndicator();
                                final com.android.billingclient.api.f_2 listener = setupListener;
                                if (listener != null) {
                                    final com.android.billingclient.api.c_2 client = billingClient;
                                    if (client != null) {
                                        client.g(listener);
                                    }
                                }
                            }
                        });
                    }

                    if (textUpgradeError != null) {
                        textUpgradeError.setVisibility(0);
                    }
                    if (declined) {
                        if (textUpgradeError != null) {
                            textUpgradeError.setText(R.string.pro_upgrade_error_declined);
                        }
                    } else if (textUpgradeError != null) {
                        textUpgradeError.setText(R.string.pro_upgrade_error_conn);
                    }

                    if (btnClose != null) {
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                U1();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * This is not posted to the UI thread. Both callers, onShow and the retry click, already run
     * there.
     */
    private void showLoadingIndicator() {
        Dialog dialog = W1();
        Window window;
        ImageView loadingIcon;
        if (dialog != null && (window = dialog.getWindow()) != null) {
            loadingIcon = (ImageView) window.findViewById(R.id.loadingIcon);
        } else {
            loadingIcon = null;
        }

        Dialog dialog2 = W1();
        Window window2;
        Button btnClose;
        if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
            btnClose = (MaterialButton) window2.findViewById(R.id.close);
        } else {
            btnClose = null;
        }

        if (loadingIcon != null) {
            loadingIcon.setVisibility(0);
        }
        if (loadingIcon != null) {
            UtilExtensionKt.startLoadingAnimation(loadingIcon, 0, 0, 3, null);
        }
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    U1();
                }
            });
        }
    }

    /**
     * Callers pass at most one non-null purchase: owned, new or pending. All null means no
     * purchase and triggers the price query.
     */
    private void showUpgradeDialog(final Purchase ownedPurchase, final Purchase newPurchase,
                                   final Purchase pendingPurchase) {
        Activity activity = UtilExtensionKt.getActivityOrNull(this);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Dialog dialog = W1();
                    if (dialog != null) {
                        // Replaces the current layout, so views found before this call are no
                        // longer the ones on screen.
                        dialog.setContentView(R.layout.pro_upgrade_dialog);
                    }
                    Dialog dialog1 = W1();
                    if (dialog1 != null) {
                        dialog1.setTitle(R.string.pro_upgrade_title);
                    }

                    Dialog dialog2 = W1();
                    Window window;
                    HtmlTextView htmlTextView;
                    if (dialog2 != null && (window = dialog2.getWindow()) != null) {
                        htmlTextView = (HtmlTextView) window.findViewById(R.id.upgradeDesc);
                    } else {
                        htmlTextView = null;
                    }

                    Dialog dialog3 = W1();
                    Window window2;
                    HtmlTextView htmlTextView2;
                    if (dialog3 != null && (window2 = dialog3.getWindow()) != null) {
                        htmlTextView2 = (HtmlTextView) window2.findViewById(R.id.upgradePrice);
                    } else {
                        htmlTextView2 = null;
                    }

                    Dialog dialog4 = W1();
                    Window window3;
                    Button button;
                    if (dialog4 != null && (window3 = dialog4.getWindow()) != null) {
                        button = (MaterialButton) window3.findViewById(R.id.close);
                    } else {
                        button = null;
                    }

                    Dialog dialog5 = W1();
                    MaterialButton button2 = null;
                    if (dialog5 != null) {
                        Window window4 = dialog5.getWindow();
                        if (window4 != null) {
                            button2 = (MaterialButton) window4.findViewById(R.id.buy);
                        }
                    }

                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                U1();
                            }
                        });
                    }

                    final HtmlTextView priceTextView = htmlTextView2;
                    final MaterialButton buyButton = button2;
                    if (buyButton != null) {
                        // Price and buy stay hidden until details arrive. If the query fails or
                        // returns nothing, they are never shown.
                        buyButton.setVisibility(8);
                    }
                    if (priceTextView != null) {
                        priceTextView.setVisibility(8);
                    }

                    // The first non-null of owned, new and pending goes to handlePurchase. With
                    // all three null, nothing is passed.
                    Purchase dismissPurchase = ownedPurchase;
                    if (dismissPurchase == null) {
                        dismissPurchase = newPurchase;
                    }
                    if (dismissPurchase == null) {
                        dismissPurchase = pendingPurchase;
                    }
                    if (dismissPurchase != null) {
                        com.android.billingclient.api.c_2 client = billingClient;
                        if (client != null) {
                            BillingExtensions.handlePurchase(client, dismissPurchase);
                        }
                    }

                    // The text follows the same order, and a() of the chosen purchase fills the
                    // string's argument.
                    if (ownedPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setHtml(R.string.pro_upgrade_owned_desc, new Object[]{ownedPurchase.a()});
                        }
                    } else if (newPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setHtml(R.string.pro_upgrade_new_purchase_desc, new Object[]{newPurchase.a()});
                        }
                    } else if (pendingPurchase != null) {
                        if (htmlTextView != null) {
                            htmlTextView.setHtml(R.string.pro_upgrade_pending_desc, new Object[]{pendingPurchase.a()});
                        }
                    } else {
                        // Asks for the single id "pro_upgrade" of type "inapp". Only the first
                        // entry of the reply is used.
                        com.android.billingclient.api.j_2.a b = com.android.billingclient.api.j_2.c();
                        b.b(CollectionsKt.listOf("pro_upgrade"));
                        b.c("inapp");

                        com.android.billingclient.api.c_2 cVar = billingClient;
                        if (cVar != null) {
                            cVar.f(b.a(), new com.android.billingclient.api.k_2() {
                                @Override
                                public final void a(com.android.billingclient.api.h_2 result,
                                                    List<SkuDetails> detailsList) {
                                    SkuDetails details;
                                    if (detailsList != null) {
                                        details = CollectionsKt.firstOrNull(detailsList);
                                    } else {
                                        details = null;
                                    }

                                    // A null list, an empty list or a non-zero a() all show the
                                    // connection message.
                                    if (result.a() == 0 && details != null) {
                                        // Uses s() for the activity here. If it is null, the price
                                        // and buy button stay hidden and no message is shown.
                                        Activity activity1 = s();
                                        if (activity1 != null) {
                                            final SkuDetails skuDetails = details;
                                            activity1.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (priceTextView != null) {
                                                        priceTextView.setVisibility(0);
                                                    }
                                                    if (priceTextView != null) {
                                                        priceTextView.setHtml(R.string.pro_upgrade_price,
                                                                new Object[]{skuDetails.b()});
                                                    }
                                                    if (buyButton != null) {
                                                        buyButton.setVisibility(0);
                                                    }
                                                    if (buyButton != null) {
                                                        buyButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public final void onClick(View view) {
                                                                // The params carry only the details from this query.
                                                                com.android.billingclient.api.g_2.a paramsBuilder = com.android.billingclient.api.g_2.b();
                                                                paramsBuilder.b(skuDetails);
                                                                com.android.billingclient.api.g_2 params = paramsBuilder.a();

                                                                com.android.billingclient.api.c_2 client = billingClient;
                                                                com.android.billingclient.api.h_2 billingResult;
                                                                Integer responseCode;
                                                                if (client != null
                                                                        && (billingResult = client.c(x1(), params)) != null) {
                                                                    responseCode = billingResult.a();
                                                                } else {
                                                                    responseCode = null;
                                                                }

                                                                // A null client, a null result or a non-zero code
                                                                // shows the connection message. Code 0 leaves the
                                                                // dialog as it is.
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
