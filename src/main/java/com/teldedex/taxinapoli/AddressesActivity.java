/*
 * Shows the locally stored address history as a list, keeps it in step with the network service,
 * and lets the user delete entries or start a new request from one. Each sync passes
 * hasPendingChanges to Network.synchronizeAddressHistory; a successful sync ends in reload(),
 * which rebuilds the list from Database and clears that flag. Deleting a row removes it from the
 * adapter and the database and sets the flag, so the next resume, back press or row tap syncs
 * before moving on. Tapping a row geocodes the address on a worker thread, fills SummaryActivity's
 * static request fields and opens that screen. onCreate must run first, since it creates the
 * geocoder and the shared progress dialog.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressesActivity extends AppCompatActivity {
    /**
     * One non-cancelable progress window shared by both sync overloads and by the row lookup;
     * every completion path checks isShowing before dismissing it.
     */
    private ProgressDialog waitForUpdate;
    /**
     * Created once in onCreate and called only from the worker thread a row tap starts.
     */
    private Geocoder geocoder;
    /**
     * True from a local deletion until the next reload(); a refused or failed sync leaves it set.
     */
    private boolean hasPendingChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);

        // Paired with ActivityStack.remove in onDestroy, so the finishAll calls in the menu
        // handler can reach this screen too.
        ActivityStack.push(this);

        // Built with only a Context, so it uses the device's default locale.
        geocoder = new Geocoder(this);

        // Not cancelable, so neither back nor an outside touch can hide it while a sync or lookup
        // is still running.
        waitForUpdate = new ProgressDialog(this);
        waitForUpdate.setIndeterminate(true);
        waitForUpdate.setCancelable(false);
        waitForUpdate.setMessage("Aggiornamento in corso");

        // The action bar can be absent, depending on the theme; its home button arrives as
        // android.R.id.home and goes through onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //  recupero il controllo SwipeToRefresh a cui collego l'evento OnRefresh
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.addresses_swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe triggers a sync without the blocking dialog, since the swipe spinner
                    // is already visible. reload(), or a refused or failed sync, switches that
                    // spinner off.
                    synchronizeHistory(false);
                }
            }
        );

        // On first creation the flag still holds its default false, so this sync sends no
        // deletions. onResume then runs right away and calls reload(), so the stored list appears
        // while this sync is still running, and a successful sync reloads it again.
        synchronizeHistory(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With deletions pending, a sync runs first, and the blocking window is shown only when
        // the activity window has focus. Otherwise the list is just rebuilt from the database.
        if (hasPendingChanges) { synchronizeHistory(hasWindowFocus()); } else { reload(); }
    }

    @Override
    public void onBackPressed() {
        // The screen stays open until the sync ends. The callback closes it after a success, or
        // once the user acknowledges the refusal or error dialog, so leaving never waits on a
        // working connection.
        if (hasPendingChanges) {
            synchronizeHistory(true, new Runnable() {
                // The qualified super call reaches the base class's back handling, not this
                // override, so the pending-changes check is not entered again.
                @Override public void run() { AddressesActivity.super.onBackPressed(); finish(); }
            });
        } else {
            // Nothing to send, so the screen closes at once.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // A sync or lookup still in flight must not leave its progress window behind.
        if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addresses, menu);

        //  attivazione elementi opzionali

        int menuAdditions = Network.service(getApplicationContext()).getMenuAdditionCount();
        String prefix = "addresses";
        // Slots one to four map to ids addresses_action_custom1 through addresses_action_custom4,
        // looked up by name. With two additions, slots 1 and 2 are shown with their labels, while
        // 3 and 4 are hidden. getIdentifier returns 0 when no such id exists, so the visibility
        // step is then skipped.
        for (int idx = 0; idx < 4; idx++) {
            int identifier = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(idx + 1), "id", getPackageName());
            if (identifier > 0) { menu.findItem(identifier).setVisible(menuAdditions > idx); }
            // The label for slot idx + 1 comes from addition idx, the same zero-based index the
            // default case below uses for the URL.
            if (idx < menuAdditions) { menu.findItem(identifier).setTitle(Network.service(getApplicationContext()).getMenuAddition(idx, "label")); }
        }
        //  --

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; only a failure in the default case hands the
        // item to the base class.
        boolean result = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: { onBackPressed(); break; }
            // The static request state held by the summary, fixed summary, options and pricing
            // screens is cleared, so nothing from an earlier request carries into the new one.
            case R.id.addresses_action_newrequest: {
                //  azzero i campi della richiesta
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();
                //  --

                //  lancio la finestra di richiesta
                final Intent intent = new Intent(this, MapActivity.class);
                // MapActivity starts inside the callback, after the stack has been closed;
                // CLEAR_TOP with SINGLE_TOP brings back an existing instance instead of stacking a
                // new one.
                ActivityStack.finishAll(new Runnable() { @Override public void run() { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); } });
                //  --

                break;
            }
            case R.id.addresses_action_history: {
                final Intent intent = new Intent(this, HistoryActivity.class);
                // History and profile keep MapActivity alive and close every other tracked screen,
                // this one included, before starting.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() { @Override public void run() { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); } });
                break;
            }
            case R.id.addresses_action_terms: {
                // Terms opens on top without closing anything, so back returns here.
                final Intent intent = new Intent(this, TermsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.addresses_action_profile: {
                final Intent intent = new Intent(this, ProfileActivity.class);
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() { @Override public void run() { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); } });
                break;
            }
            case R.id.addresses_action_exit: {
                // Showing a dialog on an activity that is already finishing would fail, so the
                // prompt is skipped then.
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logout is sent to the service first and then applied to
                                    // local storage, before every tracked screen closes and
                                    // MainActivity starts fresh.
                                    Network.service(getApplicationContext()).requestLogout();
                                    Database.storage(getApplicationContext()).performLogout();

                                    final Intent intent = new Intent(AddressesActivity.this, MainActivity.class);
                                    ActivityStack.finishAll(new Runnable() { @Override public void run() { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); } });

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }
            default: {
                try {
                    // Any item not matched above lands here; getResourceEntryName throws for an id
                    // with no resource entry, which sends it to the catch.
                    String entryName = getResources().getResourceEntryName(id);

                    // Only an entry name that ends in "custom" plus digits counts.
                    // "addresses_action_custom3" yields "3", so index 2's URL is opened. Any other
                    // name does nothing and still returns true.
                    Pattern pattern = Pattern.compile("custom(\\d+)$");
                    Matcher matcher = pattern.matcher(entryName);
                    if (matcher.find()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The matched number is one-based, so 1 is subtracted to get the addition
                        // index used in onCreateOptionsMenu.
                        intent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
                        startActivity(intent);
                    }

                } catch (Exception ex) {
                    // Any failure here, such as a missing entry name or no app able to open the
                    // URI, leaves the item to the base class.
                    ex.printStackTrace();

                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
        }

        return result;
    }

    /**
     * Used by onCreate, onResume and the swipe gesture. Both outcomes dismiss the window and stop
     * the swipe spinner; only success reaches reload(), which clears the pending flag.
     */
    private void synchronizeHistory(boolean showProgress) {
        if (showProgress) { waitForUpdate.show(); }

        // The flag's value at call time is what gets sent, so a deletion made while a sync runs
        // waits for the next one.
        Network.service(getApplicationContext()).synchronizeAddressHistory(hasPendingChanges, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }
                ((SwipeRefreshLayout) findViewById(R.id.addresses_swipeRefreshLayout)).setRefreshing(false);
                // false means the service answered but refused the sync; the list and the pending
                // flag stay as they were.
                if (success) {
                    reload();
                } else {
                    // The same finishing check used for the logout prompt: no dialog once the
                    // activity is closing.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(AddressesActivity.this)
                                .setCancelable(true)
                                .setMessage("L'account in uso non dispone dei diritti necessari per completare questa operazione.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                // A communication error reaches the same cleanup as a refusal, but shows the
                // connection message instead.
                if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }
                ((SwipeRefreshLayout) findViewById(R.id.addresses_swipeRefreshLayout)).setRefreshing(false);
                ex.printStackTrace();

                if (!isFinishing()) {
                    new AlertDialog.Builder(AddressesActivity.this)
                            .setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * The variant used when an action has to follow the sync, namely back press and opening a row.
     * The callback runs right after reload() on success. After a refusal or an error it runs only
     * from the OK button, which is why those dialogs are not cancelable. This overload never
     * touches the swipe spinner.
     */
    private void synchronizeHistory(boolean showProgress, final Runnable callback) {
        if (showProgress) { waitForUpdate.show(); }

        Network.service(getApplicationContext()).synchronizeAddressHistory(hasPendingChanges, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }
                if (success) {
                    reload();
                    // Run after reload(), so the list and the cleared flag are already current
                    // when the follow-up action starts.
                    if (callback != null) { callback.run(); }
                } else if (!isFinishing()) {
                    // A refused sync keeps the pending deletions and tells the user; the callback
                    // runs once the dialog is acknowledged, as after a failure.
                    new AlertDialog.Builder(AddressesActivity.this)
                            .setCancelable(false)
                            .setMessage("L'account in uso non dispone dei diritti necessari per completare questa operazione.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (callback != null) { callback.run(); }
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Error handling follows the refused case: dismiss, then wait for OK before
                // running the callback.
                if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }
                ex.printStackTrace();

                if (!isFinishing()) {
                    new AlertDialog.Builder(AddressesActivity.this)
                            .setCancelable(false)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (callback != null) { callback.run(); }
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Called after every successful sync and from onResume. It builds a new adapter and resets
     * both list listeners each time, then updates the swipe spinner and the empty label.
     */
    private void reload() {
        // Clearing the flag here is what marks local deletions as handled. It happens after every
        // successful sync, and also on a plain reload from onResume. A refused or failed sync
        // never reaches this method, so the flag stays set and the next resume or back press
        // tries again.
        hasPendingChanges = false;
        // Each row is a map from column names to string values; the keys read below and in
        // AddressAdapter come from it.
        final LinkedList<HashMap<String, String>> addressData = Database.storage(getApplicationContext()).addressHistory(null);
        final ListView addresses_listView_main = (ListView) findViewById(R.id.addresses_listView_main);
        // ArrayAdapter fills layout_address_textView1_title by default; getView then overwrites
        // that text.
        addresses_listView_main.setAdapter(new AddressAdapter(this, R.layout.layout_address, R.id.layout_address_textView1_title, addressData));
        // A long press reveals the row's dark overlay, which holds the delete button. Returning
        // true consumes the press, so it does not also count as a tap.
        addresses_listView_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                view.findViewById(R.id.layout_address_layout_dark).setVisibility(View.VISIBLE);
                return true;
            }
        });
        addresses_listView_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MapActivity's pre-rendered image is used if there is one; otherwise the splash
                // image is decoded and blurred with radius 25 by SSU.fastblur.
                Bitmap bitmap = MapActivity.getPreRenderedBackground();
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_splashscreen);
                    bitmap = SSU.fastblur(AddressesActivity.this, bitmap, 25f);
                }

                HashMap<String, String> currentAddress = ((AddressAdapter) parent.getAdapter()).getItem(position);

                // Coordinates are stored as strings in the row map and parsed here.
                double dbl_indirizzolatitudine = Double.valueOf(currentAddress.get("dbl_indirizzolatitudine"));
                double dbl_indirizzolongitudine = Double.valueOf(currentAddress.get("dbl_indirizzolongitudine"));

                String var_indirizzostrada = currentAddress.get("var_indirizzostrada");
                String var_indirizzonumero = currentAddress.get("var_indirizzonumero");
                String var_indirizzocomune = currentAddress.get("var_indirizzocomune");
                String var_indirizzonote = currentAddress.get("var_indirizzonote");

                // A coordinate of exactly 0 counts as missing. If either value is 0, the stored
                // street, number and town are geocoded by name instead of by position. The lookup
                // runs on a worker thread, so the screen stays responsive, and its outcome is
                // handled back on the main thread. The progress dialog holds further taps meanwhile.
                final Bitmap background = bitmap;
                // Shown before the thread starts, so it also blocks further taps until the result
                // is handled.
                waitForUpdate.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The outcome and any exception are collected here, then handed over as
                        // final copies, because the UI-thread runnable can only read final locals.
                        List<Address> found = null;
                        Exception failure = null;
                        try {
                            // By name, the query takes the form "street number, town", for example
                            // "Via Roma 12, Napoli".
                            found = (dbl_indirizzolatitudine != 0 && dbl_indirizzolongitudine != 0)
                                    ? geocoder.getFromLocation(dbl_indirizzolatitudine, dbl_indirizzolongitudine, 1)
                                    : geocoder.getFromLocationName(String.format("%s %s, %s", var_indirizzostrada, var_indirizzonumero, var_indirizzocomune), 1);
                        } catch (Exception ex) {
                            failure = ex;
                        }
                        final List<Address> foundList = found;
                        final Exception lookupFailure = failure;
                        // Views, dialogs and screen changes belong on the main thread, so the
                        // outcome is handled there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (waitForUpdate.isShowing()) { waitForUpdate.dismiss(); }
                                try {
                                    // The first match, by position or by name, becomes the full Address for
                                    // the summary. A null result is treated like an empty one.
                                    if (lookupFailure != null) { throw lookupFailure; }
                                    List<Address> addresses = foundList;
                                    if (addresses == null) { addresses = new LinkedList<>(); }
                                    if (addresses.size() > 0) {
                                        Address geocodedAddress = addresses.get(0);

                                        // The position is taken from the match, not from the
                                        // stored coordinates.
                                        LatLng geocodedPosition = new LatLng(geocodedAddress.getLatitude(), geocodedAddress.getLongitude());

                                        // MapActivity receives the same address and position that
                                        // the summary is given below.
                                        MapActivity.setLastSelectedAddress(geocodedAddress, geocodedPosition);

                                        //  azzero i campi della richiesta
                                        SummaryActivity.resetSummary();
                                        SummaryFixedActivity.resetFixedSummary();
                                        //  --

                                        //  fornisco al campo summary i dati basilari della richiesta
                                        SummaryActivity.setSelectedAddress(geocodedAddress);
                                        SummaryActivity.setSelectedCameraTarget(geocodedPosition);
                                        // Only the number's leading digits: "12A" gives 12, and no digits give 0,
                                        // which keeps the geocoded number.
                                        SummaryActivity.forceSubthoroughfare(Integer.valueOf("0" + var_indirizzonumero.replaceAll("\\D.*", "")));
                                        // The stored notes go to the summary unchanged.
                                        SummaryActivity.forceAnnotations(var_indirizzonote);
                                        SummaryActivity.setBackgroundBitmap(background);
                                        //  --

                                        final Intent intent = new Intent(AddressesActivity.this, SummaryActivity.class);
                                        // Once the other screens close, deletions still pending
                                        // are synced first. The summary then opens from the
                                        // callback, whether that sync succeeded or the user
                                        // acknowledged a refusal or error.
                                        ActivityStack.finishAllExcept(MapActivity.class, new Runnable() { @Override public void run() {
                                            if (hasPendingChanges) {
                                                synchronizeHistory(true, new Runnable() { @Override public void run() { startActivity(intent); } });
                                            } else {
                                                startActivity(intent);
                                            }
                                        } });
                                    } else {
                                        // No match was found by position or by name, so the entry
                                        // cannot become a request.
                                        if (!isFinishing()) {
                                            //  dico all'utente che l'indirizzo non è più utilizzabile
                                            new AlertDialog.Builder(AddressesActivity.this)
                                                    .setCancelable(true)
                                                    .setMessage("Questo indirizzo non è più utilizzabile.")
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                            //  --
                                        }
                                    }
                                } catch (Exception e) {
                                    // Geocoder failures and any other exception thrown while
                                    // preparing the summary end here, with the connection message.
                                    e.printStackTrace();

                                    if (!isFinishing()) {
                                        //  dico all'utente che l'operazione non può essere completata e di controllare la connessione di rete
                                        new AlertDialog.Builder(AddressesActivity.this)
                                                .setCancelable(true)
                                                .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                        //  --
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        //  SWIPE REFRESH OFF
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.addresses_swipeRefreshLayout);
        // This stops the spinner of a swipe refresh even when the refresh ends through onResume's
        // reload rather than through a sync callback.
        mSwipeRefreshLayout.setRefreshing(false);
        //  --

        //  aggiorno il campo vuoto in base all'esito del caricamento
        TextView addresses_textView_empty = (TextView) findViewById(R.id.addresses_textView_empty);
        // An empty history shows the empty-state text instead of the list.
        addresses_textView_empty.setVisibility(addressData.size() > 0 ? View.GONE : View.VISIBLE);
        //  --
    }

    /**
     * An ArrayAdapter over the row maps, with one constructor for each ArrayAdapter form; reload()
     * uses the one taking a text view id and a List. Each row has two title/subtitle pairs, given
     * identical text, plus a dark overlay holding the delete button.
     */
    private class AddressAdapter extends ArrayAdapter<HashMap<String, String>> {

        public AddressAdapter(Context context, int resource) {
            super(context, resource);
        }

        public AddressAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public AddressAdapter(Context context, int resource, HashMap<String, String>[] objects) {
            super(context, resource, objects);
        }

        public AddressAdapter(Context context, int resource, int textViewResourceId, HashMap<String, String>[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public AddressAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
            super(context, resource, objects);
        }

        public AddressAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, String>> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, String> object = getItem(position);

            // Only a fresh row goes through ArrayAdapter's inflation; a recycled row is reused and
            // fully refilled below.
            if (convertView == null) { convertView = super.getView(position, null, parent); }
            // Only a RelativeLayout root is filled in; any other view is returned exactly as
            // ArrayAdapter produced it.
            if (convertView instanceof RelativeLayout) {
                RelativeLayout layout_address_root = (RelativeLayout) convertView;

                TextView layout_address_textView1_title = (TextView) layout_address_root.findViewById(R.id.layout_address_textView1_title);
                TextView layout_address_textView2_title = (TextView) layout_address_root.findViewById(R.id.layout_address_textView2_title);

                // Titles read "street, number, town", for example "Via Roma, 12, Napoli".
                layout_address_textView1_title.setText(String.format("%s, %s, %s", object.get("var_indirizzostrada"), object.get("var_indirizzonumero"), object.get("var_indirizzocomune")));
                layout_address_textView2_title.setText(String.format("%s, %s, %s", object.get("var_indirizzostrada"), object.get("var_indirizzonumero"), object.get("var_indirizzocomune")));

                // The formatters use the default locale, so day and month names follow the device
                // language.
                SimpleDateFormat formatDate = new SimpleDateFormat("EE, dd MMM yyyy", Locale.getDefault());
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // The stored value counts seconds; times 1000 gives the milliseconds Date expects.
                Date int_indirizzodata = new Date(Long.valueOf(object.get("int_indirizzodata")) * 1000L);

                TextView layout_address_textView1_subtitle = (TextView) layout_address_root.findViewById(R.id.layout_address_textView1_subtitle);
                TextView layout_address_textView2_subtitle = (TextView) layout_address_root.findViewById(R.id.layout_address_textView2_subtitle);

                layout_address_textView1_subtitle.setText(String.format("Aggiunto %s alle %s", formatDate.format(int_indirizzodata), formatTime.format(int_indirizzodata)));
                layout_address_textView2_subtitle.setText(String.format("Aggiunto %s alle %s", formatDate.format(int_indirizzodata), formatTime.format(int_indirizzodata)));

                final RelativeLayout layout_address_layout_dark = (RelativeLayout) layout_address_root.findViewById(R.id.layout_address_layout_dark);
                // A recycled row may still show the overlay a long press opened on another address.
                layout_address_layout_dark.setVisibility(View.GONE);
                // Tapping the overlay away from its button hides it and cancels the deletion.
                layout_address_layout_dark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                    }
                });

                // The delete button sits inside the overlay, so it can only be reached after a
                // long press.
                Button layout_address_button_accessory = (Button) layout_address_layout_dark.findViewById(R.id.layout_address_button_accessory);
                layout_address_button_accessory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_address_layout_dark.setVisibility(View.GONE);

                        // The row leaves the adapter first, so the list and the empty label update
                        // at once, before the database delete.
                        remove(object);
                        notifyDataSetChanged();

                        TextView addresses_textView_empty = (TextView) findViewById(R.id.addresses_textView_empty);
                        // The label is reset from the adapter count, since reload() does not run
                        // after a deletion.
                        addresses_textView_empty.setVisibility(getCount() <= 0 ? View.VISIBLE : View.GONE);
                        // The row's int_indirizzoid, parsed as an integer, selects the stored
                        // address to delete.
                        Database.storage(getApplicationContext()).deleteAddress(null, Integer.valueOf(object.get("int_indirizzoid")));

                        // Marks the deletion for the server: the next sync from onResume, back or
                        // a row tap passes true, and reload() clears the flag only after a
                        // successful one.
                        hasPendingChanges = true;
                    }
                });
            }
            // Recycled rows come back here, with the overlay hidden and fresh listeners bound to
            // this position's map.
            return convertView;
        }
    }
}
