/*
 * Fault report screen: it loads the user's pads into a device spinner, then fault types into a
 * type spinner, and submits a report with a contact type, an email contact and a description. The
 * loading is chained: loadPads fills deviceOptions on a background thread, and
 * WHAT_POPULATE_SPINNER on the handler sets the device adapter and requests the fault list. That
 * list is filled on another thread, and WHAT_POPULATE_TYPE_ADAPTER creates the type adapter and
 * hides the progress bar. The handler also enables submit whenever both text fields are non-empty.
 * Submission is validated in the click listener and sent by submitFault, and onDestroy nulls the
 * handler and lists so late callbacks stop.
 */
package com.brivitor.tw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.analytics.HitBuilders;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.FaultBean;
import com.brivitor.tw.bean.Pad;
import com.brivitor.tw.statistics.StatisticsReporter;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.TextUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.EmailValidator;

import java.util.ArrayList;
import java.util.List;

public class FailureToDeclearActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the pad code to preselect; onCreate reads it into padCode.
     */
    private static final String PAD_CODE = "padCode";

    /**
     * Message codes the handler switches on; they only need to differ from each other.
     */
    private static final int WHAT_UPDATE_SUBMIT_BUTTON = 1977;

    private static final int WHAT_POPULATE_SPINNER = 1988;
    private static final int WHAT_POPULATE_TYPE_ADAPTER = 1999;

    /**
     * extra is the pad code whose device entry is selected once the pad list arrives; null or
     * empty means no preselection.
     */
    public static Intent createIntent(Context context, String extra) {
        Intent failureToDeclearIntent = new Intent(context, FailureToDeclearActivity.class);
        failureToDeclearIntent.putExtra(PAD_CODE, extra);
        return failureToDeclearIntent;
    }

    private Spinner deviceSpinner;
    private Spinner faultTypeSpinner;

    private Spinner contactTypeSpinner;
    private List<String> faultTypeNames, contactTypes;

    private EditText contentInput;

    private List<String> deviceOptions;

    private ImageView backBtn;
    private TextView deviceErrorText, faultTypeErrorText;

    private Button submitButton;
    private ArrayAdapter<String> deviceAdapter, faultTypeAdapter, contactTypeAdapter;

    private EditText contactInput;

    /**
     * Time strings from TimeUtil; TimeUtil.elapsedSeconds turns currentTime and startTime into the
     * residence time sent with requests.
     */
    private String startTime;
    private String currentTime;

    private ProgressBar progressBar;

    private List<Pad> padList;
    /**
     * Same object as context; used for adapters and toasts.
     */
    private Activity activity;


    /**
     * Parsed fault types; the spinner shows only their names, and submit maps the chosen name back
     * to an id by searching this list.
     */
    private List<FaultBean> faultBeans = new ArrayList<>();

    private String padCode;
    /**
     * Localized "other" string: it is appended as the last device entry, submits an empty pad
     * code, and is the fallback fault type name on load errors.
     */
    private String otherLabel;
    /**
     * Position of the pad whose code equals padCode, or -1; set by the pad thread and applied when
     * the device adapter is created.
     */
    private int selectedPadIndex = -1;

    /**
     * Created during field initialisation on the thread that creates the activity, so its messages
     * run there; the background threads hand their view updates to it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_SUBMIT_BUTTON:
                    // The button is enabled only when both fields are non-empty; an empty field
                    // greys it out and makes it unclickable.
                    String contact = null, content = null;
                    if (contentInput != null) {
                        content = contentInput.getText().toString();
                    }


                    if (contactInput != null) {
                        contact = contactInput.getText().toString();
                    }
                    if (submitButton != null) {
                        if (TextUtils.isEmpty(contact) || TextUtils.isEmpty(content)) {
                            submitButton.setBackgroundResource(R.drawable.bg_button_gray_n);
                            submitButton.setClickable(false);
                        } else {
                            submitButton.setBackgroundResource(R.drawable.bg_button_red);
                            submitButton.setClickable(true);
                        }
                    }
                    break;
                case WHAT_POPULATE_TYPE_ADAPTER:
                    hideProgress();
                    // Reached after a successful parse or after a failure or error code, so the
                    // list may hold the parsed names or only the "other" fallback.
                    faultTypeAdapter = new ArrayAdapter<>(activity, R.layout.item_span_simple, faultTypeNames);
                    faultTypeSpinner.setAdapter(faultTypeAdapter);
                    break;

                case WHAT_POPULATE_SPINNER:
                    if (context != null) {
                        if (deviceOptions == null) {
                            deviceOptions = new ArrayList<>();
                        }
                        // "other" goes after the pads, so indices found by the pad thread stay
                        // valid; pads A and B give ["A\nnameA", "B\nnameB", other], and no pads
                        // give just [other].
                        deviceOptions.add(otherLabel);
                        deviceAdapter = new ArrayAdapter<>(activity, R.layout.item_span_simple, deviceOptions);
                        deviceSpinner.setAdapter(deviceAdapter);
                        if (selectedPadIndex != -1) {
                            deviceSpinner.setSelection(selectedPadIndex);
                        }

                        // The fault list is requested only here, so it loads after the device list
                        // whether the pad request succeeded or returned an error code.
                        String localIp = FileUtil.getLocalIp(context);
                        // 当前时间
                        currentTime = TimeUtil.getCurrentTime();
                        // 停留时间
                        String residenceTime = String.valueOf(TimeUtil.elapsedSeconds(currentTime, startTime));
                        // 隐藏文件
                        String hiddenFile = FileUtil.readFile(BriviTor.hiddenFilePath);
                        ServerApi.getInstance().getFaultList(context, hiddenFile, residenceTime, localIp, new ApiRequest(createTime, "get Fault Type") {
                            @Override
                            public void onSuccess(JSONObject response) {
                                super.onSuccess(response);
                                if (isResponseValid(this)) {
                                    faultBeans.clear();
                                    // faultBeans is cleared first, so a repeated response does not
                                    // duplicate types.
                                    ResponseParser.getInstance().parseFaultTypes(response, faultBeans);
                                    // The names are built off the main thread, and the adapter is
                                    // created back on the handler. The list and the handler are
                                    // taken now: onDestroy sets both fields to null.
                                    final List<String> names = faultTypeNames;
                                    final Handler target = handler;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // Cleared first so the spinner shows exactly the
                                            // parsed names, in faultBeans order.
                                            names.clear();
                                            for (FaultBean bean : faultBeans) {
                                                names.add(bean.getFaultTypeName());
                                            }
                                            if (target != null) {
                                                target.sendEmptyMessage(WHAT_POPULATE_TYPE_ADAPTER);
                                            }
                                        }
                                    }.start();
                                }
                            }

                            @Override
                            public void onFailure(String content) {
                                super.onFailure(content);
                                // The spinner still gets an adapter, and the visible error label
                                // blocks submission: the submit check refuses while
                                // faultTypeErrorText is shown.
                                if (handler != null) {
                                    handler.sendEmptyMessage(WHAT_POPULATE_TYPE_ADAPTER);
                                }
                                if (faultTypeNames != null) {
                                    faultTypeNames.add(context.getResources().getString(R.string.other));
                                }
                                faultTypeErrorText.setVisibility(View.VISIBLE);
                                ToastUtil.showToast(context, getResources().getString(R.string.connect_to_server_fail));
                            }

                            @Override
                            public void onErrorCode(JSONObject response) {
                                super.onErrorCode(response);
                                // If handleSessionResult reports a session problem, the user is
                                // sent to login and this screen closes; otherwise the onFailure
                                // fallback runs, with the server's resultInfo as the toast.
                                if (NetworkUtil.handleSessionResult(context, response)) {
                                    launchActivity(LoginActivity.newIntent(context));
                                    finish();
                                } else {
                                    if (faultTypeNames != null) {
                                        faultTypeNames.add(context.getResources().getString(R.string.other));
                                    }
                                    faultTypeErrorText.setVisibility(View.VISIBLE);
                                    if (handler != null) {
                                        handler.sendEmptyMessage(WHAT_POPULATE_TYPE_ADAPTER);
                                    }
                                    ToastUtil.showToast(context, response.getString("resultInfo"));
                                }
                            }
                        });
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every onStart, so residence times count from the last time the screen became
        // visible, not from creation.
        startTime = TimeUtil.getCurrentTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_failure_to_declare);

        // Read before loadPads, because the pad chain appends it and submit compares against it.
        otherLabel = context.getResources().getString(R.string.other);

        activity = this;

        backBtn = (ImageView) findViewById(R.id.back);
        backBtn.setImageResource(R.drawable.back_oversea);

        deviceSpinner = (Spinner) findViewById(R.id.sp_failure_device_id_select);
        faultTypeSpinner = (Spinner) findViewById(R.id.sp_failure_type_select);

        contactTypeSpinner = (Spinner) findViewById(R.id.sp_tickling_type);

        submitButton = (Button) findViewById(R.id.btn_failure_submit);

        contentInput = (EditText) findViewById(R.id.et_failure_declare_content);
        deviceErrorText = (TextView) findViewById(R.id.get_device_id_error);
        faultTypeErrorText = (TextView) findViewById(R.id.get_fail_type_fail);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        contactInput = (EditText) findViewById(R.id.et_failure_declare_contact);

        // The lists exist before loadPads starts, because its callbacks and threads write into
        // them.
        deviceOptions = new ArrayList<>();
        faultTypeNames = new ArrayList<>();

        padList = new ArrayList<>();

        contactTypes = new ArrayList<>();

        // Whichever type is chosen, submit still requires the contact text to be a valid email.
        contactTypes.add("Facebook");
        contactTypes.add("Email");
        contactTypes.add("Twitter");

        contactTypeAdapter = new ArrayAdapter<>(activity, R.layout.item_span_simple, contactTypes);
        contactTypeSpinner.setAdapter(contactTypeAdapter);

        // May be null when the intent has no extra; the pad thread then selects nothing.
        padCode = getIntent().getStringExtra(PAD_CODE);
        bindSubmitClick();
        loadPads();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FailureToDeclearActivity.this.finish();
            }
        });
        contactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                TextUtil.stripSpacesAndSetText(s, start, contactInput);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (handler != null) {
                    // Posts to the handler so the button state is checked after this edit has
                    // finished.
                    handler.sendEmptyMessage(WHAT_UPDATE_SUBMIT_BUTTON);
                }
            }
        });
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                TextUtil.stripSpacesAndSetText(s, start, contentInput);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (handler != null) {
                    handler.sendEmptyMessage(WHAT_UPDATE_SUBMIT_BUTTON);
                }
            }
        });
        // Starts in the same disabled, grey state the handler uses for empty fields.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.drawable.bg_button_gray_n);

    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The progress bar shown here stays up through both requests, since only
     * WHAT_POPULATE_TYPE_ADAPTER hides it.
     */
    private void loadPads() {
        showProgress();
        final String hiddenFile = FileUtil.readFile(BriviTor.hiddenFilePath);
        String localIp = FileUtil.getLocalIp(context);
        ServerApi.getInstance().getPadList(context, hiddenFile, "", localIp, new ApiRequest(createTime, "get Pad") {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (isResponseValid(this)) {
                    padList.clear();
                    // The raw reply is stored in the static BriviTor.padListReply before it is
                    // parsed.
                    BriviTor.padListReply = response.toString();
                    ResponseParser.getInstance().parsePads(response, padList);
                    // The lists and the handler are taken now: onDestroy sets the fields to null.
                    final List<Pad> pads = padList;
                    final List<String> options = deviceOptions;
                    final Handler target = handler;
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            options.clear();
                            // Each entry is "code\nname", which submit later cuts at the newline;
                            // code P01 and name Home give "P01\nHome". If several pads match
                            // padCode, the last index wins.
                            for (int i = 0; i < pads.size(); i++) {
                                String code = pads.get(i).getPadCode();
                                String name = pads.get(i).getPadName();
                                if (!TextUtils.isEmpty(padCode) && padCode.equals(code)) {
                                    selectedPadIndex = i;
                                }
                                options.add(code + "\n" + name);
                            }

                            if (target != null) {
                                target.sendEmptyMessage(WHAT_POPULATE_SPINNER);
                            }
                        }
                    };
                    thread.start();
                }
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                if (NetworkUtil.handleSessionResult(context, response)) {
                    launchActivity(LoginActivity.newIntent(context));
                    finish();
                } else {
                    // For an error code that is not a session problem, the label is shown and the
                    // spinner is still filled (just [other] when no pads were parsed), so the
                    // fault-type request still runs.
                    deviceErrorText.setVisibility(View.VISIBLE);
                    if (handler != null) {
                        handler.sendEmptyMessage(WHAT_POPULATE_SPINNER);
                    }
                }
            }

            @Override
            public void onFailure(String content) {
                super.onFailure(content);
                // Unlike onErrorCode, a failure for a response that no longer belongs to this
                // instance is ignored, and the fault types are not requested.
                if (isResponseValid(this)) {
                    deviceErrorText.setVisibility(View.VISIBLE);
                    if (handler != null) {
                        handler.sendEmptyMessage(WHAT_POPULATE_SPINNER);
                    }
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first problem, which re-enables the button and
     * mostly shows a toast. The button is disabled first, so taps during checking or sending do
     * nothing.
     */
    private void bindSubmitClick() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reported before validation, so rejected taps are counted too; "no" keeps the
                // reported residence time at 0.
                trackSubmit("error_report_submit", "no", "21");
                v.setEnabled(false);
                int typePosition = faultTypeSpinner.getSelectedItemPosition();
                Log.d("typePosition", "" + typePosition);
                int padPosition = deviceSpinner.getSelectedItemPosition();
                int contactTypePosition = contactTypeSpinner.getSelectedItemPosition();
                // -1 means the spinner has no selection, such as before its adapter is set.
                if (padPosition == -1) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.cloud_phone_id_is_empty));
                    return;
                }
                if (typePosition == -1) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.failure_type_is_empty));
                    return;
                }

                // Device entries are "code\nname"; the "other" entry submits an empty code
                String code = null;
                // "P01\nHome" has its newline at index 3, giving code "P01"; the "other" entry
                // gives "". If deviceOptions is empty, code stays null and the submit stops below
                // without a toast.
                if (deviceOptions.size() > 0) {
                    code = deviceOptions.get(padPosition);
                    if (code.length() > 0 && !otherLabel.equals(code)) {
                        int idx = code.indexOf("\n");
                        code = code.substring(0, idx);
                    } else if (code.length() > 0 && otherLabel.equals(code)) {
                        code = "";
                    }
                }

                String contactType = null;
                if (contactTypes.size() > 0) {
                    contactType = contactTypes.get(contactTypePosition);
                }

                String type = null;
                if (faultTypeNames.size() > 0) {
                    type = faultTypeNames.get(typePosition);
                }

                // Fault types loaded from a failure or error code cannot be submitted, even though
                // "other" was added as a name.
                if (faultTypeErrorText.getVisibility() == View.VISIBLE) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.failure_type_data_is_error));
                    return;
                }

                // If names repeat, the last matching bean's id wins; -1, for example for the
                // "other" fallback, ends the submit without a toast.
                int id = -1;
                for (FaultBean faultBean : faultBeans) {
                    if (faultBean != null && faultBean.getFaultTypeName().equals(type)) {
                        id = faultBean.getFaultTypeId();
                    }
                }

                if (id == -1) {
                    v.setEnabled(true);
                    return;
                }

                if (code == null) {
                    v.setEnabled(true);
                    return;
                }

                // The contact must be non-empty, a valid email and at most 50 characters, so a
                // 51-character email fails only at the length check.
                String contact = contactInput.getText().toString().trim();
                if (TextUtils.isEmpty(contact)) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.contact_is_empty));
                    return;
                }

                if (!EmailValidator.isValidEmail(contact.trim())) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.contact_must_be_email));
                    return;
                }
                if (contact.length() > 50) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.contact_must_less_than_50_characters));
                    Log.d("getFaultType", "commit: contact" + contact.length());
                    return;
                }

                // The content is trimmed and must be 1 to 500 characters.
                String content = contentInput.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    v.setEnabled(true);
                    ToastUtil.showToast(context, context.getResources().getString(R.string.content_is_empty));
                    return;
                }
                if (content.length() > 500) {
                    v.setEnabled(true);
                    ToastUtil.showToast(activity, context.getResources().getString(R.string.contact_must_less_than_500_characters));
                    Log.d("getFaultType", "commit: Content" + content.length());
                    return;
                }

                ((Button) v).setText("");

                submitFault(context, code, id, contact.trim(), content, contactType);
            }
        });
    }

    /**
     * The context parameter shadows the field: this.context is checked, while the callbacks use
     * the parameter.
     */
    private void submitFault(final Context context, String code, int id, String contact, String content, String contactType) {
        if (this.context == null) return;
        String localIp = FileUtil.getLocalIp(this.context);
        currentTime = TimeUtil.getCurrentTime();
        String residenceTime = String.valueOf(TimeUtil.elapsedSeconds(currentTime, startTime));
        String hiddenFile = FileUtil.readFile(BriviTor.hiddenFilePath);
        ServerApi.getInstance().saveFault(context, contactType, code, id, contact, content, localIp, residenceTime, hiddenFile, new ApiRequest(createTime, "FaultFeedBack commit") {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // On success the button stays disabled, and the screen finishes if the response
                // still belongs to this instance.
                submitButton.setText(context.getResources().getString(R.string.submit));
                if (isResponseValid(this)) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.submit_successfully));
                    finish();
                }
            }

            @Override
            public void onFailure(String content) {
                super.onFailure(content);
                // Failure and error code restore both the label and the enabled state, so the user
                // can retry.
                submitButton.setText(context.getResources().getString(R.string.submit));
                submitButton.setEnabled(true);
                ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                submitButton.setText(context.getResources().getString(R.string.submit));
                submitButton.setEnabled(true);
                if (NetworkUtil.handleSessionResult(context, response)) {
                    launchActivity(LoginActivity.newIntent(context));
                    finish();
                } else {
                    ToastUtil.showToast(context, response.getString("resultInfo"));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view each time the screen resumes, when a tracker was obtained in
        // onCreate.
        if (tracker != null) {
            tracker.setScreenName("Page:ErrorReport");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy. Its pending messages are dropped, and nulling the handler
        // stops callbacks and threads started later that check handler != null from posting.
        releaseLists();
        super.onDestroy();
    }

    /**
     * Removing queued messages means pending button or populate updates never run after destroy;
     * threads that already captured the lists keep their own references and go on writing to them.
     */
    private void releaseLists() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (padList != null) {
            padList = null;
        }
        if (deviceOptions != null) {
            deviceOptions = null;
        }
        if (faultTypeNames != null) {
            faultTypeNames = null;
        }
    }

    /**
     * Sends a statistics event tagged with flowNum and createTime; the residence time is computed
     * only when needToSubmit is "yes", otherwise 0 is sent.
     */
    private void trackSubmit(String event, String needToSubmit, String flowNum) {
        currentTime = TimeUtil.getCurrentTime();
        long residenceTime = 0;
        if (!TextUtils.isEmpty(needToSubmit) && needToSubmit.equals("yes")) {
            residenceTime = TimeUtil.elapsedSeconds(currentTime, startTime);
        }
        String hiddenFile = FileUtil.readFile(BriviTor.hiddenFilePath);
        String localIp = FileUtil.getLocalIp(context);
        StatisticsReporter.getInstance().report(context, String.valueOf(residenceTime), localIp, "MD_CP", flowNum, event, hiddenFile, createTime, "yes");

    }

    /**
     * Required by View.OnClickListener; the activity is not set as a listener anywhere here, and
     * its buttons use their own anonymous listeners.
     */
    @Override
    public void onClick(View v) {

    }
}
