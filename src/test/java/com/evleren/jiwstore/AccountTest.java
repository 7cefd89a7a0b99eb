/*
 * Robolectric tests that drive the account screens (profile tab, edit profile, addresses, wallet,
 * transfer and about us) against the backend held in the inherited server field. They assert on
 * view text, toasts and started intents. Most tests sign in, open ActivityMenus through tab, and
 * then wait on conditions, because answers are posted to the main looper after requests run on
 * other threads. The helpers at the end wrap repeated steps: clickFor waits for a given toast, row
 * forces a RecyclerView layout before reading a cell, settle advances the looper while polling,
 * and register creates a second account at the server.
 */
package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.activities.ActivityAboutUs;
import com.evleren.jiwstore.activities.ActivityAddresses;
import com.evleren.jiwstore.activities.ActivityMenus;
import com.evleren.jiwstore.activities.ActivityMyFavorites;
import com.evleren.jiwstore.activities.ActivityMyOrders;
import com.evleren.jiwstore.activities.ActivityProfile;
import com.evleren.jiwstore.activities.ActivityTransferMoney;
import com.evleren.jiwstore.activities.ActivityUpdateAddress;
import com.evleren.jiwstore.models.UserModel;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends BackendTestBase {
    /**
     * Reassigned by tab and by the about-us test, so it always refers to the most recently built
     * menus activity.
     */
    private ActivityMenus menus;

    // ---- profile tab and edit profile

    @Test
    public void profileTabShowsCardAndOpensAccountScreens() {
        signIn();
        tab(R.id.tab_profile);
        // The card shows the signed-in user's name, mobile and inventory, formatted by
        // getINVENTORY_FORMAT.
        assertEquals("علی رضایی", text(menus, R.id.account_user_name));
        assertEquals("09120000000", text(menus, R.id.account_phone_number));
        assertEquals("250,000 تومان", text(menus, R.id.account_inventory));
        // Each of the four items is clicked in turn and paired with the activity class it should
        // start.
        menus.findViewById(R.id.addresses).performClick();
        next(ActivityAddresses.class);
        menus.findViewById(R.id.orders).performClick();
        next(ActivityMyOrders.class);
        menus.findViewById(R.id.profile).performClick();
        next(ActivityProfile.class);
        menus.findViewById(R.id.my_favorites).performClick();
        next(ActivityMyFavorites.class);
    }

    @Test
    public void editProfileFillsSelectsOwnPlaceAndSaves() {
        signIn();
        tab(R.id.tab_profile);
        ActivityProfile p = openProfile();
        Spinner countries = p.findViewById(R.id.countriesSP), cities = p.findViewById(R.id.citiesSP);
        assertEquals("علی", text(p, R.id.name));
        assertEquals("علی رضایی", text(p, R.id.display_name));
        assertEquals("ali.rezaei@example.com", text(p, R.id.email));
        assertEquals("ایران", countries.getSelectedItem());
        assertEquals("تهران", cities.getSelectedItem());

        // Choosing the second country makes the screen load that country's cities. The wait ends
        // once two are listed, and only then can the second city be selected.
        countries.setSelection(1);
        settle(() -> cities.getCount() == 2);
        cities.setSelection(1);
        settle(() -> cities.getSelectedItemPosition() == 1);
        type(p, R.id.name, "حسین");
        // Saving shows this toast and closes the screen.
        clickFor(p.findViewById(R.id.btn_save), "اطلاعات حساب ذخیره شد");
        assertTrue(p.isFinishing());

        // The array lets the lambda below read the city spinner, which can be found only once the
        // reopened screen exists. The wait passes when the saved city is selected again, which
        // shows the choice was stored and restored.
        Spinner[] again = {openProfile().findViewById(R.id.countriesSP), null};
        again[1] = again[0].getRootView().findViewById(R.id.citiesSP);
        settle(() -> "هرات".equals(again[1].getSelectedItem()));
        assertEquals("افغانستان", again[0].getSelectedItem());
        assertEquals("حسین", text((Activity) again[0].getContext(), R.id.name));
    }

    @Test
    public void editProfileRefusedPasswordChangeStays() {
        signIn();
        tab(R.id.tab_profile);
        ActivityProfile p = openProfile();
        Spinner countries = p.findViewById(R.id.countriesSP), cities = p.findViewById(R.id.citiesSP);
        // The third country lists no cities, so this also covers saving with an empty city
        // spinner.
        countries.setSelection(2);
        settle(() -> cities.getCount() == 0);
        type(p, R.id.current_password, "wrong");
        type(p, R.id.new_password, "secret1");
        // A wrong current password must produce this error and leave the screen open.
        clickFor(p.findViewById(R.id.btn_save), "رمز عبور فعلی اشتباه است");
        assertFalse(p.isFinishing());
    }

    // ---- addresses

    @Test
    public void addressesListEditAndBackWithBilling() {
        signIn();
        tab(R.id.tab_profile);
        menus.findViewById(R.id.addresses).performClick();
        // Built through a controller from the intent the profile tab started, so the test can
        // later pause and resume this same activity.
        ActivityController<ActivityAddresses> c = Robolectric.buildActivity(ActivityAddresses.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ActivityAddresses a = c.get();
        RecyclerView rcy = a.findViewById(R.id.rcy);
        waitFor(() -> rcy.getAdapter() != null);
        // Row 0 is the billing address, and its description joins the name with the full address.
        assertEquals("آدرس صورتحساب", row(rcy, 0, R.id.title));
        assertEquals("علی رضایی - تهران، تهران، خیابان ولیعصر، کوچه نیلوفر، پلاک ۱۲ واحد ۳", row(rcy, 0, R.id.description));
        assertEquals("علی رضایی - اصفهان، اصفهان، خیابان چهارباغ، پلاک ۴۵", row(rcy, 1, R.id.description));

        rcy.getChildAt(1).findViewById(R.id.edit).performClick();
        ActivityUpdateAddress u = next(ActivityUpdateAddress.class);
        assertEquals("رضایی", text(u, R.id.last_name));
        assertEquals("8175943118", text(u, R.id.postal_code));
        type(u, R.id.address_1, "اصفهان، خیابان نظر، پلاک ۷");
        clickFor(u.findViewById(R.id.btn_save), "آدرس ذخیره شد");
        assertTrue(u.isFinishing());

        // Pausing and resuming makes the list load again, and the wait passes once row 1 shows the
        // edited street.
        c.pause().resume();
        waitFor(() -> row(rcy, 1, R.id.description).endsWith("نظر، پلاک ۷"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back returns RESULT_OK with the billing address's street line in the "address" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("تهران، خیابان ولیعصر، کوچه نیلوفر، پلاک ۱۲", shadowOf(a).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void addressMissingFieldsShowMessageAndSendNothing() {
        signIn();
        ActivityAddresses a = Robolectric.buildActivity(ActivityAddresses.class).setup().get();
        RecyclerView rcy = a.findViewById(R.id.rcy);
        waitFor(() -> rcy.getAdapter() != null);
        // Read only to force a layout, so that getChildAt(0) below returns a bound row.
        row(rcy, 0, R.id.title);
        rcy.getChildAt(0).findViewById(R.id.edit).performClick();
        ActivityUpdateAddress u = next(ActivityUpdateAddress.class);
        View save = u.findViewById(R.id.btn_save);
        // fields and messages line up by index: blanking fields[i] must produce messages[i].
        int[] fields = {R.id.name, R.id.last_name, R.id.phone_number, R.id.address_1};
        String[] messages = {"نام خود را وارد کنید.", "نام خانوادگی خود را وارد کنید.", "شماره تماس خود را وارد کنید.", "آدرس اول خود را وارد کنید."};
        for (int i = 0; i < fields.length; i++) {
            String kept = text(u, fields[i]);
            type(u, fields[i], "");
            // Each blanked field gives its own message while save stays enabled. The field is
            // refilled before the next one, so only one field is empty at a time.
            clickFor(save, messages[i]);
            assertTrue(save.isEnabled());
            type(u, fields[i], kept);
        }
        assertFalse(u.isFinishing());
    }

    // ---- wallet

    @Test
    public void walletTopUpChargeCodeAndPayments() {
        signIn();
        tab(R.id.tab_wallet);
        RadioGroup gateways = menus.findViewById(R.id.gatewaysList);
        waitFor(() -> gateways.getChildCount() > 0);
        // The backend offers one gateway, tagged "bank", and it is selected from the start.
        assertEquals(1, gateways.getChildCount());
        assertEquals("bank", gateways.getChildAt(0).getTag());
        assertTrue(((RadioButton) gateways.getChildAt(0)).isChecked());
        assertEquals("250,000 تومان", text(menus, R.id.inventory_tv));

        type(menus, R.id.price_et, "20000");
        menus.findViewById(R.id.btn_add_pay_inventory).performClick();
        Intent[] pay = new Intent[1];
        // Assigned inside the lambda so the started intent can be checked after the wait. It must
        // be a browser view of the server's wallet payment page.
        waitFor(() -> (pay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, pay[0].getAction());
        assertTrue(pay[0].getDataString().startsWith(server.url() + "/pay/wallet-"));

        type(menus, R.id.credit_charge_et, "CH7K9P2M4Q1X");
        // A charge code adds 50,000, so 250,000 becomes 300,000 both on screen and in the stored
        // user.
        clickFor(menus.findViewById(R.id.apply_credit_code), "کیف پول شما 50,000 تومان شارژ شد");
        waitFor(() -> text(menus, R.id.inventory_tv).equals("300,000 تومان"));
        assertEquals(300000, UserModel.getInstance(menus).getINVENTORY());
        // Using the same code a second time is refused, and the stored inventory stays at 300,000.
        type(menus, R.id.credit_charge_et, "CH7K9P2M4Q1X");
        clickFor(menus.findViewById(R.id.apply_credit_code), "کد شارژ معتبر نیست");
        assertEquals(300000, UserModel.getInstance(menus).getINVENTORY());

        menus.findViewById(R.id.btn_payments_list).performClick();
        RecyclerView payments = menus.findViewById(R.id.payments_rcy);
        waitFor(() -> payments.getAdapter() != null);
        // Four payments are listed, newest first: row 0 is the charge code and row 1 is the 20,000
        // top-up.
        assertEquals(4, payments.getAdapter().getItemCount());
        assertEquals("کد شارژ", row(payments, 0, R.id.type));
        assertEquals("20,000 تومان", row(payments, 1, R.id.price));
        assertEquals("افزایش موجودی", row(payments, 1, R.id.type));
        assertEquals(View.GONE, menus.findViewById(R.id.no_value).getVisibility());

        // Leaving for home and coming back rebuilds the wallet tab. It must show the top-up form
        // again, with the add-inventory button's background black.
        for (int id : new int[]{R.id.tab_home, R.id.tab_wallet}) {
            menus.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(menus.findViewById(R.id.price_et).isShown());
        assertEquals(Color.BLACK, ((ColorDrawable) menus.findViewById(R.id.btn_add_inventory).getBackground()).getColor());
        RadioGroup again = menus.findViewById(R.id.gatewaysList);
        waitFor(() -> again.getChildCount() > 0);
        type(menus, R.id.price_et, "10000");
        menus.findViewById(R.id.btn_add_pay_inventory).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        menus.findViewById(R.id.btn_payments_list).performClick();
        RecyclerView newer = menus.findViewById(R.id.payments_rcy);
        waitFor(() -> newer.getAdapter() != null);
        // The second top-up makes five payments and appears at the top of the list.
        assertEquals(5, newer.getAdapter().getItemCount());
        assertEquals("10,000 تومان", row(newer, 0, R.id.price));
    }

    @Test
    public void walletRejectsSmallAmountAndShortCodeAndShowsNoPayments() {
        // Registers and stores a fresh account instead of signing in, so the wallet has no
        // payments yet.
        UserModel.getInstance(RuntimeEnvironment.getApplication(), register("09121111111", "رضا احمدی")).APPLY();
        tab(R.id.tab_wallet);
        RadioGroup gateways = menus.findViewById(R.id.gatewaysList);
        waitFor(() -> gateways.getChildCount() > 0);
        type(menus, R.id.price_et, "0");
        // The minimum-amount message holds "xxx" as a placeholder, which the test fills with the
        // account's currency.
        clickFor(menus.findViewById(R.id.btn_add_pay_inventory), menus.getString(R.string.min_price_for_additional_inventory_is).replace("xxx", "تومان"));
        // Eleven digits, above Integer.MAX_VALUE, must be refused as not valid.
        type(menus, R.id.price_et, "99999999999");
        clickFor(menus.findViewById(R.id.btn_add_pay_inventory), menus.getString(R.string.amount_is_not_valid));
        // One character shorter than the twelve-character code used in the wallet test, and it
        // must be refused.
        type(menus, R.id.credit_charge_et, "CH7K9P2M4Q1");
        clickFor(menus.findViewById(R.id.apply_credit_code), menus.getString(R.string.credit_code_is_not_valid));
        assertTrue(menus.findViewById(R.id.apply_credit_code).isEnabled());

        menus.findViewById(R.id.btn_payments_list).performClick();
        RecyclerView payments = menus.findViewById(R.id.payments_rcy);
        waitFor(() -> payments.getAdapter() != null);
        assertEquals(0, payments.getAdapter().getItemCount());
        // With no payments the list is empty and the no_value view is shown.
        assertEquals(View.VISIBLE, menus.findViewById(R.id.no_value).getVisibility());
    }

    // ---- transfer

    @Test
    public void transferMovesMoneyToFoundRecipient() {
        register("09121111111", "رضا احمدی");
        signIn();
        tab(R.id.tab_wallet);
        menus.findViewById(R.id.transfer_money).performClick();
        ActivityTransferMoney t = next(ActivityTransferMoney.class);
        // The wait ends once the server holds a code for the sender's mobile, which is later typed
        // as the transfer code.
        waitFor(() -> server.codeFor("09120000000") != null);
        assertEquals("250,000 تومان", text(t, R.id.account_inventory));
        TextView name = find(t, "09121111111");
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("رضا احمدی", name.getText().toString());

        type(t, R.id.amount, "30000");
        type(t, R.id.code, server.codeFor("09120000000"));
        clickFor(t.findViewById(R.id.btn_transfer), "30,000 تومان به رضا احمدی منتقل شد");
        assertTrue(t.isFinishing());
        // 250,000 minus 30,000 leaves 220,000 in the stored user, and the server reports 30,000
        // for the recipient, who started with none.
        assertEquals(220000, UserModel.getInstance(t).getINVENTORY());
        assertEquals(30000, call("/cloner-api/find-user-wallet", "identify", "09121111111").optJSONObject("user").optInt("inventory"));
    }

    @Test
    public void transferChecksRecipientAmountAndCode() {
        register("09121111111", "رضا احمدی");
        signIn();
        ActivityTransferMoney t = Robolectric.buildActivity(ActivityTransferMoney.class).setup().get();
        View transfer = t.findViewById(R.id.btn_transfer);
        // With no recipient searched yet, the first message asks for one.
        clickFor(transfer, t.getString(R.string.first_set_reciptent_user));
        TextView name = find(t, "09129999999");
        // An unknown mobile gives the not-found toast and keeps the name hidden. A known mobile
        // then shows it.
        waitFor(() -> t.getString(R.string.user_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, name.getVisibility());
        find(t, "09121111111");
        waitFor(() -> name.getVisibility() == View.VISIBLE);

        // Once a recipient is found, the checks run on the amount: empty, then 0, then eleven
        // digits, each with its own message.
        clickFor(transfer, t.getString(R.string.amount_is_require));
        type(t, R.id.amount, "0");
        type(t, R.id.code, "123456");
        clickFor(transfer, t.getString(R.string.min_amount_for_transfer_is_1));
        type(t, R.id.amount, "99999999999");
        clickFor(transfer, t.getString(R.string.amount_is_not_valid));
        type(t, R.id.amount, "5");
        // A five-digit code is refused only after the amount of 5 passes, so the code is checked
        // after the amount.
        type(t, R.id.code, "12345");
        clickFor(transfer, t.getString(R.string.auth_code_is_not_valid));
        // None of these failures disables the button or closes the screen.
        assertTrue(transfer.isEnabled());
        assertFalse(t.isFinishing());
    }

    // ---- about us

    @Test
    public void aboutUsLinksOpenBrowserAndBackCloses() {
        signIn();
        menus = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        menus.findViewById(R.id.about_us_item).performClick();
        ActivityAboutUs about = next(ActivityAboutUs.class);
        // links and urls line up by index, and each click must start a browser view of its own
        // address.
        int[] links = {R.id.twitter, R.id.whatsapp, R.id.telegram, R.id.instagram};
        String[] urls = {"https://twitter.com/store_account", "https://store.example/", "https://t.me/store_account", "https://www.instagram.com/store_account/"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
    }

    // ---- helpers

    private void tab(int id) {
        // Builds a new ActivityMenus on every call and idles the main looper, so the tab's content
        // is laid out before the test reads it.
        menus = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        menus.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens edit profile from the profile tab and waits until the server's profile filled it. */
    private ActivityProfile openProfile() {
        menus.findViewById(R.id.profile).performClick();
        ActivityProfile p = next(ActivityProfile.class);
        Spinner cities = p.findViewById(R.id.citiesSP);
        // A non-null city adapter is the sign used for a filled form.
        settle(() -> cities.getAdapter() != null);
        return p;
    }

    /** Types the recipient's mobile and presses the keyboard's search key. */
    private static TextView find(ActivityTransferMoney t, String mobile) {
        EditText e = ((TextInputLayout) t.findViewById(R.id.recipient_user)).getEditText();
        // setText alone starts no search. onEditorAction with IME_ACTION_SEARCH runs the screen's
        // search handler as the keyboard key would.
        e.setText(mobile);
        e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return t.findViewById(R.id.recipient_user_name);
    }

    /** Like waitFor, also letting layout passes (spinner selections) run. */
    private static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            // idleFor moves the main looper's clock 20 ms on each poll, so delayed tasks such as
            // spinner selection callbacks get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private static void clickFor(View button, String message) {
        // Clearing old toasts first stops an earlier toast with the same text from ending the wait
        // at once.
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String row(RecyclerView rcy, int i, int id) {
        // A RecyclerView creates no children until it is measured and laid out, and 1080 by 4000
        // pixels leaves room for the rows read here. getChildAt(i) matches adapter position i only
        // while the list is unscrolled.
        rcy.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rcy.layout(0, 0, 1080, 4000);
        return ((TextView) rcy.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** Registers a new user at the server as ActivityRegister and ActivityAuth do; returns its profile. */
    private JSONObject register(String phone, String name) {
        call("/requests/request_register/", "phone_number", phone, "register_email", "");
        // The auth code is read from the test server for that phone. The answer's "profile" object
        // is what the small-amount wallet test stores through UserModel.
        return call("/requests/request_auth/", "phone_number", phone, "auth_code", server.codeFor(phone), "name", name, "country", "1", "city", "101").optJSONObject("profile");
    }
}
