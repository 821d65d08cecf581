/*
 * Hosts a WebView screen that either loads a URL passed in the starting Intent or shows a local
 * info page built from an asset template. onCreate wires the toolbar buttons, sets up the WebView
 * clients, copies the Intent extras into fields and then picks one of the two paths. loadInfo
 * reads the language-specific asset, fills its placeholders from those fields and loads it. Back
 * navigation walks WebView history and, once that is exhausted, returns to NavController and
 * finishes this activity.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Browser extends Activity {
	
	final Activity browserAct = this;
	private ImageButton prevItem;
	private ImageButton nextItem;
	private ImageButton infoItem;
	private ImageButton homeItem;
	private TextView labelTitle;
	
	private WebView webView;
	
	private ProgressDialog progressBar;
	private AppDelegate app;
	private String action;
	private String boxCaption;
	private String boxDescription;
	private String boxIconImage;
	private String boxLayoutImage;
	private String boxHelp;
	
	@SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.browser);
		Logger.LogMessage("Browser","onCreate");
		progressBar = new ProgressDialog(this);
		
		app=(AppDelegate)getApplicationContext();
		
		prevItem = (ImageButton) findViewById(R.id.ibBack);
		prevItem.setEnabled(false);
		prevItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackWeb();
			}							  
		});
		nextItem = (ImageButton) findViewById(R.id.ibNext);
		nextItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goForwardWeb();
			}							  
		});
		homeItem = (ImageButton) findViewById(R.id.ibHome);
		homeItem.setEnabled(false);
		infoItem = (ImageButton) findViewById(R.id.ibInfo);
		infoItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBrowserInfo();
			}
		});
		
		labelTitle=(TextView)findViewById(R.id.tvInfo);
		labelTitle.setText(getIntent().getStringExtra("title"));
		
		webView=(WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		// The spinner dialog is shown on every progress update and dismissed only when progress
		// reaches 100, and it cannot be cancelled, so the page blocks input until it finishes
		// loading.
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				progressBar.setMessage(getString(R.string.Loading));
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setCancelable(false);
				progressBar.show();
				if(progress == 100){
					progressBar.dismiss();
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView this method has handled the URL, because every
				// branch below loads or dispatches it itself.
				boolean result=true;
				try {
					Uri uri = Uri.parse(url);
					String filename=uri.getLastPathSegment();
					// PDF files are shown through the Google Docs viewer
					if(filename!=null && filename.toLowerCase().endsWith(".pdf") && !url.contains(Common.DOCS_GOOGLE_COM_GVIEW)){
						String newurl = String.format(Common.DOCS_GOOGLE_COM, url);
						view.loadUrl(newurl);
					}
					else if(url.startsWith("tel:")){
						Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
						startActivity(dialIntent);
					}
					else if(url.startsWith("mailto:")){
						String email=url.split(":")[1];
						Intent emailIntent=new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
						startActivity(Intent.createChooser(emailIntent, "Email"));
					}
					else {
						view.loadUrl(url);
					}
				}
				catch(Exception ex){
					Logger.LogException("Browser", String.format("URL error:%s", ex.getMessage()));
					result=false;
				}
				return result;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.LogException("Browser",String.format("%d | %s | %s", errorCode, description, failingUrl));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Logger.LogMessage("Browser", url);
				// Only http(s) and file pages replace the label; for any other scheme the label
				// keeps the title from the Intent.
				if(url.startsWith("http") || url.startsWith("file")){
					labelTitle.setText(view.getTitle());
				}
			}	
		});
		
		String url=getIntent().getStringExtra("url");
		action=getIntent().getStringExtra("action");
		boxCaption=getIntent().getStringExtra("box_caption");
		boxDescription=getIntent().getStringExtra("box_description");
		boxIconImage=getIntent().getStringExtra("box_iconimage");
		boxLayoutImage=getIntent().getStringExtra("box_layoutimage");
		boxHelp=getIntent().getStringExtra("box_help");
		
		// The info page is shown only when url is empty and action is "info". For example, url ""
		// with action "help" still goes to loadSite("").
		if (!url.equals("") || !action.equals("info")){
			loadSite(url);
		}
		else {
			loadInfo();
		}
		checkButtons();
	}
	
	private void loadInfo(){
		// This fallback text is used if the asset cannot be read, and placeholders are still
		// applied to it.
		String htmlContent="File not found:info.html";
		try 
		{
			htmlContent= loadHTML("info.html");
		} 
		catch (IOException e) { }
		htmlContent=placeData(htmlContent);
		Logger.LogMessage("Browser", "Content:"+htmlContent);
		openHTML(htmlContent);
	}
	
	private void openHTML(String content){
		// The base URL is the language folder in assets, so relative images and links in the info
		// page resolve against the folder the template came from.
		webView.loadDataWithBaseURL(String.format("file:///android_asset/%s/",app.getLanguage()), content, "text/html", "utf-8", "");
	}
	
	/**
	 * Each $$$ placeholder is replaced, at every occurrence, by its Intent extra. A null extra
	 * leaves its placeholder in the page.
	 */
	private String placeData(String content){
		String retval=content;
		if(boxCaption!=null){
			retval=content.replace("$$$caption", boxCaption);
		}
		if(boxDescription!=null){
			retval=retval.replace("$$$description", boxDescription);
		}
		if(boxIconImage!=null){
			retval=retval.replace("$$$iconimage", boxIconImage);
		}
		if(boxLayoutImage!=null){
			retval=retval.replace("$$$layoutimage", boxLayoutImage);
		}
		if(boxHelp!=null){
			retval=retval.replace("$$$help", boxHelp);
		}
		return retval;
	}

	private String loadHTML(String filename) throws IOException {
		Logger.LogMessage("Browser", "Filename:"+filename);
		String retval;
		// The asset path is "<language>/<filename>". The stream is read into one buffer sized by
		// available() and decoded with the platform default charset.
		InputStream input = getAssets().open(String.format("%s/%s",app.getLanguage(),filename));
		int size = input.available();
		byte[] buffer = new byte[size];
		input.read(buffer);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(buffer);
		output.close();
		input.close();
		retval = output.toString();
		return retval;
	}

	/**
	 * Back stays enabled because, at the start of history, it closes the screen instead of
	 * navigating. Forward is enabled only if history already allows it at this point.
	 */
	private void checkButtons(){
		prevItem.setEnabled(true);
		if(webView.canGoForward()){
			nextItem.setEnabled(true);
		}
	}
	
	private void loadSite(String url){
		webView.loadUrl(url);
	}
	
	protected void goForwardWeb(){
		webView.goForward();
	}
	
	/**
	 * When there is no earlier page, it leaves the browser entirely.
	 */
	protected void goBackWeb(){
		if(webView.canGoBack()){
			webView.goBack();
		}
		else {
			closeBrowserInfo();
		}
	}
	
	private void closeBrowserInfo(){
		// Goes back to NavController, then finishes this screen so it does not remain in the back
		// stack.
		Intent intent = new Intent(this, NavController.class);
		startActivityIfNeeded(intent, 0);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval=false;
		// The hardware back key is consumed here and takes the same path as the on-screen back
		// button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			goBackWeb();
			retval=true;
		}
		else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}
	

}
