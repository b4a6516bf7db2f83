/*
 * Reverse-geocodes lat/lng in the background for Choose and turns the result into MyAddress
 * entries holding the coordinates and the feature name. Any exception is swallowed here, and
 * success is judged only by whether at least one entry was made. onPostExecute calls
 * Choose.addressGeted2 with that flag, whether the trimmed address is non-empty, and the list.
 */
package com.melrevio.map30eslamshahr;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseAddressSingle extends
AsyncTask<Void, String, Void>
{
    
    
    boolean worked=false;

    List<MyAddress> addresses=new ArrayList<MyAddress>();
    
    String address;
    double lat;
    double lng;
    
    Choose cn;
    public ChooseAddressSingle(Choose context,String address,double lat,double lng) {
        
        cn=context;
        this.address=address;
        this.lat=lat;
        this.lng=lng;
    }


@Override
protected Void doInBackground(Void... unused) {
    
    
    worked=false;
    
    try{
    
    // Results are requested with a Persian locale, and at most one is asked for.
    Geocoder geocoder = new Geocoder (cn, new Locale("fa"));
    
    List<Address>  adrs  = geocoder.getFromLocation(
            lat,
            lng,
            1);
    
    if(adrs.size()>0){
        for(int i=0;i<adrs.size();i++){
            MyAddress m=new MyAddress();
            m.lat=adrs.get(0).getLatitude();
            m.lng=adrs.get(0).getLongitude();
            m.name=adrs.get(0).getFeatureName();

            addresses.add(m);
        }
    }
    
}catch (Exception e) {
    }
    // An exception or an empty geocoder reply leaves the list empty, so worked stays false.
    if(addresses.size()>0)
        worked=true;
        
    return (null);
}

@Override
protected void onProgressUpdate(String... item) {

}

@Override
protected void onPostExecute(Void unused) {

    
    cn.addressGeted2(worked,address.trim().length()!=0, addresses);
}

}
