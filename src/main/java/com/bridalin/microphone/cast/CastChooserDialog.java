/*
 * Customises the media route chooser dialog: it swaps in its own layout, binds two switches to the
 * default shared preferences, and hides the switch row while the route list is empty. Every view
 * lookup depends on ids in chooser_dialog. The high-quality binding calls its listener at once, so
 * the description view must be looked up before that binding runs. The adapter observer reads the
 * view fields that onCreate fills each time the route data changes.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CastChooserDialog extends MediaRouteChooserDialog {
    /**
     * Kept so that onCreate can open the default shared preferences.
     */
    private final Context context;
    private ListView chooserList;
    private SwitchMaterial highQualitySwitch;
    private TextView highQualityDesc;
    private LinearLayout switchesLayout;
    private SwitchMaterial pushToTalkSwitch;


    public CastChooserDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each lookup returns null if the layout lacks the id, which is why every later use checks
        // for null.
        this.chooserList = (ListView) findViewById(R.id.mr_chooser_list);
        this.switchesLayout = (LinearLayout) findViewById(R.id.switches);
        this.pushToTalkSwitch = (SwitchMaterial) findViewById(R.id.push_to_talk);
        this.highQualitySwitch = (SwitchMaterial) findViewById(R.id.high_quality);
        this.highQualityDesc = (TextView) findViewById(R.id.high_quality_desc);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SwitchMaterial switchMaterial = this.pushToTalkSwitch;
        // Passing mask 8 drops the listener, so push_to_talk is only persisted and shown, with
        // default false.
        SwitchPreferenceBinder.bindSwitch$default(preferences, switchMaterial, "push_to_talk", false, null, 8, null);
        // The binder runs this listener right away with the stored value, so the description text
        // is set at creation and again on each toggle.
        SwitchPreferenceBinder.bindSwitch(preferences, this.highQualitySwitch, "high_quality", false, new Function1() {
            @Override
            public Object invoke(Object obj) {
                onQualityChanged((Boolean) obj);
                return Unit.INSTANCE;
            }

            private final void onQualityChanged(boolean highQuality) {
                if (highQuality) {
                    TextView highQualityDesc = CastChooserDialog.this.highQualityDesc;
                    if (highQualityDesc != null) {
                        highQualityDesc.setText(R.string.pref_high_quality_desc);
                    }
                } else {
                    TextView highQualityDesc2 = CastChooserDialog.this.highQualityDesc;
                    if (highQualityDesc2 != null) {
                        highQualityDesc2.setText(R.string.pref_low_quality_desc);
                    }
                }
            }
        });
        ListView listView = this.chooserList;
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                // Hide the switches while no routes are listed
                adapter.registerDataSetObserver(new DataSetObserver() {

                    @Override
                    public void onChanged() {
                        int i;
                        LinearLayout switchesLayout = CastChooserDialog.this.switchesLayout;
                        if (switchesLayout != null) {
                            ListView chooserList = CastChooserDialog.this.chooserList;
                            // The row stays at 0 (VISIBLE) unless the adapter reports exactly zero
                            // items, when it becomes 8 (GONE). For example, three routes give 0
                            // and no routes give 8. A missing list or adapter keeps the row
                            // visible.
                            if (chooserList == null || chooserList.getAdapter() == null || chooserList.getAdapter().getCount() != 0) {
                                i = 0;
                            } else {
                                i = 8;
                            }
                            switchesLayout.setVisibility(i);
                        }
                    }

                    @Override
                    public void onInvalidated() {
                        // An invalidated data set is handled like a change, re-reading the current
                        // count.
                        onChanged();
                    }
                });
            }
        }
    }

    @Override
    public void setContentView(int i) {
        // Ignores the requested id and always inflates chooser_dialog, so whatever layout the base
        // class asks for is replaced too.
        super.setContentView(R.layout.chooser_dialog);
    }
}
