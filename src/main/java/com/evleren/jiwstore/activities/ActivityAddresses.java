/*
 * Lists the user's saved addresses. Each time the screen resumes, it posts the user id to the
 * addresses endpoint and parses the returned states and addresses. It gives every address the same
 * state list and shows them through AddressesAdapter, with a shimmer placeholder shown during the
 * request. Leaving through _finish or back returns the adapter's billing address as a RESULT_OK
 * extra, and if no list has loaded yet, no result is set.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.AddressesAdapter;
import com.evleren.jiwstore.models.AddressModel;
import com.evleren.jiwstore.models.StateModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAddresses extends AppCompatActivity {

  private final Context context = this;
  private ShimmerFrameLayout shimmer;
  private RecyclerView rcy;
  /**
   * Null until the first successful response, and _finish uses that to decide whether to return an
   * address.
   */
  private AddressesAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.setLanguage(context);
    setContentView(R.layout.activity_rcy);
    readTools();
  }

  private void readTools(){
    ((TextView) findViewById(R.id.title)).setText(R.string.addresses);
    shimmer = findViewById(R.id.shimmer);
    rcy = findViewById(R.id.rcy);
    rcy.setHasFixedSize(true);
    rcy.setLayoutManager(new LinearLayoutManager(context));
  }

  /**
   * The view argument is unused, which is why onBackPressed can call this with null.
   */
  public void _finish(View view){
    if(adapter != null) {
      Intent i = new Intent();
      i.putExtra("address", adapter.getBillingAddress());
      setResult(RESULT_OK, i);
    }
    finish();
  }

  private void requestAddresses() {
    HashMap<String, String> params = new HashMap<>();
    params.put("user_id", String.valueOf(UserModel.getInstance(context).getID()));

    shimmer.showShimmer(true);

    NetworkManager.request_post(context, "https://store.example/cloner-api/addresses", params, null, true, new NetworkManager.OnRequestNetworkListener() {
      @Override
      public void onSuccessResponse(JSONObject response, HashMap<String, String> params) {
        shimmer.hideShimmer();
        shimmer.setVisibility(View.GONE);
        try {
          JSONArray addresses = response.getJSONArray("addresses");
          JSONArray states = response.getJSONArray("states");
          List<AddressModel> list = new ArrayList<>();
          List<StateModel> stateList = new ArrayList<>();
          // States are parsed before addresses because every AddressModel receives this same
          // complete list.
          for(int i = 0; i < states.length(); i ++)
            stateList.add(new StateModel(states.getJSONObject(i)));
          for(int i = 0; i < addresses.length(); i++) {
            AddressModel model = new AddressModel(addresses.getJSONObject(i));
            model.setStates(stateList);
            list.add(model);
          }
          // Each successful reload replaces the adapter, so any selection in the previous adapter
          // is lost.
          adapter = new AddressesAdapter(list, context);
          rcy.setAdapter(adapter);
        } catch (Exception e) {
          // A JSON error in either array is reported with the generic connection message, not the
          // exception text.
          onFailed(e.getMessage());
        }
      }

      @Override
      public void onFailed(String message) {
        // The shimmer animation stops but stays visible on failure, unlike on success, where it is
        // hidden.
        shimmer.hideShimmer();
        Tools.errorMessage(context, getString(R.string.check_internet_connection));
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Sets the result before super.onBackPressed closes the activity, so the caller still receives
    // the address.
    _finish(null);
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading on every resume means a return from another screen shows fresh addresses.
    requestAddresses();
  }
}
