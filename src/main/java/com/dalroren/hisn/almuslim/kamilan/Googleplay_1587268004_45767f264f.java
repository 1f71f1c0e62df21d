package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;
import android.widget.Toast;

/** Standard Intent for Google Play */
public class Googleplay_1587268004_45767f264f
{
	public void runIntent(Context context)
	{        
    	String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1587268004_45767f264f_sublink);
    	
    	// Amazon devices open the Amazon App Store instead
		if (MarketHelper.isAmazonDevice() == true) {
			
			String amazonId = MarketHelper.getAmazonId(sublink);
			
    		if( amazonId.length() > 0 ) {
    				
    			MarketHelper.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
    			
    		} else {
    			
    			// Error, show toast and do nothing
	        	Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	        	return;
	        	
    		}
    		
		} else { 
    		// Default for google play and all other markets
			if (MarketHelper.isAlternateMarket()) {
				String uri = MarketHelper.resolveLink(context, sublink);
        		// A null or empty result ends silently, without the toast the Amazon branch shows.
        		if(uri != null && uri.equals("") == false) 
        			MarketHelper.openLink(context, uri, uri);
        		else
        			return; // Nothing to open
        	} 
			else {
				MarketHelper.openLink(context, "market://"+sublink,
    				( (sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
					"http://play.google.com/store/apps/" :
        			(!sublink.startsWith("dev?") ?
    				"http://play.google.com/store/" :
    				"https://play.google.com/store/apps/") ) + sublink 
        		);
			}
		}   
    }
}
