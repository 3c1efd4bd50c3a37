/*
 * Lets the user supply card images either by running ScanActivity or by choosing a template, then
 * forwards the UserBean to CardInformationScreen or SelectTemplateActivity. A scan goes through
 * the camera permission check and getImages, and its result arrives in onActivityResult. There,
 * countImage decides whether the image is the front (0) or the back (any other value). After the
 * front is stored, an Alert is created with this activity, which implements OnPopupSelection. In
 * onSelection, result 0 moves on with only the front image and any other result starts another
 * scan. userBean, isForUpdate and countImage are saved and restored so a half-finished two-sided
 * scan survives recreation.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.app.viscards.callbacks.OnPopupSelection;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.Alert;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ReferenceWrapper;
import com.scanlibrary.ScanActivity;

public class ChooseImageActivity extends Activity implements OnPopupSelection {
    private UserBean userBean;
    private ReferenceWrapper wrapper;
    private boolean isForUpdate;
    /**
     * Number of scanned images accepted so far; 0 means the next scan result becomes the front
     * image, anything else the back.
     */
    private int countImage;
    private TextView skipOption;
    private int code=65 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardchooser_layout);
        skipOption = (TextView) findViewById(R.id.skipOption);

        // "bean" carries the card data being built and "updateMode" marks an edit; only in update
        // mode is the skip option shown, letting the user reach CardInformationScreen without
        // scanning.
        if (getIntent() != null) {
            userBean = (UserBean) getIntent().getSerializableExtra("bean");
            isForUpdate = getIntent().getBooleanExtra("updateMode", false);
            if(isForUpdate)
                skipOption.setVisibility(View.VISIBLE);

        }
        wrapper = ReferenceWrapper.getInstance(this);
        ((TextView) findViewById(R.id.chooseHeader)).setTypeface(wrapper.getBoldFont());
        ((TextView) findViewById(R.id.scanImageButton)).setTypeface(wrapper.getBoldFont());
        ((TextView) findViewById(R.id.chooseTemplateButton)).setTypeface(wrapper.getBoldFont());

        skipOption.setTypeface(wrapper.getRegularFont());
        findViewById(R.id.scanImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the permission check or the scan launch is swallowed, so the
                // screen simply stays as it is.
                try {
                    checkForPermission();
                } catch (Exception e) {

                }
            }
        });

        skipOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseImageActivity.this, CardInformationScreen.class);
                intent.putExtra("bean", userBean);
                // The skip path sends cardType "5", while the scan paths send "0".
                intent.putExtra("cardType", "5");
                intent.putExtra("updateMode", isForUpdate);
                startActivity(intent);
            }
        });

        findViewById(R.id.chooseTemplateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(ChooseImageActivity.this, SelectTemplateActivity.class);
                in.putExtra("bean", userBean);
                in.putExtra("updateMode", isForUpdate);
                startActivity(in);
                // The template path finishes this chooser, whereas the skip path leaves it on the
                // back stack.
                finish();
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e(requestCode + "", resultCode + "");

        // Two request codes exist because getImages uses CROP_REQ when
        // ScanActivity.checkArchSupported() is true and CROP_REQ_JAVA otherwise; the first returns
        // a URI string that is resolved to a file path, the second returns a path that is stored
        // as is.
        if (requestCode == Constants.CROP_REQ && resultCode == RESULT_OK) {
            String path = intent.getStringExtra("result_img");

            if (path != null && !path.isEmpty()) {
                Uri uri = Uri.parse(path);
                // urPath is null whenever the content query in getPathFromUri fails.
                String urPath = getPathFromUri(uri);

                // Example: on the first scan countImage is 0, so the front is stored, countImage
                // becomes 1 and the back-image prompt appears; on the second scan the back is
                // stored and the flow moves on.
                if (countImage == 0) {
                    userBean.setCardFrontImage(urPath);
                    countImage++;
                    new Alert(this, getResources().getString(R.string.back_card_string), R.drawable.verify, null, null).show();

                } else {
                    userBean.setCardBackImage(urPath);

                    Intent in = new Intent(ChooseImageActivity.this, CardInformationScreen.class);

                    // In update mode the template ID is emptied so the bean carries the scanned
                    // images rather than a template.
                    if (isForUpdate)
                        userBean.setTemplateID("");
                    in.putExtra("cardType", "0");
                    in.putExtra("bean", userBean);
                    in.putExtra("updateMode", isForUpdate);
                    startActivity(in);
                    finish();

                }

            }

        } else if (requestCode == Constants.CROP_REQ_JAVA && resultCode == RESULT_OK) {
            String path = intent.getStringExtra("result_img");

            if (path != null && !path.isEmpty() ) {

                if (countImage == 0) {
                    userBean.setCardFrontImage(path);
                    countImage++;
                    new Alert(this, getResources().getString(R.string.back_card_string), R.drawable.verify, null, null).show();

                } else {
                    userBean.setCardBackImage(path);

                    Intent in = new Intent(ChooseImageActivity.this, CardInformationScreen.class);

                    if (isForUpdate)
                        userBean.setTemplateID("");

                    in.putExtra("cardType", "0");
                    in.putExtra("bean", userBean);
                    in.putExtra("updateMode", isForUpdate);

                    startActivity(in);
                    finish();

                }

            }
        }
        else if(resultCode==RESULT_CANCELED && countImage!=0){

            // Cancelling a scan after the front is stored shows the back-image prompt again;
            // cancelling the very first scan just returns to the chooser.
            new Alert(this, getResources().getString(R.string.back_card_string), R.drawable.verify, null, null).show();

        }
    }

    /**
     * Reads the DATA column from the first row of a content-resolver query on the URI; any
     * failure, such as a null cursor, a missing column or no row, is caught and yields null, and
     * the cursor is closed in every case.
     */
    private String getPathFromUri(Uri contentUri) {

        String data = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            data=cursor.getString(column_index);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return data;
    }

    @Override
    public void onSelection(View v, int result, String arg) {

        // In update mode the back image and template ID are cleared and cardType "0" is sent;
        // outside update mode no cardType extra is added.
        if (result == 0) {
            Intent in =new Intent(this,CardInformationScreen.class);

            if (isForUpdate){
                userBean.setCardBackImage("");
                userBean.setTemplateID("");
                in.putExtra("cardType", "0");
            }
            in.putExtra("bean", userBean);
            in.putExtra("updateMode", isForUpdate);
            startActivity(in);
            finish();
        } else
            getImages();
    }

    /**
     * The request code chosen here is what tells onActivityResult how to read the returned image.
     */
    private void getImages(){
        Intent mIntent = new Intent(this, ScanActivity.class);

        if(ScanActivity.checkArchSupported())
            startActivityForResult(mIntent, Constants.CROP_REQ);
        else
            startActivityForResult(mIntent,Constants.CROP_REQ_JAVA);
    }

    private void checkForPermission() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // When permission is missing, the scan starts later from onRequestPermissionsResult
            // once it is granted.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, Constants.MY_PERMISSIONS_REQUEST);

        }else{
            getImages();
        }

        code++;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST: {

                // Only a grant starts the scan; a denial leaves the chooser unchanged.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getImages();

                }
                return;
            }
        }

    }

    /**
     * onRestoreInstanceState runs after onCreate, so these saved values override the intent extras
     * read there, keeping countImage correct midway through a scan.
     */
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable("bean",userBean);
        outState.putBoolean("isForUpdate",isForUpdate);
        outState.putInt("countImage",countImage);

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        userBean=(UserBean)savedInstanceState.getSerializable("bean");
        isForUpdate=savedInstanceState.getBoolean("isForUpdate");
        countImage=savedInstanceState.getInt("countImage");
    }
}
