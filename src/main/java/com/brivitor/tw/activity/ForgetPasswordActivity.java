/*
 * Drives a three-step password reset: the user enters an email and requests a code, submits that
 * code, then enters and confirms a new password. Each step calls a ServerApi method with an
 * ApiRequest callback, and a loading overlay stays up until that request succeeds, returns an
 * error code or fails. The address is kept in the email field when a code is requested and reused
 * when the password is reset, while codeVerified records that the screen has moved to the password
 * fields. After a successful reset, the user id is fetched, the new credentials are written to the
 * database and shared preferences, and the login screen is opened.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.analytics.HitBuilders;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.DbUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TextUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.EmailValidator;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;

/*
    Forget Password Activity
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailInput;
    private TextView sendButton;
    private AVLoadingIndicatorView loadingIndicator;
    private RelativeLayout loadingLayout;
    private TextView submitButton;
    private EditText codeInput;
    private TextView changeButton;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * Set to true only by a successful code check, and cleared when Back returns from the password
     * step to the email and code step.
     */
    private boolean codeVerified=false;
    /**
     * Stays null until the send button or the email field's Next action sets it; changePassword
     * and saveCredentials read this stored value rather than the current text of the field.
     */
    private String email;
    private LinearLayout codeLayout;
    private LinearLayout passwordLayout;

    /**
     * Builds the intent that other screens use to open this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ForgetPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);

        initViews();
    }

    private void initViews() {
        emailInput=(EditText) findViewById(R.id.et_user_email);
        TextView backLogin = (TextView) findViewById(R.id.tv_login);
        sendButton = (TextView) findViewById(R.id.tv_send);
        codeLayout= (LinearLayout) findViewById(R.id.ll_verification);
        codeInput= (EditText) findViewById(R.id.et_user_code);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.icon_view);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
        passwordInput = (EditText)findViewById(R.id.et_user_password);
        confirmPasswordInput = (EditText)findViewById(R.id.et_user_password_a);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        // Both password fields get the default typeface and a password transformation, so typed
        // characters are shown masked.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordInput.setTypeface(Typeface.DEFAULT);
        confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
        submitButton= (TextView) findViewById(R.id.btn_submit);
        changeButton= (TextView) findViewById(R.id.btn_change);
        submitButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        backLogin.setOnClickListener(this);

        // Pressing the keyboard's Next action on the email field acts like the send button: it
        // hides the keyboard, then either warns that the field is empty or trims the text and
        // requests a code. Returning true consumes the action so focus does not move on, and any
        // other action returns false and keeps its default handling.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);
                    }
                    if(TextUtils.isEmpty(emailInput.getText().toString())){
                        ToastUtil.showToast(context,getResources().getString(R.string.enter_email));
                    }else{
                        email=emailInput.getText().toString();
                        email=email.trim();
                        sendEmailCode(email);
                    }

                    return true;
                }
                return false;
            }
        });

        // Pressing Next on the code field works the same way, except that it calls verifyCode with
        // the trimmed code instead of sending an email.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);
                    }
                    if(TextUtils.isEmpty(codeInput.getText().toString())){
                        ToastUtil.showToast(context,context.getResources().getString(R.string.enter_code));
                    }else{
                        String code=codeInput.getText().toString().trim();
                        verifyCode(code);
                    }

                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onBackPressed() {
        // From the password step, Back restores the email and code fields with their text cleared
        // instead of closing the screen, and a second Back then leaves normally.
        if(codeVerified){
            showEmailFields();
            codeVerified=false;
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        String input;
        String passwordRepeat;
        switch (view.getId()){
            case R.id.tv_send:
                // The raw field text is stored before the empty check, so an empty entry still
                // overwrites any address saved earlier, and an empty or null context makes the
                // click do nothing.
                email=emailInput.getText().toString();
                if (context!=null) {
                    if (TextUtils.isEmpty(email)) {
                        ToastUtil.showToast(this, context.getResources().getString(R.string.enter_email));
                    }else {
                        email = email.trim();
                        sendEmailCode(email);
                    }
                }
                break;
            case R.id.btn_submit:
                input=codeInput.getText().toString();
                if (context!=null) {
                    if (TextUtils.isEmpty(input)) {
                        ToastUtil.showToast(this, context.getResources().getString(R.string.enter_code));
                    } else {
                        input = input.trim();
                        verifyCode(input);
                    }
                }
                break;
            case R.id.btn_change:
                input=passwordInput.getText().toString().trim();
                passwordRepeat=confirmPasswordInput.getText().toString().trim();
                if (context!=null) {
                    // Both values are trimmed before comparison, so "abc " and "abc" count as
                    // equal, and an empty field is reported before any mismatch. The emptiness
                    // tests in the second condition always hold by the time it runs, because the
                    // first branch has already ruled out empty values.
                    if (TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordRepeat)) {
                        ToastUtil.showToast(this, context.getResources().getString(R.string.enter_password));
                    } else if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(passwordRepeat)&&!input.equals(passwordRepeat)) {
                        ToastUtil.showToast(this, context.getResources().getString(R.string.passwords_are_different));
                    } else {
                        // Reached only when both trimmed values are non-empty and equal, so
                        // passwordRepeat always matches input here.
                        changePassword(input, passwordRepeat);
                    }
                }
                break;
            case R.id.tv_login:
                // Finishing after the launch keeps this screen off the back stack, so Back from
                // the login screen does not return here.
                launchActivity(LoginActivity.newIntent(context));
                finish();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // While tracker is null, no screen view is sent; otherwise one is sent on every resume,
        // including a return from another app.
        if (tracker != null) {
            tracker.setScreenName("Page:ForgetPassword");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    /*
    验证邮箱
     */
    private void sendEmailCode(String address){
        // An invalid address only shows a toast and makes no request, and the overlay appears only
        // once a request is about to go out.
        if(EmailValidator.isValidEmail(address)){
            if(loadingIndicator!=null) {
                loadingIndicator.show();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            ServerApi.getInstance().sendEmailCode(context, address, new ApiRequest(createTime,"sendEmailToChangePassword"){
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtil.showToast(ForgetPasswordActivity.this,getResources().getString(R.string.code_has_been_sent));
                    hideLoading();
                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    Log.d("sendEmailChangePassword","onResponseContainErrorCode:"+response.toString());
                    hideLoading();
                    // On an error code, the server's resultInfo text is shown as the message.
                    ToastUtil.showToast(ForgetPasswordActivity.this,response.getString("resultInfo"));
                }

                @Override
                public void onFailure(String msg) {
                    super.onFailure(msg);
                    Log.d("sendEmailChangePassword","onFailure:"+msg);
                    hideLoading();
                    ToastUtil.showToast(ForgetPasswordActivity.this,getResources().getString(R.string.connect_to_server_fail));
                }
            });
        } else {
            ToastUtil.showToast(ForgetPasswordActivity.this,getResources().getString(R.string.invalid_email));
        }
    }
    /*
    验证邮箱验证码
     */
    private void verifyCode(final String code){
        // The check request carries only the code; the address is not passed to
        // checkResetPawValidCode.
        if(loadingIndicator!=null) {
            loadingIndicator.show();
        }
        loadingLayout.setVisibility(View.VISIBLE);
        ServerApi.getInstance().checkResetPawValidCode(context, code, new ApiRequest(createTime,"sendVerifyCodeChangePassword"){
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // Any success response switches to the password step. Calling equals on the
                // literal keeps a missing resultCode, which comes back as null, from throwing, and
                // only when resultCode equals -8888 is the server's resultInfo also shown as a
                // toast.
                codeVerified=true;
                showPasswordFields();
                hideLoading();
                if("-8888".equals(response.getString("resultCode"))){
                    ToastUtil.showToast(requestContext,response.getString("resultInfo"));
                }
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                Log.d("sendVerifyCode","onResponseContainErrorCode:"+response.toString());
                hideLoading();
                ToastUtil.showToast(ForgetPasswordActivity.this,response.getString("resultInfo"));
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                Log.d("sendVerifyCode","onFailure:"+msg);
                hideLoading();
                ToastUtil.showToast(ForgetPasswordActivity.this,getResources().getString(R.string.connect_to_server_fail));
            }
        });

    }
    /*
    验证新密码
     */
    private void changePassword(final String password, final String passwordRepeat){
        if(loadingIndicator!=null) {
            loadingIndicator.show();
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // The stored email is sent, not the current field text, so the account used is the one
        // entered when the code was last requested.
        ServerApi.getInstance().resetPassword(context, email, password, passwordRepeat, new ApiRequest(createTime,"sendVerifyCodeChangePassword"){
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                hideLoading();
                // Saving starts only after the reset succeeds, and it passes passwordRepeat, which
                // onClick has already required to equal password.
                saveCredentials(email,passwordRepeat);
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                hideLoading();
               ToastUtil.showToast(ForgetPasswordActivity.this,response.getString("resultInfo"));
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                hideLoading();
                ToastUtil.showToast(ForgetPasswordActivity.this,getResources().getString(R.string.connect_to_server_fail));
            }
        });
    }
   /*
    成功后，从服务器获取用户信息并保存，然后返回登录页
     */
    private void saveCredentials(final String userEmail, final String password) {
        // 如果用户名没有输入
        if (TextUtils.isEmpty(userEmail)) {
            // A null or empty email, or an empty password, stops here with a toast and no key
            // request is made.
            ToastUtil.showToast(context, getResources().getString(R.string.must_fill_in_username));
            // 密码没输入
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(context, getResources().getString(R.string.must_fill_in_password));
        } else{
            ServerApi.getInstance().getKey(context, userEmail, new ApiRequest(createTime, "Forget_Password_getKey") {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    // The user id is read from the object nested under resultInfo and unboxed into
                    // an int.
                    int userId = response.getJSONObject("resultInfo").getInteger("userId");
                    // Both the email and the password go through TextUtil.xorTransform before
                    // storage, and the database and the preferences receive the same transformed
                    // password.
                    String encUsername = TextUtil.xorTransform(userEmail);
                    String encPassword = TextUtil.xorTransform(password);
                    //更新数据库
                    DbUtil.updatePassword(String.valueOf(userId), encPassword, requestContext);
                    // 保存
                    SharedPrefUtil.putPref(requestContext, "username", encUsername);
                    SharedPrefUtil.putPref(requestContext, "password", encPassword);
                    // The preferences store the username, password and userId entries together,
                    // all for the same account.
                    SharedPrefUtil.putPref(requestContext, "userId", userId);
                    //返回
                    ToastUtil.showToast(ForgetPasswordActivity.this,requestContext.getResources().getString(R.string.change_password_success));
                    // This screen finishes and the login screen is started from requestContext, so
                    // the reset flow is removed from the back stack.
                    finish();
                    launchActivity(LoginActivity.newIntent(requestContext));

                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    ToastUtil.showToast(ForgetPasswordActivity.this, response.getString("resultInfo"));
                    // Details are logged only when BriviTor.verboseLog is on, but the toast is
                    // always shown.
                    if (BriviTor.verboseLog) Log.d("login", "Forget_Password_getKey:" + response.getString("resultInfo"));
                }

                @Override
                public void onFailure(String msg) {
                    super.onFailure(msg);
                    if (BriviTor.verboseLog) Log.d("login", "Forget_Password_getKey:" + msg);
                    // This step shows no loading overlay, so none of its callbacks hides one.
                    ToastUtil.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.connect_to_server_fail));
                }
            });
        }
    }

    /**
     * Every callback of the three reset requests calls this, and each view is null-checked before
     * it is hidden.
     */
    private void hideLoading() {
        if(loadingLayout!=null){
            loadingLayout.setVisibility(View.GONE);
        }
        if(loadingIndicator!=null) {
            loadingIndicator.hide();
        }
    }
    /*
     显示密码组件
      */
    private void showPasswordFields(){
        // Hides the code row and submit button, and shows the password row and change button, so
        // the visible button matches the click case that handles this step.
        codeLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.VISIBLE);
        changeButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        changeButton.setVisibility(View.VISIBLE);

    }
    /*
    显示邮箱组件
     */
    private void showEmailFields(){
        // Clears the email and code text and restores the code row and submit button, but the
        // stored email field keeps its old value until a new code is requested.
        emailInput.setText("");
        codeInput.setText("");
        codeLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        changeButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        changeButton.setVisibility(View.GONE);
    }
}
