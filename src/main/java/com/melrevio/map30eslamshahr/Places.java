/*
 * Shows the saved places kept in DataService.places and persists them to DataService.settings.
 * Every change to the list is followed by saveDefPlace and then fillList, and that order matters:
 * fillList reloads the list from the preferences, so a change that was not saved first would be
 * lost. The "type" extra chooses the mode. With type 1, tapping a row returns that place as the
 * result. Otherwise, tapping or long-pressing a row opens a menu to change the location through
 * Choose, rename the place through placeEditActivity, or delete it. addClick adds a place through
 * Choose, and onActivityResult and onResume write the replies back.
 */
package com.melrevio.map30eslamshahr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Places extends Activity {

    /**
     * Holds the addresses of DataService.places in the same order and backs PlaceAdapter, so a row
     * position is also an index into DataService.places.
     */
    ArrayList<String> Names = new ArrayList<String>();
    /**
     * A value of 1 turns on pick mode. Any other value, including the 0 used when the extra is
     * missing, gives manage mode.
     */
    int type;
    TextView placesDes;
    /**
     * The index of the last tapped or long-pressed row. The menu handlers, onActivityResult and
     * onResume all read it later, so it must still point at the same place when they run.
     */
    int selectedPos;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("type"))
            type = b.getInt("type");
        else
            type = 0;
        // init has to run before fillList, because fillList uses placesDes and list.
        init();
        fillList();
    }

    public void backClick(View v) {
        // In pick mode the caller gets RESULT_CANCELED and no place.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void addClick(View v) {
        Bundle b = new Bundle();
        // Choose is opened with type 4, the same value the change action sends.
        b.putInt("type", 4);
        Intent i = new Intent(Places.this, Choose.class);
        i.putExtras(b);

        Toast.makeText(Places.this, getResources().getString(R.string.selectforplace), Toast.LENGTH_LONG).show();
        // Request code 1 makes onActivityResult append the reply as a new place.
        startActivityForResult(i, 1);
    }

    /**
     * Writes the whole list. The count goes under "placesC", and place i goes under "ad"+i,
     * "lat"+i and "lng"+i, with the coordinates stored as strings. For example, two places write
     * placesC=2, then ad0/lat0/lng0 and ad1/lat1/lng1. Keys from an earlier, longer list stay in
     * storage, but loadDefPlace reads only the first placesC of them.
     */
    public static void saveDefPlace() {

        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("placesC", DataService.places.size());
        for (int i = 0; i < DataService.places.size(); i++) {
            editor.putString("ad" + String.valueOf(i), DataService.places.get(i).address);
            editor.putString("lat" + String.valueOf(i), String.valueOf(DataService.places.get(i).lat));
            editor.putString("lng" + String.valueOf(i), String.valueOf(DataService.places.get(i).lng));
        }
        // apply updates the in-memory preferences at once, so a loadDefPlace called right after
        // this sees the new values.
        editor.apply();
    }

    /**
     * Replaces DataService.places with the count of entries stored under "placesC". A missing
     * entry becomes address "-" and coordinates parsed from "0".
     */
    public void loadDefPlace() {
        int n;
        n = DataService.settings.getInt("placesC", 0);
        // Clearing first stops a reload from adding the places a second time.
        DataService.places.clear();
        Place p;
        for (int i = 0; i < n; i++) {
            p = new Place(DataService.settings.getString("ad" + String.valueOf(i), "-"), Double.valueOf(DataService.settings.getString("lat" + String.valueOf(i), "0")), Double.valueOf(DataService.settings.getString("lng" + String.valueOf(i), "0")));
            DataService.places.add(p);
        }
    }

    /**
     * Rebuilds Names, the adapter and both row listeners from the saved state. It is called after
     * every add, change or delete.
     */
    public void fillList() {
        Names.clear();
        loadDefPlace();
        // An empty list shows the placesDes message in place of the list.
        if (DataService.places.size() == 0) {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            for (int i = 0; i < DataService.places.size(); i++) {
                Names.add(DataService.places.get(i).address);
            }

            list.setAdapter(new PlaceAdapter());
            list
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView,
                                                       View view, int pos, long id) {
                            // Remembered so the menu callback, and any result that comes back
                            // later, act on this row.
                            selectedPos = pos;
                            PopupMenu pop = new PopupMenu(Places.this, placesDes);
                            MenuInflater inf = pop.getMenuInflater();
                            inf.inflate(R.menu.place_menu, pop.getMenu());
                            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(
                                        MenuItem item) {
                                    // Both menus handle items the same way. "change" opens Choose
                                    // with the current address and coordinates under request code
                                    // 2. "edit" passes only the address to placeEditActivity with
                                    // no request code, so no result reaches onActivityResult, and
                                    // onResume applies any non-empty DataService.resAddress
                                    // instead.
                                    switch (item.getItemId()) {
                                        case R.id.change :
                                            Bundle b = new Bundle();
                                            b.putString("address", DataService.places.get(selectedPos).address);
                                            b.putInt("type", 4);
                                            b.putDouble("lat", DataService.places.get(selectedPos).lat);
                                            b.putDouble("lng", DataService.places.get(selectedPos).lng);
                                            Intent i = new Intent(Places.this, Choose.class);
                                            i.putExtras(b);
                                            startActivityForResult(i, 2);
                                            Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                                            break;
                                        case R.id.edit : //edit
                                            Bundle b2 = new Bundle();
                                            b2.putString("address", DataService.places.get(selectedPos).address);
                                            Intent ii = new Intent(Places.this, placeEditActivity.class);
                                            ii.putExtras(b2);
                                            startActivity(ii);
                                            break;
                                        // Any other menu item deletes the place, then saves and
                                        // reloads the list so the rows and their indexes stay in
                                        // step.
                                        default:
                                            DataService.places.remove(selectedPos);
                                            saveDefPlace();
                                            fillList();
                                            break;
                                    }
                                    return true;
                                }
                            });
                            pop.show();
                            // Returning true consumes the long press, so the same gesture does not
                            // also fire onItemClick.
                            return true;
                        }

                    });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    selectedPos = pos;
                    // In pick mode the tapped place goes back as address, lat and lng extras, and
                    // the screen closes.
                    if (type == 1) {
                        Intent res = new Intent();
                        res.putExtra("address", DataService.places.get(selectedPos).address);
                        res.putExtra("lat", DataService.places.get(selectedPos).lat);
                        res.putExtra("lng", DataService.places.get(selectedPos).lng);
                        setResult(RESULT_OK, res);
                        finish();
                    } else {
                        // Manage mode shows the same menu as a long press.
                        PopupMenu pop = new PopupMenu(Places.this, placesDes);
                        MenuInflater inf = pop.getMenuInflater();
                        inf.inflate(R.menu.place_menu, pop.getMenu());
                        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(
                                    MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.change :
                                        Bundle b = new Bundle();
                                        b.putString("address", DataService.places.get(selectedPos).address);
                                        b.putInt("type", 4);
                                        b.putDouble("lat", DataService.places.get(selectedPos).lat);
                                        b.putDouble("lng", DataService.places.get(selectedPos).lng);
                                        Intent i = new Intent(Places.this, Choose.class);
                                        i.putExtras(b);
                                        startActivityForResult(i, 2);
                                        Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                                        break;
                                    case R.id.edit : //edit
                                        Bundle b2 = new Bundle();
                                        b2.putString("address", DataService.places.get(selectedPos).address);
                                        Intent ii = new Intent(Places.this, placeEditActivity.class);
                                        ii.putExtras(b2);
                                        startActivity(ii);
                                        break;
                                    default:
                                        DataService.places.remove(selectedPos);
                                        saveDefPlace();
                                        fillList();
                                        break;
                                }
                                return true;
                            }
                        });

                        pop.show();
                    }
                }
            });
        }

    }


    /**
     * Draws each row with row_place and fills its addressT text from Names.
     */
    class PlaceAdapter extends ArrayAdapter<String> {
        PlaceAdapter() {
            super(Places.this, R.layout.row_place, R.id.addressT, Names);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView and already sets the text. The lines below then
            // apply the Titr typeface and set the text again.
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            ((TextView) row.findViewById(R.id.addressT)).setText(Names.get(position));

            return (row);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 appends a new place from the reply, using 0 for any missing coordinate.
        // It only does this when the reply is OK and data is not null.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    DataService.places.add(new Place(data.getStringExtra("address"), data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
                    saveDefPlace();
                    fillList();
                }
            }
        } else if (requestCode == 2) {
            // Request code 2 overwrites the place at selectedPos in place, then saves and reloads.
            if (resultCode == RESULT_OK) {
                DataService.places.get(selectedPos).address = data.getStringExtra("address");
                DataService.places.get(selectedPos).lat = data.getDoubleExtra("lat", 0);
                DataService.places.get(selectedPos).lng = data.getDoubleExtra("lng", 0);
                Places.saveDefPlace();
                fillList();
            }
        } else if (requestCode == 3) {
            // Request code 3 applies a non-empty DataService.resAddress as the new address of the
            // selected place.
            if (DataService.resAddress.length() > 0) {
                DataService.places.get(selectedPos).address = DataService.resAddress;
                Places.saveDefPlace();
                fillList();
            }
        }

    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, including after placeEditActivity, which was
        // started without a request code.
        super.onResume();
        // resAddress is cleared once applied, so a later resume does not rename another place.
        if (DataService.resAddress.length() > 0) {
            DataService.places.get(selectedPos).address = DataService.resAddress;
            DataService.resAddress = "";
            Places.saveDefPlace();
            fillList();
        }
    }

    /**
     * Binds placesDes and list and sets the Roya typeface on the header views.
     */
    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        placesDes = (TextView) findViewById(R.id.msgT);
        list = (ListView) findViewById(R.id.list);
        placesDes.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.payb)).setTypeface(DataService.Roya);
    }

    /**
     * A mutable entry, so change and rename edit the list element directly. As a non-static inner
     * class, a Place can only be created from a Places instance, as loadDefPlace and
     * onActivityResult do.
     */
    class Place {
        public String address;
        public double lat;
        public double lng;

        public Place(String address, double lat, double lng) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }
}
