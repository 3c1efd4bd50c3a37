/*
 * Shows a card detail screen. onCreate finds the text views, registers the share and delete
 * buttons with this activity as click listener, initialises the shared ImageLoader and then calls
 * initFonts. initFonts applies the wrapper's bold and regular fonts and loads a rounded profile
 * picture from a fixed remote image. onClick hands each share option to InviteUtility with fixed
 * arguments.
 */
package com.app.viscards;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.viscards.util.InviteUtility;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DetailScreen extends Activity implements View.OnClickListener{

    private ImageLoader imageLoader;
    private InviteUtility inviteUtility;
    private ReferenceWrapper wrapper;
    /**
     * Assigned once in onCreate and reused by initFonts, so they must be found before initFonts
     * runs.
     */
    private TextView companyNameTxt,nameTxt,desigTxt,addressTxt,contactTxt,emailTxt,websiteTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_screen);
        wrapper=ReferenceWrapper.getInstance(this);
        findViewById(R.id.detailMailTxt).setOnClickListener(this);
        findViewById(R.id.detailWhatsAppTxt).setOnClickListener(this);
        findViewById(R.id.detailSmsTxt).setOnClickListener(this);
        findViewById(R.id.detailOtherTxt).setOnClickListener(this);
        findViewById(R.id.detailDeleteButton).setOnClickListener(this);

        companyNameTxt=(TextView)findViewById(R.id.detailCompanyNameTxt);
        nameTxt=(TextView)findViewById(R.id.detailNameTxt);
        desigTxt=(TextView)findViewById(R.id.detailDesignationTxt);
        addressTxt=(TextView)findViewById(R.id.addressTextView);
        contactTxt=(TextView)findViewById(R.id.contactNumberTxt);
        emailTxt=(TextView)findViewById(R.id.emailTxt);
        websiteTxt=(TextView)findViewById(R.id.websiteTxt);


        inviteUtility=new InviteUtility(this);
        //initializing image loader
        imageLoader=ImageLoader.getInstance();
        // ImageLoader is a singleton, so this default configuration is applied on every onCreate
        // before any image is displayed.
        ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(this).build();
        imageLoader.init(config);

        // Called last because it uses the text fields and, through setProfilePic, the initialised
        // imageLoader.
        initFonts();

    }
    private void initFonts(){
        Typeface boldFont=wrapper.getBoldFont();
        Typeface lightFont=wrapper.getRegularFont();
        ((TextView)findViewById(R.id.detailWhatsAppTxt)).setTypeface(lightFont);
        ((TextView)findViewById(R.id.detailMailTxt)).setTypeface(lightFont);
        ((TextView)findViewById(R.id.detailSmsTxt)).setTypeface(lightFont);
        ((TextView)findViewById(R.id.detailOtherTxt)).setTypeface(lightFont);
        ((TextView)findViewById(R.id.facebookTxt)).setTypeface(lightFont);
        ((TextView)findViewById(R.id.websiteTxt)).setTypeface(lightFont);

        emailTxt.setTypeface(lightFont);
        contactTxt.setTypeface(lightFont);
        addressTxt.setTypeface(lightFont);
        desigTxt.setTypeface(lightFont);
        nameTxt.setTypeface(lightFont);
        websiteTxt.setTypeface(lightFont);
        companyNameTxt.setTypeface(boldFont);

        ((TextView)findViewById(R.id.detailDeleteButton)).setTypeface(wrapper.getRegularFont());

        setProfilePic((ImageView)findViewById(R.id.detatilProfilePic));
    }

    private void setProfilePic(ImageView imageView){
        // Corners are rounded with a radius of 20; the camera drawable appears when the URI is
        // empty or loading fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(20))
                .showImageForEmptyUri(R.drawable.camera)
                .showImageOnFail(R.drawable.camera)
                .build();
        imageLoader.displayImage("https://i.ytimg.com/vi/c9cDUpLYkkA/maxresdefault.jpg", imageView, options);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.detailWhatsAppTxt:
                // A false return from sendWhatsAppIntent is reported to the user as WhatsApp being
                // unavailable.
                if(!inviteUtility.sendWhatsAppIntent(""))
                    ToastUtil.showShortToast(this,"Yous phone don't have Whatsapp");
                break;
            case R.id.detailMailTxt:
                inviteUtility.sendMailIntent("Content","user@mail.example");
                break;
            case R.id.detailSmsTxt:
                inviteUtility.sendSmsIntent("msg", "5550100");
                break;
            case R.id.detailOtherTxt:
                inviteUtility.sendShareIntent();
        }
    }
}
