/*
 * Shows the last review screen of a ride order: address, street number, date and time, options,
 * notes and a favorite flag, and then stores and sends it. Other screens feed it through static
 * setters before it opens, and those static fields keep their values across instances until
 * resetSummary clears them. Each onResume calls reloadSummary, which fills the views from that
 * static state and from OptionsActivity's current selection. Confirm checks the street number and
 * shows a text recap; on yes, commit saves a request or reservation in the local database and
 * sends it through the network service, opening RealtimeActivity on success. The options menu
 * navigates by finishing activities tracked in ActivityStack, and it also shows up to four link
 * items defined by the network service.
 */
package com.teldedex.taxinapoli;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The static fields hold the order being built, so it survives leaving this screen and coming
 * back. The instance fields belong only to the screen that is currently showing.
 */
public class SummaryActivity extends AppCompatActivity {

    /**
     * Non-cancelable progress window shown during commit. It is dismissed by each completion path
     * of commit and by onDestroy.
     */
    private ProgressDialog waitForRequest;
    /**
     * Null means nothing has been chosen yet. reloadSummaryDate replaces null, or any time not
     * after now, with the current time, so a value later than now marks a reservation.
     */
    private static Date selectedDate;
    private static Address selectedAddress;
    private static LatLng selectedCameraTarget;
    private static Bitmap backgroundBitmap;
    /**
     * A positive value replaces the street number field on every reload. Zero means no override.
     * It is cleared on back press and by resetSummary.
     */
    private static int forcedSubthoroughfare;
    private static String forcedAnnotations;
    /**
     * Guard set by commit and cleared on every way out of it. While it is true, the touch listener
     * on the confirm button swallows touches.
     */
    private boolean isCommitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // Registering here lets ActivityStack.finishAll and finishAllExcept close this screen. The
        // matching removal happens in onDestroy.
        ActivityStack.push(this);

        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it and interact while the send is still
        // pending.
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        final Button summary_button_address = (Button) findViewById(R.id.summary_button_address);
        summary_button_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is chosen on the previous screen, so tapping the address goes back
                // there instead of opening an editor here.
                onBackPressed();
            }
        });

        final Button summary_button_date = (Button) findViewById(R.id.summary_button_date);
        final Button summary_button_time = (Button) findViewById(R.id.summary_button_time);

        summary_button_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentCalendar = Calendar.getInstance();
                // selectedDate is non-null here because onResume runs reloadSummaryDate, which
                // sets it, before the button can be tapped.
                currentCalendar.setTime(selectedDate);
                DatePickerDialog datePickerDialog = new DatePickerDialog(SummaryActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar currentCalendar = Calendar.getInstance();
                        // The date is rebuilt from the stored value, so the time of day is kept
                        // and only the date fields change. For example, 14:30 on the 3rd with the
                        // 10th picked becomes 14:30 on the 10th. If the result is not after now,
                        // reloadSummaryDate turns it back into an immediate request.
                        currentCalendar.setTime(selectedDate);
                        currentCalendar.set(Calendar.YEAR, year);
                        currentCalendar.set(Calendar.MONTH, monthOfYear);
                        currentCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        selectedDate = currentCalendar.getTime();
                        reloadSummaryDate();
                    }
                }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                // The picker is built on today's date and then moved to the stored date, so it
                // opens on the previous choice.
                datePickerDialog.updateDate(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        summary_button_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(selectedDate);
                TimePickerDialog timePickerDialog = new TimePickerDialog(SummaryActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar currentCalendar = Calendar.getInstance();
                        // Only the hour and minute change; the date is kept. Picking a time
                        // earlier than now on today's date makes reloadSummaryDate fall back to
                        // "now".
                        currentCalendar.setTime(selectedDate);
                        currentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        currentCalendar.set(Calendar.MINUTE, minute);
                        selectedDate = currentCalendar.getTime();
                        reloadSummaryDate();
                    }
                }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true);
                timePickerDialog.updateTime(currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE));
                timePickerDialog.show();
            }
        });

        final Button summary_button_options = (Button) findViewById(R.id.summary_button_options);
        summary_button_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the same background image. On return, onResume reloads the options
                // label from the new selection.
                OptionsActivity.setBackgroundBitmap(backgroundBitmap);
                startActivity(new Intent(SummaryActivity.this, OptionsActivity.class));
            }
        });

        final CheckedTextView summary_checkedTextView_favorite = (CheckedTextView) findViewById(R.id.summary_checkedTextView_favorite);
        summary_checkedTextView_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summary_checkedTextView_favorite.toggle();
            }
        });

        final Button summary_button_confirm = (Button) findViewById(R.id.summary_button_confirm);
        summary_button_confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so no click reaches the listener below while
                // a commit is running. Returning false leaves normal click handling in place.
                return isCommitting;
            }
        });
        summary_button_confirm.setOnClickListener(new View.OnClickListener() {

            // These fields are looked up once, when the listener is created. This works because
            // setContentView has already run.
            EditText summary_editText_streetnumber = (EditText) findViewById(R.id.summary_editText_streetnumber);
            EditText summary_editText_annotations = (EditText) findViewById(R.id.summary_editText_annotations);

            @Override
            public void onClick(View v) {
                // The whole text must be one or more ASCII digits. "12" passes; "", " 12" and
                // "12a" show the alert and stop here.
                if (!summary_editText_streetnumber.getText().toString().matches("\\d+")) {
                    // The alert is shown only while the activity is alive and focused. Otherwise
                    // the tap is dropped without feedback.
                    if (!isFinishing() && hasWindowFocus()) {
                        new android.support.v7.app.AlertDialog.Builder(SummaryActivity.this).setCancelable(true).setMessage("E' necessario inserire un numero civico valido prima di proseguire.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    return;
                }
                String var_richiestaindirizzostrada = selectedAddress.getThoroughfare();
                String var_richiestaindirizzonumero = summary_editText_streetnumber.getText().toString();
                String var_richiestaindirizzocomune = selectedAddress.getLocality();
                // Only a time strictly after now counts as a reservation. It decides the recap
                // title and the date line.
                boolean isReservation = selectedDate.compareTo(new Date()) > 0;
                SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String var_richiestadata = !isReservation ? "Richiesta al momento" : "Prenotazione per il "+formatDate.format(selectedDate)+" alle "+formatTime.format(selectedDate);
                String var_richiestaopzioni = "";
                LinkedList<HashMap<String, Object>> accessories = OptionsActivity.getCurrentSelection(getApplicationContext());
                for (HashMap<String, Object> currentAccessory : accessories) {
                    // A missing key counts as "0", and the values must be numeric text for
                    // Integer.valueOf. An accessory is listed only when its id differs from its
                    // default: id 3 with default 1 is listed, 1 with 1 is skipped.
                    int optionId = Integer.valueOf((currentAccessory.get("IDCaratCorsa") == null) ? "0" : currentAccessory.get("IDCaratCorsa").toString());
                    int defaultId = Integer.valueOf((currentAccessory.get("ValDefault") == null) ? "0" : currentAccessory.get("ValDefault").toString());
                    String groupDesc = currentAccessory.get("TXDescrizione") == null ? "" : currentAccessory.get("TXDescrizione").toString();
                    String clientDescription = currentAccessory.get("TXDesAppCliente") == null ? "" : currentAccessory.get("TXDesAppCliente").toString();
                    if (optionId != defaultId) {
                        var_richiestaopzioni += groupDesc +": "+ clientDescription + "\n";
                    }
                }
                // Removes the newline after the last entry. An empty selection shows the "none"
                // word instead.
                var_richiestaopzioni = var_richiestaopzioni.replaceAll("\n$", "");
                if (var_richiestaopzioni.trim().length() == 0) {
                    var_richiestaopzioni = "Nessuno";
                }
                String var_richiestanote = summary_editText_annotations.getText().toString().trim();
                if (var_richiestanote.length() <= 0) {
                    var_richiestanote = "Nessuna";
                }
                // The recap has blank-line separated blocks: address (street, number, town), date
                // line, notes, accessories, and a closing question.
                String message = "";
                message += "Indirizzo: "+var_richiestaindirizzostrada+", "+var_richiestaindirizzonumero+", "+var_richiestaindirizzocomune+"\n\n";
                message += var_richiestadata+"\n\n";
                message += "Note:\n"+var_richiestanote+"\n\n";
                message += "Accessori:\n"+var_richiestaopzioni+"\n\n";
                message += "Procedere con l'invio?";
                if (!isFinishing() && hasWindowFocus()) {
                    new android.support.v7.app.AlertDialog.Builder(SummaryActivity.this).setTitle("Riepilogo " + (isReservation ? "Prenotazione" : "Richiesta")).setCancelable(true).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // commit ignores repeated calls while one is in progress, so a second
                            // yes does no harm.
                            commit();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadSummary();
    }

    @Override
    public void onBackPressed() {
        // Clears the forced number, so the next visit takes the street number from the address or
        // from what was typed.
        forcedSubthoroughfare = 0;
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops this screen from the stack before it goes away.
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_summary, menu);

        // When the active session has a fixed point with a positive id, the addresses item is
        // hidden. A missing key counts as 0.
        HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        Integer int_utentepuntofissoid = (fixedPoint.get("int_utentepuntofissoid") == null) ? 0 : Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));
        if (int_utentepuntofissoid > 0) {
            menu.findItem(R.id.summary_action_addresses).setVisible(false);
        }

        // Items summary_action_custom1 to custom4 are found by resource name. Item i is shown when
        // the count is greater than i. For example, a count of 2 shows custom1 and custom2, hides
        // custom3 and custom4, and sets their titles from getMenuAddition(i, "label").
        int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
        String prefix = "summary";
        for (int item = 0; item < 4; item++) {
            // getIdentifier returns 0 when no resource has that name, so the visibility step is
            // skipped for that slot.
            int resId = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(item + 1), "id", getPackageName());
            if (resId > 0) {
                menu.findItem(resId).setVisible(additionCount > item);
            }
            if (item < additionCount) {
                menu.findItem(resId).setTitle(Network.service(getApplicationContext()).getMenuAddition(item, "label"));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
            } break;
            case R.id.summary_action_newrequest: {
                // Clears the static state of this screen and three others, so the next order
                // starts empty. Then it returns to the map with every tracked activity finished.
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();
                final Intent intent = new Intent(this, MapActivity.class);
                ActivityStack.finishAll(new Runnable() {
                    @Override
                    public void run() {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MapActivity instance
                        // instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            } break;
            case R.id.summary_action_addresses: {
                final Intent intent = new Intent(this, AddressesActivity.class);
                // Keeps MapActivity and finishes the rest before opening the saved addresses list.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            } break;
            case R.id.summary_action_history: {
                final Intent intent = new Intent(this, HistoryActivity.class);
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            } break;
            case R.id.summary_action_terms: {
                // Terms opens on top without finishing anything, so back returns here.
                startActivity(new Intent(this, TermsActivity.class));
            } break;
            case R.id.summary_action_profile: {
                final Intent intent = new Intent(this, ProfileActivity.class);
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            } break;
            case R.id.summary_action_exit: {
                if (!isFinishing()) {
                    new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Logs out on the server and in the local database, then finishes
                            // every tracked activity and restarts at MainActivity.
                            Network.service(getApplicationContext()).requestLogout();
                            Database.storage(getApplicationContext()).performLogout();
                            final Intent intent = new Intent(SummaryActivity.this, MainActivity.class);
                            ActivityStack.finishAll(new Runnable() {
                                @Override
                                public void run() {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            });
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            } break;
            default: {
                try {
                    // A resource entry name ending in "custom<n>" maps to menu addition n-1; for
                    // example, summary_action_custom3 opens the "url" of index 2 in a VIEW intent.
                    // Unmatched ids leave the result true. Any exception, such as no app able to
                    // handle the URL, is printed and the result falls back to the superclass.
                    String name = getResources().getResourceEntryName(id);
                    Matcher matcher = Pattern.compile("custom(\\d+)$").matcher(name);
                    if (matcher.find()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = super.onOptionsItemSelected(item);
                }
            } break;
        }

        return result;
    }

    /**
     * These setters are called by other screens before this one starts. The values persist in
     * static fields until resetSummary.
     */
    public static void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    public static void setSelectedAddress(Address address) {
        selectedAddress = address;
    }

    public static void setSelectedCameraTarget(LatLng target) {
        selectedCameraTarget = target;
    }

    /**
     * A positive value overrides the street number field on every reload; 0 disables the override.
     */
    public static void forceSubthoroughfare(int subthoroughfare) {
        forcedSubthoroughfare = subthoroughfare;
    }

    /**
     * These notes fill the notes field only while it is empty, so typed text is never replaced.
     */
    public static void forceAnnotations(String notes) {
        forcedAnnotations = notes;
    }

    /**
     * Runs on every resume and rebuilds the background, address, street number, notes, date
     * buttons and options label from the static state.
     */
    private void reloadSummary() {
        RelativeLayout summary_layout_root = (RelativeLayout) findViewById(R.id.summary_layout_root);
        if (backgroundBitmap != null) {
            // setBackground only exists from API 16, so older devices use setBackgroundDrawable. A
            // missing bitmap falls back to the pattern drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                summary_layout_root.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            } else {
                summary_layout_root.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
            }
        } else {
            summary_layout_root.setBackgroundResource(R.drawable.pat_background);
        }

        Button summary_button_address = (Button) findViewById(R.id.summary_button_address);
        TextView summary_textView_city = (TextView) findViewById(R.id.summary_textView_city);
        EditText summary_editText_streetnumber = (EditText) findViewById(R.id.summary_editText_streetnumber);
        EditText summary_editText_annotations = (EditText) findViewById(R.id.summary_editText_annotations);

        // selectedAddress has to be set through setSelectedAddress before this screen is shown.
        summary_button_address.setText(selectedAddress.getThoroughfare());
        summary_textView_city.setText(selectedAddress.getLocality());

        // Priority is: the forced number first, then any text already in the field (so typing
        // survives a trip to options), then the address's own number.
        if (forcedSubthoroughfare > 0) {
            summary_editText_streetnumber.setText(String.valueOf(forcedSubthoroughfare));
        } else if (summary_editText_streetnumber.getText().toString().trim().length() == 0) {
            String subThoroughfare = selectedAddress.getSubThoroughfare();
            if (subThoroughfare != null) {
                // The pattern removes the first non-digit followed by at least one more character,
                // and everything after it. So "12/B" and "12-14" become "12", while "12A" stays as
                // it is.
                subThoroughfare = subThoroughfare.replaceAll("\\D.+", "");
            }
            if (summary_editText_streetnumber.getText().toString().trim().length() == 0) {
                summary_editText_streetnumber.setText(subThoroughfare);
            }
        }

        // Forced notes are applied only to an empty field, so user edits survive a resume.
        if ((summary_editText_annotations.getText().toString().length() == 0) && (forcedAnnotations != null)) {
            summary_editText_annotations.setText(forcedAnnotations);
        }

        reloadSummaryDate();

        // Uses the same filter as the confirm recap, but joins entries with ", " so they fit on a
        // single button label.
        String var_richiestaopzioni = "";
        LinkedList<HashMap<String,Object>> accessories = OptionsActivity.getCurrentSelection(this.getApplicationContext());
        for (HashMap<String, Object> currentAccessory : accessories) {
            int optionId = Integer.valueOf((currentAccessory.get("IDCaratCorsa") == null) ? "0" : currentAccessory.get("IDCaratCorsa").toString());
            int defaultId = Integer.valueOf((currentAccessory.get("ValDefault") == null) ? "0" : currentAccessory.get("ValDefault").toString());
            String groupDesc = currentAccessory.get("TXDescrizione") == null ? "" : currentAccessory.get("TXDescrizione").toString();
            String clientDescription = currentAccessory.get("TXDesAppCliente") == null ? "" : currentAccessory.get("TXDesAppCliente").toString();
            if (optionId != defaultId) {
                var_richiestaopzioni += groupDesc +": "+ clientDescription + ", ";
            }
        }

        // Removes the trailing separator, so "A: x, B: y, " becomes "A: x, B: y". An empty result
        // shows the prompt text instead.
        var_richiestaopzioni = var_richiestaopzioni.replaceAll(",\\s$", "");
        Button summary_button_options = (Button) findViewById(R.id.summary_button_options);
        if (var_richiestaopzioni.trim().length() > 0) {
            summary_button_options.setText(var_richiestaopzioni);
        } else {
            summary_button_options.setText("Inserisci opzioni");
        }
    }

    /**
     * Makes selectedDate non-null and not in the past, then updates both date buttons.
     */
    private void reloadSummaryDate() {
        if (selectedDate == null) {
            selectedDate = new Date();
        }
        Button summary_button_date = (Button) findViewById(R.id.summary_button_date);
        Button summary_button_time = (Button) findViewById(R.id.summary_button_time);
        // Any time not after now snaps to the current time and shows the today/now labels. A
        // future time shows dd/MM/yyyy and HH:mm in the default locale.
        if (selectedDate.compareTo(new Date()) <= 0) {
            selectedDate = new Date();
            summary_button_date.setText("Oggi");
            summary_button_time.setText("Adesso");
        } else {
            SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
            summary_button_date.setText(formatDate.format(selectedDate));
            summary_button_time.setText(formatTime.format(selectedDate));
        }
    }

    /**
     * Stores the order locally, sends it, and then either opens the realtime screen or shows an
     * error. Touches and repeat calls are blocked until one of those outcomes clears isCommitting.
     */
    private void commit() {
        if (isCommitting) {
            return;
        }
        isCommitting = true;
        // The soft keyboard is hidden first, so the progress window is not covered by it.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        waitForRequest.show();
        final EditText summary_editText_streetnumber = (EditText) findViewById(R.id.summary_editText_streetnumber);
        final EditText summary_editText_annotations = (EditText) findViewById(R.id.summary_editText_annotations);
        final CheckedTextView summary_checkedTextView_favorite = (CheckedTextView) findViewById(R.id.summary_checkedTextView_favorite);
        // The one-element array acts as an out parameter that the save methods fill with the
        // stored row id. If it stays 0, the error branch below runs.
        final int[] pendingRequestId = new int[1];
        // Repeats the "not after now" test against the clock at this moment. An immediate request
        // uses saveRequest and normal realtime mode; a reservation also stores selectedDate and
        // uses one-shot mode.
        if (selectedDate.compareTo(new Date()) <= 0) {
            // The number was checked as digits by the confirm handler. A digit string beyond the
            // int range still makes Integer.valueOf throw NumberFormatException.
            Database.storage(getApplicationContext()).saveRequest(selectedAddress, Integer.valueOf(summary_editText_streetnumber.getText().toString()), selectedCameraTarget, summary_editText_annotations.getText().toString().trim(), OptionsActivity.getCurrentSelection(getApplicationContext()), summary_checkedTextView_favorite.isChecked(), pendingRequestId);
            RealtimeActivity.setRealtimeMode(RealtimeActivity.MODE_NORMAL);
        } else {
            Database.storage(getApplicationContext()).saveReservation(selectedAddress, Integer.valueOf(summary_editText_streetnumber.getText().toString()), selectedCameraTarget, selectedDate, summary_editText_annotations.getText().toString().trim(), OptionsActivity.getCurrentSelection(getApplicationContext()), summary_checkedTextView_favorite.isChecked(), pendingRequestId);
            RealtimeActivity.setRealtimeMode(RealtimeActivity.MODE_ONESHOT);
        }
        if (pendingRequestId.length == 1 && pendingRequestId[0] > 0) {
            // Both callbacks clear isCommitting and dismiss the progress window before anything
            // else, so confirm works again after a failure.
            Network.service(getApplicationContext()).sendRequest(pendingRequestId[0], new Network.RequestSynchronizationHandler() {
                @Override
                public void onComplete(boolean success, final int[] historyRequestId) {
                    isCommitting = false;
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }
                    if (success) {
                        // On success, element 0 of the returned array becomes the realtime
                        // screen's history id. The background is passed along, and this screen
                        // finishes. The static order state is not reset here.
                        RealtimeActivity.setRealtimeHistoryRequestId(historyRequestId[0]);
                        RealtimeActivity.setBackgroundBitmap(backgroundBitmap);
                        final Intent intent = new Intent(SummaryActivity.this, RealtimeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else if (!isFinishing()) {
                        new android.support.v7.app.AlertDialog.Builder(SummaryActivity.this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    isCommitting = false;
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }
                    if (!isFinishing()) {
                        new android.support.v7.app.AlertDialog.Builder(SummaryActivity.this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            });
        } else {
            // No row id was stored, so nothing is sent. The guard is cleared, the progress window
            // is closed and the same error is shown.
            isCommitting = false;
            if (waitForRequest.isShowing()) {
                waitForRequest.dismiss();
            }
            if (!isFinishing()) {
                new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Clears every static field of the order in progress. The new-request menu item calls it
     * together with the resets of the other screens.
     */
    public static void resetSummary() {
        selectedDate = null;
        selectedAddress = null;
        selectedCameraTarget = null;
        backgroundBitmap = null;
        forcedSubthoroughfare = 0;
        forcedAnnotations = null;
    }
}
