/*
 * Shows a list of card templates downloaded as JSON and sends the user's pick on to
 * CardInformationScreen, together with the UserBean received from the caller. onCreate reads the
 * bean and the update flag, computes the card height shared with the adapter and the next screen,
 * and starts the download only when a connection exists. The download callback fills templateList
 * and attaches the adapter. Item clicks then check each TemplateBean's loaded and locked flags to
 * decide whether to continue, warn or do nothing, and any network or parse failure closes the
 * activity.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.adapters.TemplateListAdapter;
import com.app.viscards.model.TemplateBean;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTemplateActivity extends Activity {
    private ListView listView;
    /**
     * Card data being created or edited. It is taken from the intent, restored after recreation,
     * and given the chosen template id before it is forwarded.
     */
    private UserBean bean;
    private ProgressDialog progress;
    private ArrayList<TemplateBean> templateList;
    private int padding;
    private ReferenceWrapper wrapper;
    /**
     * Read from preferences and passed unchanged to TemplateListAdapter.
     */
    private String isPremium;
    private int cardHeight;
    private boolean isForUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_template_scroll);
        listView = (ListView) findViewById(R.id.templateListView);
        if (getIntent() != null && getIntent().getExtras() != null) {
            bean = (UserBean) getIntent().getSerializableExtra("bean");
            isForUpdate = getIntent().getBooleanExtra("updateMode", false);
        }

        wrapper = ReferenceWrapper.getInstance(this);
        isPremium = wrapper.getPreferences().getString("is_premium_user", "");
        padding = getResources().getDimensionPixelSize(R.dimen.card_padding);

        // The card height is 0.59 of the screen width minus padding on both sides. For example, a
        // 1080 px screen with 16 px padding leaves 1048 px, and (int) 618.32 gives a height of
        // 618.
        int screenWidth = getResources().getDisplayMetrics().widthPixels - (2 * padding);

        cardHeight = (int) (screenWidth * .59);

        ((TextView) findViewById(R.id.templateHeader)).setTypeface(wrapper.getRegularFont());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
            lp.setMargins(0, 0, 0, padding);
            listView.setLayoutParams(lp);
        }

        findViewById(R.id.templateBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage("Loading...");
        progress.setCancelable(false);
        progress.setIndeterminate(true);


        templateList = new ArrayList<>();

        // Without a connection the activity finishes at once; the click listener below is still
        // installed but never reached.
        if (Checker.isConnection(this)) {

            progress.show();
            //get list of all templates
            getAllTemplateList();
        } else {

            ToastUtil.showShortToast(this, "No internet Connection");
            finish();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {


                // Only a loaded, unlocked template proceeds. A loaded but locked one shows an
                // upgrade message, and one that is not yet loaded is ignored.
                if (templateList.get(position).isLoaded() && !templateList.get(position).isLocked()) {

                    Intent in = new Intent(SelectTemplateActivity.this, CardInformationScreen.class);

                    // Template ids are 1-based list positions: the first row, position 0, becomes
                    // "1".
                    int templateId = position + 1;

                    // In update mode the bean's front and back images are cleared and "cardType"
                    // is set to "1" before the new template id is stored.
                    if (isForUpdate) {

                        in.putExtra("cardType", "1");
                        bean.setCardFrontImage("");
                        bean.setCardBackImage("");
                    }

                    bean.setTemplateID(templateId + "");
                    in.putExtra("bean", bean);
                    in.putExtra("cardHeight", cardHeight);
                    in.putExtra("updateMode", isForUpdate);
                    startActivity(in);
                    // This screen finishes after starting the next one, so going back skips it.
                    finish();
                } else if (templateList.get(position).isLoaded() && templateList.get(position).isLocked()) {

                    ToastUtil.showShortToast(SelectTemplateActivity.this, "Please upgrade App to be Premium user");
                }

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("bean", bean);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so after recreation the saved bean replaces the one read from
        // the intent. The template list is not saved and is downloaded again.
        bean = (UserBean) savedInstanceState.getSerializable("bean");
    }

    private void getAllTemplateList() {

        Ion.with(this).load("https://api.example/viscards/v1/getimages.php").setTimeout(25000)
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {

                // Dismissed first so the dialog goes away on success and on every failure path.
                progress.dismiss();
                if (e != null) {

                    ToastUtil.showShortToast(SelectTemplateActivity.this, "Connection error");
                    finish();
                    return;
                } else {

                    try {

                        ArrayList<TemplateBean> tempList = new ArrayList<>();
                        JSONObject object = new JSONObject(result);
                        // Expects an object whose "url" array holds objects with a "url" string.
                        // Any missing key raises JSONException and closes the screen; an empty
                        // array gives an empty list.
                        JSONArray array = object.getJSONArray("url");
                        for (int i = 0; i < array.length(); i++) {

                            TemplateBean bean = new TemplateBean();
                            bean.setTemplateUrl(array.getJSONObject(i).getString("url"));

                            tempList.add(bean);
                        }

                        templateList.addAll(tempList);
                        // The footer is added before setAdapter, which older platform versions
                        // require. It is marked non-selectable so taps on it never reach the item
                        // listener, where its position would fall outside templateList.
                        listView.addFooterView(getFooterView(padding), null, false);
                        listView.setAdapter(new TemplateListAdapter(SelectTemplateActivity.this, templateList, cardHeight, isPremium));

                    } catch (JSONException e1) {

                        e1.printStackTrace();
                        ToastUtil.showShortToast(SelectTemplateActivity.this, "Network error");
                        finish();
                    }
                }

            }
        });

    }

    /**
     * Blank spacer whose height equals the card padding, leaving room below the last card.
     */
    private TextView getFooterView(int padding) {

        TextView textView = new TextView(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding);
        textView.setLayoutParams(lp);

        return textView;
    }
}
