/*
 * Shows the basket held by the BasketModel singleton with its total in the user's currency, and
 * submits it as an order. readTools rebuilds the list and adapter from the stored basket.
 * updateBasket writes the adapter's edited items back into BasketModel, then rebuilds the list and
 * recomputes totals. setBasketInfo hides the submit controls when stored limits say the total is
 * too low or too high. A successful submit opens ActivityCheckout with the order id and total and
 * closes this screen.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.BasketAdapter;
import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBasket extends AppCompatActivity {

  private final Context context = this;
  private UserModel user;
  private BasketAdapter adapter;
  private LoadingButton next2;
  private TextView totalMin, total, limit_title;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.setLanguage(this);
    setContentView(R.layout.activity_basket);
    // The choice between basket panels and the empty view is made once here and is not revisited
    // when items are later removed.
    if (BasketModel.getInstance(context).get_size() > 0) {
      findViewById(R.id.basket).setVisibility(View.VISIBLE);
      findViewById(R.id.profile_pnl).setVisibility(View.VISIBLE);
    } else
      findViewById(R.id.empty).setVisibility(View.VISIBLE);

    next2 = findViewById(R.id.next2);

    user = UserModel.getInstance(context);
    limit_title = findViewById(R.id.limit_title);

    ((TextView) findViewById(R.id.userName)).setText(user.getFIRST_NAME() + " " + user.getLAST_NAME());
    ((TextView) findViewById(R.id.userPhoneNumber)).setText(user.getMOBILE());

    readTools();
    readToolsListener();
    setBasketInfo();
  }

  public void _finish(View view) {
    finish();
  }

  private void readToolsListener() {
    findViewById(R.id.next).setOnClickListener(view -> finish());
    next2.setOnClickListener(view -> submitAndNext());
  }

  /**
   * Order matters: the adapter's edits are saved first, then readTools builds a new adapter from
   * the saved basket, then totals are recomputed from it.
   */
  public void updateBasket(View view) {
    BasketModel.getInstance(context).updateBasket(adapter.getBasket());
    readTools();
    setBasketInfo();
  }

  private void submitAndNext() {
    BasketModel basket = BasketModel.getInstance(context);
    // The note is stored on the basket before getHashMap() builds the request parameters.
    basket.setNote(((EditText) findViewById(R.id.customer_note)).getText().toString());
    next2.showLoading();
    // Size is checked at submit time, so an emptied basket shows an error instead of posting.
    if (basket.get_size() > 0) {
      NetworkManager.request_post(context, "https://store.example/cloner-api/order-submit", basket.getHashMap(), null, false, new NetworkManager.OnRequestNetworkListener() {
        @Override
        public void onSuccessResponse(JSONObject response, HashMap<String, String> params) {
          next2.hideLoading();
          try {
            if (response.getInt("result") == 2) {
              Intent intent = new Intent(context, ActivityCheckout.class);
              intent.putExtra("order_id", response.getInt("order"));
              // The price passed on comes from basket.getTotal(), not from the total computed in
              // setBasketInfo.
              intent.putExtra("price", basket.getTotal());
              // Gift price 0 and an empty gift code mean no discount is applied when entering
              // checkout.
              intent.putExtra("gift_price", 0);
              intent.putExtra("gift_code", "");
              startActivity(intent);
              finish();
            } else
              Tools.errorMessage(context, response.getString("message"));
          } catch (Exception e) {
            onFailed(e.getMessage());
          }
        }

        @Override
        public void onFailed(String message) {
          next2.hideLoading();
          Tools.errorMessage(context, getString(R.string.check_internet_connection));
        }
      });
    } else {
      next2.hideLoading();
      Tools.errorMessage(context, getString(R.string.basket_is_empty));
    }
  }

  private void setBasketInfo() {
    // Visibility is reset on every call, so a total that moves back within limits shows the submit
    // controls again.
    findViewById(R.id.next2).setVisibility(View.VISIBLE);
    findViewById(R.id.customer_note).setVisibility(View.VISIBLE);
    findViewById(R.id.customer_note_title).setVisibility(View.VISIBLE);
    limit_title.setVisibility(View.GONE);

    int totalPrice = 0;
    for (ProductModel model : BasketModel.getInstance(context).getBasket())
      totalPrice += (model.getPrice() * model.getCount());

    // The pattern groups digits in threes, so 1234567 becomes "1,234,567", followed by a space and
    // the user's currency symbol.
    String price = new DecimalFormat("#,###,###").format(totalPrice) + " " + user.getSYMBOL();

    total.setText(price);
    totalMin.setText(price);

    SharedPreferences prefs = getSharedPreferences("CLONER", MODE_PRIVATE);
    // Limits apply only when have_limit is set, and a stored 0 for min or max means that bound is
    // not checked.
    if(prefs.getBoolean("have_limit", false)) {
      int min_limit = prefs.getInt("min_limit", 0);
      int max_limit = prefs.getInt("max_limit", 0);
      // For example, min_limit 50,000 with a total of 37,000 shows the minimum message with XXX
      // replaced by "50,000" plus the symbol, and hides submit and note.
      if(min_limit != 0 && min_limit > totalPrice) {
        price = getString(R.string.user_min_price_for_shop_is).replace("XXX", new DecimalFormat("#,###,###").format(min_limit) + " " + user.getSYMBOL());
        limit_title.setText(price);
        limit_title.setVisibility(View.VISIBLE);
        findViewById(R.id.next2).setVisibility(View.GONE);
        findViewById(R.id.customer_note).setVisibility(View.GONE);
        findViewById(R.id.customer_note_title).setVisibility(View.GONE);
      }

      // Checked after the minimum, so if both limits are violated, the maximum message is the one
      // left showing.
      if(max_limit != 0 && max_limit < totalPrice) {
        price = getString(R.string.user_max_price_for_shop_is).replace("XXX", new DecimalFormat("#,###,###").format(max_limit) + " " + user.getSYMBOL());
        limit_title.setText(price);
        limit_title.setVisibility(View.VISIBLE);
        findViewById(R.id.next2).setVisibility(View.GONE);
        findViewById(R.id.customer_note).setVisibility(View.GONE);
        findViewById(R.id.customer_note_title).setVisibility(View.GONE);
      }
    }
  }

  private void readTools() {
    totalMin = findViewById(R.id.totalMin);
    total = findViewById(R.id.total);

    RecyclerView rcy = findViewById(R.id.rcy);
    rcy.setHasFixedSize(true);
    rcy.setLayoutManager(new LinearLayoutManager(context));
    adapter = new BasketAdapter(BasketModel.getInstance(context).getBasket(), context);
    // Removing an item calls updateBasket, which saves the change and replaces this adapter with a
    // new one.
    adapter.setRemoveListener(() -> updateBasket(null));
    rcy.setAdapter(adapter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs after onCreate too, so on every return the adapter is rebuilt and then updateBasket
    // saves it and refreshes totals and limits.
    readTools();
    readToolsListener();
    updateBasket(null);
  }
}
