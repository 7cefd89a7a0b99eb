/*
 * Lists past requests with their content lines, update time, driver and status, and opens
 * ActivityVisitRequest on a tap. Rows whose status is below 2 show a cancel button that opens a
 * confirmation dialog. Confirming posts the user id and request id while a wait dialog is shown. A
 * result of 2 sets the item's status to 3 with the cancelled name locally and redraws its row. Any
 * other result, a parse error or a network failure shows an error message.
 */
package com.evleren.jiwstore.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityVisitRequest;
import com.evleren.jiwstore.models.HistoryModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RequestsHistoryAdapter extends RecyclerView.Adapter<RequestsHistoryAdapter.RequestHistoryView> {

    private final Context context;
    private final List<HistoryModel> histories;
    private final UserModel user;

    public RequestsHistoryAdapter(Context context, List<HistoryModel> histories) {
        this.context = context;
        this.histories = histories;
        user = UserModel.getInstance(context);
    }

    @NonNull
    @Override
    public RequestHistoryView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RequestHistoryView(LayoutInflater.from(context).inflate(R.layout.view_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RequestHistoryView holder, int position) {
        holder.setup(histories.get(position));
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    class RequestHistoryView extends RecyclerView.ViewHolder {
        private final TextView content;
        private final TextView updatedAt;
        private final TextView driver;
        private final TextView status;
        private final ImageView cancel_request;
        private final View root;

        public RequestHistoryView(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            content = itemView.findViewById(R.id.content);
            updatedAt = itemView.findViewById(R.id.updatedAt);
            driver = itemView.findViewById(R.id.driver);
            status = itemView.findViewById(R.id.status);
            cancel_request = itemView.findViewById(R.id.cancel_request);
        }

        public void setup(HistoryModel historyModel) {
            // The text is cleared first because lines are appended and the view may be recycled.
            // Each line ends with a newline, so the text ends with one, and an empty list leaves
            // it blank.
            content.setText("");
            for (final String line : historyModel.getRequests()) {
                content.append(line);
                content.append("\n");
            }
            updatedAt.setText(historyModel.getUpdatedAt());
            driver.setText(historyModel.getDriverName());
            status.setText(historyModel.getStatusName());
            // Statuses below 2 keep the button; 2 and above hide it, including the 3 set after a
            // successful cancel.
            if (historyModel.getStatus() >= 2) {
                cancel_request.setVisibility(View.GONE);
            } else {
                cancel_request.setVisibility(View.VISIBLE);
            }

            cancel_request.setOnClickListener(view -> {
                final Dialog dialog = new Dialog(context);
                final View layout = LayoutInflater.from(context).inflate(R.layout.view_cancel_request_dialog, null, false);
                layout.findViewById(R.id.cancel).setOnClickListener(view1 -> dialog.dismiss());
                layout.findViewById(R.id.doRequest).setOnClickListener(view1 -> {
                    dialog.dismiss();
                    do_cancel_request(historyModel);
                });
                // requestFeature has to run before setContentView, or the framework throws, so the
                // title is removed first.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layout);
                // setLayout comes after setContentView and makes the dialog span the window's
                // width, with its height fitted to the content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
            });

            root.setOnClickListener(view -> {
                Intent intent = new Intent(context, ActivityVisitRequest.class);
                // The item is passed under the key "WASTE", which ActivityVisitRequest has to read
                // with the same key.
                intent.putExtra("WASTE", historyModel);
                context.startActivity(intent);
            });
        }

        private void do_cancel_request(HistoryModel historyModel) {
            HashMap<String, String> params = new HashMap<>();
            // Both ids are sent as strings, because the parameter map holds only strings.
            params.put("user_id", String.valueOf(user.getID()));
            params.put("request_id", String.valueOf(historyModel.getID()));
            // Both callbacks dismiss this dialog first, so it closes whether the request succeeds
            // or fails.
            final Dialog dialog = NetworkManager.get_wait_dialog(context);
            dialog.show();
            final NetworkManager.OnRequestNetworkListener listener = new NetworkManager.OnRequestNetworkListener() {
                @Override
                public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                    dialog.dismiss();
                    try {
                        final int result = response.getInt("result");
                        if (result == 2) {
                            // Hides the button on the holder that was tapped; the status change
                            // below makes later binds of this item hide it as well.
                            cancel_request.setVisibility(View.GONE);
                            // Marks the request that was cancelled, wherever its row is now.
                            historyModel.setStatus(3);
                            historyModel.setStatusName(context.getString(R.string.canceled));
                            notifyItemChanged(histories.indexOf(historyModel));
                            Tools.successMessage(context, context.getString(R.string.request_status_changed));
                        } else {
                            Tools.errorMessage(context, context.getString(R.string.can_not_change_request_status));
                        }
                    } catch (Exception e) {
                        // A missing or non-integer "result" ends up here and shows the same
                        // connection message as a network failure.
                        onFailed(e.getMessage());
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    dialog.dismiss();
                    Tools.errorMessage(context, context.getString(R.string.check_internet_connection));
                }
            };
            // Posts the parameter map; the response comes back through the listener built above.
            NetworkManager.request_post(context, "https://shop-backend.example/cloner-api/cancel-request", params, null, false, listener);
        }
    }
}
