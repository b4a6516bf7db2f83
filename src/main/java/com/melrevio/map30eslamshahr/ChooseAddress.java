/*
 * Geocodes in the background for the Choose screen. With an empty address it reverse-geocodes
 * lat/lng to at most one result; otherwise it searches the name for up to 15 results inside the
 * DataService bounds. onPostExecute passes the success flag, whether this was a name search, and
 * the results to Choose.addressGeted.
 */
package com.melrevio.map30eslamshahr;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ChooseAddress extends AsyncTask<Void, String, Void> {


    boolean worked=false;

	List<Address> addresses;

	String address;
	double lat;
	double lng;

	Choose cn;
	public ChooseAddress(Choose context,String address,double lat,double lng) {

		cn=context;
		this.address=address;
		this.lat=lat;
		this.lng=lng;
	}


	@Override
	protected Void doInBackground(Void... unused) {

		Geocoder geocoder = new Geocoder ( cn, new Locale("fa"));

		try {
			if(address.length()==0)
				addresses  = geocoder.getFromLocation(
						lat,
						lng,
						1);
			else
				// name search limited to a fixed lat/lng bounding box
				addresses = geocoder.getFromLocationName(address,15,DataService.lowerLat, DataService.lowerLng, DataService.upperLat, DataService.upperLng);

			// worked only means no IOException was thrown, so an empty result list can still be
			// reported as worked.
			worked=true;

		} catch (IOException e) {
			worked=false;
		}

		return (null);
	}

	@Override
	protected void onProgressUpdate(String... item) {

	}

	@Override
	protected void onPostExecute(Void unused) {

		
		// Reported as a list exactly when it was a name search above.
		cn.addressGeted(worked,address.length()!=0, addresses);
	}

}
