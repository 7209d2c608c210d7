/*
 * Robolectric tests of paying a taxi from the balance as a seeded affiliated account. openPayment
 * waits for the balance text, and pay fills in the taxi code and amount and confirms the summary
 * dialog. The tests compare what the screens show with the server's balance and payment list,
 * taking the newest payment to be the list's last entry. restartServer after each test undoes
 * balance changes and recorded payments.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Affiliated users: the menu they land on, paying a taxi from the balance, and the payment's status. */
public class PaymentTest extends TaxiTestCase {

    private static final String GIUSEPPE = "giuseppe.esposito@example.com";

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    private PaymentActivity openPayment(MenuActivity menu) {
        click(menu, R.id.menu_button_payment);
        PaymentActivity payment = follow(PaymentActivity.class);
        // Returns only after the balance view is shown, so callers can compare its text right
        // away.
        idleUntil("balance", () -> payment.findViewById(R.id.payment_textView_info).getVisibility() == View.VISIBLE);
        return payment;
    }

    private static String euros(double amount) {
        // Formats like the screen, with an Italian decimal comma and two decimals: 12.5 gives €
        // 12,50.
        return String.format(Locale.ITALY, "€ %.2f", amount);
    }

    /** Types taxi code and amount, taps pay and confirms the summary. */
    private PaymentRealtimeActivity pay(PaymentActivity payment, String taxi, String amount) {
        type(payment, R.id.payment_editText_taxi, taxi);
        type(payment, R.id.payment_editText_amount, amount);
        click(payment, R.id.payment_button_pay);
        // Accepts the summary dialog raised by the pay button; the status screen is expected only
        // after this.
        press(DialogInterface.BUTTON_POSITIVE);
        return follow(PaymentRealtimeActivity.class);
    }

    @Test
    public void affiliatedUserLandsOnTheMenuWhoseButtonsOpenPaymentAndMap() {
        loginByEmail(GIUSEPPE, "password1");
        MenuActivity menu = follow(MenuActivity.class);
        click(menu, R.id.menu_button_payment);
        follow(PaymentActivity.class);
        click(menu, R.id.menu_button_request);
        follow(MapActivity.class);
    }

    @Test
    public void paymentShowsTheBalanceAndSendsAConfirmedPayment() {
        loginByEmail(GIUSEPPE, "password1");
        PaymentActivity payment = openPayment(follow(MenuActivity.class));
        assertEquals(euros(server.balance(GIUSEPPE)), text(payment, R.id.payment_textView_info));

        type(payment, R.id.payment_editText_taxi, "na123");
        // The amount is typed with a dot; the summary shows it with a comma and shows the taxi
        // code in upper case, na123 becoming NA123.
        type(payment, R.id.payment_editText_amount, "12.50");
        click(payment, R.id.payment_button_pay);
        assertEquals("Confermare il pagamento di € 12,50 a beneficio di \"NA123\"?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        follow(PaymentRealtimeActivity.class);
        List<Map<String, Object>> payments = server.payments(GIUSEPPE);
        // The server stores the taxi code in upper case and the amount as a Double.
        Map<String, Object> sent = payments.get(payments.size() - 1);
        assertEquals("NA123", sent.get("var_pagamentosiglataxi"));
        assertEquals(12.5, (Double) sent.get("dbl_pagamentoimporto"), 0.001);
    }

    @Test
    public void payRefusesABadTaxiCodeOrAmount() {
        loginByEmail(GIUSEPPE, "password1");
        PaymentActivity payment = openPayment(follow(MenuActivity.class));
        int before = server.payments(GIUSEPPE).size();
        String badTaxi = "E' necessario inserire una sigla taxi valida prima di proseguire.";
        String badAmount = "E' necessario inserire un importo valido costituito da sole 2 cifre decimali prima di proseguire.";
        // Each case is taxi code, amount and expected refusal: digits only, a code ending in a
        // letter, one decimal, a comma as separator, and a zero amount.
        String[][] cases = {{"123", "10.00", badTaxi}, {"NA12X", "10.00", badTaxi},
            {"NA12", "12.5", badAmount}, {"NA12", "12,50", badAmount}, {"NA12", "0.00", badAmount}};
        for (String[] c : cases) {
            type(payment, R.id.payment_editText_taxi, c[0]);
            type(payment, R.id.payment_editText_amount, c[1]);
            click(payment, R.id.payment_button_pay);
            // Each dialog is checked without waiting, right after the click; the case's code and
            // amount label a failure.
            assertTrue(c[0] + " " + c[1], dialogShows(c[2]));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // Gives any request time to reach the server, so an unchanged payment count shows that
        // none was made.
        idleFor(500);
        assertEquals(before, server.payments(GIUSEPPE).size());
    }

    @Test
    public void statusFollowsThePaymentToItsCompletionAndTheBalanceDrops() {
        loginByEmail(GIUSEPPE, "password1");
        MenuActivity menu = follow(MenuActivity.class);
        double balance = server.balance(GIUSEPPE);
        PaymentRealtimeActivity status = pay(openPayment(menu), "NA123", "12.50");

        View step1 = status.findViewById(R.id.paymentrealtime_layout_step1);
        View spinner = status.findViewById(R.id.paymentrealtime_progressBar_step1);
        View icon = status.findViewById(R.id.paymentrealtime_imageView_step1);
        View step2 = status.findViewById(R.id.paymentrealtime_layout_step2);
        // The accepted state: step one is visible with its spinner, and step two is still gone.
        idleUntil("accepted", () -> step1.getVisibility() == View.VISIBLE && spinner.getVisibility() == View.VISIBLE
                && step2.getVisibility() == View.GONE);
        idleUntil("completed", () -> step2.getVisibility() == View.VISIBLE);
        List<Map<String, Object>> payments = server.payments(GIUSEPPE);
        // The info text is a fixed prefix followed by the server's completion description of the
        // newest payment.
        assertEquals("Il tuo pagamento è stato confermato:\n" + payments.get(payments.size() - 1).get("var_pagamentocompletatodescrizione"),
                text(status, R.id.paymentrealtime_textView_info));
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The step-one icon must have been created from the checkmark drawable; the Robolectric
        // shadow records the resource id it came from.
        assertEquals(R.drawable.ic_checkmark, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());

        click(status, R.id.paymentrealtime_button_done);
        PaymentActivity again = openPayment(follow(MenuActivity.class));
        // Both the reopened screen and the server show the old balance less 12.5; for example
        // 50.00 becomes € 37,50.
        assertEquals(euros(balance - 12.5), text(again, R.id.payment_textView_info));
        assertEquals(balance - 12.5, server.balance(GIUSEPPE), 0.001);
    }

    @Test
    public void aPaymentOverTheBalanceIsRejected() {
        loginByEmail(GIUSEPPE, "password1");
        MenuActivity menu = follow(MenuActivity.class);
        double balance = server.balance(GIUSEPPE);
        // Asks for 10 more than the balance, written with a dot and two decimals as the amount
        // check requires: a balance of 37.5 gives 47.50.
        PaymentRealtimeActivity status = pay(openPayment(menu), "NA123", String.format(Locale.US, "%.2f", balance + 10));

        // A rejection is recognised by its prefix, and its description comes from
        // var_pagamentoaccettatodescrizione, not from the completion field.
        idleUntil("rejected", () -> text(status, R.id.paymentrealtime_textView_info).startsWith("Il tuo pagamento è stato rifiutato:\n"));
        List<Map<String, Object>> payments = server.payments(GIUSEPPE);
        assertEquals("Il tuo pagamento è stato rifiutato:\n" + payments.get(payments.size() - 1).get("var_pagamentoaccettatodescrizione"),
                text(status, R.id.paymentrealtime_textView_info));
        ImageView icon = status.findViewById(R.id.paymentrealtime_imageView_step1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Waits three seconds so that a late debit would show, then checks that the balance is
        // unchanged.
        idleFor(3000);
        assertEquals(balance, server.balance(GIUSEPPE), 0.001);
    }
}
