/*
 * Hosts the main settings fragment in R.id.settingContainer under a header that fragments can
 * retitle through the StackChangeListener callback setHeader. The layout's back arrow goes through
 * the same onBackPressed handling as the system back key.
 */
package com.app.viscards;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.fragments.SettingMain;
import com.app.viscards.util.ReferenceWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsActivity extends FragmentActivity implements StackChangeListener {

    /**
     * The typeface is applied once in onCreate; the text changes only through setHeader.
     */
    private TextView headerTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        ReferenceWrapper wrapper = ReferenceWrapper.getInstance(this);

        headerTxt = (TextView) findViewById(R.id.settingHeader);
        headerTxt.setTypeface(wrapper.getRegularFont());

        findViewById(R.id.settingBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        getSupportFragmentManager().beginTransaction().add(R.id.settingContainer, new SettingMain()).commit();

    }

    private String readFile() {

        StringBuilder returnString = new StringBuilder();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(getAssets().open("index1.html")));
            String line = null;
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        } catch (IOException e) {
            e.getMessage();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {

            getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Replaces the header text; it must not run before onCreate has bound headerTxt, or it throws
     * a NullPointerException.
     */
    @Override
    public void setHeader(String title) {
        headerTxt.setText(title);

    }

}
