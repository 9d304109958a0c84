/*
 * Base screen for activities such as FailureToDeclearActivity, holding state shared by their
 * network callbacks and fragment handling. onCreate sets the context, a RequestFlag, the analytics
 * tracker and a creation Timestamp, and registers the activity with AppCleaner. onDestroy undoes
 * that: it disables the flag, unregisters unless strict mode is on, and clears the timestamp.
 * Requests are built with createTime, and isResponseValid later matches that object, so responses
 * for a destroyed instance are ignored. After each state save, the support fragment host is
 * reflectively told its state is not saved.
 */
package com.brivitor.tw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.RequestFlag;
import com.brivitor.tw.dialog.BaseDialogFragment;
import com.brivitor.tw.util.AppCleaner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Simple class names at which the superclass walk in notifyFragmentsStateNotSaved stops; the
     * first ancestor with either name is the class whose mFragments field is read.
     */
    private String[] fragmentClassNames = new String[]{"Activity", "FragmentActivity"};

    protected Tracker tracker;

    protected Context context;
    /**
     * Identity of this instance's requests: isResponseValid compares a request's timestamp to this
     * object by reference, so only requests built with this exact object pass.
     */
    public Timestamp createTime;

    protected RequestFlag requestFlag;
    /**
     * Both caches are filled only when the lookup succeeds; while either is null, the search runs
     * again on the next save.
     */
    private Object mFragmentsHost;
    private Method mFragmentsReflectMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop the saved fragment state so fragments are not restored automatically
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        context = this;
        requestFlag = new RequestFlag();
        // Assumes the application object is a BriviTor; any other Application class makes this
        // cast throw ClassCastException.
        tracker = ((BriviTor) getApplication()).getTracker();
        createTime = new Timestamp(System.currentTimeMillis());
        // Paired with unregister in onDestroy; when BriviTor.strictMode is set, the activity stays
        // registered after it is destroyed.
        AppCleaner.getInstance().register(this);
        Log.i("info", "当前的Activity：" + getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super has recorded the state, so the host is then told its state is not
        // saved.
        notifyFragmentsStateNotSaved();
    }

    private void notifyFragmentsStateNotSaved() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Any exception from the walk, the field read, the lookup or the invoke is caught and
            // ignored, so the save itself is never affected and the caches may stay null.
            try {
                // Attempt to reduce the number of reflective accesses.
                if (mFragmentsReflectMethod == null || mFragmentsHost == null) {
                    // Walk up the class hierarchy, because if you call 'getFields' you
                    // don't get private field values from super classes.
                    Class clazz = this.getClass();
                    do {
                        clazz = clazz.getSuperclass();
                    } while (!fragmentClassNames[0].equals(clazz.getSimpleName()) && !fragmentClassNames[1].equals(clazz.getSimpleName()));

                    final Field fragmentField = findField(clazz, "mFragments");
                    if (fragmentField != null) {
                        // mFragments is read from this activity, and noteStateNotSaved is then
                        // searched on the runtime class of its value and that class's
                        // superclasses.
                        mFragmentsHost = fragmentField.get(this);
                        mFragmentsReflectMethod = findMethod(mFragmentsHost, "noteStateNotSaved");
                        if (mFragmentsReflectMethod != null) {
                            mFragmentsReflectMethod.invoke(mFragmentsHost);
                        }
                    }
                } else {
                    mFragmentsReflectMethod.invoke(mFragmentsHost);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns only a field declared directly on clazz, made accessible; superclasses are not
     * searched. A missing name throws NoSuchFieldException, which the catch in
     * notifyFragmentsStateNotSaved absorbs.
     */
    private Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        if (clazz == null) {
            throw new NoSuchFieldException();
        }
        Field f = null;
        try {
            f = clazz.getDeclaredField(name);
            f.setAccessible(true);
        } finally {
            clazz = clazz.getSuperclass();
        }
        return f;
    }

    /**
     * Searches the instance's class and then each superclass, stopping before Object, for a
     * declared method with this name and these parameter types; it returns the first match or
     * null.
     */
    private Method findMethod(Object instance, String methodName, Class<?>... parameterTypes) {
        for (Class<?> cls = instance.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            try {
                return cls.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
            }
        }
        return null;
    }


    @Override
    public void onDestroy() {
        if (requestFlag != null) {
            if (requestFlag.isEnabled()) {
                requestFlag.disable();
            }
        }
        if (!BriviTor.strictMode) {
            AppCleaner.getInstance().unregister(this);
        }
        super.onDestroy();
        // Cleared after super.onDestroy; from then on no request's timestamp can equal createTime,
        // so isResponseValid rejects every late response.
        createTime = null;
    }

    /**
     * The layout must contain both textViewId and R.id.back, or this throws NullPointerException.
     */
    protected void setTitleText(int textViewId, String title) {
        ((TextView) findViewById(textViewId)).setText(title);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Adds only when the container is empty; if a fragment is already there, the call does
     * nothing, unlike replaceFragment.
     */
    protected void addFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentById(R.id.fragmentContainer);

        if (oldFragment == null) {
            // commitAllowingStateLoss lets the commit run even after state was saved, at the cost
            // of the change not being kept if the state is restored.
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
        }
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction currentTransaction = fm.beginTransaction();
        currentTransaction.replace(R.id.fragmentContainer, fragment);
        currentTransaction.commitAllowingStateLoss();
    }

    public void launchActivity(Intent intent) {
        ActivityCompat.startActivity(this, intent, null);
    }

    protected void launchActivityForResult(Intent intent, int requestCode) {
        // context was set to this activity in onCreate, so the cast holds once onCreate has run.
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, null);
    }


    protected void showDialogFragment(BaseDialogFragment dialogFragment, Bundle extrasBundle) {
        if (extrasBundle != null) {
            dialogFragment.setArguments(extrasBundle);
        }
        // A stopped screen whose state was not saved again (see onSaveInstanceState) would throw
        // on the commit: the dialog is not shown.
        if (dialogFragment != null && !getSupportFragmentManager().isStateSaved()) {
            dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
        }
    }

    // A response only counts if its request was made by this activity instance
    protected boolean isResponseValid(ApiRequest request) {
        return getResources() != null && !isFinishing() && request.timestamp == createTime;
    }

}
