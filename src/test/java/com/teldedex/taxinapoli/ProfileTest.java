/*
 * Robolectric tests of the profile screen. One account is a plain user who reaches the profile
 * from the map's options menu, and one is a fixed point that reaches it through the fixed-point
 * summary. Shown values are checked against seeded data, and saves are checked against the
 * server's user record. restartServer after each test undoes the saved edit.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends TaxiTestCase {

    private static final String MARIO = "mario.rossi@example.com";

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    private ProfileActivity openProfile(MapActivity map) {
        // Calls the map's menu handler directly with a Robolectric fake menu item, in place of
        // tapping the item.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_profile));
        return follow(ProfileActivity.class);
    }

    @Test
    public void profileShowsTheServersDataAndAnEditIsKeptByTheServer() {
        // A device set to another country: the phone's country must come from the profile.
        Locale.setDefault(Locale.UK);
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        ProfileActivity profile = openProfile(map);
        assertEquals("Mario", text(profile, R.id.profile_editText_fname));
        assertEquals("Rossi", text(profile, R.id.profile_editText_lname));
        assertEquals(MARIO, text(profile, R.id.profile_editText_email));
        assertEquals("3331234567", text(profile, R.id.profile_editText_phone));
        // Index 0 of getCompoundDrawables is the left drawable; a flag there means a country was
        // found for the phone.
        assertNotNull("flag", ((EditText) profile.findViewById(R.id.profile_editText_phone)).getCompoundDrawables()[0]);
        assertEquals(View.GONE, profile.findViewById(R.id.profile_textView_fixedpointname).getVisibility());

        type(profile, R.id.profile_editText_fname, "Marco");
        type(profile, R.id.profile_editText_lname, "Rossini");
        click(profile, R.id.profile_button_save);
        idleUntil("saved", () -> dialogShows("Salvataggio completato correttamente."));
        Map<String, Object> kept = server.user(MARIO);
        assertEquals("Marco", kept.get("var_utentenome"));
        assertEquals("Rossini", kept.get("var_utentecognome"));
        // The prefix is saved as +39 although the default locale is the UK, so it came from the
        // profile.
        assertEquals("+39", kept.get("var_utenterecapitocellulareprefisso"));
        assertEquals("3331234567", kept.get("var_utenterecapitocellulare"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());

        // Log out (the local profile is deleted) and in again: the synchronisation brings the edit back.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_exit));
        press(DialogInterface.BUTTON_POSITIVE);
        // This overload of loginByEmail is given the MainActivity that the exit led to.
        loginByEmail(follow(MainActivity.class), MARIO, "password1");
        ProfileActivity again = openProfile(follow(MapActivity.class));
        assertEquals("Marco", text(again, R.id.profile_editText_fname));
        assertEquals("Rossini", text(again, R.id.profile_editText_lname));
    }

    @Test
    public void fixedPointProfileShowsTheBusinessNameInsteadOfTheNames() {
        // This seeded account lands on the map and then on the fixed-point summary, whose own menu
        // opens the profile.
        loginByEmail("reception@example.com", "password1");
        follow(MapActivity.class);
        SummaryFixedActivity summary = follow(SummaryFixedActivity.class);
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.summay_fixed_action_profile));
        ProfileActivity profile = follow(ProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_textView_fixedpointname).getVisibility());
        // For a fixed point the business name is shown in place of the first and last name fields,
        // which are hidden.
        assertEquals("Hotel Esempio S.r.l.", text(profile, R.id.profile_textView_fixedpointname));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_editText_fname).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_editText_lname).getVisibility());
        assertEquals("reception@example.com", text(profile, R.id.profile_editText_email));
        assertEquals("3471234567", text(profile, R.id.profile_editText_phone));
    }

    @Test
    public void saveRefusesAMissingNameAnInvalidPhoneAndAnInvalidEmail() {
        loginByEmail(MARIO, "password1");
        ProfileActivity profile = openProfile(follow(MapActivity.class));

        // A single space counts as a missing surname.
        type(profile, R.id.profile_editText_lname, " ");
        click(profile, R.id.profile_button_save);
        assertEquals("Per proseguire è necessario inserire un nominativo completo.", dialogText());

        type(profile, R.id.profile_editText_lname, "Rossi");
        // Five digits fail the phone check; each of these refusals is read at once, with no wait
        // for the server.
        type(profile, R.id.profile_editText_phone, "12345");
        click(profile, R.id.profile_button_save);
        assertEquals("Per proseguire è necessario inserire un recapito telefonico valido.", dialogText());

        type(profile, R.id.profile_editText_phone, "3331234567");
        type(profile, R.id.profile_editText_email, "mario.rossi@");
        click(profile, R.id.profile_button_save);
        assertEquals("Per proseguire è necessario inserire un indirizzo e-mail valido.", dialogText());

        // After a short wait the screen is still open and the server still holds the old e-mail,
        // so no invalid form was saved.
        idleFor(500);
        assertFalse(profile.isFinishing());
        assertEquals(MARIO, server.user(MARIO).get("var_utenterecapitoemail"));
    }
}
