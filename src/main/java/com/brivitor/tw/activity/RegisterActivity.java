/*
 * Collects an email and a password typed twice, checks them locally, and signs the account up with
 * the server, returning the email and password to the caller on success. onClick validates in a
 * fixed order, and only a fully valid form reaches signUp, which shows the loading overlay for the
 * length of the request. Each request callback hides the overlay first and then acts only if
 * isResponseValid accepts the answer: success sets RESULT_OK and finishes, a server error shows
 * its resultInfo, and a failed connection shows a generic toast. The login link and the back
 * button just finish, leaving the result unset.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.EmailValidator;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;

/**
 * Sign-up, started by LoginActivity (request 1) when the server does not know the email typed
 * there. The email comes prefilled from "verificationUseremail"; the password is typed twice.
 * On success it returns RESULT_OK with the extras "username" (the email) and "password".
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private RelativeLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;

    public static Intent newIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        emailInput = (EditText) findViewById(R.id.et_user_email);
        passwordInput = (EditText) findViewById(R.id.et_user_password);
        confirmPasswordInput = (EditText) findViewById(R.id.et_user_password_a);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.icon_view);
        // Both password fields get the same pair of calls, Typeface.DEFAULT and a password mask,
        // so a change to one should be made to the other.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordInput.setTypeface(Typeface.DEFAULT);
        confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Prefilled from the "verificationUseremail" preference; with no stored value the field
        // starts empty.
        emailInput.setText(SharedPrefUtil.getPref(context, "verificationUseremail", "").toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                // All three inputs are trimmed, so a password of only spaces counts as empty and
                // surrounding spaces are never sent.
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                String passwordRepeat = confirmPasswordInput.getText().toString().trim();
                // Checks run in order and stop at the first failure, giving one toast per click:
                // empty email, bad email, either password empty, then a mismatch. For example, an
                // empty email shows enter_email even when the two passwords also differ.
                if (TextUtils.isEmpty(email)) {
                    ToastUtil.showToast(context, getResources().getString(R.string.enter_email));
                } else if (!EmailValidator.isValidEmail(email)) {
                    ToastUtil.showToast(context, getResources().getString(R.string.invalid_email));
                } else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordRepeat)) {
                    ToastUtil.showToast(context, getResources().getString(R.string.enter_password));
                } else if (!password.equals(passwordRepeat)) {
                    ToastUtil.showToast(context, getResources().getString(R.string.passwords_are_different));
                } else {
                    signUp(email, password);
                }
                break;
            // Both the login link and the back button fall through to finish without setting a
            // result.
            case R.id.tv_login:
            case R.id.back:
                finish();
                break;
        }
    }

    private void signUp(final String email, final String password) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        // Read from the "uuid_code" preference, which gives an empty string when unset.
        String uuid = SharedPrefUtil.getPref(context, "uuid_code", "").toString();
        ServerApi.getInstance().signUp(context, email, null, NetworkUtil.getWifiMacAddress(context), password, uuid,
                "", FileUtil.getLocalIp(context), new FlaggedRequest(createTime, "signUp", requestFlag) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        // Hidden before the validity check, so the overlay is cleared on every
                        // answer, even one the check then ignores.
                        hideLoading();
                        if (isResponseValid(this)) {
                            ToastUtil.showToast(context, getResources().getString(R.string.register_success));
                            Intent result = new Intent();
                            result.putExtra("username", email);
                            result.putExtra("password", password);
                            // The result carries the trimmed email and password, which the caller
                            // reads under "username" and "password".
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }

                    @Override
                    public void onErrorCode(JSONObject response) {
                        super.onErrorCode(response);
                        hideLoading();
                        if (isResponseValid(this)) {
                            ToastUtil.showToast(context, response.getString("resultInfo"));
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        super.onFailure(msg);
                        hideLoading();
                        if (isResponseValid(this)) {
                            ToastUtil.showToast(context, getResources().getString(R.string.connect_to_server_fail));
                        }
                    }
                });
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        loadingIndicator.hide();
    }
}
