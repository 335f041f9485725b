/*
 * Shows a spinner beside a text line that updateProgress rewrites. It also carries a ready-made
 * ApiResponseListener that closes it when an ApiService call ends. That listener reads every
 * successful body as a plain ApiResponse before handing it on.
 */
package com.zalterix.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.Callback;
import com.zalterix.util.NVToast;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * A spinner with a line of progress text. Pass dismissListener to an ApiService call to close the
 * dialog when the call ends: then successListener runs on success, and a toast shows the error
 * message on failure.
 */
public class ProgressDialog extends Dialog {
    private final TextView text;

    /**
     * Read on the main thread only when the call ends, so it may be set after the call was
     * started; if it is null, the dialog just closes.
     */
    public Callback<ApiResponse> successListener;

    public final ApiResponseListener<ApiResponse> dismissListener = new ApiResponseListener<ApiResponse>(ApiResponse.class) {
        @Override
        public void onFinish(ApiRequest request, ApiResponse response) throws Exception {
            // Dismissed first, so the dialog is gone even if successListener throws; ApiService
            // then routes that exception to onFail, which shows its message as a toast.
            dismiss();
            if (successListener != null) {
                successListener.call(response);
            }
        }

        @Override
        public void onFail(ApiRequest request, int statusCode, List<NameValuePair> headers, String errorMessage, ApiResponse errorResponse, Throwable error) {
            dismiss();
            // errorMessage is the server's message, the HTTP reason phrase or an exception
            // message, depending on how ApiService failed.
            NVToast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp in pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        text = new TextView(context);
        // Left padding only, to space the text from the spinner.
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }

    public void updateProgress(String progress) {
        text.setText(progress);
    }
}
