/*
 * Shows a Google map either to display a place or to let the user pick one, and returns the pick
 * to the caller. onCreate needs a stored access key (otherwise it opens Login), reads the intent
 * extras to choose a mode, wires the views, sets up the map and starts location updates. In select
 * mode a tap on the map, or a text search, moves the single marker and fills the shared fields
 * mLatitude, mLongitude and mAddress. A tap also sends a web geocoding request whose callback
 * later fills the city and country fields. The OK button hands all of these back through exitMap,
 * and mBlockMyLocation keeps location fixes from pulling the camera away from a preset or chosen
 * point.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends FragmentActivity implements LocationSource, LocationListener
{
    /**
     * Three modes: view by address when a coordinate is missing, view at given coordinates, and
     * select. mMapMode starts as 2, which is select.
     */
    static final int MAP_MODE_VIEW_ADDRESS  = 0;
    static final int MAP_MODE_VIEW_AXIS     = 1;
    static final int MAP_MODE_SELECT        = 2;
    private int     mMapMode                = 2;
    
    private static final String TAG = Map.class.toString();
    
    /**
     * In onCreate, a 0.0 in either coordinate means "no coordinates given", so a point exactly on
     * the equator or the prime meridian counts as unset.
     */
    private double  mLatitude = 0.0;
    private double  mLongitude = 0.0;
    private String  mAddress = "";
    private String  mName;
    /**
     * The city, country, country code and admin-area fields are cleared on every map tap; city and
     * country are refilled only by onListenGeocodeComplete, and no shown code assigns mAdminArea
     * anything but "".
     */
    private String  mAddrCity = "";
    private String  mAddrCountry = "";
    private String  mAddrCountryCode = "";
    private String  mAdminArea = "";
    private Drawable mCurrentMarker;
    private Drawable mMarker;
    private GoogleMap mMap = null;
    private LocationSource.OnLocationChangedListener mLocListener = null;
    private LocationManager mLocManager;
    private TextView mTxtTitle;
    private Button mBtnCancel;
    private Button mBtnMenu;
    private Button mBtnSearch;
    private Button mBtnOk;
    private LinearLayout mLaySearch;
    private RelativeLayout mLayButton;
    private LinearLayout mLayTitle;
    private LinearLayout mLayLogo;
    private EditText mEdtSearch;
    private WNHttpPost mHttpPost;
    private GoogleMap.InfoWindowAdapter mInfoAdapter;
    private Activity mContext = null;
    /**
     * Set true once a geocode response with status OK has been parsed.
     */
    private boolean mRet = false;
    private String mErrMsg;
    private String mAccessKey = null;
    /**
     * Cleared before each geocode request, so that request carries no extra parameters.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    private String mID;
    private String mDistance;
    private SharedPreferences mPref = null;
    private double mMyLatit = 0.0;
    private double mMyLongit = 0.0;
    /**
     * When true, onLocationChanged ignores fixes so the camera stays on a marker placed from the
     * intent; it is set only in onCreate.
     */
    private boolean mBlockMyLocation = false;
    /**
     * True only when the "manual_locating" extra equals "profile"; in that case the country prefix
     * is kept in resolved addresses.
     */
    private boolean mProfile = false;
    
    public Criteria mCriteria;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        mContext = this;
        
        // Sends the reverse-geocoding request made in OnMapClick.
        mHttpPost = new WNHttpPost(this);
        
        // 전체설정
        mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);

        // The stored key is expected as "id,key". For example "u1,abc" gives mID "u1" and
        // mAccessKey "abc"; a string with no comma makes reading aUI[1] throw
        // ArrayIndexOutOfBoundsException.
        String sKey = WNUtility.getAccessKey(this);

        if (sKey == null)
        {
            // Without a key the rest of setup is skipped, so the views, map and location manager
            // all stay null for this instance.
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);    
            finish();
        }
        else
        {
            String aUI[] = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            
            Intent intent = getIntent();
            // Any "mode" value other than "view" means select mode. In view mode, latitude 37.5
            // with longitude 0.0 still picks view-by-address, because either zero counts as
            // missing.
            if (intent.hasExtra("mode") == true)
            {
                String mode = intent.getStringExtra("mode");
                if (mode.equals("view"))
                {
                    mAddress = intent.getStringExtra("address");
                    mLatitude = intent.getDoubleExtra("latitude", 0.0);
                    mLongitude = intent.getDoubleExtra("longitude", 0.0);
                    mName = intent.getStringExtra("name");
                    if (mLatitude == 0.0 || mLongitude == 0.0)
                        mMapMode = MAP_MODE_VIEW_ADDRESS;
                    else
                        mMapMode = MAP_MODE_VIEW_AXIS;
                }
                else
                {
                    mAddress = intent.getStringExtra("address");
                    mLatitude = intent.getDoubleExtra("latitude", 0.0);
                    mLongitude = intent.getDoubleExtra("longitude", 0.0);
                    mMapMode = MAP_MODE_SELECT;
                }
            }
            else
            {
                // Without a "mode" extra the screen always selects; address and coordinates, when
                // present, only preset the marker.
                if (intent.hasExtra("manual_locating") == true)
                {
                    mProfile = intent.getStringExtra("manual_locating").equals("profile");
                }
                if (intent.hasExtra("address") == true)
                    mAddress = intent.getStringExtra("address");
                mLatitude = intent.getDoubleExtra("latitude", 0.0);
                mLongitude = intent.getDoubleExtra("longitude", 0.0);
                mMapMode = MAP_MODE_SELECT;
            }
            
            mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
            mLayLogo.setVisibility(View.GONE);
            mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
            mLayTitle.setVisibility(View.VISIBLE);
            mTxtTitle = (TextView)findViewById(R.id.title);
            if (mMapMode == MAP_MODE_SELECT)
                mTxtTitle.setText(getString(R.string.group_attach_location));
            else
                mTxtTitle.setText(getString(R.string.map_title));
            mBtnMenu = (Button)findViewById(R.id.btnMenu);
            mBtnMenu.setVisibility(View.GONE);
            mLaySearch = (LinearLayout)findViewById(R.id.search_layout);
            mLayButton = (RelativeLayout)findViewById(R.id.button_layout);
            mBtnOk = (Button)findViewById(R.id.btnOk);
            mBtnOk.setOnClickListener(OnButtonClick);
            mBtnCancel = (Button)findViewById(R.id.btnCancel);
            mBtnCancel.setOnClickListener(OnButtonClick);
            mBtnSearch = (Button)findViewById(R.id.btnSearch);
            mBtnSearch.setOnClickListener(OnButtonClick);
            mEdtSearch = (EditText)findViewById(R.id.edtSearch);
            mEdtSearch.setHint(R.string.map_touch_on_the_map);
            // The search bar and the OK/Cancel row exist only for selecting, so both view modes
            // hide them.
            if (mMapMode != MAP_MODE_SELECT)
            {
                mLaySearch.setVisibility(View.GONE);
                mLayButton.setVisibility(View.GONE);
            }

            // Must run before the mMap checks below; if the map is not ready yet, mMap stays null
            // and onResume tries again.
            setUpMap();
            
            // GPS
            mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGPS = false;
            boolean is3G = false;
            
            Location location = null;
            if (mLocManager != null)
            {
                // The network provider is preferred over GPS. Its last known fix seeds the camera,
                // and updates arrive in onLocationChanged at most every 2000 ms or every 10 m of
                // movement.
                isGPS = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                is3G = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Criteria criteria = new Criteria();
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);            
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                
                // NETWORK
                if (is3G == true)
                {
                    location = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    
                    mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                }
                else if (isGPS == true)
                {
                    location = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
                }
                else if (isGPS == true)
                {
                    String msg = getString(R.string.err_gps_off);
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            }

            double latit;
            double longit;
            // Select mode with preset coordinates pins that point at zoom 17 and blocks location
            // following. Without them the camera starts at the last known fix, if any, and later
            // fixes may move it.
            if (mMap != null && mMapMode == MAP_MODE_SELECT)
            {
                if ((mLatitude != 0) && (mLongitude != 0))
                {
                    LatLng pos = new LatLng(mLatitude, mLongitude);
    
                    mMap.clear();
                    mMap.addMarker(new MarkerOptions()
                      .position(pos)
                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));

                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17.0f));
                    mBlockMyLocation = true;
                }
                else
                {
                    if (location != null)
                    {
                        latit = location.getLatitude();
                        longit = location.getLongitude();
                        LatLng pos = new LatLng(latit, longit);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17.0f));
                    }
                    
                    String msg = getString(R.string.map_searching_current_location);
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    mBlockMyLocation = false;
                }
            }
            else if (mMap != null && mMapMode == MAP_MODE_VIEW_AXIS)
            {
                LatLng pos = new LatLng(mLatitude, mLongitude);

                mMap.clear();
                mMap.addMarker(new MarkerOptions()
                  .position(pos)
                  .title(mName)
                  .snippet(mAddress)                
                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
                
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17.0f));
                mBlockMyLocation = true;
            }
        }    
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Retries map setup for the case where the fragment returned no map during onCreate.
        if (mMap == null)
        {
            setUpMap();
        }
        // mLocManager is non-null only when onCreate got past the access-key check.
        if (mLocManager != null && mMap != null)
        {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops fixes reaching this listener while the activity is in the background.
        if (mLocManager != null)
        {
            mLocManager.removeUpdates(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Dismisses any wait dialog so it does not stay attached after the activity is hidden.
        stopProgressbar();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onStop();

        finish();
    }
    
    /**
     * Writes the current selection into the launching intent and returns it as the RESULT_OK
     * result. The city and country extras are still "" if the geocode callback has not yet run.
     */
    protected void exitMap()
    {
        Intent intent = getIntent();
        intent.putExtra("address", mAddress);
        intent.putExtra("address_city", mAddrCity);
        intent.putExtra("address_country", mAddrCountry);
        intent.putExtra("address_countrycode", mAddrCountryCode);
        intent.putExtra("address_adminarea", mAdminArea);
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Can be called more than once: the map is fetched only while mMap is null, and the settings
     * below are simply applied again. Only select mode installs this activity as the location
     * source, so only that mode gets fixes through activate and onLocationChanged. The adapter
     * returns null from both methods, so the map draws its default info window.
     */
    private void setUpMap()
    {
        if (mMap == null)
        {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mMap = fragment.getMap();
        }
        
        if (mMap != null)
        {
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMyLocationEnabled(true);
            mMap.setOnMapClickListener(OnMapClick);
            if (mMapMode == MAP_MODE_SELECT)
                mMap.setLocationSource(this);
            mInfoAdapter = new GoogleMap.InfoWindowAdapter() {
              @Override
              public View getInfoWindow(Marker marker) {
                return null;
              }
              @Override
              public View getInfoContents(Marker marker) {
                return null;
              }
            };
            mMap.setInfoWindowAdapter(mInfoAdapter); 
        }
    }
    
    /**
     * At most one dialog exists at a time. Cancelling it interrupts mThread if that thread is
     * still running and clears the reference, so the next call can show a new dialog.
     */
    public void startProgressbar()
    {
        if (mProgDlg == null)
        {
            mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (mThread != null)
                            {
                                if (mThread.isAlive() == true)
                                    mThread.interrupt();
                            }
                            mProgDlg = null;
                        }
                    });
        }
    }
    
    /**
     * Safe to call when no dialog is showing, because it checks for null first.
     */
    public void stopProgressbar()
    {
        if (mProgDlg != null)
        {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
    
    /**
     * Reverse-geocodes synchronously on the calling thread and returns the first address line of
     * the first match. It returns "" when there is no match or an IOException occurs, so callers
     * treat "" as failure.
     */
    private String getAddress(double Latitude, double Longitude)
    {
        String sAddr = "";
        Geocoder geocoder = new Geocoder(this);
        List<Address> address;
        try
        {
            address = geocoder.getFromLocation(Latitude, Longitude, 1);
         
            if(address.size() > 0)
            {
                sAddr = address.get(0).getAddressLine(0).toString();
                WNUtility.log("주소 : " + sAddr);
            }
            else
            {
                WNUtility.log("주소 변환 에러");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return sAddr;
    }
    
    /**
     * Forward-geocodes a free-text query and returns true on a match. The coordinates and address
     * are cleared first, so after a failure mAddress is "" and the OK button refuses to finish.
     */
    private boolean getCoordiate(String sAddr)
    {
        boolean ret = false;
        mLatitude = 0.0;
        mLongitude = 0.0;
        mAddress = "";
        
        Geocoder geocoder = new Geocoder(this);
        List<Address> address;
        try
        {
            address = geocoder.getFromLocationName(sAddr, 1);
         
            if(address.size() > 0) 
            {
                mLatitude = address.get(0).getLatitude();
                mLongitude = address.get(0).getLongitude();
                mAddress = address.get(0).getAddressLine(0).toString();
                // Removes the literal country prefix from the address line unless the caller asked
                // for profile mode.
                if (mProfile == false)
                {
                    mAddress = mAddress.replace("대한민국 ", "");
                }
                
                mEdtSearch.setHint(mAddress);
                
                LatLng pos = new LatLng(mLatitude, mLongitude);
                
                mMap.clear();
                mMap.addMarker(new MarkerOptions()
                      .position(pos)
                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));

                // Search results use zoom 15, wider than the 17 used for preset points and
                // location fixes.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15.0f));
                
                ret = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Handles a tap in this order: move the pin and camera, reverse-geocode synchronously into
     * mAddress, reset the detail fields, then start the asynchronous web request that refills city
     * and country. After that it strips the prefix, stores the tapped coordinates and shows OK.
     */
    GoogleMap.OnMapClickListener OnMapClick = new GoogleMap.OnMapClickListener()
    {
        @Override
        public void onMapClick(LatLng pos)
        {
            if (mMap == null)
                return;
            
            String str = getString(R.string.map_converting_address);
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            mMap.clear();
            mMap.addMarker(new MarkerOptions()
                  .position(pos)
                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
            mAddress = getAddress(pos.latitude, pos.longitude);
            mAddrCity = "";
            mAddrCountry = "";
            mAddrCountryCode = "";
            mAdminArea = "";
            // Only the UK, US, Korea, Japan and China locales are kept; any other, such as
            // Locale.FRANCE, falls back to Locale.US, so the request asks for "en".
            Locale currentLocale = getResources().getConfiguration().locale;
            // 유효성 체크
            if (!currentLocale.equals(Locale.UK) && !currentLocale.equals(Locale.US) && !currentLocale.equals(Locale.KOREA) && !currentLocale.equals(Locale.JAPAN) && !currentLocale.equals(Locale.CHINA))
                currentLocale = Locale.US;
            Geocoder geocoder = new Geocoder(getBaseContext(), currentLocale);
            mHttpPost.setOnLoadCompleteListener(onListenGeocodeComplete);
            mPostParam.clear();
            // The coordinates go into the query as "lat,lng". A tap at 37.5665, 126.978 sends
            // latlng=37.5665,126.978 together with the language code from the chosen locale.
            mHttpPost.connect(null, null, "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + pos.latitude + "," + pos.longitude + "&sensor=false&language=" + currentLocale.getLanguage(), mPostParam);
            if (mProfile == false)
            {
                mAddress = mAddress.replace("대한민국 ", "");
            }

            mLatitude = pos.latitude;
            mLongitude = pos.longitude;
            mEdtSearch.setHint(mAddress);
            mBtnOk.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * Parses only the first result of the geocoding response. For each address component it reads
     * the first entry of its "types": "locality" sets the city, and "country" sets the country
     * name and its short code. A missing key throws JSONException, which is caught and printed,
     * leaving the fields as they were.
     */
    WNHttpPost.OnLoadCompleted onListenGeocodeComplete = new WNHttpPost.OnLoadCompleted()
    {
        @Override
        public void onResult(boolean bSuccess, String result)
        {
            try
            {
                if (bSuccess)
                {
                    JSONObject root = new JSONObject(result);
                    if (root.getString("status").equalsIgnoreCase("OK"))
                    {
                        JSONObject first_result = root.getJSONArray("results").getJSONObject(0);
                        JSONArray address_components = first_result.getJSONArray("address_components");
                        
                        JSONObject addressComponent;
                        String long_name;
                        String short_name;
                        String type;
                        
                        for (int j=0;j<address_components.length();j++)
                        {
                            addressComponent = address_components.getJSONObject(j);
                            long_name = addressComponent.getString("long_name");
                            short_name = addressComponent.getString("short_name");
                            type = addressComponent.getJSONArray("types").getString(0);
                            
                            if( !TextUtils.isEmpty(long_name) || !long_name.equals(null) || long_name.length() > 0 || (long_name != "") )
                            {
                                if(type.equalsIgnoreCase("locality"))
                                    mAddrCity = long_name;
                                else if(type.equalsIgnoreCase("country"))
                                {
                                    mAddrCountry = long_name;
                                    mAddrCountryCode = short_name;
                                }
                            }
                        }
                        mRet = true;
                    }
                    else
                    {
                        // A status other than OK stores the decoded "msg" field; if the response
                        // has no "msg", getString throws and the catch below handles it.
                        mErrMsg = URLDecoder.decode(root.getString("msg"));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * OK finishes only when an address has been resolved, so a tap or search that found no address
     * cannot return a result. Cancel finishes without calling setResult. Search ignores blank
     * input.
     */
    private View.OnClickListener OnButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btnOk:
                    if (mAddress.length() < 1)
                    {
                        String str = getString(R.string.map_address_invalid);
                        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                    }
                    else
                        exitMap();
                    break;
                case R.id.btnCancel:
                    finish();
                    break;
                case R.id.btnSearch:
                    boolean ret = false;
                    // The field is emptied before the lookup; the hint then shows either the found
                    // address or the tap prompt.
                    String sSearch = mEdtSearch.getText().toString().trim();
                    mEdtSearch.setText("");
                    if (sSearch.length() > 0)
                    {
                        ret = getCoordiate(sSearch);
                        if (ret == false)
                        {
                            Toast.makeText(Map.this, getString(R.string.err_no_map_name), Toast.LENGTH_SHORT).show();
                            mEdtSearch.setHint(getString(R.string.map_touch_on_the_map));
                        }
                    }
                    break;
            }
        }
    };
    
    /**
     * The map calls this while its my-location layer is active; the stored listener is what
     * onLocationChanged forwards fixes to.
     */
    @Override
    public void activate(OnLocationChangedListener listener)
    {
        mLocListener = listener;
    }

    @Override
    public void deactivate()
    {
        mLocListener = null;
    }

    /**
     * Forwards each fix to the map so the my-location dot moves, then recenters at zoom 17.
     * mLocListener is set only in select mode, so in view modes fixes change nothing.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (mBlockMyLocation == true)
            return;

        if( mLocListener != null )
        {
            mLocListener.onLocationChanged( location );
            // Move the camera to the user's location
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17.0f));
        }
    }

    /**
     * These provider callbacks are required by LocationListener and are left empty.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
