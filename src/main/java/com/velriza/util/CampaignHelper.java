package com.velriza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velriza.R;

/**
 * Reads campaign fields from the stored referrer, a list of key=value pairs joined by '&'.
 */
public class CampaignHelper {
	private static final String SOURCE = "source";
	private static final String MEDIUM = "medium";
	private static final String TERM = "term";
	private static final String CONTENT = "content";
	private static final String CAMPAIGN = "campaign";
	private static final String UNIT = "unit";
	public static final String REFERRER = "referrer";
	/**
	 * This field is static, so each new instance replaces the value that every instance sees.
	 */
	private static String referrer;
	
	public static final int KOFC = 2;
	
	public CampaignHelper(Context context){
 
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		referrer = preferences.getString(CampaignHelper.REFERRER, "");
	}
	
	private String getReferrer(){
		return referrer;
	}
	
	
	private String parseReferrer(String value){
		String[] properties = getReferrer().split("&");
		String result = null;
		for(String property : properties){
			// The key must be the name or utm_ and the name, and the first such pair wins. For
			// example, "utm_source=abc" gives "abc" for "source". With no match the result is null.
			if(property.matches("(utm_)?" + value + "=.*")){
				result = property.substring(property.indexOf("=") + 1);
				break;
			}
		}
		return result;
	}
	
	public String getSource(){
		return parseReferrer(SOURCE);
	}
	
	public String getMedium(){
		return parseReferrer(MEDIUM);
	}
	public String getTerm(){
		return parseReferrer(TERM);
	}
	public String getContent(){
		return parseReferrer(CONTENT);
	}
	
	public String getCampaign(){
		return parseReferrer(CAMPAIGN);
	}
	
	public String getUnit(){
		return parseReferrer(UNIT);
	}
	
	// Every unit uses the same badge
	public static int getBadge(int unit){
		return R.drawable.kofc_badge;
	}
}
