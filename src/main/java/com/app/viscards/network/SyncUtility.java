/*
 * Turns a user's details into a card image in three steps that run in order. syncTemplate posts
 * the fields as a multipart request and stores the returned HTML on the bean, loadWebView renders
 * that HTML in the given WebView, and captureImage draws the finished page into a PNG and records
 * its path in bean.templateImage. The LoadCallBack hears onLoadSuccess when the page has loaded,
 * then onImageCaptured with the updated bean, or onpageLoadFailed with a WebView error code, or 0
 * for a failed request, empty reply, unmeasured view or write error.
 */
package com.app.viscards.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.viscards.model.UserBean;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ReferenceWrapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches a card's filled template from the server, shows it in a web view and captures the
 * rendered page into an image file.
 */
public class SyncUtility {

	/**
	 * All four are fixed at construction; the same bean is updated in place and handed back
	 * through onImageCaptured.
	 */
	private Activity activity;
	private WebView webView;
	private UserBean bean;
	private LoadCallBack callBack;

	public SyncUtility(Activity activity, WebView webView, UserBean bean, LoadCallBack callBack) {
		this.activity = activity;
		this.webView = webView;
		this.bean = bean;
		this.callBack = callBack;
	}

	public void syncTemplate() {
		String name;
		// The middle name is left out when empty, so there is no double space: "Ann", "", "Lee"
		// gives "Ann Lee", and with "B" in the middle it gives "Ann B Lee".
		if(bean.getMiddleName().equals("")) {
			name = bean.getFirstName() + " " + bean.getLastName();
		} else {
			name = bean.getFirstName() + " " + bean.getMiddleName() + " " + bean.getLastName();
		}
		Builders.Any.B request = Ion.with(activity).load(Constants.CARD_PREVIEW_URL);
		// Appending "" turns a null value into the text "null" rather than a null parameter.
		request.setMultipartParameter("tempId", bean.getTemplateID() + "");
		request.setMultipartParameter("address", bean.getRegisteredOfficeAddress() + "");
		request.setMultipartParameter("website", bean.getCompanyWebsite() + "");
		request.setMultipartParameter("mail", bean.getEmail() + "");
		request.setMultipartParameter("mobile", bean.getCountryCode() + bean.getContactNumber());
		request.setMultipartParameter("linkedin", bean.getLinkedInLink() + "");
		request.setMultipartParameter("facebook", bean.getFacebookLink() + "");
		request.setMultipartParameter("twitter", bean.getTwitterLink() + "");
		request.setMultipartParameter("name", name);
		request.setMultipartParameter("companyName", bean.getCompanyName() + "");
		request.setMultipartParameter("profession", bean.getDesignation() + "");

		// Logo modes: no logo sends type 1; a local path uploads the file as logo with no type; a
		// value starting with http is sent as url with type 0.
		if(bean.getLogoImage() == null || bean.getLogoImage().equals("")) {
			request.setMultipartParameter("type", "1");
		} else if(!bean.getLogoImage().startsWith("http")) {
			request.setMultipartFile("logo", new File(bean.getLogoImage()));
		} else {
			request.setMultipartParameter("url", bean.getLogoImage());
			request.setMultipartParameter("type", "0");
		}
		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				// A request exception, a null body or an empty body all count as failure 0.
				if(e == null && result != null && !result.isEmpty()) {
					bean.setHtmlString(result);
					loadWebView(result);
				} else {
					callBack.onpageLoadFailed(0);
				}
			}
		});
	}

	public void loadWebView(String html) {
		WebSettings webSettings = webView.getSettings();
		// Wide viewport with overview mode scales the page out to fit the view's width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// onLoadSuccess fires before the capture, so callers hear of the load 500 ms
				// before onImageCaptured or a failure.
				callBack.onLoadSuccess();
				// Let the page draw before it is captured.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						captureImage();
					}
				}, 500);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The code passed on is one of WebViewClient's ERROR_ values, all negative, so it
				// never clashes with the 0 used for other failures.
				callBack.onpageLoadFailed(errorCode);
			}
		});
		// With a null base URL, relative URLs in the HTML don't resolve against the server.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	private void captureImage() {
		int width = webView.getMeasuredWidth(), height = webView.getMeasuredHeight();
		// A view that has not been laid out measures 0; that is reported as failure 0, since
		// Bitmap.createBitmap throws for a zero size.
		if(width == 0 || height == 0) {
			callBack.onpageLoadFailed(0);
			return;
		}
		// ARGB_8888 takes 4 bytes a pixel: a 1080x640 view needs 2,764,800 bytes.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		webView.draw(new Canvas(bitmap));
		File file = new File(ReferenceWrapper.getInstance(activity).getBaseUrl(), "template_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The path is set only after the file is closed, so the bean never points at a
			// half-written image.
			bean.templateImage = file.getAbsolutePath();
			callBack.onImageCaptured(bean);
		} catch (IOException e) {
			e.printStackTrace();
			callBack.onpageLoadFailed(0);
		}
	}

	public interface LoadCallBack {
		void onLoadSuccess();

		void onImageCaptured(UserBean bean);

		void onpageLoadFailed(int code);
	}
}
