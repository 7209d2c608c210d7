/*
 * Main menu screen shown after login, from which the user starts a new ride request, opens
 * payment, moves to secondary screens or logs out. The activity registers itself with
 * ActivityStack on create and removes itself on destroy. Most navigation calls
 * ActivityStack.finishAll or finishAllExcept and starts the target activity inside the completion
 * callback, so the stack is trimmed first. The background image is loaded first from a cached
 * splash file, then refreshed through a Network handler set in onResume. The options menu depends
 * on the stored fixed-point session, which hides the addresses entry, and on up to four
 * server-defined custom entries whose URLs open through an ACTION_VIEW intent.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuActivity extends AppCompatActivity {

    /**
     * Shared between the cached-file load in onCreate and the splash handler in onResume; the
     * handler reuses it when it gets no new image.
     */
    private BitmapDrawable customizedBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Paired with ActivityStack.remove in onDestroy, so this instance stays tracked for the
        // whole of its life.
        ActivityStack.push(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The logo replaces the up arrow. Tapping it arrives in onOptionsItemSelected as
            // android.R.id.home, which opens the logout confirmation.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        /* customize menu background */

        try {

            // createFromPath gives null when the cached file is missing or cannot be decoded, and
            // the layout then keeps its default background.
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");

            if (customizedBackground != null) {

                ImageView customizedBackgroundGlass = (ImageView) findViewById(R.id.menu_background);
                customizedBackgroundGlass.setImageDrawable(customizedBackground);
            }
        }
        catch (Exception ex) {
            // A failure here is only logged, so a bad splash file does not stop the menu from
            // showing.
            System.out.println("MenuActivity -> splash error: " + ex.getMessage());
        }

        findViewById(R.id.menu_button_request).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears the state left by an earlier request in the summary, options and pricing
                // screens before a new request begins.
                SummaryActivity  .resetSummary();
                SummaryFixedActivity .resetFixedSummary();
                OptionsActivity  .resetOptions();
                PricingActivity  .resetPricings();

                final Intent intent = new Intent(MenuActivity.this, MapActivity.class);

                // The menu stays alive while every other tracked activity is finished. MapActivity
                // is started only once that is done, in the callback.
                ActivityStack.finishAllExcept(MenuActivity.class, new Runnable() {

                    @Override
                    public void run() {

                        // CLEAR_TOP together with SINGLE_TOP reuses an existing MapActivity
                        // instance instead of stacking a duplicate.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            }
        });

        findViewById(R.id.menu_button_payment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Payment opens on top of the menu without trimming the stack, so back returns
                // here.
                startActivity(new Intent(MenuActivity.this, PaymentActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The handler is set again on every resume. Of the two bitmaps it receives, only image is
        // used; image_960 is ignored.
        Network.service(getApplicationContext())
                .setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
                                                     @Override
                                                     public void onComplete(Bitmap image, Bitmap image_960) {

                                                         // A null image keeps the earlier background, so the
                                                         // screen is not blanked.
                                                         if (image != null) {
                                                             customizedBackground = new BitmapDrawable(getResources(), image);
                                                         }

                                                         if (customizedBackground != null) {

                                                             ImageView customizedBackgroundGlass = (ImageView) findViewById(R.id.menu_background);
                                                             customizedBackgroundGlass.setImageDrawable(customizedBackground);
                                                         }
                                                     }
                                                 }
                );
    }

    /**
     * Back does not leave the menu directly. It asks for confirmation first, because leaving logs
     * the user out.
     */
    @Override
    public void onBackPressed() {

        // ask for confirmation before logging out

        if (!isFinishing()) {

            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The logout is sent to the server first, then the local session is
                            // cleared, and only after that are activities finished.
                            Network.service(getApplicationContext()).requestLogout();
                            Database.storage(getApplicationContext()).performLogout();

                            final Intent intent = new Intent(MenuActivity.this, MainActivity.class);

                            // Every tracked activity is finished, this one included, and
                            // MainActivity is then started from the callback.
                            ActivityStack.finishAll(new Runnable() {

                                @Override
                                public void run() {

                                    System.out.println("ActivityStack -> finishAll done.");

                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            });

                            // The dialog is dismissed here no matter when finishAll runs its
                            // callback.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .show()
            ;
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters before super.onDestroy, so ActivityStack stops tracking this instance.
        ActivityStack.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_menu, menu);

        boolean       hasFixedPoint = false;
        // Values come back as strings keyed by column name. A missing int_utentepuntofissoid gives
        // null, which is treated as 0.
        HashMap<String, String> fixedPoint    = Database.storage(getApplicationContext()).fixedPointByActiveSession();

        // A positive id, for example "12" parsed to 12, marks a fixed-point user; for that user
        // the addresses entry is hidden.
        int int_utentepuntofissoid = fixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));

        if (int_utentepuntofissoid > 0) {
            hasFixedPoint = true;
        }

        if (hasFixedPoint) {

            menu.findItem(R.id.menu_action_addresses).setVisible(false);
        }

        /* additions */

        int id;

        // Count of server-defined extra entries. Only four slots are probed, so with a count above
        // four only the first four are shown.
        int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();

        String prefix = "menu";

        // Trace: with additionCount 2, custom1 and custom2 are shown with server labels, while
        // custom3 and custom4 are hidden.
        for (int i = 0; i < 4; ++i) {

            // Resolves menu_action_custom1 to custom4 by name at runtime. getIdentifier returns 0
            // when no such resource exists.
            id = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(i + 1), "id", getPackageName());

            if (id > 0) {
                menu.findItem(id).setVisible(additionCount > i);
            }

            if (i < additionCount) {
                // The addition index i is zero-based while slot names start at 1, so slot custom1
                // takes addition 0.
                menu.findItem(id).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // navigation

        switch (id) {

            // The home logo leads to the same logout confirmation as the back key.
            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.menu_action_newrequest:

                // Same reset as the request button. Here, though, every tracked activity is
                // finished, the menu included, before MapActivity starts.
                SummaryActivity  .resetSummary();
                SummaryFixedActivity .resetFixedSummary();
                OptionsActivity  .resetOptions();
                PricingActivity  .resetPricings();

                final Intent intent = new Intent(this, MapActivity.class);

                ActivityStack.finishAll(new Runnable() {

                    @Override
                    public void run() {

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });

                break;

            case R.id.menu_action_addresses:

                final Intent addressesIntent = new Intent(this, AddressesActivity.class);

                // Addresses, history and profile keep the menu and the map alive and finish
                // everything else, so the new screen sits above those two.
                ActivityStack.finishAllExcept(new Class[] {MenuActivity.class, MapActivity.class}, new Runnable() {

                    @Override
                    public void run() {

                        addressesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(addressesIntent);
                    }
                });

                break;

            case R.id.menu_action_history:

                final Intent historyIntent = new Intent(this, HistoryActivity.class);

                ActivityStack.finishAllExcept(new Class[] {MenuActivity.class, MapActivity.class}, new Runnable() {

                    @Override
                    public void run() {

                        historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(historyIntent);
                    }
                });

                break;

            case R.id.menu_action_terms:

                // Terms opens directly on top without trimming the stack.
                startActivity(new Intent(this, TermsActivity.class));

                break;

            case R.id.menu_action_profile:

                final Intent profileIntent = new Intent(this, ProfileActivity.class);

                ActivityStack.finishAllExcept(new Class[] {MenuActivity.class, MapActivity.class}, new Runnable() {

                    @Override
                    public void run() {

                        profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(profileIntent);
                    }
                });

                break;

            case R.id.menu_action_exit:

                // Same logout confirmation as onBackPressed.
                if (!isFinishing()) {

                    new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Network.service(getApplicationContext()).requestLogout();
                                    Database.storage(getApplicationContext()).performLogout();

                                    final Intent intent = new Intent(MenuActivity.this, MainActivity.class);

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

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            })
                            .show()
                    ;
                }

                break;

            default:

                try {

                    // The custom slots have no case of their own. Each one is identified by its
                    // resource entry name, for example "menu_action_custom3".
                    String resource = getResources().getResourceEntryName(id);

                    Pattern pattern = Pattern.compile("custom(\\d+)$");
                    Matcher matcher = pattern.matcher(resource);

                    // An item whose name does not end in "custom" plus digits does nothing and
                    // falls through to return true.
                    if (matcher.find()) {

                        // "custom3" gives group "3", which becomes addition index 2, matching the
                        // zero-based index used for labels in onCreateOptionsMenu.
                        int addition = Integer.valueOf(matcher.group(1)) - 1;

                        Intent intentMenuAddition = new Intent(Intent.ACTION_VIEW);
                        // The server-provided url for this addition is opened by whatever app
                        // handles ACTION_VIEW for it.
                        intentMenuAddition.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(addition, "url")));
                        startActivity(intentMenuAddition);
                    }
                }
                catch (Exception ex) {

                    // Any failure, such as an unknown resource id or no app able to open the URL,
                    // falls back to the default handling.
                    ex.printStackTrace();
                    return super.onOptionsItemSelected(item);
                }
                break;
        }

        // Every path except the exception fallback reports the item as handled.
        return true;
    }
}
