/*
 * Shows each option group from the local database as a header plus a list of its options, and
 * keeps one chosen option per group in a static list that outlives the screen. reload builds the
 * views and the group-to-options map, update drops stale choices, fills in each group's default
 * and checks the matching rows, and a row click goes through makeSelection and then update. Other
 * code reads the choices through getCurrentSelection, which seeds defaults from the database while
 * nothing is chosen and renames the keys via convertSelection. resetOptions empties the list and
 * the background, so the next read starts again from defaults.
 */
package com.teldedex.taxinapoli;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.components.NestedListView;
import com.teldedex.taxinapoli.classes.database.Database;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OptionsActivity extends AppCompatActivity {
    /**
     * Maps each group row to its option rows for the screen now shown; the keys are the group maps
     * themselves, so their contents must not change once they are inserted (see reload).
     */
    private HashMap<HashMap<String, Object>, LinkedList<HashMap<String, Object>>> currentGroupsAndOptions = new HashMap<>();
    /**
     * Static, so choices survive the activity and getCurrentSelection can read them without an
     * instance; each entry is a group's keys merged with one option's keys, and makeSelection and
     * makeDefaultSelection replace any entry that has the same group id.
     */
    private static LinkedList<HashMap<String, Object>> currentSelection = new LinkedList<>();
    /**
     * Set from outside through setBackgroundBitmap; while it is null, reload falls back to the
     * pattern drawable.
     */
    private static Bitmap backgroundBitmap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        // Paired with the remove in onDestroy.
        ActivityStack.push(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        final NestedScrollView options_nestedScrollView_groups = (NestedScrollView) findViewById(R.id.options_nestedScrollView_groups);
        options_nestedScrollView_groups.setNestedScrollingEnabled(true);

        final Button options_button_done = (Button) findViewById(R.id.options_button_done);
        options_button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds the group views once; onResume then runs update again, so checked rows follow the
        // static selection even if resetOptions cleared it meanwhile.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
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
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button behaves like back.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }


    /**
     * Returns the choices with renamed keys. While the static list is empty it seeds it: for each
     * database group it finds the option whose int_opzioneid equals the group's
     * int_opzionigruppopredefinito and stores the merged map; e.g. a group with default 7 and
     * options 5 and 7 yields the group's keys plus option 7's keys. A non-empty list is converted
     * without any database read.
     */
    public static LinkedList<HashMap<String, Object>> getCurrentSelection(Context context) {
        if (currentSelection.size() == 0) {
            HashMap<HashMap<String, Object>, LinkedList<HashMap<String, Object>>> currentGroupsAndOptions = new HashMap<>();

            LinkedList<HashMap<String, Object>> currentGroups = Database.storage(context).availableGroups();
            for (HashMap<String, Object> currentGroup : currentGroups) {
                currentGroupsAndOptions.put(currentGroup, Database.storage(context).availableOptionsInGroup(currentGroup));
            }

            for (HashMap<String, Object> currentGroup : currentGroupsAndOptions.keySet()) {
                HashMap<String, Object> selection = new HashMap<>();

                int int_opzionigruppopredefinito = Integer.valueOf(currentGroup.get("int_opzionigruppopredefinito").toString());
                for (HashMap<String, Object> currentOption : currentGroupsAndOptions.get(currentGroup)) {
                    int int_opzioneid = Integer.valueOf(currentOption.get("int_opzioneid").toString());

                    if (int_opzioneid == int_opzionigruppopredefinito) {
                        // Group keys go in first and option keys second, so on any shared key the
                        // option's value wins.
                        selection.putAll(currentGroup);
                        selection.putAll(currentOption);
                        break;
                    }
                }

                // If no option carries the group's default id, the group gets no selection here.
                if (selection.size() > 0) currentSelection.add(selection);
            }
        }

        // Conversion builds new maps in a new list, so callers that edit the result leave the
        // static list unchanged.
        return convertSelection(currentSelection);
    }



    /**
     * Rebuilds the screen from the database: background, one inflated group view with its own
     * adapter and click listener per group, and the group-to-options map; update then syncs the
     * checked rows.
     */
    private void reload() {
        final RelativeLayout options_layout_root = (RelativeLayout) findViewById(R.id.options_layout_root);
        if (backgroundBitmap != null) {
            // setBackground exists only from Jelly Bean, so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                options_layout_root.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            } else {
                options_layout_root.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
            }
        } else {
            options_layout_root.setBackgroundResource(R.drawable.pat_background);
        }

        // Cleared together with the views below, so a repeated reload keeps no entries that point
        // at removed layouts.
        currentGroupsAndOptions.clear();

        LinearLayout options_layout_groups = (LinearLayout) findViewById(R.id.options_layout_groups);
        options_layout_groups.removeAllViews();

        LinkedList<HashMap<String, Object>> currentGroups = Database.storage(getApplicationContext()).availableGroups();
        for (HashMap<String, Object> currentGroup : currentGroups) {
            LinkedList<HashMap<String, Object>> currentOptions = Database.storage(getApplicationContext()).availableOptionsInGroup(currentGroup);
            String var_opzionigrupponome = currentGroup.get("var_opzionigrupponome").toString();

            LinearLayout layout_group = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_group, options_layout_groups, false);

            TextView layout_group_textView_header = (TextView) layout_group.findViewById(R.id.layout_group_textView_header);
            layout_group_textView_header.setText(var_opzionigrupponome);

            NestedListView layout_group_listView_groups = (NestedListView) layout_group.findViewById(R.id.layout_group_listView_groups);
            layout_group_listView_groups.setAdapter(new GroupsAndOptionsAdapter(this, R.layout.layout_option, currentOptions));
            layout_group_listView_groups.setNestedScrollingEnabled(true);
            layout_group_listView_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the item from the clicked list's own adapter, since each group has a
                    // separate adapter and position counts only within it.
                    HashMap<String, Object> currentOption = ((GroupsAndOptionsAdapter) ((NestedListView) parent).getAdapter()).getItem(position);
                    makeSelection(currentOption);
                    // update checks the row of the new choice.
                    update();
                }
            });

            options_layout_groups.addView(layout_group);

            // The view is stored in the group map before that map becomes a key; changing it after
            // put would alter its hash, and later get calls on this map would miss.
            currentGroup.put("layout_group", layout_group);
            currentGroupsAndOptions.put(currentGroup, currentOptions);
        }

        update();
    }


    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void update() {
        LinkedList<HashMap<String, Object>> invalidSelection = new LinkedList<>();

        for (HashMap<String, Object> selection : currentSelection) {
            if (!selectionIsValid(selection)) {
                invalidSelection.add(selection);
            }
        }

        // Removed after the loop, because removing from the list while iterating over it throws
        // ConcurrentModificationException.
        currentSelection.removeAll(invalidSelection);

        for (HashMap<String, Object> currentGroup : currentGroupsAndOptions.keySet()) {
            int compatibleSelectionIndex = compatibleSelectionIndex(currentGroup);

            if (compatibleSelectionIndex == - 1) {
                makeDefaultSelection(currentGroup);
            }
        }

        for (HashMap<String, Object> selection : currentSelection) {
            for (HashMap<String, Object> currentGroup : currentGroupsAndOptions.keySet()) {
                int int_opzionigruppoid1 = Integer.valueOf(selection.get("int_opzionigruppoid").toString());
                int int_opzionigruppoid2 = Integer.valueOf(currentGroup.get("int_opzionigruppoid").toString());
                if (int_opzionigruppoid1 == int_opzionigruppoid2) {
                    for (HashMap<String, Object> currentOption : currentGroupsAndOptions.get(currentGroup)) {
                        int int_opzioneid1 = Integer.valueOf(selection.get("int_opzioneid").toString());
                        int int_opzioneid2 = Integer.valueOf(currentOption.get("int_opzioneid").toString());
                        if (int_opzioneid1 == int_opzioneid2) {
                            NestedListView layout_group_listView_groups = (NestedListView) ((LinearLayout) currentGroup.get("layout_group")).findViewById(R.id.layout_group_listView_groups);

                            GroupsAndOptionsAdapter groupsAndOptionsAdapter = (GroupsAndOptionsAdapter) layout_group_listView_groups.getAdapter();
                            // getPosition matches by equals; currentOption comes from the same
                            // list the adapter was built on, so its row is found.
                            int index = groupsAndOptionsAdapter.getPosition(currentOption);

                            layout_group_listView_groups.setSelection(index);
                            layout_group_listView_groups.setItemChecked(index, true);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Valid when some current group has the selection's int_opzionigruppoid and that group's
     * options include its int_opzioneid; both ids are compared as parsed ints, and a missing key
     * throws.
     */
    private boolean selectionIsValid(HashMap<String, Object> selection) {
        HashMap<String, Object> foundGroup = null;
        HashMap<String, Object> foundOption = null;

        int int_opzionigruppoid1 = Integer.valueOf(selection.get("int_opzionigruppoid").toString());
        int int_opzioneid1 = Integer.valueOf(selection.get("int_opzioneid").toString());

        for (HashMap<String, Object> currentGroup : currentGroupsAndOptions.keySet()) {
            int int_opzionigruppoid2 = Integer.valueOf(currentGroup.get("int_opzionigruppoid").toString());
            if (int_opzionigruppoid1 == int_opzionigruppoid2) {
                foundGroup = currentGroup;
                break;
            }
        }

        if (foundGroup != null) {
            for (HashMap<String, Object> currentOption : currentGroupsAndOptions.get(foundGroup)) {
                int int_opzioneid2 = Integer.valueOf(currentOption.get("int_opzioneid").toString());
                if (int_opzioneid1 == int_opzioneid2) {
                    foundOption = currentOption;
                    break;
                }
            }
        }

        return ((foundGroup != null) && (foundOption != null));
    }


    /**
     * Returns the list index of the first selection whose int_opzionigruppoid equals the group's,
     * or -1 when none does.
     */
    private int compatibleSelectionIndex(HashMap<String, Object> group) {
        int int_opzionigruppoid1 = Integer.valueOf(group.get("int_opzionigruppoid").toString());

        for (HashMap<String, Object> selection : currentSelection) {
            int int_opzionigruppoid2 = Integer.valueOf(selection.get("int_opzionigruppoid").toString());
            if (int_opzionigruppoid1 == int_opzionigruppoid2) {
                return currentSelection.indexOf(selection);
            }
        }

        return -1;
    }


    /**
     * Builds the group's default choice the same way getCurrentSelection does and stores it,
     * replacing any entry for the same group at its index so the list keeps its order; nothing is
     * stored if no option has the default id.
     */
    private void makeDefaultSelection(HashMap<String, Object> group) {
        HashMap<String, Object> selection = new HashMap<>();

        int int_opzionigruppopredefinito = Integer.valueOf(group.get("int_opzionigruppopredefinito").toString());

        for (HashMap<String, Object> currentOption : currentGroupsAndOptions.get(group)) {
            int int_opzioneid = Integer.valueOf(currentOption.get("int_opzioneid").toString());

            if (int_opzioneid == int_opzionigruppopredefinito) {
                selection.putAll(group);
                selection.putAll(currentOption);
                break;
            }
        }

        // The group map carries its view under layout_group; removing that key keeps view
        // references out of the static list.
        selection.remove("layout_group");

        if (selection.size() > 0) {
            int compatibleSelectionIndex = compatibleSelectionIndex(group);

            if (compatibleSelectionIndex == -1) {
                currentSelection.add(selection);
            } else {
                currentSelection.remove(compatibleSelectionIndex);
                currentSelection.add(compatibleSelectionIndex, selection);
            }
        }
    }


    /**
     * Same merge and in-place replace as makeDefaultSelection, but for a clicked option: its
     * ext_opzionigruppoid picks the group whose int_opzionigruppoid equals it. If no group
     * matches, the map stays empty and the list is left as it was.
     */
    private void makeSelection(HashMap<String, Object> option) {
        HashMap<String, Object> selection = new HashMap<>();

        int ext_opzionigruppoid = Integer.valueOf(option.get("ext_opzionigruppoid").toString());
        HashMap<String, Object> group = null;

        for (HashMap<String, Object> currentGroup : currentGroupsAndOptions.keySet()) {
            int int_opzionigruppoid = Integer.valueOf(currentGroup.get("int_opzionigruppoid").toString());
            if (ext_opzionigruppoid == int_opzionigruppoid) {
                group = currentGroup;
                selection.putAll(currentGroup);
                selection.putAll(option);
                break;
            }
        }

        selection.remove("layout_group");

        if (selection.size() > 0) {
            int compatibleSelectionIndex = compatibleSelectionIndex(group);

            if (compatibleSelectionIndex == -1) {
                currentSelection.add(selection);
            } else {
                currentSelection.remove(compatibleSelectionIndex);
                currentSelection.add(compatibleSelectionIndex, selection);
            }
        }
    }


    /**
     * Copies each selection into a new map under the names from convertKey and drops keys that
     * have no name, such as ext_opzionigruppoid; the values are put in by reference.
     */
    private static LinkedList<HashMap<String, Object>> convertSelection(LinkedList<HashMap<String, Object>> currentSelectionList) {
        LinkedList<HashMap<String, Object>> result = new LinkedList<>();

        for (HashMap<String, Object> item : currentSelectionList) {
            HashMap<String, Object> converted = new HashMap<>();

            for (String key : item.keySet()) {
                String matchingKey = convertKey(key);
                if (matchingKey != null) {
                    converted.put(matchingKey, item.get(key));
                }
            }

            result.add(converted);
        }

        return result;
    }


    /**
     * Maps the five local key names to the names callers of getCurrentSelection see; any other key
     * gives null, which convertSelection uses to skip it.
     */
    private static String convertKey(String key) {
        String result;
        switch (key) {
            case "int_opzionigruppoid":
                result = "IDCaratCorseGruppo";
                break;
            case "var_opzionigrupponome":
                result = "TXDescrizione";
                break;
            case "int_opzionigruppopredefinito":
                result = "ValDefault";
                break;
            case "int_opzioneid":
                result = "IDCaratCorsa";
                break;
            case "var_opzionenome":
                result = "TXDesAppCliente";
                break;
            default:
                result = null;
                break;
        }
        return result;
    }


    /**
     * After this, the next getCurrentSelection, or the next update on a live screen, falls back to
     * the database defaults.
     */
    public static void resetOptions() {
        currentSelection.clear();
        backgroundBitmap = null;
    }


    /**
     * Rows hold option maps; getView supplies their display text.
     */
    private class GroupsAndOptionsAdapter extends ArrayAdapter<HashMap<String, Object>> {
        public GroupsAndOptionsAdapter(Context context, int resource) {
            super(context, resource);
        }

        public GroupsAndOptionsAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public GroupsAndOptionsAdapter(Context context, int resource, HashMap<String, Object>[] objects) {
            super(context, resource, objects);
        }

        public GroupsAndOptionsAdapter(Context context, int resource, int textViewResourceId, HashMap<String, Object>[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public GroupsAndOptionsAdapter(Context context, int resource, List<HashMap<String, Object>> objects) {
            super(context, resource, objects);
        }

        public GroupsAndOptionsAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> object = getItem(position);

            // Only a fresh row is built by the superclass; a recycled row is reused and just gets
            // new text below.
            if (convertView == null) {
                convertView = super.getView(position, null, parent);
            }

            // Text is set only when the row is a TextView, and it is the map's var_opzionenome
            // value.
            if (convertView instanceof TextView) {
                ((TextView) convertView).setText(object.get("var_opzionenome").toString());
            }

            return convertView;
        }
    }
}
