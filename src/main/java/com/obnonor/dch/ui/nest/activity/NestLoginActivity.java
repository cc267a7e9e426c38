/*
 * Runs an OAuth authorization-code login inside a WebView. It loads the authorization page,
 * catches the redirect, and pulls the code query parameter out of it with parseCodeQuery. It then
 * posts that code to the token endpoint on a worker thread. The access token from the JSON reply
 * is handed to the NestManager singleton, then the device list opens and this activity finishes.
 * mAuthCode is the state shared between the WebView callback and the worker, so it is written
 * before the worker starts.
 */
package com.obnonor.dch.ui.nest.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.nest.NestManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NestLoginActivity extends BaseToolbarActivity
{
	private static final String TAG = "NestLoginActivity";
	
	private Context mContext;
	private WebView mLoginWebView;
	
	private static final String KEY_CODE = "code";
	private static final String KEY_TOKEN = "access_token";
	
	/**
	 * The host part comes from the system property when one is set, otherwise the default host is
	 * used.
	 */
	private static final String AUTHORIZATION_URL = System.getProperty("nest.home", "https://home.nest.com") + "/login/oauth2?client_id=YOUR_NEST_CLIENT_ID&state=STATE";
	private String mAuthCode;
	
	/**
	 * A format string with one %s slot, which run() fills with the authorization code. Every
	 * parameter travels in the query string, so the POST body is empty.
	 */
	private static final String ACCESS_TOKEN_URL = System.getProperty("nest.api", "https://api.home.nest.com") + "/oauth2/access_token?"
			+ "client_id=YOUR_NEST_CLIENT_ID"
			+ "&code=%s"
			+ "&client_secret=YOUR_NEST_CLIENT_SECRET"
			+ "&grant_type=authorization_code";
	
	
	/**
	 * Needs no extras, because the login flow starts from the fixed authorization address.
	 */
	public static final void go(Context context)
	{
		Intent intent = new Intent(context, NestLoginActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.activity_nest_login);

		initToolbar();
		initView();
	}
	
	private void initToolbar()
	{
		setToolbarTitle(getString(R.string.work_with_nest));
		setToolbarBackEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			// The home item is the toolbar back arrow turned on in initToolbar. The method returns
			// true for every item, so all selections count as handled.
			case android.R.id.home:	finish();
					break;
		}
		return true;
	}
	
	private void initView()
	{
		mLoginWebView = (WebView) findViewById(R.id.nest_web_view);
		mLoginWebView.setWebViewClient(mClient);
		mLoginWebView.getSettings().setJavaScriptEnabled(true);
		// The client is set before loadUrl so that every navigation, including the first redirect,
		// goes through mClient.
		mLoginWebView.loadUrl(AUTHORIZATION_URL);
	}
	
	/**
	 * Returns the value of the first code query parameter, or null when there is none or the URL
	 * cannot be parsed. For example, "...?state=S&code=abc" logs state=S, then stops at code and
	 * returns "abc".
	 */
	private String parseCodeQuery(String urlStr)
	{
		String code = null;
		try
		{
			URI url = new URI(urlStr);

			List<NameValuePair> params = URLEncodedUtils.parse(url, "UTF-8");
			for (NameValuePair pair : params)
			{
				LogUtil.d("Parsed parameters: " + pair.getName() + "=" + pair.getValue());
				if (pair.getName().equals(KEY_CODE))
				{
					code = pair.getValue();
					break;
				}
			}
		}
		catch (URISyntaxException e)
		{
		}
		return code;
	}
	
	private WebViewClient mClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			LogUtil.d(TAG, "shouldOverrideUrlLoading " + url);
			boolean overridingUrl = false;
			// The OAuth redirect carries the authorization code
			if (url.startsWith("https://redirect.example"))
			{
				mAuthCode = parseCodeQuery(url);
				LogUtil.d(TAG, "code: " + mAuthCode);
				
				// The token exchange is a network POST, so it runs mThread's work on a new thread
				// rather than on the UI thread.
				new Thread(mThread).start();
				// Returning true keeps the WebView from loading the redirect address itself. Any
				// other address is left to the default handling.
				overridingUrl = true;
			}
			else
			{
				overridingUrl = super.shouldOverrideUrlLoading(view, url);
			}
			return overridingUrl;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The progress dialog is shown at each page start and dismissed in onPageFinished, so
			// a redirect chain shows it again for each page.
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			dismissProgressDialog();
		}		
	};
	
	private Thread mThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Locale.US keeps the formatting the same on every device locale.
				String url = String.format(Locale.US, ACCESS_TOKEN_URL, mAuthCode);
				String response = UrlUtil.postString(url, "");
				LogUtil.d(TAG, "response received");
				
				// The reply must be a JSON object with an access_token string. Without one, a
				// JSONException is logged below and the activity stays open on the WebView.
				JSONObject json = new JSONObject(response);
				String token = json.getString(KEY_TOKEN);
				LogUtil.d(TAG, KEY_TOKEN + " received");
				
				NestManager.getInstance().setToken(token);
				// Both calls run on the worker thread, after the token has been stored.
				NestDeviceListActivity.go(mContext);
				finish();
			}
			catch (JSONException e)
			{
				LogUtil.e(TAG, "Unable to get " + KEY_TOKEN, e);
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "Unable to get postString", e);
			}
		}		
	});
}
