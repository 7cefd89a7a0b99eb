/*
 * Drives the pickup-request flow through its screens on top of the local server. It covers
 * choosing kinds and weights on ActivityNewRequest, picking a point on ActivityRequestMap, and
 * viewing, cancelling and editing requests in the history tab of ActivityMenus and on
 * ActivityVisitRequest. The location helper sets up position and permissions through Robolectric's
 * LocationManager shadow. Each screen hand-off goes through next, which checks the started
 * activity and builds it. Map results are passed back by hand with receiveResult, and server
 * answers reach the views only while waitFor runs the main looper.
 */
package com.evleren.jiwstore;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.RESULT_OK;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.activities.ActivityMenus;
import com.evleren.jiwstore.activities.ActivityNewRequest;
import com.evleren.jiwstore.activities.ActivityRequestMap;
import com.evleren.jiwstore.activities.ActivityVisitRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PickupTest extends BackendTestBase {

    @Test
    public void newRequestFromHomeSumsWeightsAndIsSent() {
        // GPS is on with a last known point, so the map opens at 32.65, 51.67.
        located(true);
        ActivityMenus menus = menus();
        // The home menu is filled from a server answer, so the button exists only after that
        // answer arrives.
        waitFor(() -> menus.findViewById(R.id.wast) != null);
        menus.findViewById(R.id.wast).performClick();
        ActivityNewRequest request = next(ActivityNewRequest.class);
        LinearLayout kinds = kinds(request);
        kinds.getChildAt(0).performClick();
        kinds.getChildAt(1).performClick();
        RecyclerView rcy = request.findViewById(R.id.rcy);
        // Each clicked kind adds one weight row.
        waitFor(() -> rcy.getChildCount() == 2);
        weight(rcy, 0, "2");
        weight(rcy, 1, "1.5");
        // Weights of 2 and 1.5 give 13,500. Deleting the first row leaves 7,500, so the first row
        // was worth 6,000 (3,000 a kilo) and the second row 5,000 a kilo.
        assertEquals("13,500 تومان", text(request, R.id.total));
        rcy.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals("7,500 تومان", text(request, R.id.total));

        request.findViewById(R.id.location).performClick();
        // The intent is peeked, not taken, so next can still consume it; the same intent is needed
        // for receiveResult below.
        Intent toMap = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ActivityRequestMap map = next(ActivityRequestMap.class);
        // With GPS on, the map starts at the last known point set by the location helper.
        assertEquals(32.65, camera(map).latitude, 0);
        map.findViewById(R.id.select).performClick();
        // Hands the map's result intent back to the request screen, as if the map had returned it.
        shadowOf(request).receiveResult(toMap, RESULT_OK, shadowOf(map).getResultIntent());
        // The chosen centre is shown as latitude, comma, longitude.
        assertEquals("32.65, 51.67", text(request, R.id.location));
        ((EditText) request.findViewById(R.id.address)).setText("اصفهان، خیابان چهارباغ");
        request.findViewById(R.id.btn_submit).performClick();
        // The screen closes only once the server accepts the request, so the toast is read after
        // that.
        waitFor(request::isFinishing);
        assertEquals("درخواست جمع آوری ثبت شد", ShadowToast.getTextOfLatestToast());

        // The new request makes a third row, listed first, that holds only the remaining 1.5 kg
        // row.
        RecyclerView history = history(menus, 3);
        assertEquals("پلاستیک 1.5 کیلوگرم\n", rowText(history, 0, R.id.content));
    }

    @Test
    public void newRequestWithoutItemsOrLocationShowsServerMessage() {
        // Signs in without setting up location, so no point is ever chosen in this test.
        signIn();
        ActivityNewRequest request = Robolectric.buildActivity(ActivityNewRequest.class).setup().get();
        kinds(request);
        request.findViewById(R.id.btn_submit).performClick();
        // The message checked here comes from the server's answer, hence the wait.
        waitFor(() -> "حداقل یک نوع پسماند را انتخاب کنید".equals(ShadowToast.getTextOfLatestToast()));

        kinds(request).getChildAt(2).performClick();
        RecyclerView rcy = request.findViewById(R.id.rcy);
        waitFor(() -> rcy.getChildCount() == 1);
        // A lone dot is typed before 3; only the final 3 kg counts toward the 36,000 checked
        // below, which is 12,000 a kilo for this kind.
        weight(rcy, 0, ".");
        weight(rcy, 0, "3");
        request.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "موقعیت را روی نقشه انتخاب کنید".equals(ShadowToast.getTextOfLatestToast()));
        // The missing-location message keeps the screen open.
        assertFalse(request.isFinishing());

        // rows recycled while scrolling keep the weights of their items
        assertEquals("36,000 تومان", text(request, R.id.total));
        // These clicks add rows with no weight, so the total must stay at 36,000.
        for (int i = 0; i < 4; i++)
            kinds(request).getChildAt(i).performClick();
        // Scrolling to far positions and back makes the list rebind its views. Position 4 exists
        // only because each of the four clicks added a row.
        for (int position : new int[]{2, 4, 0}) {
            rcy.scrollToPosition(position);
            // waitFor runs the main looper so the scrolled-to row gets laid out.
            waitFor(() -> rcy.findViewHolderForAdapterPosition(position) != null);
        }
        assertEquals("36,000 تومان", text(request, R.id.total));
    }

    @Test
    public void mapStartsAtGivenPointAndReturnsItsCentre() {
        located(true);
        // The coordinates are passed as string extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRequestMap.class)
                .putExtra("lat", "35.7219").putExtra("lng", "51.4056");
        ActivityRequestMap map = Robolectric.buildActivity(ActivityRequestMap.class, intent).setup().get();
        assertEquals(35.7219, camera(map).latitude, 0);
        assertEquals(51.4056, camera(map).longitude, 0);
        // Moves the camera as a user pan would, so select must now return this new centre rather
        // than the starting one.
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7, 51.39), 16));
        map.findViewById(R.id.select).performClick();
        // Select sets RESULT_OK with the centre in the lat and lng extras and then finishes.
        assertEquals(RESULT_OK, shadowOf(map).getResultCode());
        assertEquals("35.7", shadowOf(map).getResultIntent().getStringExtra("lat"));
        assertEquals("51.39", shadowOf(map).getResultIntent().getStringExtra("lng"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void mapWithGpsOffOffersLocationSettings() {
        located(false);
        // No extras are given, so the map has no point to start at.
        ActivityRequestMap map = Robolectric.buildActivity(ActivityRequestMap.class).setup().get();
        // Called only to wait for the map to be ready; by then the dialog for GPS being off is
        // showing.
        camera(map);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dg_cancel).performClick();
        assertFalse(dialog.isShowing());

        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The first child of the map fragment's view is used as the my-location button, which must
        // stay visible even with GPS off.
        View myLocation = ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dg_on).performClick();
        assertFalse(dialog.isShowing());
        // The dg_on choice opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void mapAsksForLocationThenGoesToLastKnownOne() {
        located(true);
        // Permissions are denied after the location helper granted them, so the map cannot read
        // the last point at start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ActivityController<ActivityRequestMap> controller = Robolectric.buildActivity(ActivityRequestMap.class).setup();
        ActivityRequestMap map = controller.get();
        // Without permission the camera stays at 0, 0 and fine location is the first permission
        // requested.
        assertEquals(0, camera(map).latitude, 0);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Calls the activity's result handler directly with the granted code 0
        // (PERMISSION_GRANTED), as the system would after the user agrees.
        map.onRequestPermissionsResult(ActivityRequestMap.REQUEST_PERMISSION, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(32.65, camera(map).latitude, 0);
        assertEquals(51.67, camera(map).longitude, 0);
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // After the grant, exactly one location listener is registered, and destroying the
        // activity must remove it.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void historyCancelsAnOpenRequest() {
        // The server starts with two requests for the signed-in user: row 0 is approved and still
        // open, and row 1 is done.
        ActivityMenus menus = menus();
        RecyclerView rcy = history(menus, 2);
        assertEquals("تایید شده", rowText(rcy, 0, R.id.status));
        // Only an open request offers cancel.
        assertEquals(View.GONE, rcy.getChildAt(1).findViewById(R.id.cancel_request).getVisibility());
        rcy.getChildAt(0).findViewById(R.id.cancel_request).performClick();
        // doRequest confirms the cancel dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.doRequest).performClick();
        // The row changes status only after the server's answer arrives.
        waitFor(() -> "لغو شده".equals(rowText(rcy, 0, R.id.status)));
        assertEquals(menus.getString(R.string.request_status_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rcy.getChildAt(0).findViewById(R.id.cancel_request).getVisibility());
    }

    @Test
    public void historyRefusesCancelOfARequestNoLongerOpen() {
        ActivityMenus menus = menus();
        RecyclerView stale = history(menus, 2);
        // A second ActivityMenus loads its own list, so cancelling there leaves the first list
        // still showing the request as open.
        RecyclerView fresh = history(Robolectric.buildActivity(ActivityMenus.class).setup().get(), 2);
        stale.getChildAt(0).findViewById(R.id.cancel_request).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's cancel button closes it without sending anything.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        fresh.getChildAt(0).findViewById(R.id.cancel_request).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.doRequest).performClick();
        waitFor(() -> "لغو شده".equals(rowText(fresh, 0, R.id.status)));
        // The stale row still offers cancel, but the server refuses because the request is no
        // longer open.
        stale.getChildAt(0).findViewById(R.id.cancel_request).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.doRequest).performClick();
        String refused = menus.getString(R.string.can_not_change_request_status);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // A refused cancel leaves the row's status unchanged.
        assertEquals("تایید شده", rowText(stale, 0, R.id.status));
    }

    @Test
    public void detailsShowRequestAndEditIt() {
        ActivityMenus menus = menus();
        // Row 0 is the approved request, which can still be edited.
        history(menus, 2).getChildAt(0).performClick();
        ActivityVisitRequest visit = next(ActivityVisitRequest.class);
        assertEquals("کاغذ و مقوا 4.5 کیلوگرم\nپلاستیک 2 کیلوگرم\n", text(visit, R.id.content));
        assertEquals("واریز به کیف پول", text(visit, R.id.payment_type));
        assertEquals("تهران، خیابان ولیعصر، کوچه نیلوفر، پلاک ۱۲", text(visit, R.id.address));
        assertEquals("2024-05-06 09:00:00", text(visit, R.id.request_date));
        assertEquals("2024-05-06 11:20:00", text(visit, R.id.last_update));
        assertEquals("رضا احمدی", text(visit, R.id.driver));
        assertEquals("تایید شده", text(visit, R.id.status));
        // The amount line shows the raw figure and then the grouped one, both 23,500.
        assertEquals(visit.getString(R.string.amount) + " 23500تومان " + visit.getString(R.string.equivalent) + " 23,500 تومان", text(visit, R.id.amount));
        // The details map is centred on the request's stored point.
        assertEquals(35.7219, camera(visit).latitude, 0);
        assertEquals(51.4056, camera(visit).longitude, 0);

        visit.findViewById(R.id.edit_btn).performClick();
        ActivityNewRequest edit = next(ActivityNewRequest.class);
        // The edit screen is prefilled with the request's point and address.
        assertEquals("35.7219, 51.4056", text(edit, R.id.location));
        assertEquals("تهران، خیابان ولیعصر، کوچه نیلوفر، پلاک ۱۲", text(edit, R.id.address));
        edit.findViewById(R.id.location).performClick();
        // The map opened from the edit screen starts at the request's point, since no device
        // location was set up in this test.
        assertEquals(51.4056, camera(next(ActivityRequestMap.class)).longitude, 0);
        kinds(edit).getChildAt(2).performClick();
        RecyclerView rcy = edit.findViewById(R.id.rcy);
        waitFor(() -> rcy.getChildCount() == 1);
        weight(rcy, 0, "2");
        edit.findViewById(R.id.btn_submit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("درخواست ویرایش شد", ShadowToast.getTextOfLatestToast());
        // The list still has two rows and this one lists only the kind chosen on the edit screen,
        // so the edit replaced the request's items rather than adding a request.
        assertEquals("فلزات 2 کیلوگرم\n", rowText(history(menus, 2), 0, R.id.content));
    }

    @Test
    public void doneRequestCannotBeEdited() {
        // Row 1 is the done request.
        history(menus(), 2).getChildAt(1).performClick();
        ActivityVisitRequest visit = next(ActivityVisitRequest.class);
        assertEquals("انجام شده", text(visit, R.id.status));
        // A done request has no edit button.
        assertEquals(View.GONE, visit.findViewById(R.id.edit_btn).getVisibility());
    }

    /** Location allowed, GPS on or off, the device last seen in Isfahan. */
    private static void located(boolean gps) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, gps);
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(32.65);
        location.setLongitude(51.67);
        // Both providers get the same last point, so the map finds it whichever provider it asks.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, location);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static ActivityMenus menus() {
        signIn();
        return Robolectric.buildActivity(ActivityMenus.class).setup().get();
    }

    /**
     * Keeps the adapter shown before the tab click so the wait ends only when a new adapter from
     * the server answer is set, with the expected row count and more than one child laid out, so
     * callers can read getChildAt(0) and getChildAt(1).
     */
    private static RecyclerView history(ActivityMenus menus, int rows) {
        RecyclerView rcy = menus.findViewById(R.id.requests_rcy);
        RecyclerView.Adapter<?> shown = rcy.getAdapter();
        menus.findViewById(R.id.tab_requests).performClick();
        waitFor(() -> rcy.getAdapter() != shown && rcy.getAdapter().getItemCount() == rows && rcy.getChildCount() > 1);
        return rcy;
    }

    private static LinearLayout kinds(ActivityNewRequest request) {
        LinearLayout kinds = request.findViewById(R.id.items_list);
        // The four kinds come from the server, so the wait is needed before any child is clicked.
        waitFor(() -> kinds.getChildCount() == 4);
        return kinds;
    }

    /**
     * Weight fields are TextInputLayouts, so the text goes into the EditText they hold.
     */
    private static void weight(RecyclerView rcy, int row, String kg) {
        ((TextInputLayout) rcy.getChildAt(row).findViewById(R.id.weight_number)).getEditText().setText(kg);
    }

    /**
     * getMapAsync answers through the main looper, so the map is captured in an array and waitFor
     * runs the looper until the map arrives.
     */
    private static GoogleMap googleMap(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static LatLng camera(FragmentActivity activity) {
        // The point the camera is currently centred on.
        return googleMap(activity).getCameraPosition().target;
    }


    /**
     * The row must already be a laid-out child of the list, or getChildAt gives null.
     */
    private static String rowText(RecyclerView rcy, int row, int id) {
        return ((TextView) rcy.getChildAt(row).findViewById(id)).getText().toString();
    }
}
