/*
 * Lets the user pick one tariff from a list and keeps the choice in static state that outlives the
 * screen. On create, reload paints the background from a bitmap handed in beforehand (or a default
 * pattern), loads tariffs from the database, puts a fixed no-tariff entry first, and checks
 * whichever row equals the stored selection. Tapping a row makes the adapter record its position
 * and the static selection; other code reads the choice with renamed keys through
 * getCurrentSelection and clears it with resetPricings.
 */
package com.teldedex.taxinapoli;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PricingActivity extends AppCompatActivity {

    /**
     * Static so it can be set before the activity exists; reload reads it only during onCreate, so
     * a bitmap set later shows only on the next launch.
     */
    private static Bitmap backgroundBitmap;

    /**
     * Placed first in every list and used as the default selection; its zero price makes the row
     * show as euro 0.00.
     */
    private static final HashMap<String, Object> noPricingSelector = new HashMap<String, Object>() {{
        put("int_tariffaid", 0);
        put("var_tariffanome", "Nessuna Tariffa");
        put("int_tariffaprezzo", 0);
    }};

    /**
     * Shared by all instances; holds the map of the last tapped row and keeps it after the
     * activity finishes, until resetPricings.
     */
    private static HashMap<String, Object> currentSelection = noPricingSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);

        ActivityStack.push(this);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Done and the action bar home item both go through onBackPressed; leaving does not change
        // the selection, which was already stored when the row was tapped.
        Button pricing_button_done = (Button) findViewById(R.id.pricing_button_done);
        pricing_button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        int id = item.getItemId();
        switch(id) {
            case android.R.id.home: {
                onBackPressed();

                retVal = true;
                break;
            }

            default: {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }

        return retVal;
    }

    /**
     * Takes effect only if called before the activity is created; a null bitmap makes reload use
     * the pattern resource instead.
     */
    public static void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void reload() {
        RelativeLayout pricing_layout_root = (RelativeLayout) findViewById(R.id.pricing_layout_root);
        if(backgroundBitmap != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                pricing_layout_root.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            }
            else {
                pricing_layout_root.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
            }
        }
        else {
            pricing_layout_root.setBackgroundResource(R.drawable.pat_background);
        }

        // The no-tariff entry is always at index 0, so the list has at least one row even when the
        // database returns no tariffs.
        LinkedList<HashMap<String, Object>> pricingData = Database.storage(getApplicationContext()).availablePricings(null);
        pricingData.addFirst(noPricingSelector);

        ListView pricing_listView_main = (ListView) findViewById(R.id.pricing_listView_main);
        pricing_listView_main.setAdapter(new PricingAdapter(this, R.layout.layout_pricing, R.id.layout_pricing_textView_title, pricingData));
        pricing_listView_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PricingAdapter pricingAdapter = (PricingAdapter) parent.getAdapter();
                pricingAdapter.setSelectedItemPosition(position);
            }
        });

        // getPosition matches maps by equal contents, so a selection taken from an earlier load
        // still finds an equal row; if none matches, nothing is checked and the stored selection
        // stays as it was.
        PricingAdapter pricingAdapter = (PricingAdapter) pricing_listView_main.getAdapter();
        pricingAdapter.setSelectedItem(currentSelection);
    }

    /**
     * Builds a new map on each call, so callers can change it without touching the stored
     * selection, though the values themselves are the same objects.
     */
    public static HashMap<String, Object> getCurrentSelection() {
        return convertSelection(currentSelection);
    }

    /**
     * Keeps only the three keys convertKey knows, under their new names, and drops any other key.
     * For the default entry the result is IDCorsa 0, Destinazione its name, MNImporto 0.
     */
    private static HashMap<String, Object> convertSelection(HashMap<String, Object> selection) {
        HashMap<String, Object> converted = new HashMap<>();
        for(String key : selection.keySet()) {
            String matchingKey = convertKey(key);
            if(matchingKey != null) {
                converted.put(matchingKey, selection.get(key));
            }
        }

        return converted;
    }

    private static String convertKey(String key) {
        String converted;
        switch(key) {
            case "int_tariffaid": {
                converted = "IDCorsa";
                break;
            }

            case "var_tariffanome": {
                converted = "Destinazione";
                break;
            }

            case "int_tariffaprezzo": {
                converted = "MNImporto";
                break;
            }

            default: {
                converted = null;
                break;
            }
        }

        return converted;
    }

    /**
     * Restores the no-tariff choice and clears the background, so the next launch starts from the
     * defaults.
     */
    public static void resetPricings() {
        currentSelection = noPricingSelector;
        backgroundBitmap = null;
    }

    /**
     * Draws each tariff map as a title, a price and a check box that is ticked only at the
     * selected position.
     */
    private class PricingAdapter extends ArrayAdapter<HashMap<String, Object>> {

        /**
         * -1 means no row is checked; only setSelectedItemPosition changes it, and only to a valid
         * index.
         */
        private int selectedItemPosition = -1;

        public PricingAdapter(Context context, int resource) {
            super(context, resource);
        }

        public PricingAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public PricingAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public PricingAdapter(Context context, int resource, int textViewResourceId, HashMap<String, Object>[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public PricingAdapter(Context context, int resource, List<HashMap<String, Object>> objects) {
            super(context, resource, objects);
        }

        public PricingAdapter(Context context, int resource, HashMap<String, Object>[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> object = getItem(position);
            if(convertView == null) {
                // Only a new row is inflated; recycled rows are reused, and every field is
                // rewritten below, so no old text or check state carries over.
                convertView = super.getView(position, null, parent);
            }

            if(convertView instanceof RelativeLayout) {
                ListView view = (ListView) parent;

                RelativeLayout layout_pricing_root = (RelativeLayout) convertView;

                TextView layout_pricing_textView_title = (TextView) layout_pricing_root.findViewById(R.id.layout_pricing_textView_title);
                TextView layout_pricing_textView_subtitle = (TextView) layout_pricing_root.findViewById(R.id.layout_pricing_textView_subtitle);
                CheckBox pricing_checkBox_selector = (CheckBox) layout_pricing_root.findViewById(R.id.pricing_checkBox_selector);

                // The price is read through its text form as a whole number and divided by 100, so
                // 1250 shows as euro 12.50, with the default locale's decimal separator; text that
                // is not an integer throws.
                String priceString = String.format("\u20ac %.2f", Long.valueOf(String.valueOf(object.get("int_tariffaprezzo"))) / 100d);

                layout_pricing_textView_title.setText(String.valueOf(object.get("var_tariffanome")));
                layout_pricing_textView_subtitle.setText(priceString);
                pricing_checkBox_selector.setChecked(selectedItemPosition == position);
            }

            return convertView;
        }

        public void setSelectedItem(HashMap<String, Object> item) {
            int position = getPosition(item);
            if(position > -1) {
                setSelectedItemPosition(position);
            }
        }

        /**
         * Out-of-range positions are ignored; a valid one updates both the checked row and the
         * activity's static selection, then redraws so the previously checked row is cleared.
         */
        public void setSelectedItemPosition(int position) {
            if(position > -1 && position < getCount()) {
                selectedItemPosition = position;
                PricingActivity.currentSelection = getItem(position);

                notifyDataSetChanged();
            }
        }
    }
}
