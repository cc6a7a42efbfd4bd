/*
 * Lets the user pick a city and then one of its sub-locations, stores both ids on the shared User
 * singleton and saves them. A Firebase value listener on "Locations" keeps the locations list and
 * the city spinner entries in step. The city spinner's selection refills the sub-location spinner
 * from the chosen Location. Both spinner lists hold a placeholder at index 0, so spinner position
 * p maps to locations index p-1. The listener is removed in onDestroy.
 */
package in.torvivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.Location;
import in.torvivik.models.User;

import java.util.ArrayList;

public class SelectLocationActivity extends AppCompatActivity {

    /**
     * Parsed cities, in the same order as the city spinner entries that follow the placeholder.
     */
    private ArrayList<Location> locations;
    /**
     * Ids the user had on entry, or -1 when unset. They decide whether the ordered items are
     * cleared and whether Back may leave.
     */
    private int oldLocation,oldSubLocation;
    private ValueEventListener locationsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        locations = new ArrayList<>();
        // The adapters are built on these lists, which are changed in place and then followed by
        // notifyDataSetChanged.
        final ArrayList<String> cityLocation = new ArrayList<>();
        final ArrayList<String> subLocation = new ArrayList<>();
        cityLocation.add("Select a Place");
        subLocation.add("Select a Location");

        final Spinner citySpinner = findViewById(R.id.citySpinner);
        final Spinner locationSpinner = findViewById(R.id.locationSpinner);

        final ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,cityLocation);
        final ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,subLocation);

        citySpinner.setAdapter(cityAdapter);
        locationSpinner.setAdapter(locationAdapter);


        User user = User.getInstance();
        oldLocation = user.getLocationID() == null ? -1 : user.getLocationID();
        oldSubLocation = user.getSubLocation() != null ? user.getSubLocation() : -1;

        // The returned listener is kept so onDestroy can detach it. It gets the full snapshot once
        // at first and again after every change.
        locationsListener = FirebaseDatabase.getInstance().getReference().child("Locations").addValueEventListener(new ValueEventListener() {
            @SuppressWarnings("all")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot rebuilds both lists from scratch, and the placeholder is added
                // first so the offset of one stays correct.
                locations.clear();
                cityLocation.clear();
                cityLocation.add("Select a Place");
                for (DataSnapshot data: dataSnapshot.getChildren()) {
                    Location location = data.getValue(Location.class);
                    // Null children are skipped without adding a spinner entry, which keeps the
                    // two lists aligned.
                    if(location != null) {
                        locations.add(location);
                        cityLocation.add(location.getLocationName());
                    }
                }
                cityAdapter.notifyDataSetChanged();
                locationAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For example, position 2 reads locations.get(1), the second city.
                if(position != 0) {
                    Location location = locations.get(position-1);
                    ArrayList<Location> subLocations = location.getSubLocations();
                    subLocation.clear();
                    subLocation.add("Select a Location");
                    // A city with no sub-locations leaves only the placeholder, so saving cannot
                    // pass the check below.
                    if(subLocations != null && subLocations.size()>0) {
                        for (Location sub:subLocations) {
                            subLocation.add(sub.getLocationName());
                        }
                    }
                    locationAdapter.notifyDataSetChanged();
                } else {
                    subLocation.clear();
                    subLocation.add("Select a Location");
                    locationAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        findViewById(R.id.saveLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both spinners must be past their placeholder entries before anything is stored.
                if(citySpinner.getSelectedItemPosition() != 0 && locationSpinner.getSelectedItemPosition() != 0) {
                    Location location = locations.get((citySpinner.getSelectedItemPosition()-1));
                    User.getInstance().setLocationID(location.getId());
                    int subLocID = 0;
                    // The sub-location is matched by display name. The first match wins, and
                    // subLocID stays 0 when no name matches.
                    String subLocStr = subLocation.get(locationSpinner.getSelectedItemPosition());
                    for (Location sub : location.getSubLocations()) {
                        if(sub.getLocationName().equals(subLocStr)) {
                            subLocID = sub.getId();
                            break;
                        }
                    }
                    User.getInstance().setSubLocation(subLocID);
                    // The singleton is updated before the database update is called.
                    User.updateUserDatabase();
                    // For example, old (3,5) and new (3,7) clears the ordered items. Saving the
                    // same pair keeps them.
                    if(oldLocation != location.getId() || oldSubLocation != subLocID) {
                        ProductListAdapter.getOrderedItems().clear();
                    }
                    Toasty.success(SelectLocationActivity.this, "Location Set Successfully!").show();
                    finish();
                } else {
                    Toasty.info(SelectLocationActivity.this, "Please select a location & Tap Next!").show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching stops later snapshots from reaching this destroyed activity's adapters.
        FirebaseDatabase.getInstance().getReference().child("Locations").removeEventListener(locationsListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked only when the user had no city or sub-location on entry. A successful
        // save finishes the screen on its own path.
        if(oldLocation == -1 || oldSubLocation == -1) {
            Toasty.info(SelectLocationActivity.this, "Please select a location & Tap Next!").show();
        } else {
            finish();
            // Called right after finish so that the exit uses these slide animations.
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
    }
}
