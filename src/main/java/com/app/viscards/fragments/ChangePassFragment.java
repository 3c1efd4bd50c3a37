/*
 * Builds the change-password screen, checks the three password fields against the locally stored
 * hash and sends the new password to the server with Ion. A submit click runs validatePass, then
 * shows the host's progress dialog and posts the request; the response callback hides that dialog,
 * stores the new hash and leaves the screen on success. The host activity must be a
 * SecondLevelActivity that also implements StackChangeListener, since both casts are made without
 * checks.
 */
package com.app.viscards.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * This fragment handles password changes, validates password and
 * save new password to server
 */
public class ChangePassFragment extends Fragment
{
    private SharedPreferences preferences;
    private FragmentActivity context;
    private EditText current;
    private EditText newPass;
    private EditText confirmPass;
    private String oldPassword;

    @SuppressWarnings("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root=inflater.inflate(R.layout.change_password,null);
        context=getActivity();
        ReferenceWrapper wrapper=ReferenceWrapper.getInstance(context);
        ((Button)root.findViewById(R.id.changePassSubmitButton)).setTypeface(wrapper.getRegularFont());

        // initializing views
        current=(EditText)root.findViewById(R.id.currentPassTxt);
        newPass=(EditText)root.findViewById(R.id.newPass_editText);
        confirmPass=(EditText)root.findViewById(R.id.confirmPass_editText);
        preferences=wrapper.getPreferences();
        // Read once here, so the comparison in validatePass uses the hash as it was when the view
        // was created.
        oldPassword=preferences.getString("user_pass","");  // getting old password's hash

        // setup click listener for submit button
        root.findViewById(R.id.changePassSubmitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validatePass())   // if validation ok
                {
                    // The stored phone number identifies the account in the request and is also
                    // the first input to Checker.passwordHash.
                    String userNumber=preferences.getString("p_number","");
                    ((SecondLevelActivity)context).showProgress("Please wait...");
                    makeChagePassRequest(userNumber,newPass.getText().toString().trim()); // make post request
                }
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((StackChangeListener)getActivity()).setHeader(getResources().getString(R.string.change_pass));
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // this methods validates the password
    private boolean validatePass() {
        boolean isOk = true;
        String msg = "";
        String cur = current.getText().toString().trim();
        String newP = newPass.getText().toString().trim();
        String con = confirmPass.getText().toString().trim();

        // Rules are checked in order and only the first failure is reported: all fields filled,
        // each at least 8 characters after trimming, current password hashing to the stored value,
        // new password passing Checker.isPasswordValid, then confirmation equal to it. For
        // example, a current entry of "abc1234" fails on length even if the other two fields are
        // fine.
        if (!cur.isEmpty() && !newP.isEmpty()&&!con.isEmpty()) {

            if (cur.length() < 8 || newP.length() < 8 || con.length() < 8) {
                isOk = false;
                msg = "Password must contain minimum 8 digit alpha-numeric character" ;
            } else if (!Checker.passwordHash(preferences.getString("p_number",""),cur).equals(oldPassword)) {
                isOk = false;
                msg = "Your current password is wrong" ;
            } else {
                if (!Checker.isPasswordValid(newP)) {
                    msg = "Password must contain an alphabet and number" ;
                    isOk = false;
                } else if (!newP.equals(con)) {
                    isOk = false;
                    msg = "Password doesn't match" ;
                }
            }
        } else {
            isOk = false;
            msg = "Please fill all fields";
        }
        if (!isOk)
            ToastUtil.showShortToast(context, msg);
        return isOk;
    }


    // this methods make a request to save new password
    private void makeChagePassRequest(final String userNumber, final String newPass) {

        // Posts phone and new password as form fields with a 25000 ms (25 second) timeout; the
        // reply is read as a string and parsed as JSON in the callback.
        Ion.with(context).load("https://api.example/v1/changePassword.php")
            .setTimeout(25000)
            .setBodyParameter("phone", userNumber)
            .setBodyParameter("newPassword", newPass)
        .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                ((SecondLevelActivity)context).hideDialog();
                // The progress dialog is hidden before any branch, so it closes on network
                // failure, parse failure and success alike.
                if(e!=null)
                {
                    ToastUtil.showShortToast(context,"Connection error");
                }else
                {
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        String msg=jsonObject.optString("message");
                        // A non-empty server message is shown for success and error replies alike;
                        // an error reply with no message shows nothing.
                        if(!msg.isEmpty())
                            ToastUtil.showShortToast(context,msg);

                        // A reply without a usable boolean error field throws here into the catch,
                        // which then shows "Network error", possibly after the server message.
                        boolean isError=jsonObject.getBoolean("error");
                        if(!isError)
                        {
                            // The new hash is built with the same phone number that validatePass
                            // uses, so the next password change checks against it.
                            preferences.edit().putString("user_pass",Checker.passwordHash(userNumber,newPass)).commit();
                            boolean isRemenberMe=preferences.getBoolean("is_remenberme",false);
                            if(isRemenberMe)
                                preferences.edit().putString("password",newPass).commit(); // remember password if rememberme is selected
                            ((SecondLevelActivity)context).onBackPressed();  // close fragment stack

                        }
                    }catch (Exception exception)
                    {
                        ToastUtil.showShortToast(context,"Network error");
                    }
                }
            }
        });
    }
}
