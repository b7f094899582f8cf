/*
 * Shows one ad inside a web view whose settings come from layout attributes. The two-argument
 * constructor reads those attributes, picks text and background colours, shows a placeholder
 * loading message and, when an ad space id is present, starts a worker thread on itself. run
 * gathers request parameters and passes them to getDranedorAd, which builds the query URL, fetches
 * a JSON reply over HTTP and turns it into an HTML snippet stored in _adContent. That method
 * always ends by messaging the handler, which on the UI thread either loads the snippet or hides
 * the view, dismisses any progress dialog and clears the thread field.
 */
package com.dranedor.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import com.appspot.exploreinandroid2010.animalkid.R;

/**
 * An ad view which can show ads against a specific ad space id.
 * The ad space id, progress dialog, colours, loading text, test mode and
 * the text shown before the ad are read from the attributes of the view
 * declaration in the layout.
 */

public class DranedorAdView extends WebView implements Runnable
{	
	/**
	 * Taken from the layout and appended as a path segment of the request URL; when it is missing
	 * no request thread is started.
	 */
	private String _adSpaceId;
	/**
	 * Format name returned by the server; it selects whether a text ad or an image ad is built.
	 */
	private String _adFormat;
	/**
	 * Optional text placed before the link, used in text ads only.
	 */
	private String _adText;
	/**
	 * Device id from secure settings, or "Emulator" when absent; it is sent only as an MD5 hex
	 * digest.
	 */
	private String _userId;
	private String _gender;

	/**
	 * Written by the worker thread and read by the handler; it stays null when no usable ad
	 * arrived, which makes the handler hide the view.
	 */
	private String _adContent;
	/**
	 * When set, sent in yyyyMMdd form.
	 */
	private Date _dateOfBirth;

	/**
	 * Raw list whose String elements are lower-cased and joined with commas into one parameter.
	 */
	private ArrayList _tagList;

	/**
	 * Volatile because the worker is started here and the field is cleared by stopThread on the UI
	 * thread.
	 */
	private volatile Thread thread;
	
	private String _backgroundColour;
	/**
	 * Ends up as WHITE when unset, so text ad links always carry an explicit colour.
	 */
	private String _textColour;

	/**
	 * Starts as a pattern with one %s and is replaced in the constructor by a finished div tag,
	 * used for the loading text and for text ads without a background image.
	 */
	private String _divTagOpen = DIV_TAG_OPEN;
	
	/**
	 * Stays null when the one-argument constructor is used, so run then never enables test mode.
	 */
	private TypedArray _viewConfigParams; // object holds the attributes set in the View declaration in the layout
	
	/**
	 * Non-null only when coarse location permission is granted; run then reads the last network
	 * location from it.
	 */
	private LocationManager _locationManager = null;

	/**
	 * Created and shown only when the layout asks for it; dismissed by the handler once the
	 * request ends.
	 */
	private ProgressDialog _progressDialog;
	private String _progressDialogTitle;
	private String _progressDialogText;
	
	/**
	 * Sent to the ad server as a query parameter, not as the request header.
	 */
	private String _userAgent;
	
	private static final String TAG                               = "DranedorAdView";
	private static final String JSON_STRING_FORMAT_TEXT           = "text";
	private static final String JSON_STRING_FORMAT_BANNER         = "banner";
	private static final String JSON_STRING_FORMAT_MPU            = "iab300x250";
	private static final String ENCODING                          = "utf-8";
	/**
	 * Substituted when the web view reports no user agent or one containing "Dev Phone".
	 */
	private static final String DEFAULT_USER_AGENT                = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; T-Mobile G1 Build/CRB43) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	private static final String USER_AGENT_HEAD_NAME              = "user-agent";
	
	private static final String JSON_STRING_CONTENT               = "content";
	private static final String JSON_STRING_COMPONENTS            = "components";
	private static final String JSON_STRING_BACKGROUND            = "backgroundImage";
	private static final String JSON_STRING_DESTINATION           = "destination";
	private static final String JSON_STRING_FORMAT                = "format";
	private static final String JSON_STRING_URL                   = "url";	
	private static final String JSON_STRING_IMAGE                 = "image";
	private static final String JSON_STRING_ERROR                 = "error";
	
	private static final String WHITE = "#FFFFFF";
	private static final String BLACK = "#000000";
	
    /**
     * The %s takes a CSS value; for text ads with a background image the colour plus the
     * background rules are put into it, giving e.g. style="color:#FFFFFF;background:url(...) top
     * left no-repeat;...".
     */
    private static final String DIV_TAG_OPEN              = "<div align=\"center\" style=\"color:%s\">"; 
    private static final String DIV_TAG_NO_STYLE          = "<div align=\"center\">";
    private static final String DIV_TAG_CLOSE             = "</div>"; 
    private static final String IMG_TAG                   = "<img border=\"0\" src=\"%s\" alt=\"sponsored ad\"/>";
    private static final String A_TAG_OPEN                = "<a href=\"%s\" style=\"color:%s\">";
    private static final String A_TAG_OPEN_NO_STYLE       = "<a href=\"%s\">";
    private static final String A_TAG_CLOSE               = "</a>"; 
    private static final String MIME_TYPE                 = "text/html";
    private static final String BACKGROUND_CSS_OPEN       = "background:url(";
    private static final String BACKGROUND_CSS_CLOSE      = ") top left no-repeat;height:48px;padding:6px 56px 2px 2px;vertical-align: middle;";

    /**
     * Bound to the looper of the thread that creates the view, so the web view and dialog calls
     * below run there; any message, whatever its what value, means the request is over.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// The ad server is given as base URL so the snippet is loaded in that origin.
			if(_adContent!=null)
				loadDataWithBaseURL("http://adserver.example", _adContent, MIME_TYPE, ENCODING, null);
			else
				setVisibility(INVISIBLE);
				
			if (_progressDialog != null && _progressDialog.isShowing())
				_progressDialog.dismiss(); 
			
			// The worker has already reached its finally block when this message arrives, so only
			// the reference is cleared here.
			stopThread();
		}
	};

    /**
     * Reads no attributes and starts no request, so the view stays blank and _viewConfigParams
     * stays null.
     */
    public DranedorAdView(Context context) 
    {
        super(context);
    }
    
    /**
     * Must run on a thread with a Looper, because the handler field binds to the creating thread
     * and a progress dialog may be shown here.
     */
    public DranedorAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _viewConfigParams = context.obtainStyledAttributes(attrs,
                R.styleable.DranedorAdView);  	

    	_userId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);

    	if (_userId == null) // Device Emulator
            this._userId = "Emulator";

    	_adSpaceId = _viewConfigParams.getString(R.styleable.DranedorAdView_dranedor_adslot_id);

    	// Cancel is disabled, so the dialog stays up until the handler dismisses it after the
    	// request.
    	boolean isShowProgressDialog = _viewConfigParams.getBoolean(R.styleable.DranedorAdView_show_progress_dialog, false);
    	    
    	if (isShowProgressDialog)
    	{
    		_progressDialogTitle = _viewConfigParams.getString(R.styleable.DranedorAdView_progress_title) != null? _viewConfigParams.getString(R.styleable.DranedorAdView_progress_title) : "Please wait";
    		_progressDialogText = _viewConfigParams.getString(R.styleable.DranedorAdView_progress_text) != null? _viewConfigParams.getString(R.styleable.DranedorAdView_progress_text): "Loading...";
    	    
    	    _progressDialog=new ProgressDialog(context);
    	    _progressDialog.setTitle(_progressDialogTitle);
    	    _progressDialog.setMessage(_progressDialogText);
    	    _progressDialog.setIndeterminate(true);
    	    _progressDialog.setCancelable(false);
    	    _progressDialog.show();    	    
    	}
    	
    	_backgroundColour = _viewConfigParams.getString(R.styleable.DranedorAdView_background_colour);
    	
        _textColour = _viewConfigParams.getString(R.styleable.DranedorAdView_text_colour);
        
        _adText = _viewConfigParams.getString(R.styleable.DranedorAdView_ad_text);
        
    	// Missing or empty colour becomes white; black yields an unstyled div, leaving the default
    	// text colour; any other value goes into the style as given, e.g. "#FF0000" gives <div
    	// align="center" style="color:#FF0000">.
    	if (_textColour == null || "".equals(_textColour))
    	{
    	    _divTagOpen = String.format(_divTagOpen,WHITE);
    	    _textColour = WHITE;
    	}
    	else
    	{
    		if(!_textColour.equals(BLACK))
    		{
    		    _divTagOpen = String.format(_divTagOpen, _textColour);
    		}
    		else
    		{
    			_divTagOpen = DIV_TAG_NO_STYLE;
    			_textColour = BLACK;
    		}
	    }

        String loadingText = _viewConfigParams.getString(R.styleable.DranedorAdView_loading_text) != null? _viewConfigParams.getString(R.styleable.DranedorAdView_loading_text) : "Loading..."; 

    	// A missing colour gives a fully transparent background; otherwise Color.parseColor throws
    	// IllegalArgumentException on a value it cannot parse, which aborts construction.
    	if (_backgroundColour == null || "".equals(_backgroundColour))
    		this.setBackgroundColor(Color.argb(0,0,0,0));
    	else
    		this.setBackgroundColor(Color.parseColor(_backgroundColour));

	    // Placeholder shown until the handler replaces or hides the content; the loading text is
	    // inserted as raw HTML.
	    this.loadData(_divTagOpen + loadingText + DIV_TAG_CLOSE, MIME_TYPE, ENCODING);

        WebSettings webSettings = getSettings();

        _userAgent = webSettings.getUserAgentString() != null? webSettings.getUserAgentString() : DEFAULT_USER_AGENT; 
         
        if(_userAgent != null)
          if(_userAgent.contains("Dev Phone"))
              _userAgent = DEFAULT_USER_AGENT;            
        
        /* Test for access to the location provider */
		PackageManager pm = context.getPackageManager();
		
		// Checked through the package manager so location use is skipped, rather than failing,
		// when the permission is missing.
		if(pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
			_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Because of the "Emulator" fallback, only the ad space id decides here; without it the
        // handler is messaged at once, which hides the view and dismisses the dialog.
        if((_userId != null) && (_adSpaceId != null))
        {
            this.clearCache(true);
        	thread = new Thread(this);
        	thread.start();
        }
        else
        	handler.sendEmptyMessage(0);
    }
	
	/**
	 * The worker thread that loads ads. 
	 * Calls the ad preloading logic.
	 */
    
    public void run()
    {
    	// Holds String names and String values; pair order in the final URL follows HashMap
    	// iteration and is not fixed.
    	Map  dranedorParams = new HashMap();
    	
		HttpGet req;
		HttpResponse resp;
		
		req = new HttpGet();
		resp = null;
        boolean isTestMode = false;
        
        // Null when built by the one-argument constructor, in which case test mode stays off.
        if(_viewConfigParams != null)
        {
        	isTestMode = _viewConfigParams.getBoolean(R.styleable.DranedorAdView_test_mode, false);
            
        	if (isTestMode) 
        	{
                dranedorParams.put("s.test", "1");
        	}
        }

    	/* We want a JSON response
    	 * */

    	dranedorParams.put("t.format", "json");    	
    	
    	/* No markup requested */
    	
    	dranedorParams.put("t.markup", "0");

    	if (_gender != null && !"".equals(""))
    	{
            dranedorParams.put("u.gender", _gender);
    	}

    	if (_dateOfBirth != null)
    	{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            dranedorParams.put("u.dob", sdf.format(_dateOfBirth));
    	}

    	// E.g. tags "Cars" and "Music" become p.tags=cars,music; each element must be a String or
    	// the cast throws ClassCastException on the worker thread.
    	if (_tagList != null && !_tagList.isEmpty())
    	{
    	    StringBuffer tagBuf = new StringBuffer();
    	    for (Iterator tagIter = _tagList.iterator(); tagIter.hasNext(); )
    	    {
    	        String tag = (String)tagIter.next();
    	        if (tagBuf.length() > 0)
    	            tagBuf.append(',');
    	        tagBuf.append(tag.toLowerCase());
    	    }
            dranedorParams.put("p.tags", tagBuf.toString());
    	}

		if(_locationManager != null)
		{
	        // Only the last cached fix is read and no update is requested, so this can be null,
	        // which addLocationToParams ignores.
	        Location location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        addLocationToParams(dranedorParams,location);
		}

    	if (_userId != null && !_userId.equals(""))
    	{
    	    String hashedUserId = md5(_userId);
            dranedorParams.put("r.id", hashedUserId);
    	}

    	dranedorParams.put("h.user-agent", _userAgent);
    	
        // Runs synchronously on this worker thread; the handler message sent at its end is the
        // only path by which results reach the UI.
        getDranedorAd(req, resp, _adSpaceId,  dranedorParams);
    }
    
    /**
	 * Add the given location to the parameters of the ad request.
	 * @param params
	 * @param location
	 */
	
	private static void addLocationToParams(Map params, Location location)
	{
	    // Does nothing when either argument is null, so a missing fix simply omits both
	    // coordinates.
	    if (location != null && params != null)
	    {
	            params.put("u.latitude", Double.toString(location.getLatitude()));
	            params.put("u.longitude", Double.toString(location.getLongitude()));
	    }    	
	}

    /**
     * Works in three stages: build the query URL, fetch the body, parse the JSON into _adContent.
     * Every failure is only logged, and the finally block messages the handler whether or not an
     * ad was built.
     */
    private void getDranedorAd(HttpRequest req, HttpResponse resp, String adSpaceID, Map params) 
    {
            StringBuffer buf = new StringBuffer();
            // E.g. ad space 123 with t.format=json and t.markup=0 gives
            // .../ad/123?t.format=json&t.markup=0, with pairs in map order.
            buf.append("http://adserver.example").append("/ad/").append(adSpaceID).append('?');

            // No '&' goes before the first pair and one goes before each later pair.
            boolean firstParam = true; // first or subsequent?
            for (Iterator iter = params.keySet().iterator(); iter.hasNext(); )
            {
                    String name = (String)iter.next();
                    String value = (String)params.get(name);
                    if (firstParam)
                    {
                            firstParam = false;
                    }
                    else
                            buf.append('&');
                    buf.append(name).append('=');
                    // On UnsupportedEncodingException the name and '=' are already appended, so
                    // that pair goes out with an empty value.
                    try
                    {
                            // We have to encode these parameter values.
                            buf.append(URLEncoder.encode(value, ENCODING));
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                            Log.e(TAG,"<!-- No ad available, exception caught: " + uee.getClass().getName() + ": " + uee.getMessage() + " -->");
                    }
            }
            String url = buf.toString();
            InputStream respEntity =null;
            try 
            {
            	HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            	// 10 s to connect and 30 s per read; a timeout surfaces as an IOException caught
            	// below.
            	conn.setConnectTimeout(10000);
            	conn.setReadTimeout(30000);
            	conn.setAllowUserInteraction(false);
            	conn.setRequestMethod("GET");
            	conn.setDoInput(true);
            	conn.setDoOutput(false);
            	conn.setUseCaches(false);
            	conn.setInstanceFollowRedirects(false);
            	
                // A non-200 code is only logged and reading continues; for error codes
                // getInputStream throws IOException, which lands in the outer catch.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) 
                    Log.e(TAG,"<!-- No ad available, HTTP response code: " + conn.getResponseCode() + " -->");

            	respEntity = conn.getInputStream();
            	
                String dranedorRespStr = convertStreamToString(respEntity);

	            JSONObject json = null;
            	
				try 
				{
					// getString and getJSONObject throw JSONException when a key is missing, so
					// format, destination.url and components are all required, while optJSONObject
					// lets the background image be absent.
					json = new JSONObject(dranedorRespStr);
					
					_adFormat = json.getString(JSON_STRING_FORMAT);
					
					JSONObject dest =  json.getJSONObject(JSON_STRING_DESTINATION);
					String destUrl = dest.getString(JSON_STRING_URL);

					JSONObject components =  json.getJSONObject(JSON_STRING_COMPONENTS);
					
					// Text ad: a div carrying the background image if given, then the optional
					// _adText, then a link whose URL and text are HTML-escaped.
					if(JSON_STRING_FORMAT_TEXT.equals(_adFormat))
					{
						JSONObject textObj = null;
						JSONObject backgroundObj = null;
					    String backgroundImageStr = null;
					    String contentStr = null;

					    if (components != null)
					    {
					      textObj =  components.getJSONObject(JSON_STRING_FORMAT_TEXT);
					      backgroundObj = components.optJSONObject(JSON_STRING_BACKGROUND);
					    }
					    
					    if(backgroundObj != null)
					    	backgroundImageStr = backgroundObj.getString(JSON_STRING_URL);
					    
					    if(textObj != null)
					    	contentStr = textObj.getString(JSON_STRING_CONTENT);
					    
					    if(contentStr != null && destUrl != null)
					    {
						    StringBuffer sb = new StringBuffer();

						    if(backgroundImageStr != null)
						    {
						    	// Built fresh from DIV_TAG_OPEN, so the text colour is always
						    	// written here, even when it is black.
						    	sb.append(String.format(DIV_TAG_OPEN, _textColour + ";" + BACKGROUND_CSS_OPEN + TextUtils.htmlEncode(backgroundImageStr) + BACKGROUND_CSS_CLOSE));
						    }
						    else
						    	sb.append(_divTagOpen);
						    
						    if(_adText!=null)
						    	sb.append(_adText);
						    
				            sb.append(String.format(A_TAG_OPEN, TextUtils.htmlEncode(destUrl),_textColour)).append(TextUtils.htmlEncode(contentStr)).append(A_TAG_CLOSE).append(DIV_TAG_CLOSE);
				            _adContent = sb.toString();
					    }
					}
					else if(JSON_STRING_FORMAT_BANNER.equals(_adFormat) || JSON_STRING_FORMAT_MPU.equals(_adFormat)) 
					{
						JSONObject imageObj = null;
					    String imageUrl = null;

					    if (components != null)
					    	imageObj = components.getJSONObject(JSON_STRING_IMAGE);
					    
					    if(imageObj != null)
					    	imageUrl = imageObj.getString(JSON_STRING_URL);
					    
					    if(imageUrl != null && destUrl != null)
					    {
					    	// Image ads ignore the configured colours and _adText, using an
					    	// unstyled div and link.
					    	StringBuffer sb = new StringBuffer(DIV_TAG_NO_STYLE);

					    	sb.append(String.format(A_TAG_OPEN_NO_STYLE, TextUtils.htmlEncode(destUrl))).append(String.format(IMG_TAG, TextUtils.htmlEncode(imageUrl))).append(A_TAG_CLOSE).append(DIV_TAG_CLOSE);

				            _adContent = sb.toString();
					    }
					}
					
					// With no usable ad the server's error field is logged; if that field is
					// missing too, getString throws and the catch logs the whole response instead.
					if (_adContent == null)
					{
						String errorMessage = json.getString(JSON_STRING_ERROR);
			            Log.e(TAG,"<!-- No ad available, ad server error: " + errorMessage + "-->");
					}
				} 
				catch (JSONException e) 
				{
					Log.e(TAG, "JSONException: " + e);
					Log.e(TAG, "JSON response: " + (json != null ? json.toString() : dranedorRespStr));
				} 
	    }
        catch(IOException e)
        {
            Log.e(TAG,"<!-- No ad available, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");
        }
        finally 
        {
    		if (respEntity != null)
    		{
    			try 
    			{ 
    				respEntity.close(); 
    			} 
    			catch (IOException e) 
    			{
    				 Log.e(TAG, "IOException: " + e);
    			} 
    		}
        	// Sent on every path, including exceptions, so the dialog is dismissed and the thread
        	// field cleared.
        	handler.sendEmptyMessage(0);
        }
    }

	/**
	 * Reads line by line and appends "\n" after each, so CR LF endings become LF and a final
	 * newline is always added; the platform default charset decodes the bytes. A read error is
	 * printed and the partial text returned, and the stream is closed before returning.
	 */
	private String convertStreamToString(InputStream is) 
	{		
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try 
	    {
	        while ((line = reader.readLine()) != null)
	            sb.append(line + "\n");

	    } catch (IOException e) 
	    {
	        e.printStackTrace();
	    } finally 
	    {
	        try 
	        {
	            is.close();
	        } catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    
	    return sb.toString();
	}
	
	/*
	 * MD5 hash function
	 */
	
	private static String md5(String key) 
	{
		// Returns 32 uppercase hex characters: each byte is split into high and low nibble and
		// each nibble written as one hex digit, so leading zeros are kept (byte 0x0A gives "0A");
		// key.getBytes uses the platform default charset.
		MessageDigest hasher;
		
		try 
		{
			hasher = MessageDigest.getInstance("MD5");
		}
		catch (GeneralSecurityException gse) 
		{
			// Wrapped as unchecked, since every Java platform must provide MD5.
			throw new RuntimeException(gse);
		}
			
		byte[] digest = hasher.digest(key.getBytes());
		StringBuffer buf = new StringBuffer();

		for (int k = 0; k < digest.length; k++) 
		{
			buf.append(Integer.toHexString((digest[k] & 0xf0) >> 4));
			buf.append(Integer.toHexString(digest[k] & 0xf));
		}
			
		return buf.toString().toUpperCase();
	}
	
	/**
	 * Copies the reference and nulls the field first, so later checks see no thread; the interrupt
	 * only sets the flag, as the worker has already finished its request when the handler calls
	 * this.
	 */
	private void stopThread()
    {
        if (thread != null)
        {
            Thread moribund = thread;
            thread = null;
            moribund.interrupt();
        }
    }
}
