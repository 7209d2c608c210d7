/*
 * Builds a single-choice country dialog from a country list that is read once from a bundled JSON
 * resource into a static list shared by all instances. Each row shows a flag loaded from assets
 * and the dial code in grey before the name. The initial choice follows the device locale, falling
 * back to the "IT" entry and then to the first row. getCurrentCountry reads the checked row with
 * the same locale fallbacks, and the static isValidPhoneNumber checks a number against a Country's
 * region using libphonenumber.
 */
package com.teldedex.taxinapoli.classes.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.teldedex.taxinapoli.R;
import com.teldedex.taxinapoli.classes.SSU;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryPicker {

    private class CountryAdapter extends ArrayAdapter<HashMap<String, Object>> {

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull HashMap<String, Object>[] objects) {
            super(context, resource, objects);
        }

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull HashMap<String, Object>[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<HashMap<String, Object>> objects) {
            super(context, resource, objects);
        }

        public CountryAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<HashMap<String, Object>> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reads the keys "code", "dial_code" and "name"; an entry missing any of them throws
            // here.
            HashMap<String, Object> countryInfo = getItem(position);
            // A recycled row is reused as is; only a missing row is inflated by ArrayAdapter.
            if(convertView == null) {
                convertView = super.getView(position, null, parent);
            }

            // Only a CheckedTextView row gets the flag and the HTML text; any other view is
            // returned unchanged.
            if (convertView instanceof CheckedTextView) {

                Drawable flagDrawable = flagDrawableForLocale(countryInfo.get("code").toString().toUpperCase());
                // Example: dial_code "+39" and name "Italy" render as "(+39) Italy", with the
                // parenthesised part in grey.
                Spanned optionDescription = Html.fromHtml(String.format("<font color=\"#777777\">(%s)</font> %s", countryInfo.get("dial_code").toString(), countryInfo.get("name").toString()));
                CheckedTextView textView = (CheckedTextView)convertView;
                textView.setCompoundDrawables(flagDrawable, null, null, null);
                textView.setText(optionDescription);
            }

            return convertView;
        }
    }

    /**
     * Snapshot of one row; as an inner, non-static class, each instance holds a reference to its
     * picker.
     */
    public class Country {
        public final String name;
        public final String code;
        public final String dial_code;

        private Country(String name, String code, String dial_code) {
            this.name = ((name == null) ? "" : name);
            this.code = ((code == null) ? "" : code);
            // Whitespace is stripped from the dial code, so "+1 684" becomes "+1684".
            this.dial_code = ((dial_code == null) ? "" : dial_code.replaceAll("\\s", ""));
        }
    }

    public CountryPicker(final Context context, final DialogInterface.OnClickListener listener) {
        this.context = context;

        // The static list is filled only while it is empty, so the resource is parsed once per
        // process unless earlier attempts left the list empty.
        if(countriesJson.size() == 0) {
            try {
                // If getResourceAsStream returns null, readInputStream returns "", the JSONArray
                // constructor throws, and the list stays empty.
                JSONArray jsonCountries = new JSONArray(SSU.readInputStream(CountryPicker.class.getResourceAsStream("/res/raw/countries.json")));
                for (int ix = 0, count = jsonCountries.length(); ix < count; ix++) {
                    JSONObject jsonCountry = jsonCountries.getJSONObject(ix);
                    HashMap<String, Object> item = new HashMap<>();
                    for (int ix1 = 0, count_1 = jsonCountry.length(); ix1 < count_1; ix1++) {
                        String key = jsonCountry.names().getString(ix1);
                        // Every value is stored in its string form, whatever its JSON type.
                        item.put(key, jsonCountry.getString(key));
                    }

                    if (item.size() > 0)
                        countriesJson.add(item);
                }
            } catch (Exception e) {
                // A failure partway through keeps the entries already added, and since the list is
                // then non-empty it is never reloaded.
                e.printStackTrace();
            }
        }

        countryAdapter = new CountryAdapter(this.context, R.layout.layout_country, countriesJson);

        String localeCode = Locale.getDefault().getCountry().toUpperCase();
        int countryIndex = compatibleIndexForLocale(localeCode);

        if (countryIndex == -1)
            countryIndex = compatibleIndexForLocale("IT");

        // Clamps to 0 when neither the locale nor "IT" matches, so the first row is preselected.
        countryIndex = Math.max(countryIndex, 0);

        countryPicker = new AlertDialog.Builder(this.context)
                        .setCancelable(true)
                        .setSingleChoiceItems(countryAdapter, countryIndex, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marks the clicked row and scrolls to it before the caller's
                                // listener receives the row position as which.
                                countryPicker.getListView().setItemChecked(which, true);
                                countryPicker.getListView().setSelection(which);
                                listener.onClick(dialog, which);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
    }

    public AlertDialog getCountryPicker() {
        return this.countryPicker;
    }

    public void setCountryWithCountryPhoneCode(int countryPhoneCode) {
        try {
            // Maps a calling code to its main region through libphonenumber, e.g. 39 to "IT", and
            // checks that row; any exception is ignored.
            PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
            String localeCode = instance.getRegionCodeForCountryCode(countryPhoneCode);
            int countryIndex = compatibleIndexForLocale(localeCode);
            countryPicker.getListView().setItemChecked(countryIndex, true);
            countryPicker.getListView().setSelection(countryIndex);
        } catch (Exception e) {
            ;
        }
    }

    public Country getCurrentCountry() {

        Country country = null;
        int checkedItemPosition = countryPicker.getListView().getCheckedItemPosition();

        if(checkedItemPosition != -1) {
            HashMap<String, Object> countryMap = countryAdapter.getItem(checkedItemPosition);
            country = new Country(countryMap.get("name").toString(),
                                  countryMap.get("code").toString(),
                                  countryMap.get("dial_code").toString());
        } else {
            // Uses the same locale-then-"IT" fallback as the constructor.
            String localeCode = Locale.getDefault().getCountry().toUpperCase();
            int countryIndex = compatibleIndexForLocale(localeCode);
            if (countryIndex == -1)
                countryIndex = compatibleIndexForLocale("IT");
            HashMap<String, Object> countryMap = countryAdapter.getItem(countryIndex);
            country = new Country(countryMap.get("name").toString(),
                                  countryMap.get("code").toString(),
                                  countryMap.get("dial_code").toString());
        }

        return country;
    }

    public Drawable flagDrawableForCurrentCountry() {
        Country country = getCurrentCountry();
        // The flag goes through flagDrawableForLocale, so a code with no matching row shows the
        // "IT" flag or the first row's flag.
        return (country != null)? flagDrawableForLocale(country.code) : null;
    }

    public static boolean isValidPhoneNumber(Country country, String phoneNumber) {

        boolean validPhoneNumber = false;
        try {

            PhoneNumberUtil utility = PhoneNumberUtil.getInstance();
            // parse reads a number without a leading + as a national number for country.code; a
            // parse error or a null country yields false.
            validPhoneNumber = utility.isValidNumber(utility.parse(phoneNumber, country.code));

        } catch (Exception e) {
            ;
        }

        return validPhoneNumber;
    }

    /**
     * Linear, case-sensitive match on "code" (callers upper-case their input); returns the first
     * match or -1.
     */
    private int compatibleIndexForLocale(String localeCode) {
        int compatibleIndex = -1;
        for(HashMap<String, Object> country : countriesJson) {
            if(localeCode.equals(country.get("code").toString())) {
                compatibleIndex = countriesJson.indexOf(country);
                break;
            }
        }

        return compatibleIndex;
    }

    /**
     * Loads CountryPicker/<CODE>.png from assets and sizes it 22 units wide scaled by display
     * density, keeping its aspect ratio.
     */
    private Drawable flagDrawableForLocale(String localeCode) {

        Drawable drawable = null;
        int countryIndex = compatibleIndexForLocale(localeCode);
        if (countryIndex == -1)
            countryIndex = compatibleIndexForLocale("IT");

        countryIndex = Math.max(countryIndex, 0);

        HashMap<String, Object> compatibleCountry = countriesJson.get(countryIndex);
        try {

            AssetManager assetManager = this.context.getAssets();
            InputStream inputStream = assetManager.open(String.format("CountryPicker/%s.png", compatibleCountry.get("code").toString().toUpperCase()));
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();

            float targetWidth = 22;

            // get the aspect ratio of the contents
            float flagAspectRatio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            float targetHeight = flagAspectRatio * targetWidth;

            // retrieve scale density from display metrics
            float scaleDensity = this.context.getResources().getDisplayMetrics().density;
            float scaledWidth = targetWidth * scaleDensity;
            float scaledHeight = targetHeight * scaleDensity;

            // Set the drawable bounds scaled by the display density
            int dimDiff = (int) (Math.abs(targetWidth - scaledWidth) - Math.abs(targetHeight - scaledHeight));
            // Both branches equal the display density, since each divides a scaled size by its
            // unscaled one. Example: a 64x48 flag gives ratio 0.75 and a target of 22x16.5. At
            // density 2 that becomes 44x33, with dimDiff (int)(22-16.5)=5, scale 2 and bounds
            // 0,0,44,33.
            float scale = dimDiff > 0 ? scaledWidth / targetWidth : scaledHeight / targetHeight;
            Rect bounds = new Rect(0, 0, (int) (scale * targetWidth), (int) (scale * targetHeight));
            drawable.setBounds(bounds);

        } catch (IOException e) {
            // The returned drawable is null if opening the asset failed, or has no bounds set if a
            // later step failed.
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Static, so every picker reads the same parsed countries, each a map of string values.
     */
    private static LinkedList<HashMap<String, Object>> countriesJson = new LinkedList<>();
    /**
     * Set in the constructor; the click listener reads this field, which is assigned before any
     * click can arrive.
     */
    private AlertDialog countryPicker;
    private CountryAdapter countryAdapter;
    private final Context context;
}
