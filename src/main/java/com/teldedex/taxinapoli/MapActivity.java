/*
 * Shows a map on which the user picks a pickup point by panning so that a marker sits at the
 * camera centre. That point is turned into an address by a geocoder lookup on a worker thread, and
 * on request the address's coverage is checked over the network before a blurred map snapshot, the
 * address and the camera target are handed to SummaryActivity. Touch dispatch, camera changes and
 * the request button all lead into cameraPositionCallback, which shares lastCameraTarget,
 * lastGeocodedAddress and pendingGeocodings with the lookup results posted back to the main
 * thread. A user with an active fixed point, read from the database on create and resume, is sent
 * to SummaryFixedActivity instead. Static fields keep the selected address, camera target and
 * blurred background beyond a single instance, for use by other screens.
 */
package com.teldedex.taxinapoli;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kobakei.ratethisapp.RateThisApp;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most work waits until the map fragment delivers its GoogleMap; until then mMap stays null, and
 * the touch, resume and location paths test for that before acting.
 */
public class MapActivity extends AppCompatActivity {

    /**
     * Blurred bitmap built just before AddressesActivity or SummaryActivity is started and read
     * back through getPreRenderedBackground. Being static, it outlives the instance that made it.
     */
    private static Bitmap preRenderedBackground;
    /**
     * Address confirmed by the request button or set from outside through setLastSelectedAddress;
     * onResume moves the camera and marker back to it.
     */
    private static Address lastSelectedAddress;
    /**
     * Last camera centre that cameraPositionCallback recorded or looked up. It is the reference
     * for the 10 m skip test and for discarding lookup results that arrive after the camera has
     * moved on.
     */
    private static LatLng lastCameraTarget;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * The one marker, kept at the camera centre, whose info window shows lastGeocodedAddress. It
     * is created in setUpMap, so it is null before the map is ready.
     */
    private Marker userLocationMarker;
    private Geocoder geocoder;
    /**
     * Most recent lookup result from either the search box or the camera position. A lookup that
     * finds nothing leaves it unchanged.
     */
    private Address lastGeocodedAddress;
    /**
     * Created in onCreate only when no fixed point is active. They are not cancelable, so each
     * stays up until the code dismisses or hides it.
     */
    private ProgressDialog waitForUserLocation, waitForGeocoding, waitForCoverage;
    /**
     * True while a coverage request is outstanding; further taps on the request button are ignored
     * until onComplete or onError clears it.
     */
    private boolean isCheckingCoverage;
    /**
     * Null until the first location is known; the first fix delivered by the location listener is
     * the one that moves the camera.
     */
    private Location lastUserLocation;
    /**
     * Counts one-second retries of getMyLocation in updateMyLocation, reset to 0 on success and
     * when it gives up after 10.
     */
    private int locationRetryCount;
    /**
     * hasAskedPermissions limits the location permission request to once per instance.
     * isTouchingMap marks a press that began inside the map view, and isPanningMap marks a move
     * that followed it.
     */
    boolean hasAskedPermissions, isTouchingMap, isPanningMap;
    // Camera lookups started and not yet handled back on the main thread.
    private int pendingGeocodings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // Paired with ActivityStack.remove in onDestroy, so the finishAll and finishAllExcept
        // calls below can reach this instance.
        ActivityStack.push(this);

        // A missing id key counts as 0, so only a stored positive id leads to the redirect; the
        // same test is repeated in onResume and onCreateOptionsMenu.
        HashMap<String, String> activeFixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        int idActiveFixedPoint = activeFixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(activeFixedPoint.get("int_utentepuntofissoid"));

        // On the redirect branch neither the dialogs nor the map are set up, so mMap stays null
        // and the map handlers do nothing.
        if (idActiveFixedPoint > 0) {
            final Intent summaryFixedIntent = new Intent(this, SummaryFixedActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing SummaryFixedActivity in the task to the
            // front rather than stacking a new one.
            summaryFixedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(summaryFixedIntent);
        } else {
            waitForUserLocation = new ProgressDialog(this);
            waitForUserLocation.setIndeterminate(true); waitForUserLocation.setCancelable(false);
            waitForUserLocation.setMessage("In attesa della posizione");

            waitForGeocoding = new ProgressDialog(this);
            waitForGeocoding.setIndeterminate(true); waitForGeocoding.setCancelable(false);
            waitForGeocoding.setMessage("Ricerca in corso");

            waitForCoverage = new ProgressDialog(this);
            waitForCoverage.setIndeterminate(true); waitForCoverage.setCancelable(false);
            waitForCoverage.setMessage("Verifica indirizzo");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The logo replaces the up arrow; a tap on it reaches android.R.id.home in
                // onOptionsItemSelected, which treats it as a back press.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            setUpMapIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Thresholds of 1 and 5 are passed to the library's config; each start is recorded and the
        // rating dialog appears only once the library finds its thresholds met.
        RateThisApp.init(new RateThisApp.Config(1, 5));
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        HashMap<String, String> activeFixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        int idActiveFixedPoint = activeFixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(activeFixedPoint.get("int_utentepuntofissoid"));

        if (idActiveFixedPoint > 0) {
            final Intent summaryFixedIntent = new Intent(this, SummaryFixedActivity.class);
            summaryFixedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(summaryFixedIntent);
        } else {
            setUpMapIfNeeded();

            // Restores a selection made elsewhere. The camera goes to lastCameraTarget at zoom 17
            // and the address is copied into lastGeocodedAddress, so when the camera change
            // reaches cameraPositionCallback the distance to lastCameraTarget is 0 m, under 10,
            // and no new lookup replaces the selected address.
            if (mMap != null && lastSelectedAddress != null) {
                lastGeocodedAddress = lastSelectedAddress;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastCameraTarget, 17));
                userLocationMarker.setPosition(lastCameraTarget);
                userLocationMarker.showInfoWindow();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        if (mMap != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The press counts as a map touch when its point lies in the map view's
                    // visible rectangle; if that rectangle is not visible, isTouchingMap keeps its
                    // previous value, which is false after any ACTION_UP.
                    if (mMapFragment.getView() != null) {
                        final Rect hitRect = new Rect();
                        if (mMapFragment.getView().getGlobalVisibleRect(hitRect)) {
                            isTouchingMap = hitRect.contains((int)ev.getX(), (int)ev.getY());
                        }
                    }

                    isPanningMap = false;
                break;

                case MotionEvent.ACTION_MOVE:
                    // Each move of a map touch takes the panning branch of cameraPositionCallback,
                    // which hides the info window and keeps the marker on the camera target
                    // without any lookup.
                    if (isTouchingMap) {
                        isPanningMap = true;
                        cameraPositionCallback();
                    }
                break;

                case MotionEvent.ACTION_UP:
                    // A press without movement also counts, so lifting a finger from the map
                    // always reruns the callback. Because isPanningMap is cleared first, it takes
                    // the non-panning branch and may start a lookup; for example, down on the map,
                    // no move, then up gives wasPanningMap true.
                    boolean wasPanningMap = isTouchingMap || isPanningMap;
                    isTouchingMap = false;
                    isPanningMap = false;

                    if (wasPanningMap) {
                        cameraPositionCallback();
                    }
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);

        HashMap<String, String> activeFixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        int idActiveFixedPoint = activeFixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(activeFixedPoint.get("int_utentepuntofissoid"));

        if (idActiveFixedPoint > 0) {
            // With an active fixed point the saved-addresses entry is hidden.
            menu.findItem(R.id.map_action_addresses).setVisible(false);
        }

        String cellLabel;
        int customNumber, menuResId;
        // Number of extra menu entries supplied by Network; it drives the four custom slots below.
        int counter = Network.service(getApplicationContext()).getMenuAdditionCount();
        String menuPrefix = "map";

        // Slots map_action_custom1 to custom4 are found by resource name, and each is visible only
        // when its index is below counter. With counter 2, custom1 and custom2 are shown with
        // labels from getMenuAddition(0) and getMenuAddition(1), and custom3 and custom4 are
        // hidden; a counter above 4 still shows only four.
        for (int i = 0; i < 4; i++) {
            customNumber = i + 1;
            menuResId = getResources().getIdentifier(menuPrefix + "_action_custom" + String.valueOf(customNumber), "id", getPackageName());

            // getIdentifier returns 0 when no resource of that name exists, which skips the
            // visibility call for that slot.
            if (menuResId > 0) {
                menu.findItem(menuResId).setVisible(counter > i);
            }
            if (i < counter) {
                cellLabel = Network.service(getApplicationContext()).getMenuAddition(i, "label");
                menu.findItem(menuResId).setTitle(cellLabel);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; only a failure in the custom-entry branch hands the item
        // to the superclass.
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home icon leads to the logout confirmation of onBackPressed rather than to a
                // parent screen.
                onBackPressed();
            break;

            case R.id.map_action_newrequest:
                // Starting a new request clears the static state kept by the summary, fixed
                // summary, options and pricing screens, finishes every other tracked activity,
                // empties the search box and re-centres the camera on the user's location.
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();

                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                ((EditText)findViewById(R.id.map_editText_search)).setText("");
                updateMyLocation(true);
            break;

            case R.id.map_action_addresses:
                final Intent intent = new Intent(this, AddressesActivity.class);

                // Other tracked activities are finished first, and the runnable then prepares the
                // background. The snapshot arrives asynchronously, so startActivity is called
                // inside its callback, after preRenderedBackground is set for AddressesActivity to
                // read.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        if (mMap != null) {
                            mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap snapshot) {
                                    preRenderedBackground = SSU.fastblur(MapActivity.this, snapshot, 25f);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // Without a map, the splash image is blurred in place of a snapshot.
                            preRenderedBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_splashscreen);
                            preRenderedBackground = SSU.fastblur(MapActivity.this, preRenderedBackground, 25f);
                            startActivity(intent);
                        }
                    }
                });
            break;

            case R.id.map_action_history:
                startActivity(new Intent(this, HistoryActivity.class));
            break;

            case R.id.map_action_terms:
                startActivity(new Intent(this, TermsActivity.class));
            break;

            case R.id.map_action_profile:
                startActivity(new Intent(this, ProfileActivity.class));
            break;

            case R.id.map_action_exit:
                if (! isFinishing()) {
                    new AlertDialog.Builder(this).setCancelable(true)
                            .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The logout is requested from the server and applied to local
                                    // storage; MainActivity is started only from the finishAll
                                    // runnable, after the other tracked activities are closed.
                                    Network.service(getApplicationContext()).requestLogout();
                                    Database.storage(getApplicationContext()).performLogout();

                                    final Intent mainIntent = new Intent(MapActivity.this, MainActivity.class);
                                    ActivityStack.finishAll(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(mainIntent);
                                        }
                                    });

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            break;

            default:
                // Custom entries are recognised by resource name: for map_action_custom3, the
                // pattern yields 3 and the URL of addition index 2 is opened with ACTION_VIEW.
                // Items whose names do not match fall through with result true and no action.
                try {
                    String itemName = getResources().getResourceEntryName(id);
                    Pattern pattern = Pattern.compile("custom(\\d+)$");
                    Matcher matcher = pattern.matcher(itemName);

                    if (matcher.find()) {
                        String urlString = Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url");

                        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
                        externalIntent.setData(Uri.parse(urlString));
                        startActivity(externalIntent);
                    }
                } catch (Exception ex) {
                    // Any failure here, such as an item with no resource name or no app able to
                    // open the URL, is printed and the item is handed to the superclass.
                    ex.printStackTrace();
                    result = super.onOptionsItemSelected(item);
                }
            break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (! isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(true)
                    .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Network.service(getApplicationContext()).requestLogout();
                            Database.storage(getApplicationContext()).performLogout();

                            final Intent mainIntent = new Intent(MapActivity.this, MainActivity.class);
                            ActivityStack.finishAll(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println("ActivityStack -> finishAll done.");

                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(mainIntent);
                                }
                            });

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // A wait still under way must not leave its progress window behind. A fixed-point user's
        // map has none.
        for (ProgressDialog wait : new ProgressDialog[] { waitForUserLocation, waitForGeocoding, waitForCoverage }) {
            if (wait != null && wait.isShowing()) { wait.dismiss(); }
        }
        super.onDestroy();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_gmaps_mainMap);
            // onCreate and onResume can both get here before the first callback arrives, so more
            // than one request may be outstanding.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (mMap != null) return; // an earlier callback already set the map up
                    mMap = googleMap;

                    if (mMap != null) {
                        setUpMap();
                    }
                }
            });
        }
    }

    private void setUpMap() {
        // Addresses returned by this geocoder, for both the search box and the camera position,
        // use the Italian locale.
        geocoder = new Geocoder(this, Locale.ITALY);

        // A tap on the map reopens the info window hidden during panning, once some address has
        // been resolved.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng location) {
                if (userLocationMarker != null && lastGeocodedAddress != null) {
                    userLocationMarker.showInfoWindow();
                }
            }
        });

        // Returning null from getInfoWindow keeps the default frame with the view from
        // getInfoContents. One TextView is reused; an address whose highest line index is 1 gives
        // two lines joined by a newline, the trailing newline trimmed, and setLines(2). Nothing is
        // supplied before an address is known.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            TextView contents = new TextView(MapActivity.this);

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View result = null;

                if (lastGeocodedAddress != null) {
                    String addressLine = "";
                    for (int i = 0, limit = lastGeocodedAddress.getMaxAddressLineIndex(); i <= limit; i ++) { addressLine += lastGeocodedAddress.getAddressLine(i) + "\n"; }

                    contents.setText(addressLine.trim());
                    contents.setLines(lastGeocodedAddress.getMaxAddressLineIndex() + 1);
                    contents.setMaxEms(15);
                    contents.setGravity(Gravity.CENTER);

                    result = contents;
                }

                return result;
            }
        });

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                boolean updateCamera = lastUserLocation == null;
                lastUserLocation = location;

                myLocationCallback(updateCamera);
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                userLocationMarker.setPosition(cameraPosition.target);
                cameraPositionCallback();
            }
        });

        // The camera starts at ConfigBase.START, zoom 17, until a location or address moves it.
        // The 0.5, 1.0 anchor puts the bottom centre of the icon on the target.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ConfigBase.START, 17));
        userLocationMarker = mMap.addMarker(
            new MarkerOptions().position(ConfigBase.START)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_user))
            .anchor(0.5f, 1.0f));

        // The anonymous listener's initializer also wires the search field's Done key to the same
        // onClick, so both lead to one lookup path.
        final Button map_button_search = (Button) findViewById(R.id.map_button_search);
        map_button_search.setOnClickListener(new View.OnClickListener() {
            EditText map_editText_search = (EditText) findViewById(R.id.map_editText_search);

            {
                map_editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean result = false;

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onClick(map_button_search);
                            result = true;
                        }

                        return result;
                    }
                });
            }

            public void onClick(View v) {
                // Blank or whitespace-only input does nothing; offline, only an error dialog is
                // shown.
                if (map_editText_search.getText().toString().trim().length() > 0) {
                    if (Network.service(getApplicationContext()).isOnline() == false) {
                        if (! isFinishing()) {
                             new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                    .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // The dialog is shown before the geocoder lookup, which runs on a worker
                        // thread so that the dialog is drawn and the screen stays responsive. The
                        // outcome is handled back on the main thread, where the dialog is hidden,
                        // and the keyboard closed, in finally whatever the outcome.
                        waitForGeocoding.show();

                        final String query = map_editText_search.getText().toString().trim();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Address> found = null;
                                Exception failure = null;
                                // The name lookup asks for at most one result. Any exception is
                                // carried to the main thread and rethrown there so it reaches the
                                // same error dialog as other failures.
                                try { found = geocoder.getFromLocationName(query, 1); } catch (Exception ex) { failure = ex; }
                                final List<Address> foundList = found;
                                final Exception lookupFailure = failure;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (lookupFailure != null) { throw lookupFailure; }
                                            List<Address> addressList = foundList;
                                            // A null list is treated as empty and leads to the
                                            // not-found dialog.
                                            if (addressList == null) { addressList = new LinkedList<Address>(); }

                                            if (addressList.size() > 0) {
                                                // The address is stored before the camera moves. The
                                                // resulting camera change reaches
                                                // cameraPositionCallback, which may start a reverse
                                                // lookup of the new centre whose result then
                                                // replaces this address.
                                                lastGeocodedAddress = addressList.get(0);
                                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastGeocodedAddress.getLatitude(), lastGeocodedAddress.getLongitude()), 17));
                                            } else if (! isFinishing()) {
                                                new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                                        .setMessage("Indirizzo non trovato. Puoi riprovare includendo più dettagli come denominazione, comune, provincia, civico, etc.")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                            if (! isFinishing()) {
                                                new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                                        .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } finally {
                                            waitForGeocoding.hide();

                                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(map_editText_search.getWindowToken(), 0);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });

        final Toolbar map_toolbar_search = (Toolbar) findViewById(R.id.map_toolbar_search);
        // The search bar and the request button are made visible only once the map is ready.
        map_toolbar_search.setVisibility(View.VISIBLE);

        final Button map_button_request = (Button) findViewById(R.id.map_button_request);
        map_button_request.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (! isCheckingCoverage) {
                    // Any reverse lookup still running clears the selection: with
                    // pendingGeocodings at 1, the tap sends no address and instead starts another
                    // lookup.
                    lastSelectedAddress = pendingGeocodings > 0 ? null : lastGeocodedAddress;

                    // With no address resolved yet, or its lookup still running, the tap only
                    // triggers a geocode of the current target. The user must tap again to start
                    // the coverage check.
                    if (lastSelectedAddress == null) {
                        cameraPositionCallback();
                    } else {
                        // The keyboard is closed before the coverage wait dialog appears.
                        if (getCurrentFocus() != null) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }

                        waitForCoverage.show();
                        isCheckingCoverage = true;

                        // Both onComplete and onError dismiss the wait dialog and clear
                        // isCheckingCoverage, so the button works again whatever the outcome.
                        // State 0 shows an out-of-area message, 1 asks whether to go ahead with
                        // the starting point in resultMessage, and 2 goes straight on; any other
                        // state only ends the wait.
                        Network.service(getApplicationContext()).checkAddressCoverage(lastSelectedAddress, new Network.AddressCoverageVerificationHandler() {
                            @Override
                            public void onComplete(boolean success, int state, String resultMessage) {
                                if (waitForCoverage.isShowing()) { waitForCoverage.dismiss(); }
                                isCheckingCoverage = false;

                                if (success) {
                                    switch (state) {
                                        case 0:
                                            if (! isFinishing()) {
                                                new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                                        .setMessage("Zona non coperta")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        break;

                                        case 1:
                                            if (! isFinishing()) {
                                                new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                                        .setMessage(String.format("Il taxi parte da %s. Vuoi procedere comunque?", resultMessage))
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The snapshot arrives asynchronously, so the
                                                                // blurred background, the address and the current
                                                                // camera target are passed to SummaryActivity's
                                                                // static setters inside the callback, before
                                                                // SummaryActivity is started.
                                                                mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                                                    @Override
                                                                    public void onSnapshotReady(Bitmap snapshot) {
                                                                        preRenderedBackground = SSU.fastblur(MapActivity.this, snapshot, 25f);

                                                                        SummaryActivity.setBackgroundBitmap(preRenderedBackground);
                                                                        SummaryActivity.setSelectedAddress(lastSelectedAddress);
                                                                        SummaryActivity.setSelectedCameraTarget(mMap.getCameraPosition().target);

                                                                        startActivity(new Intent(MapActivity.this, SummaryActivity.class));
                                                                    }
                                                                });

                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        break;

                                        case 2:
                                            // Same hand-over as the confirmed case, without asking
                                            // first.
                                            mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                                @Override
                                                public void onSnapshotReady(Bitmap snapshot) {
                                                    preRenderedBackground = SSU.fastblur(MapActivity.this, snapshot, 25f);

                                                    SummaryActivity.setBackgroundBitmap(preRenderedBackground);
                                                    SummaryActivity.setSelectedAddress(lastSelectedAddress);
                                                    SummaryActivity.setSelectedCameraTarget(mMap.getCameraPosition().target);

                                                    startActivity(new Intent(MapActivity.this, SummaryActivity.class));
                                                }
                                            });
                                        break;
                                    }
                                } else if (! isFinishing()) {
                                    new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                            .setMessage("Non è possibile verificare la copertura dell'indirizzo selezionato.")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }

                            @Override
                            public void onError(Exception ex) {
                                if (waitForCoverage.isShowing()) { waitForCoverage.dismiss(); }
                                isCheckingCoverage = false;

                                if (! isFinishing()) {
                                    new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                            .setMessage("Al momento non è possibile verificare la copertura dell'indirizzo selezionato. Controlla di avere una connessione dati attiva.")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
                    }
                }
            }
        });
        map_button_request.setVisibility(View.VISIBLE);

        // Passing false does not stop the camera from moving: the first fix delivered by the
        // location listener still re-centres it, because lastUserLocation is null at that point.
        updateMyLocation(false);
    }

    /**
     * Polls once a second on the main thread until lastUserLocation is set, with no retry limit,
     * stopping only when the activity is finishing. Once a location exists, the waiting dialog is
     * dismissed and, if asked, the camera moves to it at zoom 17.
     */
    private void myLocationCallback(final boolean updateCamera) {
        if (lastUserLocation != null) {
            if (waitForUserLocation.isShowing()) { waitForUserLocation.dismiss(); }

            if (updateCamera) {
                LatLng destination = new LatLng(lastUserLocation.getLatitude(), lastUserLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 17));
            }
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (! isFinishing()) { myLocationCallback(updateCamera); }
                }
            }, 1000);
        }
    }

    /**
     * Two modes. While panning, the marker only follows the centre. Otherwise a lookup is skipped
     * when the centre is under 10 m from lastCameraTarget and an address is known: 5 m away keeps
     * the current address and reopens its info window, while 15 m away starts a new lookup.
     */
    private void cameraPositionCallback() {
        if (isPanningMap) {
            userLocationMarker.hideInfoWindow();
            userLocationMarker.setPosition(mMap.getCameraPosition().target);
        } else {
            try {
                boolean skipGeocoding = false;

                if (lastCameraTarget != null) {
                    skipGeocoding = metersBetweenCoords(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, lastCameraTarget.latitude, lastCameraTarget.longitude) < 10 && lastGeocodedAddress != null;
                    System.out.println("meters: " + metersBetweenCoords(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, lastCameraTarget.latitude, lastCameraTarget.longitude));
                }

                if (! skipGeocoding) {
                    userLocationMarker.hideInfoWindow();

                    // Offline, a dialog is shown and no lookup starts; control still reaches the
                    // code below that records the target and shows the info window.
                    if (Network.service(getApplicationContext()).isOnline() == false) {
                        if (! isFinishing()) {
                            new AlertDialog.Builder(this).setCancelable(true)
                                    .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        System.out.println("MapActivity -> getFromLocation start");

                        // The lookup asks for at most one result and runs on a worker thread, so
                        // the touch and camera events are not held up. Its outcome is handled
                        // back on the main thread, which then shows the info window; with no
                        // result, the previous lastGeocodedAddress is kept.
                        final LatLng target = mMap.getCameraPosition().target;
                        lastCameraTarget = target;
                        // Counted on the main thread and decremented when the result is handled,
                        // before the staleness test, so discarded results also bring the count
                        // back to zero and release the request button.
                        pendingGeocodings++;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Address> found = null;
                                Exception failure = null;
                                try { found = geocoder.getFromLocation(target.latitude, target.longitude, 1); } catch (Exception ex) { failure = ex; }
                                final List<Address> foundList = found;
                                final Exception lookupFailure = failure;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingGeocodings--;
                                        // A later camera event, or a drag under way, has taken over.
                                        if (! target.equals(lastCameraTarget) || isPanningMap) { return; }

                                        try {
                                            if (lookupFailure != null) { throw lookupFailure; }
                                            List<Address> addressList = foundList;
                                            if(addressList == null) { addressList = new LinkedList<Address>(); }

                                            if (addressList.size() > 0) { lastGeocodedAddress = addressList.get(0); }

                                            System.out.println("MapActivity -> getFromLocation done");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                            if (! isFinishing()) {
                                                new AlertDialog.Builder(MapActivity.this).setCancelable(true)
                                                        .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }

                                        // Shown after a failure as well, with whatever address was
                                        // held before.
                                        userLocationMarker.showInfoWindow();
                                    }
                                });
                            }
                        }).start();
                        return;
                    }
                }

                // The target is recorded even when offline or when nothing is found. The next
                // call then measures its 10 m distance from this point.
                lastCameraTarget = mMap.getCameraPosition().target;
            } catch (Exception ex) {
                ex.printStackTrace();

                if (! isFinishing()) {
                    new AlertDialog.Builder(this).setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // This runs on every non-panning path that starts no lookup, including after an error.
            // The info window shows whatever lastGeocodedAddress currently holds.
            userLocationMarker.showInfoWindow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        updateMyLocation((requestCode == 1));
    }

    private void updateMyLocation(final boolean updateCamera) {
        // Proceeds when fine or coarse location is granted, since only both being denied fails the
        // test. getMyLocation failures are caught and handled as a missing location.
        if (mMap != null) {
            if (! (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                waitForUserLocation.show();
                mMap.setMyLocationEnabled(true);

                Location userLocation = null;

                try {
                    userLocation = mMap.getMyLocation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (userLocation != null) {
                    locationRetryCount = 0;
                    lastUserLocation = userLocation;

                    myLocationCallback(updateCamera);
                } else {
                    // Retries once a second. Counts 0 to 9 each schedule another attempt, so the
                    // eleventh call with no location, about ten seconds in, resets the count,
                    // hides the wait dialog and explains that the position is unavailable.
                    if (locationRetryCount < 10) {
                        locationRetryCount ++;

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (! isFinishing()) { updateMyLocation(updateCamera); }
                            }
                        }, 1000);
                    } else {
                        locationRetryCount = 0;

                        if (waitForUserLocation.isShowing()) { waitForUserLocation.dismiss(); }

                        if (! isFinishing()) {
                            new AlertDialog.Builder(this).setCancelable(true).setTitle("Posizione non disponibile o imprecisa")
                                    .setMessage("Se desideri utilizzare la tua posizione attuale come punto di partenza sarà necessario abilitare i servizi di geolocalizzazione. Puoi diminuire i tempi di attesa e migliorare la precisione posizionandoti in uno spazio aperto.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            } else if (! hasAskedPermissions) {
                hasAskedPermissions = true;
                // The request code records the caller's updateCamera, 1 for true and 0 for false,
                // for onRequestPermissionsResult to pass back.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, (updateCamera ? 1 : 0));
            }
        }
    }

    /**
     * Haversine distance with an Earth radius of 6378.137 km, converted to metres. For 0.0001
     * degrees of latitude at equal longitude, dLat is about 1.745e-6 rad, giving 6378.137 ×
     * 1.745e-6 ≈ 0.01113 km, about 11.1 m, just over the 10 m skip limit used by
     * cameraPositionCallback.
     */
    private double metersBetweenCoords(double lat1, double lng1, double lat2, double lng2) {
        final double EARTH_RADIUS = 6378.137;

        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lng2 - lng1) * Math.PI / 180;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;
        return Math.abs(d * 1000);
    }

    /**
     * Null until some instance has built a background in this process.
     */
    public static Bitmap getPreRenderedBackground() {
        return preRenderedBackground;
    }

    /**
     * Lets other screens select an address for the map to return to on its next resume. With a
     * null cameraPosition the address's own coordinates become the target, so the address must
     * then be non-null.
     */
    public static void setLastSelectedAddress(Address address, LatLng cameraPosition) {
        lastSelectedAddress = address;
        lastCameraTarget = cameraPosition == null ? new LatLng(lastSelectedAddress.getLatitude(), lastSelectedAddress.getLongitude()) : cameraPosition;
    }
}
