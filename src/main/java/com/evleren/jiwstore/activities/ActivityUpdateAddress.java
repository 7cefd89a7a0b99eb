/*
 * Edits one saved address, passed in through the intent's "address" extra, and sends the changes
 * to the server. The form fields are bound, then filled from the address, then given their
 * listeners, in that order. On save, four fields are required and checked locally. All eight
 * values are then posted under names prefixed with the address key, and the screen closes only
 * when the server returns result 2.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.AddressModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityUpdateAddress extends AppCompatActivity
{
    private final Context context = this;

    private EditText name, lastName, phoneNumber, email, postalCode, company, address1, address2;
    /**
     * Supplies both the initial form values and the key that prefixes every posted field name.
     */
    private AddressModel address;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);

        setContentView(R.layout.activity_update_address);

        // Cast from the serializable extra, so the launching code must put an AddressModel under
        // "address".
        this.address = (AddressModel) getIntent().getSerializableExtra("address");

        // Views must be bound before init() writes into them and before the listeners read them.
        readTools();

        init();

        readToolsListener();
    }

    private void readToolsListener()
    {
        findViewById(R.id.back).setOnClickListener(v -> finish());

        LoadingButton save = findViewById(R.id.btn_save);
        save.setOnClickListener(v ->
        {
            String name = this.name.getText().toString();
            String lastName = this.lastName.getText().toString();
            String phone = this.phoneNumber.getText().toString();
            // These local names shadow the fields, which is why the model and the views are
            // reached through "this." below.
            String address = this.address1.getText().toString();

            // Required fields are checked in order (first name, last name, phone, first address
            // line), and the first empty one shows its hard-coded message and stops the save.
            // Email, postcode, company and the second line may be empty.
            if (name.isEmpty())
            {
                Tools.errorMessage(context, "نام خود را وارد کنید.");
                return;
            }

            if (lastName.isEmpty())
            {
                Tools.errorMessage(context, "نام خانوادگی خود را وارد کنید.");
                return;
            }

            if (phone.isEmpty())
            {
                Tools.errorMessage(context, "شماره تماس خود را وارد کنید.");
                return;
            }

            if (address.isEmpty())
            {
                Tools.errorMessage(context, "آدرس اول خود را وارد کنید.");
                return;
            }

            save.showLoading();

            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(UserModel.getInstance(context).getID()));
            // The key both selects the address on the server and prefixes each field name; with a
            // key of "billing", the first name is sent as "billing_first_name".
            params.put("load_address", this.address.getKey());

            params.put(this.address.getKey() + "_first_name", name);
            params.put(this.address.getKey() + "_last_name", lastName);
            params.put(this.address.getKey() + "_phone", phone);
            params.put(this.address.getKey() + "_email", this.email.getText().toString());
            params.put(this.address.getKey() + "_postcode", this.postalCode.getText().toString());
            params.put(this.address.getKey() + "_company", this.company.getText().toString());
            params.put(this.address.getKey() + "_address_1", address);
            params.put(this.address.getKey() + "_address_2", this.address2.getText().toString());

            NetworkManager.request_post(
                    context,
                    "https://shop.example/cloner-api/address-update",
                    params,
                    null, true,
                    new NetworkManager.OnRequestNetworkListener()
                    {
                        @Override
                        public void onSuccessResponse(JSONObject response, HashMap<String, String> headers)
                        {
                            // Hidden before parsing, so the button never stays busy whatever the
                            // reply holds.
                            save.hideLoading();
                            try
                            {
                                int result = response.getInt("result");
                                if (result == 2)
                                {
                                    // Closes on success and then shows the server's message; other
                                    // results leave the form open and show that message.
                                    finish();
                                    Tools.successMessage(context, response.getString("message"));
                                }
                                else
                                {
                                    Tools.errorMessage(context, response.getString("message"));
                                }
                            } catch (Exception ex)
                            {
                                // A reply lacking "result" or "message" ends in the connection
                                // error.
                                onFailed(ex.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(String error)
                        {
                            save.hideLoading();
                            Tools.errorMessage(context, getString(R.string.check_internet_connection));
                        }
                    });
        });
    }

    /**
     * Copies each model value into its matching field, so the form starts from the saved address.
     */
    private void init()
    {
        name.setText(address.getFirst_name());
        lastName.setText(address.getLast_name());
        phoneNumber.setText(address.getPhone());
        email.setText(address.getEmail());
        postalCode.setText(address.getPostcode());
        company.setText(address.getCompany());
        address1.setText(address.getAddress_1());
        address2.setText(address.getAddress_2());
    }

    private void readTools()
    {
        name = findViewById(R.id.name);
        lastName = findViewById(R.id.last_name);
        phoneNumber = findViewById(R.id.phone_number);
        email = findViewById(R.id.email);
        postalCode = findViewById(R.id.postal_code);
        company = findViewById(R.id.company);
        address1 = findViewById(R.id.address_1);
        address2 = findViewById(R.id.address_2);
    }
}
