/*
 * Tracks an ongoing taxi ride on a Google map: it polls the network for the taxi's position, keeps
 * a taxi marker and a user marker, and draws a directions polyline between them. Both the poll
 * callback and the my-location listener store the latest taxi or user coordinates and then call
 * drawRoute, which runs only when both are known and no other route request is pending. The
 * request id and the discard-button flag are static and are set through their setters before the
 * activity shows. onResume starts a new polling chain and onPause stops it. The options menu
 * resets request state, navigates, opens configured links or logs out, and the discard button
 * sends a cancellation for the current request.
 */
package com.teldedex.taxinapoli;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself in ActivityStack from onCreate until onDestroy and hands the follow-up
 * navigation of its menu actions to that stack.
 */
public class GPSTaxiActivity extends AppCompatActivity {
    /**
     * GoogleMap object for member functions.
     */
    private GoogleMap mMap;
    /**
     * Fragment hosting the map.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Location of the taxi.
     */
    private Marker taxiLocationMarker;
    /**
     * Location of the user.
     */
    private Marker userLocationMarker;
    /**
     * Progress dialog shown while a discard request is in progress.
     */
    private ProgressDialog waitForRequest;
    /**
     * Stores the id of the request being shown.
     */
    private static int gpsTaxiHistoryRequestId;
    /**
     * Sets a flag that controls the visibility of the discard button.
     */
    private static boolean shouldShowDiscardButton;
    /**
     * Last computed location for route.
     */
    private Location lastUserLocation;
    /**
     * Last known taxi location.
     */
    private LatLng lastTaxiCoords;
    /**
     * Indicates if this activity should stop realtime synchronization.
     */
    private boolean shouldStopRealtimeSync;
    /**
     * Counts the poll chains started by onResume. A scheduled poll of an older chain does not
     * run, so a quick pause and resume leaves a single chain.
     */
    private int realtimeSyncChain;
    /**
     * Controls if a drawRoute is running.
     */
    private boolean isDrawingRoute;
    /**
     * Last route polyline.
     */
    private Polyline currentRoute;
    private int locationRetryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpstaxi);

        // Paired with ActivityStack.remove in onDestroy, so the stack holds this instance only
        // while it exists.
        ActivityStack.push(this);

        // The progress dialog is built once and reused for every discard. Because it cannot be
        // cancelled, only performDiscard's callbacks or onDestroy dismiss it.
        waitForRequest = new ProgressDialog(GPSTaxiActivity.this);
        waitForRequest.setIndeterminate(true);
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");

        // Enables the back button.
        if (getSupportActionBar() != null) {
            // The home button shows the app logo as its up indicator and the title is hidden. A
            // tap on it arrives as android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Gets a reference to elements of the view that should work.
        final Button gpstaxi_button_discard = (Button) findViewById(R.id.gpstaxi_button_discard);
        final Button gpstaxi_button_done = (Button) findViewById(R.id.gpstaxi_button_done);

        // Sets click listeners.
        gpstaxi_button_discard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Skips the confirmation when the activity is already finishing, since a dialog
                // cannot be attached to a window that is going away.
                if (!GPSTaxiActivity.this.isFinishing()) {
                    new AlertDialog.Builder(GPSTaxiActivity.this)
                            .setCancelable(true)
                            .setMessage("Sei sicuro di voler annullare questa corsa?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // performDiscard shows the progress dialog and sends the
                                    // request. The confirmation is dismissed right after, without
                                    // waiting for the network reply.
                                    performDiscard();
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
        });
        gpstaxi_button_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Done leaves the screen through the same path as the back key.
                GPSTaxiActivity.this.onBackPressed();
            }
        });

        // The map is requested here and again in onResume. setUpMapIfNeeded skips the request once
        // mMap is set.
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();

        shouldStopRealtimeSync = false; // Unlocks the realtime synchronization on being resumed.
        isDrawingRoute = false; // Allows the initial route to be constructed.
        // Incrementing the chain id makes polls scheduled before the last pause stale: their
        // runnables compare their captured id with this one and do nothing, so only the chain
        // started here keeps polling. Example: a poll waits with chain 3 during a pause, resume
        // sets 4, and the old runnable sees 3 != 4 and stops.
        realtimeSyncChain++;
        startRealtimeSync();

        Button gpstaxi_button_discard = (Button) findViewById(R.id.gpstaxi_button_discard);
        // The static flag is read on every resume. A value given to setShouldShowDiscardButton
        // therefore takes effect the next time the activity comes to the front.
        gpstaxi_button_discard.setVisibility(shouldShowDiscardButton ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polls already in flight still complete, but they do not reschedule, and
        // startRealtimeSync returns at once while this flag is set.
        shouldStopRealtimeSync = true; // Blocks the realtime synchronization.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpstaxi, menu);

        // The fixed point is read from the database for the active session. A missing
        // int_utentepuntofissoid key counts as 0, which leaves the addresses item visible.
        final HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        final int fixedPointUserId = (fixedPoint.get("int_utentepuntofissoid") == null) ? 0 : Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));

        // Hide the addresses copybook menu item only if there exists a fixed point for this user and session.
        if (fixedPointUserId > 0) {
            menu.findItem(R.id.gpstaxi_action_addresses).setVisible(false);
        }

        // Up to four custom items, gpstaxi_action_custom1 to custom4, are looked up by resource
        // name. Item i is visible only when the network service reports more than i additions, and
        // it then takes its title from the label of addition i. Example: with a count of 2,
        // custom1 and custom2 show labels 0 and 1 while custom3 and custom4 are hidden. Additions
        // beyond the fourth are never shown.
        final int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
        final String prefix = "gpstaxi";
        for (int i = 0; i < 4; ++i) {
            // getIdentifier returns 0 when no id with that name exists, and the check below uses
            // that to skip the visibility change.
            final int resId = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(i + 1), "id", getPackageName());

            if (resId > 0) {
                // Hide the item if needed
                menu.findItem(resId).setVisible((additionCount > i));
            }

            if (i < additionCount) {
                // Update the menu items' titles
                menu.findItem(resId).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean ret;
        final int id = item.getItemId();

        // Each named case returns true to mark the item as consumed. Only the default case can
        // fall back to the superclass.
        switch (id) {
            // Navigate back to the parent activity.
            case android.R.id.home:
                ret = true;
                onBackPressed();
                break;

            // Resets the current request data and starts a new request from the map.
            case R.id.gpstaxi_action_newrequest:
                // Clears the stored state of the summary, fixed summary, options and pricing
                // screens so the new request starts empty.
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                final Intent intentNewRequest = new Intent(this, MapActivity.class);

                // The start of MapActivity is passed to ActivityStack.finishAll as a runnable
                // instead of being called directly. CLEAR_TOP with SINGLE_TOP brings an existing
                // MapActivity in the task forward, clearing what sits above it, instead of
                // creating another one.
                ActivityStack.finishAll(new Runnable() {
                    @Override
                    public void run() {
                        intentNewRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                       GPSTaxiActivity.this.startActivity(intentNewRequest);
                    }
                });

                ret = true;
                break;

            // Navigates to the addresses activity.
            case R.id.gpstaxi_action_addresses:
                final Intent intentAddresses = new Intent(this, AddressesActivity.class);

                // Same pattern as the new-request case, but MapActivity is given as the class to
                // keep.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intentAddresses.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentAddresses);
                    }
                });

                ret = true;
                break;

            // Navigates to the history activity.
            case R.id.gpstaxi_action_history:
                final Intent intentHistory = new Intent(this, HistoryActivity.class);

                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intentHistory.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentHistory);
                    }
                });

                ret = true;
                break;

            // Navigates to the terms activity.
            case R.id.gpstaxi_action_terms:
                Intent intentTerms = new Intent(this, TermsActivity.class);
                // Terms is started directly, without ActivityStack, so this activity stays
                // underneath and back returns to it.
                startActivity(intentTerms);

                ret = true;
                break;

            // Navigates to the profile activity, closing all previously opened activities
            case R.id.gpstaxi_action_profile:
                final Intent intentProfile = new Intent(this, ProfileActivity.class);

                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intentProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        GPSTaxiActivity.this.startActivity(intentProfile);
                    }
                });

                ret = true;
                break;

            // Asks for confirmation, logs out and navigates to the main activity, closing all previously opened activities
            case R.id.gpstaxi_action_exit:
                if (!isFinishing()) {
                    new AlertDialog.Builder(GPSTaxiActivity.this)
                            .setCancelable(true)
                            .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del " +
                                    "servizio e ricevere le notifiche. Continuare?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The logout is sent to the server and the local session is
                                    // cleared before any screen is closed. The login screen is
                                    // then started through ActivityStack.finishAll.
                                    Network.service(GPSTaxiActivity.this.getApplicationContext()).requestLogout();
                                    Database.storage(GPSTaxiActivity.this.getApplicationContext()).performLogout();

                                    final Intent intentLogin = new Intent(GPSTaxiActivity.this, MainActivity.class);

                                    ActivityStack.finishAll(new Runnable() {
                                        @Override
                                        public void run() {
                                            intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            GPSTaxiActivity.this.startActivity(intentLogin);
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

                ret = true;
                break;

            default:
                try {
                    // Custom items have no case of their own. The entry name of the selected id,
                    // such as gpstaxi_action_custom3, is matched against customN at its end, and N
                    // minus 1 indexes the network additions. So custom3 opens the url of addition
                    // 2 in a browser through ACTION_VIEW.
                    String itemName = getResources().getResourceEntryName(id);
                    Pattern controlRegex = Pattern.compile("custom(\\d+)$");
                    Matcher m = controlRegex.matcher(itemName);
                    if (m.find()) {
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(m.group(1)) - 1, "url")));
                        startActivity(browser);
                    }
                    // An id whose name does not end in customN is still reported as handled,
                    // without any action.
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // getResourceEntryName throws when the id has no resource name. That case, and
                    // any failing parse or browser launch, lands here and hands the item to the
                    // superclass instead.
                    ret = super.onOptionsItemSelected(item);
                }
                break;
        }

        return ret;
    }

    /**
     * Sets up the Google Maps map if needed.<br>
     * Consequent actions to this call may include setting an event listener for GPS locationing initialization, in case
     * this operation may not be immediate.
     */
    private void setUpMapIfNeeded() {
        // onCreate and onResume both call this, so two map requests can be pending at once. mMap
        // stays null until the first callback assigns it.
        if (mMap == null) {
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gpstaxi_gmaps_mainMap));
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

    /**
     * Sets up the Google Maps map.<br>
     * The screen must keep a reference to each one of the Markers, in order to create all the lines to be drawn.
     */
    private void setUpMap() {
        // The my-location layer is enabled when either fine or coarse location has been granted,
        // and disabled otherwise.
        if ((ActivityCompat.checkSelfPermission(GPSTaxiActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(GPSTaxiActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            mMap.setMyLocationEnabled(false);
        } else {
            mMap.setMyLocationEnabled(true);
        }

        // Sets up the listeners for change in location
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Sets the proper bounds for route drawing.
                boolean isFirst = lastUserLocation == null || lastTaxiCoords == null;

                // Synchronizes user coordinates
                lastUserLocation = location;
                // Each user fix replaces the address-based start position. Because setUpMap
                // already fills lastUserLocation, isFirst is true here only while no taxi position
                // has arrived yet.
                userLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                drawRoute(isFirst);
            }
        });

        LatLng addressPosition = ConfigBase.START; // by default, point to the city it is.
        // The pickup coordinates come from the stored history entry for gpsTaxiHistoryRequestId.
        HashMap<String, String> address = Database.storage(getApplicationContext())
                .historyRequest(null, gpsTaxiHistoryRequestId);

        // A missing or non-numeric value throws inside the try and keeps the default. The default
        // is also kept unless both latitude and longitude are above zero. Example: a stored 40.85,
        // 14.27 is used, while 0, 14.27 falls back to ConfigBase.START.
        try {
            double lat = Double.valueOf(address.get("dbl_richiestaindirizzolatitudine"));
            double lon = Double.valueOf(address.get("dbl_richiestaindirizzolongitudine"));

            if ((lat > 0) && (lon > 0)) {
                addressPosition = new LatLng(lat, lon);
            }
        } catch (Exception ignored) {}

        // Set the origin coordinates and camera according to the settings
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ConfigBase.START, 18));

        // Setting up the markers for user and taxi
        taxiLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(ConfigBase.START)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_taxi))
                .anchor(0.5f, 1.0f)); // set as image pivot point the bottom-center point

        // The user marker starts at the pickup position. The taxi marker starts at
        // ConfigBase.START until the first poll moves it.
        userLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(addressPosition)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_user))
                .anchor(0.5f, 1.0f)); // set as image pivot point the bottom-center point

        // Seeding lastUserLocation from the pickup position lets drawRoute run as soon as a taxi
        // position arrives, without waiting for a GPS fix.
        lastUserLocation = new Location("");
        lastUserLocation.setLatitude(addressPosition.latitude);
        lastUserLocation.setLongitude(addressPosition.longitude);
    }

    /**
     * Initiates the GPS synchronization with the central
     */
    private void startRealtimeSync() {
        // Returning here ends the chain, so nothing is rescheduled while paused. onResume starts a
        // fresh chain.
        if (shouldStopRealtimeSync) {
            return;
        }

        // A one-element array lets the anonymous callback overwrite the start time with the
        // elapsed time, which a captured local variable could not.
        final long[] synchronizationTimer = new long[1];
        synchronizationTimer[0] = System.currentTimeMillis();
        // This poll's chain id, compared with realtimeSyncChain before any follow-up poll runs.
        final int chain = realtimeSyncChain;

        Network.service(getApplicationContext()).fetchTaxiGPS(gpsTaxiHistoryRequestId,
                new Network.GPSSynchronizationHandler() {
                    @Override
                    public void onComplete(boolean success, double latitude, double longitude) {
                        // A non-null mMap means setUpMap has run and both markers exist. isFirst
                        // is taken before lastTaxiCoords is stored, so the first taxi position
                        // refits the camera. The marker moves to the coordinates passed in.
                        if (mMap != null) {
                            boolean isFirst = lastUserLocation == null || lastTaxiCoords == null;
                            LatLng pos = new LatLng(latitude, longitude);

                            taxiLocationMarker.setPosition(pos);
                            lastTaxiCoords = pos;
                            drawRoute(isFirst);
                        }

                        // The next poll is timed to start about 8 seconds after this one began:
                        // the elapsed time is subtracted from 8000 ms, with a floor of 10 ms.
                        // Example: a reply after 1500 ms schedules the next poll in 6500 ms, and a
                        // reply after 9000 ms gives -1000, which is raised to 10 ms.
                        synchronizationTimer[0] = (System.currentTimeMillis() - synchronizationTimer[0]);
                        long completionDelay = Math.max(8000L - synchronizationTimer[0], 10);
                        // Only a successful reply continues the chain. A reply with success false
                        // ends polling until the next onResume.
                        if (success && !shouldStopRealtimeSync) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (chain == realtimeSyncChain) startRealtimeSync();
                                }
                            }, completionDelay);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Displays the error if present
                        e.printStackTrace();

                        // After a network error the chain resumes only when the user presses OK.
                        // The next poll then runs 5 seconds later, and only if the activity is not
                        // paused and the chain is still current. If the activity is finishing, no
                        // alert is shown and polling stops.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(GPSTaxiActivity.this)
                                    .setCancelable(true)
                                    .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            if (!shouldStopRealtimeSync) {
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (chain == realtimeSyncChain) startRealtimeSync();
                                                    }
                                                }, 5000);
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                });
    }

    /**
     * Sends the discard request for the current ride and shows the outcome.
     */
    private void performDiscard() {
        // The blocking progress dialog stays up until one of the callbacks below dismisses it or
        // the activity is destroyed.
        waitForRequest.show();

        Network.service(getApplicationContext()).discardRequest(gpsTaxiHistoryRequestId,
                new Network.SynchronizationHandler() {
                    @Override
                    public void onComplete(boolean success) {
                        // isShowing avoids dismissing the dialog a second time when onDestroy has
                        // already closed it.
                        if (waitForRequest.isShowing()) {
                            waitForRequest.dismiss();
                        }

                        // On success the user is told the cancellation was sent, and the screen
                        // closes after OK is pressed. success false shows a different message and
                        // keeps the screen open.
                        if (success) {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(GPSTaxiActivity.this)
                                        .setCancelable(true)
                                        .setMessage("Richiesta di annullamento inviata correttamente. Riceverai una notifica a breve")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                GPSTaxiActivity.this.onBackPressed();
                                            }
                                        })
                                        .show();
                            }
                        } else if (!isFinishing()) {
                            new AlertDialog.Builder(GPSTaxiActivity.this)
                                    .setCancelable(true)
                                    .setMessage("Richiesta di annullamento effettuata oltre il tempo massimo.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (waitForRequest.isShowing()) {
                            waitForRequest.dismiss();
                        }

                        // Displays the error if present
                        e.printStackTrace();

                        if (!isFinishing()) {
                            new AlertDialog.Builder(GPSTaxiActivity.this)
                                    .setCancelable(true)
                                    .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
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

    /**
     * Sets the request being shown, which can be annulled.
     * @param id    the request id.
     */
    public static void setGpsTaxiHistoryRequestId(int id) {
        // Static, so the id outlives any single instance. It is read when the map is set up, by
        // every poll and by the discard request.
        gpsTaxiHistoryRequestId = id;
    }

    /**
     * Sets the flag that controls the visualization of the discard button.
     * @param shouldShow    whether the discard button is shown.
     */
    public static void setShouldShowDiscardButton(boolean shouldShow) {
        shouldShowDiscardButton = shouldShow;
    }

    /**
     * Displays the route between the user and the taxi.<br>
     * The directions are fetched from the network on each call.
     * @param shouldFix flag to set if the map bounds must encompass the user and the taxi.
     */
    private void drawRoute(final boolean shouldFix) {
        // isDrawingRoute allows a single directions request at a time. Positions that arrive while
        // one is pending are not queued, and the next user or taxi update draws with the newest
        // coordinates. onResume clears the flag, so routing can start again after a pause even if
        // a request was still pending.
        if (lastUserLocation != null && lastTaxiCoords != null && !isDrawingRoute) {
            isDrawingRoute = true;
            // Directions are requested from the taxi's position to the user's position.
            Network.service(getApplicationContext()).fetchGoogleDirections(
                    lastTaxiCoords.latitude, lastTaxiCoords.longitude,
                    lastUserLocation.getLatitude(), lastUserLocation.getLongitude(),
                    new Network.GoogleDirectionsHandler() {
                        @Override
                        public void onComplete(boolean success, List<LatLng> points) {
                            // The previous polyline is removed before the new one is added, so the
                            // map shows only one route at a time.
                            if (currentRoute != null) {
                                currentRoute.remove();
                            }

                            currentRoute = mMap.addPolyline(new PolylineOptions()
                                            .width(10)
                                            .color(Color.BLUE)
                                            .addAll(points)
                            );
                            currentRoute.setPoints(points);

                            // The camera is fitted to both markers with 300 pixels of padding only
                            // when shouldFix is set. Both callers set it when a coordinate was
                            // still missing before their update.
                            if (shouldFix) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(userLocationMarker.getPosition());
                                builder.include(taxiLocationMarker.getPosition());
                                LatLngBounds bounds = builder.build();
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 300));
                            }

                            isDrawingRoute = false;
                        }

                        @Override
                        public void onError(Exception e) {
                            // Clearing the flag on failure lets the next position update try
                            // again. The previous route stays on the map.
                            isDrawingRoute = false;
                        }
                    });
        }
    }
}
