/*
 * Lets the signed-in user send wallet money to another user. On opening it requests an
 * authorization code for the user's own mobile number and fills the account summary from the
 * stored user. The recipient is looked up by the text typed into the phone field when its editor
 * action fires. A found user is kept in recipientUserInfo and shown by name, and any later edit of
 * that field clears it. The transfer button checks the recipient, amount and code locally, posts
 * them, and on success updates and saves the stored user before closing.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.kusu.library.LoadingButton;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityTransferMoney extends AppCompatActivity
{
    private final Context context = this;

    /**
     * Null means there is no confirmed recipient; the transfer button refuses to proceed while it
     * is null.
     */
    private UserModel recipientUserInfo = null;
    private UserModel user;

    private TextView recipient_user_name;
    private TextInputLayout phoneNumber, amount, code;
    private LoadingButton transfer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);

        setContentView(R.layout.activity_transfer_money);

        // Must run first, because send_auth_code, initUser and the transfer request all read this
        // user.
        user = UserModel.getInstance(context);
        send_auth_code();
        initUser();
        // The view fields must be bound here before listeners() dereferences them.
        readTools();

        listeners();
    }

    /**
     * The View parameter is unused; the method only closes the screen.
     */
    public void _finish(View view)
    {
        finish();
    }

    private void listeners()
    {
        phoneNumber.getEditText().addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit throws away the earlier lookup, so a transfer can never go to a
                // recipient found for different text.
                recipient_user_name.setVisibility(View.GONE);
                recipientUserInfo = null;
            }
        });

        phoneNumber.getEditText().setOnEditorActionListener((v, actionId, event) ->
        {
            String identify = phoneNumber.getEditText().getText().toString();
            recipient_user_name.setVisibility(View.GONE);
            // Cleared again because a new lookup is starting; the name reappears only if this
            // lookup succeeds.
            recipientUserInfo = null;


            if (!identify.isEmpty())
            {
                HashMap<String, String> params = new HashMap<>();
                params.put("identify", identify);

                // The field is disabled while the lookup runs so its text cannot change under the
                // pending request; both callbacks enable it again.
                phoneNumber.setEnabled(false);

                // خواندن فایل json از طریق وب سرویس
                NetworkManager.request_post(
                        context,
                        "https://shop.example/cloner-api/find-user-wallet",
                        params,
                        null, false,
                        new NetworkManager.OnRequestNetworkListener()
                        {
                            @Override
                            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers)
                            {
                                phoneNumber.setEnabled(true);
                                try
                                {
                                    int result = response.getInt("result");

                                    // Only result 2 counts as a found user. Any other value shows
                                    // the not-found message and leaves the recipient null.
                                    if (result == 2)
                                    {
                                        recipientUserInfo = UserModel.getInstance(context, response.getJSONObject("user"));

                                        recipient_user_name.setText(recipientUserInfo.getFIRST_NAME() + " " + recipientUserInfo.getLAST_NAME());
                                        recipient_user_name.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        Tools.errorMessage(context, getString(R.string.user_not_found));
                                    }
                                }
                                catch (Exception e)
                                {
                                    onFailed(e.getMessage());
                                }
                            }

                            @Override
                            public void onFailed(String error)
                            {
                                phoneNumber.setEnabled(true);
                                Tools.errorMessage(context, getString(R.string.check_internet_connection));
                            }
                        });

                return true;
            }

            return false;
        });

        transfer.setOnClickListener(v ->
        {
            if (recipientUserInfo == null)
            {
                Tools.errorMessage(context, getString(R.string.first_set_reciptent_user));
                return;
            }

            // Checks run in this order and stop at the first failure: recipient, empty amount,
            // empty code, numeric amount, amount at least 1, then a code of exactly six
            // characters.
            if (amount.getEditText().getText().toString().isEmpty())
            {
                Tools.errorMessage(context, getString(R.string.amount_is_require));
                return;
            }

            if (code.getEditText().getText().toString().isEmpty())
            {
                Tools.errorMessage(context, getString(R.string.auth_code_is_not_valid));
                return;
            }

            int amountNum;
            try
            {
                amountNum = Integer.parseInt(amount.getEditText().getText().toString());
            }
            catch (NumberFormatException e)
            {
                Tools.errorMessage(context, getString(R.string.amount_is_not_valid));
                return;
            }
            String authCode = code.getEditText().getText().toString();


            if (amountNum < 1)
            {
                Tools.errorMessage(context, getString(R.string.min_amount_for_transfer_is_1));
                return;
            }

            if (authCode.length() != 6)
            {
                Tools.errorMessage(context, getString(R.string.auth_code_is_not_valid));
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            // The sender is identified by both mobile number and id, and the recipient's id goes
            // under "fine_users".
            params.put("phone_number", user.getMOBILE());
            params.put("user_id", String.valueOf(user.getID()));
            params.put("amount", String.valueOf(amountNum));
            params.put("code", authCode);
            params.put("fine_users", String.valueOf(recipientUserInfo.getID()));

            // The loading state is cleared on every path: success, rejection and failure.
            transfer.showLoading();

            NetworkManager.request_post(
                    context,
                    "https://shop.example/cloner-api/transfer-money-wallet",
                    params,
                    null, false,
                    new NetworkManager.OnRequestNetworkListener()
                    {
                        @Override public void onSuccessResponse(JSONObject response, HashMap<String, String> headers)
                        {
                            try
                            {
                                int result = response.getInt("result");

                                if (result == 2)
                                {
                                    // The stored user is refreshed from the reply, the sent amount
                                    // is then subtracted from the inventory, and APPLY keeps the
                                    // change. For example, if the refreshed inventory is 500 and
                                    // 200 was sent, 300 is stored.
                                    user.setUserDataByJsonObject(response.getJSONObject("user"));
                                    user.setINVENTORY(user.getINVENTORY() - amountNum);
                                    user.APPLY();
                                    transfer.hideLoading();

                                    Tools.successMessage(context, response.getString("message"));
                                    finish();
                                }
                                else
                                {
                                    // On any other result the server's message is shown and the
                                    // screen stays open for another try.
                                    transfer.hideLoading();
                                    Tools.errorMessage(context, response.getString("message"));
                                }
                            }
                            catch (Exception e)
                            {
                                // A reply lacking "result", "user" or "message" is reported as a
                                // connection failure.
                                onFailed(e.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(String error)
                        {
                            transfer.hideLoading();
                            Tools.errorMessage(context, getString(R.string.check_internet_connection));
                        }
                    });
        });
    }


    private void readTools()
    {
        recipient_user_name = findViewById(R.id.recipient_user_name);
        phoneNumber = findViewById(R.id.recipient_user);
        amount = findViewById(R.id.amount);
        code = findViewById(R.id.code);
        transfer = findViewById(R.id.btn_transfer);
    }

    /**
     * Reads its own views directly, so it does not depend on readTools having run.
     */
    private void initUser()
    {
        TextView name = findViewById(R.id.account_user_name);
        name.setText(user.getFIRST_NAME() + " " + user.getLAST_NAME());

        TextView phone = findViewById(R.id.account_phone_number);
        phone.setText(user.getMOBILE());

        TextView value = findViewById(R.id.account_inventory);
        value.setText(user.getINVENTORY_FORMAT());
    }

    /**
     * Requests a code for the user's own number once each time the screen is created; the
     * six-character code the user types later is sent with the transfer. Only a failure or a
     * result other than 2 is reported, and success is silent.
     */
    public void send_auth_code()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone_number", user.getMOBILE());

        // خواندن فایل json از طریق وب سرویس
        NetworkManager.request_post(
                context,
                "https://shop.example/requests/request_login/",
                params,
                null, false,
                new NetworkManager.OnRequestNetworkListener()
                {
                    @Override
                    public void onSuccessResponse(JSONObject response, HashMap<String, String> headers)
                    {
                        try
                        {
                            int resultStatus = response.getInt("result");

                            if (resultStatus != 2)
                            {
                                // The empty argument is ignored, because onFailed shows a fixed
                                // message.
                                onFailed("");
                            }
                        }
                        catch (Exception e)
                        {
                            onFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error)
                    {
                        Tools.errorMessage(context, getString(R.string.error_in_send_auth_code));
                    }
                });
    }
}
