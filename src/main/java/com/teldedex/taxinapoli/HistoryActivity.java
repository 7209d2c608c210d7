/*
 * Shows the signed-in user's past requests as a filterable list and keeps it in step with the
 * server. onCreate starts a server sync, and each successful sync, swipe refresh, filter change or
 * pending reload flag ends in reload(), which reads the local database with the two filter masks
 * and rebuilds the list. The filter dialog edits copies of the masks and only writes them back on
 * confirm. The options menu leads to other screens through ActivityStack. It also shows up to four
 * extra entries whose labels and URLs come from Network.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;
import com.teldedex.taxinapoli.classes.network.gcm.QuickstartPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Static so other screens can ask for a refresh through setShouldReload while this activity is
     * in the background; onResume reads it and clears it.
     */
    private static boolean shouldReload = false;
    private ProgressDialog waitForUpdate;
    /**
     * Bit mask of request types to show: bit 1 and bit 2, so 3 means both types.
     */
    private int typeFilterMask = 3;
    /**
     * Bit mask of request statuses to show: bits 1, 2, 4 and 8, so 15 means every status.
     */
    private int statusFilterMask = 15;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // Registering here lets the menu actions close this screen through ActivityStack;
        // onDestroy removes it again.
        ActivityStack.push(this);

        // Built once and reused by every sync; only the first sync in onCreate shows it, because
        // swipe refreshes have their own spinner.
        this.waitForUpdate = new ProgressDialog(this);
        this.waitForUpdate.setIndeterminate(true);
        this.waitForUpdate.setCancelable(false);
        this.waitForUpdate.setMessage("Aggiornamento in corso");
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.history_swipeRefreshLayout);
        // A swipe syncs without the modal dialog; reload() stops the swipe spinner after a
        // successful sync.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HistoryActivity.this.synchronizeHistory(false);
            }
        });

        FloatingActionButton history_button_filters = (FloatingActionButton)findViewById(R.id.history_button_filters);
        history_button_filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-element arrays hold the edited masks because the anonymous listeners below
                // can only capture effectively final locals. Editing these copies leaves the live
                // masks untouched if the dialog is cancelled.
                final int[] editedTypeFilterMask = {typeFilterMask};
                final int[] editedStatusFilterMask = {statusFilterMask};

                LinearLayout layout_filter_layout_root = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_filter, null);
                final CheckedTextView filter_1a = (CheckedTextView) layout_filter_layout_root.findViewById(R.id.layout_filter_checkedTextView_1a);
                final CheckedTextView filter_1b = (CheckedTextView) layout_filter_layout_root.findViewById(R.id.layout_filter_checkedTextView_1b);
                final CheckedTextView filter_2a = (CheckedTextView) layout_filter_layout_root.findViewById(R.id.layout_filter_checkedTextView_2a);
                final CheckedTextView filter_2b = (CheckedTextView) layout_filter_layout_root.findViewById(R.id.layout_filter_checkedTextView_2b);
                final CheckedTextView filter_2c = (CheckedTextView) layout_filter_layout_root.findViewById(R.id.layout_filter_checkedTextView_2c);

                // Redraws the five checkboxes from the edited masks. A mask cleared to 0 is first
                // reset to "all", so the user can never filter everything out. For example, type
                // mask 3, tap 1a gives 3^1=2, then tap 1b gives 2^2=0, which becomes 3 and checks
                // both boxes again.
                final Runnable updateUI = new Runnable() {
                    @Override
                    public void run() {
                        if (editedTypeFilterMask[0] == 0) editedTypeFilterMask[0] = 3;
                        if (editedStatusFilterMask[0] == 0) editedStatusFilterMask[0] = 15;

                        filter_1a.setChecked(HistoryActivity.this.maskHasFlag(editedTypeFilterMask[0], 1));
                        filter_1b.setChecked(HistoryActivity.this.maskHasFlag(editedTypeFilterMask[0], 2));
                        // One checkbox stands for status bits 1 and 2 together, so it counts as
                        // checked when either bit is set.
                        filter_2a.setChecked(HistoryActivity.this.maskHasFlag(editedStatusFilterMask[0], 1) || HistoryActivity.this.maskHasFlag(editedStatusFilterMask[0], 2));
                        filter_2b.setChecked(HistoryActivity.this.maskHasFlag(editedStatusFilterMask[0], 4));
                        filter_2c.setChecked(HistoryActivity.this.maskHasFlag(editedStatusFilterMask[0], 8));
                    }
                };

                filter_1a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editedTypeFilterMask[0] = editedTypeFilterMask[0] ^ 1;
                        updateUI.run();
                    }
                });

                filter_1b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editedTypeFilterMask[0] = editedTypeFilterMask[0] ^ 2;
                        updateUI.run();
                    }
                });

                filter_2a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // XOR with 3 flips bits 1 and 2 at once, to match the combined checkbox.
                        editedStatusFilterMask[0] = editedStatusFilterMask[0] ^ 3;
                        updateUI.run();
                    }
                });

                filter_2b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editedStatusFilterMask[0] = editedStatusFilterMask[0] ^ 4;
                        updateUI.run();
                    }
                });

                filter_2c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editedStatusFilterMask[0] = editedStatusFilterMask[0] ^ 8;
                        updateUI.run();
                    }
                });

                AlertDialog alertDialog = new AlertDialog.Builder(HistoryActivity.this)
                        .setCancelable(true)
                        .setCustomTitle(layout_filter_layout_root)
                        .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirm button copies the edited masks back; dismissing
                                // the dialog any other way discards them.
                                HistoryActivity.this.typeFilterMask = editedTypeFilterMask[0];
                                HistoryActivity.this.statusFilterMask = editedStatusFilterMask[0];

                                HistoryActivity.this.reload();

                                dialog.dismiss();
                            }
                        })
                        .create();

                // Sets the initial checkbox state from the current masks before the dialog
                // appears.
                updateUI.run();
                alertDialog.show();
            }
        });

        this.synchronizeHistory(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opening the history counts as having seen the notifications, so the stored badge count
        // is zeroed and the launcher badge is redrawn from it.
        QuickstartPreferences.setBadgeCount(0);
        ShortcutBadger.applyCount(this, QuickstartPreferences.getBadgeCount());

        // The flag is cleared before reloading so that one request triggers only one reload.
        if (HistoryActivity.shouldReload) {
            HistoryActivity.shouldReload = false;

            this.reload();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // A sync still in flight must not leave its progress window behind.
        if (this.waitForUpdate.isShowing()) {
            this.waitForUpdate.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);

        // A fixed-point session has a positive int_utentepuntofissoid; a missing value is treated
        // as 0, an ordinary user.
        HashMap<String,String> fixedPoint = Database.storage(this.getApplicationContext()).fixedPointByActiveSession();

        int int_utentepuntofissoid;
        if (fixedPoint.get("int_utentepuntofissoid") == null) {
            int_utentepuntofissoid = 0;
        } else {
            int_utentepuntofissoid = Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));
        }

        // Fixed-point users do not get the addresses entry.
        if (int_utentepuntofissoid > 0) {
            menu.findItem(R.id.history_action_addresses).setVisible(false);
        }

        // Up to four custom menu items, declared as history_action_custom1..4, are found by
        // resource name. Item index i is shown only when i is below the count from Network, and
        // then takes its label from addition i. For example, a count of 2 shows custom1 and
        // custom2 with the labels of additions 0 and 1 and hides custom3 and custom4.
        int additionCount = Network.service(this.getApplicationContext()).getMenuAdditionCount();
        String prefix = "history";

        for (int item = 0; item < 4; item++) {
            int resId = this.getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(item + 1), "id", this.getPackageName());

            if (resId > 0) {
                menu.findItem(resId).setVisible(additionCount > item);
            }

            if (item < additionCount) {
                menu.findItem(resId).setTitle(Network.service(this.getApplicationContext()).getMenuAddition(item, "label"));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.history_action_newrequest:
                // Clears the static state kept by the request-building screens so the new request
                // starts empty. Then every stacked activity is finished before the map is opened
                // with CLEAR_TOP and SINGLE_TOP.
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                final Intent intent = new Intent(HistoryActivity.this, MapActivity.class);

                ActivityStack.finishAll(new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.history_action_addresses:
                final Intent addressesIntent = new Intent(HistoryActivity.this, AddressesActivity.class);

                // Keeps the map screen underneath and closes everything else before opening the
                // target screen.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        addressesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(addressesIntent);
                    }
                });
                break;
            case R.id.history_action_terms:
                final Intent termsIntent = new Intent(HistoryActivity.this, TermsActivity.class);
                startActivity(termsIntent);
                break;
            case R.id.history_action_profile:
                final Intent profileIntent = new Intent(HistoryActivity.this, ProfileActivity.class);

                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(profileIntent);
                    }
                });
                break;
            case R.id.history_action_exit:
                if (!HistoryActivity.this.isFinishing()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(HistoryActivity.this)
                            .setCancelable(true).setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logs out on the server and in the local database, then
                                    // closes every screen and restarts at MainActivity.
                                    Network.service(HistoryActivity.this.getApplicationContext()).requestLogout();

                                    Database.storage(HistoryActivity.this.getApplicationContext()).performLogout();

                                    final Intent intent = new Intent(HistoryActivity.this, MainActivity.class);

                                    ActivityStack.finishAll(new Runnable() {
                                        @Override
                                        public void run() {
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        }
                                    });

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            default:
                // Any other id may be a custom entry: a resource name ending in customN opens the
                // URL of addition N-1 with ACTION_VIEW. If the name lookup, number parsing, URL
                // lookup or activity start throws, the item is passed to the superclass instead.
                try {
                    String entryName = this.getResources().getResourceEntryName(id);

                    Pattern pattern = Pattern.compile("custom(\\d+)$");
                    Matcher matcher = pattern.matcher(entryName);

                    if (matcher.find()) {
                        Intent additionIntent = new Intent(Intent.ACTION_VIEW);
                        additionIntent.setData(Uri.parse(Network.service(this.getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));

                        this.startActivity(additionIntent);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }

    /**
     * The single path that pulls history from the server. Network is called with 0 as its first
     * argument, and the handler decides what happens next: on success the list is rebuilt from the
     * local database; a false result and an exception each show their own message. Both callbacks
     * close the progress dialog if it is showing. They check isFinishing so that no dialog is
     * opened on a closing activity.
     */
    private void synchronizeHistory(boolean showProgress) {
        if (showProgress) {
            this.waitForUpdate.show();
        }

        Network.service(this.getApplicationContext()).synchronizeHistory(0, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                if (HistoryActivity.this.waitForUpdate.isShowing()) {
                    HistoryActivity.this.waitForUpdate.dismiss();
                }

                if (success) {
                    HistoryActivity.this.reload();
                } else {
                    if (!HistoryActivity.this.isFinishing()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(HistoryActivity.this)
                                .setCancelable(true).setMessage("L'account in uso non dispone dei diritti necessari per completare questa operazione.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                if (HistoryActivity.this.waitForUpdate.isShowing()) {
                    HistoryActivity.this.waitForUpdate.dismiss();
                }

                ex.printStackTrace();

                if (!HistoryActivity.this.isFinishing()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(HistoryActivity.this)
                            .setCancelable(true).setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Rebuilds the whole list from the database with the current masks; nothing is cached between
     * calls. It also stops the swipe spinner and shows the empty-state text when no rows match.
     */
    private void reload() {
        LinkedList<HashMap<String, String>> requestData = Database.storage(this.getApplicationContext()).historyWithFilters(null, this.typeFilterMask, this.statusFilterMask);

        ListView history_listView_main = (ListView) this.findViewById(R.id.history_listView_main);
        history_listView_main.setAdapter(new HistoryActivity.HistoryAdapter(this, R.layout.layout_request, R.id.layout_request_textView_title, requestData));
        history_listView_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's request id is handed to HistoryDetailActivity through a static
                // setter before that activity starts, so the setter must run first.
                int int_richiestaid = Integer.valueOf(((HistoryActivity.HistoryAdapter) parent.getAdapter()).getItem(position).get("int_richiestaid"));
                HistoryDetailActivity.setHistoryRequestId(int_richiestaid);

                Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                HistoryActivity.this.startActivity(intent);
            }
        });

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.history_swipeRefreshLayout);
        mSwipeRefreshLayout.setRefreshing(false);

        TextView history_textView_empty = (TextView) this.findViewById(R.id.history_textView_empty);
        history_textView_empty.setVisibility((requestData.size() > 0 ? View.GONE : View.VISIBLE));
    }

    /**
     * True only when every bit of value is set in mask; for example, maskHasFlag(13, 4) is true
     * and maskHasFlag(13, 2) is false.
     */
    private boolean maskHasFlag(int mask, int value) {
        return ((mask & value) == value);
    }

    public static void setShouldReload(boolean reload) {
        HistoryActivity.shouldReload = reload;
    }

    /**
     * Fills each row from one request map of string columns. The textViewResourceId constructors
     * let the superclass create the row and set its title. getView then overwrites the title and
     * the other fields.
     */
    private class HistoryAdapter extends ArrayAdapter<HashMap<String, String>> {
        public HistoryAdapter(Context context, int resource) {
            super(context, resource);
        }
        public HistoryAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }
        public HistoryAdapter(Context context, int resource, HashMap<String, String>[] objects) { super(context, resource, objects); }
        public HistoryAdapter(Context context, int resource, int textViewResourceId, HashMap<String, String>[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
        public HistoryAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
            super(context, resource, objects);
        }
        public HistoryAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, String>> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> request = this.getItem(position);
            
            // Reuses a recycled row when one is given; otherwise the superclass inflates a new
            // one.
            if (convertView == null) {
                convertView = super.getView(position, null, parent);
            }

            // Rows are only filled in when the inflated root is a RelativeLayout; any other view
            // is returned as the superclass made it.
            if (convertView instanceof RelativeLayout) {
                RelativeLayout layout_request_root = (RelativeLayout) convertView;
                int status = Database.storage(HistoryActivity.this.getApplicationContext()).historyRequestStatus(request);

                // Yellow is the default and also covers processing and accepted; archived is green
                // and cancelled is red.
                int background = R.drawable.ic_circle_yellow;
                switch (status) {
                    case Database.HISTORY_STATUS_PROCESSING:
                    case Database.HISTORY_STATUS_ACCEPTED:
                        background = R.drawable.ic_circle_yellow;
                        break;
                    case Database.HISTORY_STATUS_ARCHIVED:
                        background = R.drawable.ic_circle_green;
                        break;
                    case Database.HISTORY_STATUS_CANCELLED:
                        background = R.drawable.ic_circle_red;
                        break;
                }

                @SuppressWarnings("deprecation")
                Drawable backgroundDrawable = HistoryActivity.this.getResources().getDrawable(background);

                TextView layout_request_textView_badge = (TextView) layout_request_root.findViewById(R.id.layout_request_textView_badge);
                layout_request_textView_badge.setText(request.get("var_richiestatipo"));
                layout_request_textView_badge.setBackgroundDrawable(backgroundDrawable);

                boolean int_richiestacancellazione = "1".equals(request.get("int_richiestacancellazione"));
                if (backgroundDrawable instanceof LayerDrawable) {
                    LayerDrawable layerBackground = (LayerDrawable) backgroundDrawable;
                    // If the badge background is a LayerDrawable, its second layer gets level
                    // 2000. That happens when a cancellation was requested but the request is not
                    // yet cancelled; otherwise the level is 0.
                    layerBackground.getDrawable(1).setLevel((int_richiestacancellazione && status != Database.HISTORY_STATUS_CANCELLED ? 1 : 0) * 2000);
                }

                int int_richiestapuntofissoid = Integer.valueOf(request.get("int_richiestapuntofissoid"));
                String formattedAddressString = String.format("%s, %s, %s", request.get("var_richiestaindirizzostrada"), request.get("var_richiestaindirizzonumero"), request.get("var_richiestaindirizzocomune"));
                String nominative = request.get("var_richiestanominativo");

                TextView layout_request_textView_title = (TextView) layout_request_root.findViewById(R.id.layout_request_textView_title);
                // A request with a positive fixed-point id is titled by its nominative; any other
                // request shows street, number and municipality joined by commas.
                layout_request_textView_title.setText((int_richiestapuntofissoid <= 0 ? formattedAddressString : nominative));

                SimpleDateFormat formatDate = new SimpleDateFormat("EE, dd MMM yyyy", Locale.getDefault());
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // The stored time is in seconds and Date wants milliseconds, so a value of 90
                // becomes 90000.
                Date int_richiestadata = new Date(Long.valueOf(request.get("int_richiestadata")) * 1000);

                TextView layout_request_textView_subtitle = (TextView) layout_request_root.findViewById(R.id.layout_request_textView_subtitle);
                layout_request_textView_subtitle.setText(String.format("%s alle %s", formatDate.format(int_richiestadata), formatTime.format(int_richiestadata)));

                TextView layout_request_textView_accessory = (TextView) layout_request_root.findViewById(R.id.layout_request_textView_accessory);
                layout_request_textView_accessory.setSelected(true);
                // A blank taxi code shows as "N/A", and the code is shown only for archived
                // requests.
                layout_request_textView_accessory.setText((request.get("var_richiestasiglataxi").trim().length() == 0 ? "N/A" : request.get("var_richiestasiglataxi")));
                layout_request_textView_accessory.setVisibility((status == Database.HISTORY_STATUS_ARCHIVED ? View.VISIBLE : View.GONE));
            }

            return convertView;
        }
    }
}
