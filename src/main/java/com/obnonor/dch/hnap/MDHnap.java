/*
 * Builds HNAP SOAP requests for a device, sends them and keeps the parsed reply for reading. A
 * call is created through build, filled through addProperty or addHnap, then run with call
 * (blocking) or callAsync (background task with callbacks). call picks an HTTP or HTTPS transport
 * from the device URL and sets up a SOAP 1.1 envelope. It attaches SOAPACTION, HNAP_AUTH and
 * Cookie headers and stores the response body in mResult, which the result getters read. Nested
 * calls share the parent's request body, and each soap action is added to it once.
 */
package com.obnonor.dch.hnap;

import android.os.AsyncTask;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.device.auth.MDAuth;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2x.HeaderProperty;
import org.ksoap2x.SoapFault;
import org.ksoap2x.serialization.PropertyInfo;
import org.ksoap2x.serialization.SoapObject;
import org.ksoap2x.serialization.SoapSerializationEnvelope;
import org.ksoap2x.transport.HttpResponseException;
import org.ksoap2x.transport.HttpTransportSE;
import org.ksoap2x.transport.HttpsServiceConnectionSE;
import org.ksoap2x.transport.HttpsTransportSE;
import org.lanlato.utils.LogUtils;
import org.lanlato.utils.WordUtils;
import org.xmlpull.v1.XmlPullParserException;

public class MDHnap {

  private final static String TAG = "MDHnap";
  /**
   * Prefixed to the soap action for the transport call, the SOAPACTION header and the auth string.
   */
  static final String NAMESPACE = "http://purenetworks.com/HNAP1/";
  /**
   * Twenty seconds, in milliseconds, given to both transport types.
   */
  static final int HTTP_TIMEOUT = 20 * 1000;
  static final int HTTP_BUFFER_SIZE = 256 * 1024;

  private final static String HEADER_SOAPACTION = "SOAPACTION";
  private final static String HEADER_AUTH = "HNAP_AUTH";
  private final static String HEADER_COOKIE = "Cookie";

  /**
   * Prefix of the Cookie header value, so a cookie "abc" is sent as "uid=abc".
   */
  private final static String COOKIE_NAME = "uid=";

  private MDDevice mDevice = null;

  /* hnap specifics */
  private String mSoapAction = null;
  private String mMethod = null;
  private Verb mVerb = null;

  private MDHnapBody mRequest = null;
  /**
   * Stays null until call succeeds or setResponseBody runs; the getters then return null or an
   * ERROR Result.
   */
  private MDHnapBody mResult = null;

  private Callback mCallback = null;

  private boolean mIsMulti = false;

  /**
   * The list keeps every added call, duplicates included, while the map keyed by soap action
   * decides which requests go into the body.
   */
  private List<MDHnap> mNestedCalls = null;
  private Map<String, MDHnap> mNestedCallsMap = null;
  private boolean mDebug = false; 

  /**
   * Status and message of an HNAP call
   */
  public static class Result {

    public static enum Status {
      OK, ERROR, EXCEPTION, REBOOT
    }

    private Status mStatus = Status.ERROR;
    private String mMsg = null;

    Result() {

    }

    public Result(Status status) {
      mStatus = status;
    }

    public Status status() {
      return mStatus;
    }

    public String msg() {
      return mMsg;
    }

    /**
     * Status is chosen by prefix and the rest after one separator character becomes the message.
     * For example, "ERROR_BAD_REQUEST" gives ERROR with "BAD REQUEST" passed to capitalizeFully. A
     * string with no known prefix stays ERROR with a null message.
     */
    public static Result fromString(String str) {
      Result r = new Result();
      if(str.startsWith( "OK" )) {
        try {
          r.mStatus = Status.OK;
          // Status is set before substring, so an exact "OK" (length 2) throws at substring(3) and
          // keeps OK with a null message.
          r.mMsg = WordUtils.capitalizeFully(str.substring(3).replace('_', ' '));
        } catch (IndexOutOfBoundsException e) {
          // there is no message after status
        }
      }
      if(str.startsWith( "ERROR" )) {
        try {
          r.mStatus = Status.ERROR;
          r.mMsg = WordUtils.capitalizeFully(str.substring(6).replace('_', ' '));
        } catch (IndexOutOfBoundsException e) {
          // there is no message after status
        }
      }
      if(str.startsWith( "REBOOT" )) {
        try {
          r.mStatus = Status.REBOOT;
          r.mMsg = WordUtils.capitalizeFully(str.substring(7).replace('_', ' '));
        } catch (IndexOutOfBoundsException e) {
          // there is no message after status
        }
      }
      return r;
    }
  }

  /**
   * The verb name is prepended to the method to form the soap action; NONE means the method
   * already is the full action.
   */
  public static enum Verb {
    NONE,
    Get,
    Set,
    Clean
  }

  public static interface Callback {
    void requestStarted(Verb verb, String method);
    void requestFinished(Verb verb, String method, MDHnap result);
    void requestException(Verb verb, String method, MDHnapException exeption, MDHnap hnap);
    void requestEnded(Verb verb, String method);
  }

  /**
   * Builds the HNAP call
   * @param device
   * @param verb
   * @param method
   * @throws MDHnapException 
   */
  private MDHnap(MDDevice device, Verb verb, String method)
      throws MDHnapException {
    if (device == null) {
      throw new MDHnapException(
          "Device is null. Can't execute hnap call on empty device.");
    }

    mDevice = device;
    mVerb = verb;
    mMethod = method;
    // For example, Get with "DeviceSettings" gives the action "GetDeviceSettings".
    mSoapAction = (mVerb != Verb.NONE) ? verb.name() + method : method;
    mRequest = new MDHnapBody(NAMESPACE, mSoapAction);
  }

  private MDHnap(MDDevice device, String method) throws MDHnapException {
    if (device == null) {
      throw new MDHnapException(
          "Device is null. Can't execute hnap call on empty device.");
    }

    mDevice = device;
    // The verb is inferred from the prefix, and the regex needs at least one character after it.
    // "SetFoo" gives Set, method "Foo" and action "SetFoo", while a bare "Get" gives NONE.
    if (method.matches("^Get.+$"))        mVerb = Verb.Get; 
    else if (method.matches("^Set.+$"))   mVerb = Verb.Set; 
    else if (method.matches("^Clean.+$")) mVerb = Verb.Clean; 
    else                                  mVerb = Verb.NONE;

    // The verb is stripped so mMethod can be compared with MDProperty.hnap() in addProperty.
    mMethod = (mVerb != Verb.NONE) ? method.substring(mVerb.name().length()) : method;
    mSoapAction = method;
    mRequest = new MDHnapBody(NAMESPACE, mSoapAction);
  }

  public static MDHnap build(MDDevice device, String method) throws MDHnapException {
    return new MDHnap(device, method);    
  }

  public static MDHnap build(MDDevice device, Verb verb, String method) throws MDHnapException {
    return new MDHnap(device, verb, method);    
  }

  /**
   * get the type of verb the hap represents
   * @return
   */
  public Verb getVerb() {
    return mVerb;
  }

  /**
   * get the soap action sent down to device
   * @return
   */
  public String getSoapAction() {
    return mSoapAction;
  }

  public MDHnap setDebug(boolean arg) {
    mDebug = arg;
    return this;
  }

  /**
   * Every nested call joins the list, which is later handed to the response body. Only the first
   * call with a given soap action adds its request to this body.
   */
  public MDHnap addHnap(MDHnap hnap) {

    if (mNestedCalls == null) {
      mNestedCalls = new ArrayList<MDHnap>();
      mNestedCallsMap = new HashMap<String, MDHnap>();
    }
    mNestedCalls.add(hnap);
    if (mNestedCallsMap.containsKey(hnap.mSoapAction) == false) {
      mRequest.addRequest(hnap.mRequest);
      mNestedCallsMap.put(hnap.mSoapAction, hnap);      
    }
    return this;
  }

  public MDHnap addProperty(MDHnapProperty property) {
    mRequest.addProperty(property);
    return this;
  }

  public MDHnap addProperty(PropertyInfo property) {
    mRequest.addProperty(property);
    return this;
  }

  public MDHnap addProperty( MDProperty property, Object value) {
    return addProperty(property, value, null);
  }


  public MDHnap addProperty( MDProperty property, Object value, Map<String, Object> extras) {
    // A null property, or one whose hnap() differs from the verb-stripped method, is ignored
    // without any error.
    if (property != null && property.hnap().equals(mMethod)) {
      mRequest.mapProperty (mVerb, property, value, extras);
    }
    return this;
  }

  public MDHnap addProperty( MDProperty property, SoapObject cache, Object value, Map<String, Object> extras) {
    if (property != null && property.hnap().equals(mMethod)) {
      // The cache is stored only when the property matches, and before mapProperty runs.
      mRequest.setCache( cache );
      mRequest.mapProperty (mVerb, property, value, extras);
    }
    return this;
  }

  /**
   * Turns debug on, so request and response dumps are logged. requestStarted runs before the work.
   * On failure requestException is followed by requestEnded. On success requestEnded comes before
   * requestFinished.
   */
  public void callAsync(Callback callback) {
    setDebug(true);
    mCallback = callback;
    new AsyncTask<Void, Void, MDHnap>() {

      // Written on the background thread and read in onPostExecute after doInBackground returns.
      private MDHnapException mError = null;

      @Override
      protected void onPreExecute() {
        if (mCallback != null) {
          mCallback.requestStarted(mVerb, mMethod);
        }
      }

      @Override
      protected MDHnap doInBackground(Void... params) {
        MDHnap hnap = null;
        try {
          hnap = MDHnap.this.call();
        }
        catch (MDHnapException e) {
          // Kept here and delivered on the UI thread in onPostExecute, which then gets null, so
          // only requestException and requestEnded follow.
          mError = e;
        }
        return hnap;  
      }

      @Override
      protected void onPostExecute(MDHnap result) {
        if (mCallback != null) {
          if (mError != null) {
            mCallback.requestException(mVerb, mMethod, mError, MDHnap.this);
          }
          mCallback.requestEnded(mVerb, mMethod);
          if (result != null) {
            mCallback.requestFinished(mVerb, mMethod, result);
          }
        }
      }

    }
    .execute();
  }   

  /**
   * Blocks until the reply arrives or the timeout ends, so it must run off the UI thread, as
   * callAsync does. Returns this so the result getters can be used. Transport and parse failures
   * are rethrown as MDHnapException carrying only the message.
   */
  public MDHnap call() throws MDHnapException {

    String url = mDevice.getUrl();

    HttpTransportSE androidHttpTransport = createTransport(url);
    androidHttpTransport.addXmlDeclaration(true, "utf-8");
    androidHttpTransport.debug = mDebug;

    // SOAP 1.1 envelope
    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
    configureEnvelope(envelope);
    envelope.setOutputSoapObject(mRequest.mBodyRoot);

    try {
      if (mDebug) 
      LogUtil.d(TAG, "Sedning request to url: " + url);
      
      // Posts the envelope with the namespaced action and returns the response headers.
      List<HeaderProperty> response = androidHttpTransport.call(NAMESPACE + mSoapAction, 
          envelope, addHeaders(mDevice));
      
      // Response headers go to standard output whether or not debug is on.
      for (Object header : response) {
        HeaderProperty item = (HeaderProperty)header;
        String key = item.getKey();
        String value = item.getValue();
        System.out.println(key + " : " + value);
      }
   
      if (mDebug) {
        LogUtils.longLOGD(TAG, androidHttpTransport.requestDump);
        LogUtils.longLOGD(TAG, androidHttpTransport.responseDump);
      }
      // A SOAP fault throws from getResponseBody, leaving any earlier mResult in place.
      mResult = getResponseBody(envelope);
    } 
    catch (HttpResponseException e) {
      throw new MDHnapException(e.getMessage());
    } 
    catch (IOException e) {
      throw new MDHnapException(e.getMessage());
    } 
    catch (XmlPullParserException e) {
      throw new MDHnapException(e.getMessage());
    }

    return this;    
  }

  /**
   * Before a successful call this gives ERROR with a fixed message; otherwise the body derives the
   * status from the soap action.
   */
  public Result getResult() {

    Result r;
    if (mResult == null) {
      r = new Result();
      r.mMsg = "Expected response not found";
      r.mStatus = Result.Status.ERROR;
    } else {
      r = mResult.getResult(mSoapAction);
    }    
    return r;
  }

  public Object getProperty(String name) {
    return (mResult == null) ? null : mResult.mBodyRoot.getProperty(name);
  }

  public Object getBody() {
    return (mResult == null) ? null : mResult.mBodyRoot;
  }

  public List<MDHnap> getNestedCalls() {
    return mNestedCalls;
  }

  public Object getProperty( MDProperty property ) {
    return (mResult == null) ? null : mResult.traverse( mVerb, property );
  }

  public SoapObject getCache() {
    return (mResult == null) ? null : mResult.getCache();
  }

  /**
   * Adjusts the envelope's serialization options (implicit types, no adornments, dotNet mode),
   * fixes the namespace prefixes and drops the header and null properties.
   */
  private void configureEnvelope(SoapSerializationEnvelope envelope) {
    envelope.implicitTypes = true;
    envelope.setAddAdornments(false);
    envelope.dotNet = true;
    envelope.xsdPrefix = "xsd";
    envelope.xsiPrefix = "xsi";
    envelope.encPrefix = "enc";
    envelope.envPrefix = "soap";
    envelope.headerOut = null;
    envelope.skipNullProperties = true;
    envelope.skipHeader = true;
  }

  private List<HeaderProperty> addHeaders(MDDevice device) {
    List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
    headers.add(new HeaderProperty(HEADER_SOAPACTION, "\"" + NAMESPACE
        + mSoapAction + "\""));
    MDAuth auth = device.getAuth();
    if (auth != null) {
      String authStr = auth.getAuthentication(NAMESPACE, mSoapAction);
      if (authStr != null)
        headers.add(new HeaderProperty(HEADER_AUTH, authStr));

      String cookieStr = auth.getCookie();
      if (cookieStr != null)
        headers.add(new HeaderProperty(HEADER_COOKIE, COOKIE_NAME + cookieStr));
    }
    return headers;
  }

  /**
   * Package-level setter that lets other code install a parsed response without a network call.
   */
  void setResponseBody(MDHnapBody res) {
    mResult = res;
  }

  /**
   * A SoapFault body becomes MDHnapException with its faultstring. Any other body is cast to
   * SoapObject and wrapped with the nested calls.
   */
  private MDHnapBody getResponseBody(SoapSerializationEnvelope envelope) throws MDHnapException {
    Object res = envelope.bodyIn;
    if (res instanceof SoapFault) {
      SoapFault fault = (SoapFault) res;
      throw new MDHnapException(fault.faultstring);
    }
    SoapObject data = (SoapObject) res;
    
    return new MDHnapBody(data, mNestedCalls);
    
  }

  /**
   * "https" gets an HttpsTransportSE using the manager's socket factory. If that setup throws, the
   * transport is still returned after a log entry. "http" gets a plain transport.
   */
  private HttpTransportSE createTransport( String url ) {
    HttpTransportSE androidHttpTransport;
    try {
      URL urllc = new URL(url);
      if(urllc.getProtocol().equals("https")) {
        androidHttpTransport = new HttpsTransportSE(urllc, HTTP_TIMEOUT);

        /* Setup everything for https */
        try {
          ((HttpsServiceConnectionSE)androidHttpTransport.getServiceConnection())
          .setSSLSocketFactory( MDManager.getInstance().getSSLSocketFactory() );
          return androidHttpTransport;
        }  
        catch (RuntimeException e) { 
          LogUtil.w(TAG, "failed to get ssl socket factory"); 
          return androidHttpTransport;
        }
        catch (IOException e) {
          e.printStackTrace();
          return androidHttpTransport;
        }

      }
      else if(urllc.getProtocol().equals("http")) {
        androidHttpTransport = new HttpTransportSE(url, HTTP_TIMEOUT);
        return androidHttpTransport;
      }
    }

    catch (MalformedURLException e) {
      LogUtil.w(TAG, "Malformed URL; let's cross fingers");
    }

    // A malformed URL or any other protocol ends here with a plain transport built from the raw
    // string.
    androidHttpTransport = new HttpTransportSE(url, HTTP_TIMEOUT);
    return androidHttpTransport;

  }
}
