/*
 * Tests booking from a fixed point, where the reception account goes from login through the map
 * straight to SummaryFixedActivity. There options, a tariff and a date are chosen before
 * confirming. The helpers choose, openPricing and pickTariff each leave the summary for a child
 * screen, tap a row, press Done and come back, so the summary's button texts can then be checked.
 * After confirming, lastRide reads the newest ride the server stored for the account, and the
 * tests compare its fields with what was chosen and follow RealtimeActivity until the server's
 * answer shows.
 */
package com.teldedex.taxinapoli;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FixedPointTest extends TaxiTestCase {

    private static final String LOGIN = "reception@example.com";

    @Test
    public void fixedPointBooksWithAnOptionAndATariffAndFollowsTheRideToItsTaxi() throws Exception {
        SummaryFixedActivity summary = loginToSummary();
        assertEquals("Hotel Esempio S.r.l.", text(summary, R.id.summary_fixed_textView_address));
        assertEquals("Inserisci opzioni", text(summary, R.id.summary_fixed_button_options));
        assertEquals("Tariffa concordata", text(summary, R.id.summary_fixed_button_pricing));

        choose(summary, "Animali", "Animale di piccola taglia");
        ListView tariffs = openPricing(summary);
        assertEquals("Aeroporto di Capodichino", rowText(tariffs, 1, R.id.layout_pricing_textView_title));
        assertEquals("€ 19,99", rowText(tariffs, 1, R.id.layout_pricing_textView_subtitle));
        assertEquals("€ 35,50", rowText(tariffs, 2, R.id.layout_pricing_textView_subtitle));
        pickTariff(summary, tariffs, 1);
        assertEquals("Animali: Animale di piccola taglia", text(summary, R.id.summary_fixed_button_options));
        assertEquals("Aeroporto di Capodichino (€ 19,99)", text(summary, R.id.summary_fixed_button_pricing));

        click(summary, R.id.summary_fixed_button_confirm);
        assertTrue(dialogText().contains("Tariffa:\nAeroporto di Capodichino (€ 19,99)"));
        press(DialogInterface.BUTTON_POSITIVE);
        RealtimeActivity realtime = follow(RealtimeActivity.class);
        Map<String, Object> ride = lastRide();
        // R marks an immediate request; the reservation test below expects P once a later date is
        // set.
        assertEquals("R", ride.get("var_richiestatipo"));
        JSONObject tariff = new JSONObject((String) ride.get("var_richiestatariffa"));
        // Tariff row 1 is the first real tariff, since row 0 is Nessuna Tariffa, and the amount is
        // kept in cents: € 19,99 is stored as 1999.
        assertEquals(1, tariff.getInt("IDCorsa"));
        assertEquals(1999, tariff.getLong("MNImporto"));
        assertTrue(ride.get("var_richiestaopzioni").toString().contains("Animale di piccola taglia"));

        idleUntil("taxi assigned", () -> text(realtime, R.id.realtime_textView_info).startsWith("Ti è stato assegnato il taxi"));
        // The taxi code shown on screen must be the one the server wrote into the ride.
        assertTrue(text(realtime, R.id.realtime_textView_info).contains(lastRide().get("var_richiestasiglataxi").toString()));
        assertEquals("Richiesta confermata", text(realtime, R.id.realtime_textView_step3));
        assertEquals(View.VISIBLE, realtime.findViewById(R.id.realtime_button_taxi).getVisibility());
    }

    @Test
    public void aLaterDateMakesItAReservation() throws Exception {
        SummaryFixedActivity summary = loginToSummary();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        click(summary, R.id.summary_fixed_button_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month is passed through
        // unchanged.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        String day = new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime());
        assertEquals(day, text(summary, R.id.summary_fixed_button_date));

        click(summary, R.id.summary_fixed_button_confirm);
        assertTrue(dialogText().contains("Prenotazione per il " + day));
        press(DialogInterface.BUTTON_POSITIVE);
        RealtimeActivity realtime = follow(RealtimeActivity.class);
        Map<String, Object> ride = lastRide();
        assertEquals("P", ride.get("var_richiestatipo"));
        // int_richiestadata holds seconds, so it is multiplied by 1000 to give the milliseconds
        // Date takes, and only the day is compared.
        assertEquals(day, new SimpleDateFormat("dd/MM/yyyy").format(new Date(((Number) ride.get("int_richiestadata")).longValue() * 1000)));
        idleUntil("reservation confirmed", () -> "Prenotazione confermata".equals(text(realtime, R.id.realtime_textView_step3))
                && realtime.findViewById(R.id.realtime_layout_step3).getVisibility() == View.VISIBLE);
        assertTrue(text(realtime, R.id.realtime_textView_info).startsWith("La tua prenotazione è stata presa in carico"));
    }

    @Test
    public void choicesAreKeptAndCanBeTakenBack() throws Exception {
        SummaryFixedActivity summary = loginToSummary();
        choose(summary, "Bagagli", "Bagagli voluminosi");
        pickTariff(summary, openPricing(summary), 2);
        assertEquals("Bagagli: Bagagli voluminosi", text(summary, R.id.summary_fixed_button_options));
        assertEquals("Pompei Scavi (€ 35,50)", text(summary, R.id.summary_fixed_button_pricing));

        // Reopening the tariffs shows the earlier choice, row 2, still ticked and no other row
        // ticked.
        ListView tariffs = openPricing(summary);
        assertTrue(((CheckBox) row(tariffs, 2).findViewById(R.id.pricing_checkBox_selector)).isChecked());
        assertFalse(((CheckBox) row(tariffs, 1).findViewById(R.id.pricing_checkBox_selector)).isChecked());
        // Picking row 0 takes the tariff back, and the button returns to its default text.
        pickTariff(summary, tariffs, 0);
        assertEquals("Tariffa concordata", text(summary, R.id.summary_fixed_button_pricing));
        // Choosing Bagaglio normale in the same group counts as no option, so the options button
        // returns to its default text too.
        choose(summary, "Bagagli", "Bagaglio normale");
        assertEquals("Inserisci opzioni", text(summary, R.id.summary_fixed_button_options));

        click(summary, R.id.summary_fixed_button_confirm);
        // Once both choices are taken back, the confirm dialog lists both as empty.
        assertTrue(dialogText().contains("Accessori:\nNessuno\n\nTariffa:\nNessuna Tariffa\n\n"));
    }

    private SummaryFixedActivity loginToSummary() {
        loginByEmail(LOGIN, "password1");
        follow(MapActivity.class);
        return follow(SummaryFixedActivity.class);
    }

    /**
     * Takes the last ride in the server's list for LOGIN as the one just booked; an empty list
     * makes get(-1) throw IndexOutOfBoundsException.
     */
    private Map<String, Object> lastRide() {
        List<Map<String, Object>> rides = server.rides(LOGIN);
        return rides.get(rides.size() - 1);
    }

    /** Opens the options, taps the option in its group, then Done; back on the summary. */
    private void choose(SummaryFixedActivity summary, String group, String option) {
        // leave and comeBack bracket the visit to the options screen, the same pairing openPricing
        // and pickTariff use.
        click(summary, R.id.summary_fixed_button_options);
        leave(summary);
        OptionsActivity options = follow(OptionsActivity.class);
        LinearLayout groups = options.findViewById(R.id.options_layout_groups);
        // Groups are matched by header text and options by row text, each row being a plain
        // TextView. The first match is tapped and the method returns; falling out of both loops
        // fails the test.
        for (int g = 0; g < groups.getChildCount(); g++) {
            View groupView = groups.getChildAt(g);
            if (group.equals(text(groupView, R.id.layout_group_textView_header))) {
                ListView list = groupView.findViewById(R.id.layout_group_listView_groups);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (option.equals(((TextView) row(list, i)).getText().toString())) {
                        // performItemClick passes the row view, position and adapter id as a real
                        // tap would, and the list must then mark that row checked.
                        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
                        assertTrue(list.isItemChecked(i));
                        click(options, R.id.options_button_done);
                        // Done must close the options screen before the test returns to the
                        // summary.
                        assertTrue(options.isFinishing());
                        comeBack(summary);
                        return;
                    }
                }
            }
        }
        fail("no option " + group + ": " + option);
    }

    private ListView openPricing(SummaryFixedActivity summary) {
        click(summary, R.id.summary_fixed_button_pricing);
        leave(summary);
        PricingActivity pricing = follow(PricingActivity.class);
        ListView tariffs = pricing.findViewById(R.id.pricing_listView_main);
        // Row 0 must be the no-tariff entry, so real tariffs start at position 1.
        assertEquals("Nessuna Tariffa", rowText(tariffs, 0, R.id.layout_pricing_textView_title));
        return tariffs;
    }

    /** Taps the tariff row, then Done; back on the summary. */
    private void pickTariff(SummaryFixedActivity summary, ListView tariffs, int position) {
        tariffs.performItemClick(row(tariffs, position), position, tariffs.getAdapter().getItemId(position));
        assertTrue(((CheckBox) row(tariffs, position).findViewById(R.id.pricing_checkBox_selector)).isChecked());
        // The list's context is the PricingActivity that holds it, so the screen need not be
        // passed in.
        PricingActivity pricing = (PricingActivity) tariffs.getContext();
        click(pricing, R.id.pricing_button_done);
        assertTrue(pricing.isFinishing());
        comeBack(summary);
    }

    private static String rowText(ListView list, int position, int id) {
        return text(row(list, position), id);
    }
}
