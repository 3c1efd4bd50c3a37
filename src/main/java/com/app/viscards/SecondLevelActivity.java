/*
 * Hosts one screen, chosen by the launching intent's "type" extra, inside R.id.settingContainer,
 * and routes outside callbacks to whichever fragment currently sits there. onCreate picks the
 * fragment and the header text. Later events (permission results, contact fetch responses, popup
 * selections and "ACTION_UPDATE" broadcasts) look up the current container fragment and are
 * forwarded only when it has the expected type; otherwise they are dropped. A single
 * ProgressDialog can be shown and hidden from any thread and is dismissed in onDestroy, which also
 * unregisters the receiver that only the "detail" screen registers.
 */
package com.app.viscards;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.app.viscards.callbacks.OnPermissionCheckListener;
import com.app.viscards.callbacks.OnPopupSelection;
import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.fragments.DetailFragment;
import com.app.viscards.fragments.HelpFragment;
import com.app.viscards.fragments.InviteFragment;
import com.app.viscards.fragments.PolicyAndTermFragment;
import com.app.viscards.fragments.SettingMain;
import com.app.viscards.fragments.WalletFragment;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.FetchContacts;
import com.app.viscards.util.ReferenceWrapper;

public class SecondLevelActivity extends FragmentActivity implements StackChangeListener, FetchContacts.OnContactFetchListener, OnPopupSelection {

    /**
     * Created once in onCreate and reused; hideDialog only hides it, so onDestroy has to dismiss
     * it.
     */
    private ProgressDialog dialog;
    /**
     * Header title; set per screen in onCreate and replaced later through setHeader.
     */
    private TextView headerTxt;

    /**
     * Registered only for the "detail" screen. When the broadcast carries a UserBean under
     * "forUpdate" and a connection is available, the bean goes to the current DetailFragment; with
     * no bean, no connection or another fragment on screen, the broadcast is ignored.
     */
    BroadcastReceiver cardUpdateReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                UserBean bean = (UserBean) intent.getSerializableExtra("forUpdate");
                if (bean != null) {
                    if (Checker.isConnection(SecondLevelActivity.this)) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
                        if (fragment instanceof DetailFragment) {
                            ((DetailFragment) fragment).refreshUserCard(bean);
                        }
                    }
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        ReferenceWrapper wrapper = ReferenceWrapper.getInstance(this);

        headerTxt = (TextView) findViewById(R.id.settingHeader);
        headerTxt.setTypeface(wrapper.getRegularFont());

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        findViewById(R.id.settingBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Precondition: the launching intent must have extras with a "type" string, or this throws
        // a NullPointerException. A value matching none of the branches leaves the container empty
        // and the header unchanged.
        String type = getIntent().getExtras().getString("type");

        if (type.equals("invite")) {

            // The savedInstanceState check in each branch stops a recreated activity from adding a
            // second fragment over the one the fragment manager restores. The header is still set
            // on every call because the view is new.
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, new InviteFragment()).commit();
            headerTxt.setText("Invite");

        } else if (type.equals("settings")) {

            // No header text is set here, so the layout's text stays until a setHeader call
            // replaces it.
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, new SettingMain()).commit();
        } else if (type.equals("wallet")) {

            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, new WalletFragment()).commit();
            headerTxt.setText("My Wallet");
        } else if (type.equals("term")) {
            Fragment fragment = new PolicyAndTermFragment("term");
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, fragment).commit();
            headerTxt.setText(getResources().getString(R.string.term));
        } else if (type.equals("detail")) {

            // Registered before the fragment is added so that update broadcasts can reach it. This
            // is the only branch that registers, which is why onDestroy guards the unregister.
            registerReceiver(cardUpdateReciever, new IntentFilter("ACTION_UPDATE"));

            Fragment fragment = new DetailFragment();
            Bundle bundle = new Bundle();
            // Copies the "currentBean" and "position" extras into the fragment's arguments; a
            // missing position reads as 0.
            bundle.putSerializable("currentBean", getIntent().getExtras().getSerializable("currentBean"));
            bundle.putInt("position", getIntent().getExtras().getInt("position"));
            fragment.setArguments(bundle);
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, fragment).commit();
            headerTxt.setText("VisCards");

        } else if (type.equals("help")) {
            Fragment fragment = new HelpFragment();
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, fragment).commit();
            headerTxt.setText("FAQs");
        }

    }

    /**
     * Callable from any thread, because setting the message and showing the dialog are posted to
     * the UI thread. Repeated calls reuse the same dialog and only replace its message.
     */
    public void showProgress(final String msg) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.setMessage(msg);
                dialog.show();
            }
        });

    }

    /**
     * Posts hide rather than dismiss, so the same dialog can be shown again by the next
     * showProgress.
     */
    public void hideDialog() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.hide();
            }
        });

    }

    /**
     * If CALL_PHONE is not yet granted, the system prompt is raised and the outcome arrives later
     * in onRequestPermissionsResult. If it is already granted, the current DetailFragment gets
     * RESULT_OK at once. The cast relies on DetailFragment implementing OnPermissionCheckListener.
     */
    public void checkCallPermission() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, Constants.MY_PERMISSIONS_REQUEST);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
            if (fragment instanceof DetailFragment) {
                ((OnPermissionCheckListener) fragment).onPermissionGranted(RESULT_OK);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only this request code is handled. Nothing is sent if the container no longer holds
            // a DetailFragment by the time the result arrives.
            case Constants.MY_PERMISSIONS_REQUEST: {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
                if (fragment instanceof DetailFragment) {

                    // an interrupted request delivers no results and counts as denied
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        ((OnPermissionCheckListener) fragment).onPermissionGranted(RESULT_OK);
                    } else {

                        ((OnPermissionCheckListener) fragment).onPermissionGranted(RESULT_CANCELED);
                    }

                }

                return;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null) {

            dialog.dismiss();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is the case for every type except "detail"; the empty catch absorbs
        // that.
        try {
            if (cardUpdateReciever != null) {

                unregisterReceiver(cardUpdateReciever);

            }

        } catch (Throwable e) {

        }
    }

    @Override
    public void onBackPressed() {

        // The keyboard is hidden before closing or popping so it does not stay over the next
        // screen.
        hideSoftKeyBoard();

        // With an empty back stack the activity closes; otherwise only the top fragment
        // transaction is reverted and the activity stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {

            getSupportFragmentManager().popBackStack();
        }

    }

    public void hideSoftKeyBoard() {
        // Only hide the keyboard when a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void setHeader(String title) {
        headerTxt.setText(title);

    }

    /**
     * Result from FetchContacts; forwarded only while SettingMain is the current fragment,
     * otherwise the response is discarded.
     */
    @Override
    public void onSuccess(String response) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
        if (fragment instanceof SettingMain) {

            ((SettingMain) fragment).onSuccess(response);
        }

    }

    /**
     * The popup choice is passed unchanged to DetailFragment and ignored on every other screen.
     */
    @Override
    public void onSelection(View view, int result, String path) {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
        if (fragment instanceof DetailFragment) {

            ((DetailFragment) fragment).onSelection(view, result, path);
        }

    }

}
