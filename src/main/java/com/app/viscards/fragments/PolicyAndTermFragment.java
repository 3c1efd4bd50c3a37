/*
 * Shows one remote HTML page in a WebView, chosen by a "type" string carried in the fragment's
 * arguments, and sets the host's header to match. Links on the page never navigate: one mail link
 * opens a mail composer and the other swaps in ContactUsFragment. A progress bar covers loading
 * and is hidden once the page finishes or fails.
 */
package com.app.viscards.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.app.viscards.R;
import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.util.ToastUtil;

public class PolicyAndTermFragment extends Fragment{
	
	private WebView webView ;
	String type ;
	private ProgressBar progressBar;
	private static final String BASE = "https://api.example/viscards/contents/";
	
	
	/**
	 * Used by the framework when it recreates the fragment, with the saved arguments restored;
	 * code that creates the fragment itself must use the type constructor, because onCreateView
	 * reads the arguments without a null check.
	 */
	public PolicyAndTermFragment(){
	}
	
	/**
	 * The type goes into the arguments bundle rather than a field so that it survives recreation
	 * through the empty constructor.
	 */
	public PolicyAndTermFragment(String type){
		Bundle args = new Bundle();
		args.putString("type", type);
		setArguments(args);
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.policy_term, null);
		type = getArguments().getString("type");
		webView = (WebView) view.findViewById(R.id.contentView);
		progressBar = (ProgressBar) view.findViewById(R.id.termProgress);
		// The host must implement StackChangeListener. "policy" and "term" load the same page; any
		// other type sets no header and loads nothing, so the progress bar keeps showing.
		if(type.equals("policy")){
			((StackChangeListener)getActivity()).setHeader(getResources().getString(R.string.private_policy));
			loadWebContent("local/viscard_privacy.html","viscard-app-privacy.html");
		}else if(type.equals("term")){
			((StackChangeListener)getActivity()).setHeader(getResources().getString(R.string.term));
			loadWebContent("local/viscard_privacy.html","viscard-app-privacy.html");
		}else if(type.equals("about")){
			((StackChangeListener)getActivity()).setHeader(getResources().getString(R.string.about_us));
			loadWebContent("local/about.html","about.html");
		}else if(type.equals("help")){
			((StackChangeListener)getActivity()).setHeader(getResources().getString(R.string.help));
			loadWebContent("local/help.html","help.html");
		}
		
		// Consuming every long press suppresses the WebView's default long-press handling, such as
		// text selection.
		webView.setOnLongClickListener(new View.OnLongClickListener()
	  	{
	  	  @Override
	  	  public boolean onLongClick(View v)
	  	  {
	  	    //do nothing
	  	    return true;
	  	  }
	  	});
		
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebContent(String fileName , String url){
		// The dimension in pixels, truncated to an int, becomes the page's default font size.
		int txtSize = (int) getResources().getDimension(R.dimen.largeTextSize);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// A wide viewport with overview mode scales the page to the screen width, and
		// single-column layout reflows text to that width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultFontSize(txtSize);
		settings.setSupportZoom(false);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webView.setWebViewClient(new WebViewClient(){
			 @Override
             public void onPageFinished(WebView view, String url) {
                   super.onPageFinished(view, url);
                   progressBar.setVisibility(View.GONE);
              }
			 
			 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);
					progressBar.setVisibility(View.GONE);
				}
			 
			
			 
			 @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 // links are never opened in the web view; the two mail links are handled in the app
				 if(url !=null){
					 if(url.equals("mailto:support@mailhost.example")){
						 sendMailFeedback();
					 }else if(url.equals("mailto:contact@mailhost.example")){
						 // Needs a settingContainer view in the host layout; the transaction goes
						 // on the back stack so that Back returns to this page.
						 getFragmentManager().beginTransaction().replace(R.id.settingContainer, new ContactUsFragment())
							.addToBackStack(toString()).commit();
					 }
				 }
		    	  return true;
		      }
			 
			
		});
		
		// The page is always fetched from BASE plus url, so it needs network access.
		webView.loadUrl(BASE+url);
	}
	
	public void sendMailFeedback(){
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mailhost.example", null));
    	 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Viscards feedback");
    	 try {
    	 // Skips the chooser when the fragment is detached; if no app can handle the intent, a
    	 // toast is shown instead.
    	 if(getActivity() !=null)
    	 getActivity().startActivity(Intent.createChooser(emailIntent, "Send email Via"));
    	 } catch (Exception e) {
    		 ToastUtil.showShortToast(getActivity(), "Sorry! There is no application to perform this action");
    	 }
    }

}
