/*
 * Builds a contact form whose name and email fields are prefilled from preferences, plus two text
 * lines whose trailing part opens an email app addressed to support. Submitting validates the
 * fields, hides the keyboard, shows the host's progress dialog and posts the form with Ion; the
 * callback hides the dialog and pops this fragment off the back stack on success. onStart and
 * onStop switch the window's keyboard mode, so the form resizes above the keyboard only while this
 * screen is visible. The host must be a SecondLevelActivity implementing StackChangeListener, as
 * the casts are unchecked.
 */
package com.app.viscards.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment
{
    private FragmentActivity activity;
    private EditText nameTxt;
    private EditText emailTxt;
    private EditText messageTxt;
    private TextView con1, con2;


    @SuppressWarnings("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.contact_us,null);
        activity=getActivity();


       // initializing views
        nameTxt=(EditText)root.findViewById(R.id.contactNameTxt);
        emailTxt=(EditText)root.findViewById(R.id.contactEmailTxt);
        messageTxt=(EditText)root.findViewById(R.id.contactMessageTxt);
        con1 = (TextView) root.findViewById(R.id.contact1);
        con2 = (TextView) root.findViewById(R.id.contact2);

        SpannableString ss1 = new SpannableString(getResources().getString(R.string.con1));
        SpannableString ss2 = new SpannableString(getResources().getString(R.string.con2));

        // setting mail link
        ClickableSpan clickableSpan1=    new CustomClickSpan() {
            @Override
            public void onClick(View widget) {
                sendMailFeedback();
            }
        };

        ClickableSpan clickableSpan2=   new CustomClickSpan() {
            @Override
            public void onClick(View widget) {
                sendMailFeedback();
            }
        };

        // The last 23 characters of each string become the tappable part, so both string resources
        // must be at least 23 characters long or setSpan throws on the negative start index.
        ss1.setSpan(clickableSpan1, ss1.length() - 23, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(clickableSpan2, ss2.length() - 23, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours the same range black, since CustomClickSpan does not apply the default link
        // colour.
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), ss1.length() - 23, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(Color.BLACK), ss2.length() - 23, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        con1.setText(ss1);
        con2.setText(ss2);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        con1.setMovementMethod(LinkMovementMethod.getInstance());
        con2.setMovementMethod(LinkMovementMethod.getInstance());

        setFonts(root);
// setting submit button click listener
        root.findViewById(R.id.contactSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden after every tap, whether validation passed or a toast was
                // shown.
                validate();
                hideSoftKeyBoard();
            }
        });

        return root;
    }


    // this methods send feedback to support mail
    public void sendMailFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the catch shows a
        // toast if starting it fails.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Viscards feedback");
        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send email Via"));
        } catch (Exception e) {
            ToastUtil.showShortToast(getActivity(), "Sorry! There is no application to perform this action");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((StackChangeListener)activity).setHeader("Contact Us");
        // Resize mode lets the form shrink above the keyboard; onStop puts back pan mode, so the
        // two must stay paired.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    private void setFonts(View root) {
        ReferenceWrapper wrapper=ReferenceWrapper.getInstance(activity);
        Typeface tf=wrapper.getRegularFont();
        nameTxt.setTypeface(tf);
        emailTxt.setTypeface(tf);
        messageTxt.setTypeface(tf);
        // Suggestions are turned off for all three fields, and the email field uses the
        // email-address variation.
        nameTxt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailTxt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        messageTxt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        ((Button)root.findViewById(R.id.contactSendButton)).setTypeface(wrapper.getBoldFont());
        ((TextView)root.findViewById(R.id.conEmail)).setTypeface(tf);
        con1.setTypeface(tf);
        con2.setTypeface(tf);

        // Prefills from preferences; an empty string is used when a key is missing, leaving that
        // field blank.
        String email=wrapper.getPreferences().getString("preEmail","");
        String userName=wrapper.getPreferences().getString("userName","");
        emailTxt.setText(email);
        nameTxt.setText(userName);
    }

    /*******************
     * validating input and
     * sending query to server
     ****************/
    private void validate() {
        String email=emailTxt.getText().toString().trim();
        String name=nameTxt.getText().toString().trim();
        String msg=messageTxt.getText().toString().trim();
        // Checks run in order and only the first failure is shown: empty name, empty email, empty
        // message, invalid email format, then no network; only when all pass is the progress
        // dialog shown and the request sent.
        if(name.isEmpty())
            ToastUtil.showShortToast(activity,"Please enter your name");
        else if(email.isEmpty())
            ToastUtil.showShortToast(activity,"Please enter your email");
        else if(msg.isEmpty())
            ToastUtil.showShortToast(activity,"Please enter your message");
        else if(!Checker.isEmailValid(email))
            ToastUtil.showShortToast(activity,"Please enter a valid EmailId");
        else if(!Checker.isConnection(activity))
            ToastUtil.showShortToast(activity,"No internet connection");
        else
        {
            ((SecondLevelActivity)activity).showProgress("Please wait...");
            sendQuery(name,email,msg);
        }
    }

    // this methods sends query to server
    private void sendQuery(String name, String email, String msg) {
        // No timeout is set here, so the request waits for Ion's default; name, email and msg go
        // as form fields.
        Ion.with(activity).load("https://api.example/v1/contactUs.php")
        .setBodyParameter("name",name)
        .setBodyParameter("email",email)
        .setBodyParameter("msg",msg)
        .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result)
            {
                ((SecondLevelActivity)activity).hideDialog();
                if(e!=null)
                    ToastUtil.showShortToast(activity,"Connection Error");
                else
                {
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        boolean isError=jsonObject.getBoolean("error");
                        // An error reply shows no toast and leaves the form open with its text
                        // intact.
                        if(!isError)
                        {
                            ToastUtil.showShortToast(activity,"Query sent successfully");
                            // isAdded guards against the fragment having been removed while the
                            // request was running, in which case popping the back stack is
                            // skipped.
                            if (isAdded()) getFragmentManager().popBackStack();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // Only JSON parse errors are caught here, including a reply missing the
                        // error field.
                        ToastUtil.showShortToast(activity,"Network Error");
                    }
                }
            }
        });
    }

    // this methods hide keyboard
    private void hideSoftKeyBoard() {
        InputMethodManager imm= null;
        View view = activity.getCurrentFocus();
        // Nothing is done when no view has focus, since the keyboard is hidden through the focused
        // view's window token.
        if (view != null) {
            imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Base for the two mail links: onClick is overridden at each use, and updateDrawState drops
     * the underline without calling super, so the default link colour is not applied either.
     */
    public class CustomClickSpan extends ClickableSpan{

        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
