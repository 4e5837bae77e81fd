/*
 * A dialog that asks the user to rate a given app on its store page. It is built with the app's
 * package id and wires two buttons: OK saves the remind-me-later toggle and closes, while Go Rate
 * clears that preference, opens the market link and closes. Calling show() displays the dialog
 * only when GestAffichage's IsRateThisAppToDisplay allows it. show(true) always displays it and
 * records the display through RecordVersionAppsDisplayed.
 */
package com.zalrivia.myotherapps;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

public class RateThisApp extends Dialog {
	private String appToRateCode="";
	private Context monContexte=null;
	private GestAffichage monAffichage;

	// le constructeur de la boite de dialogue
	public RateThisApp(Context context, String myAppCode) {
        super(context);
        doConstruct(context, myAppCode);
    }

	// le constructeur de la boite de dialogue
    private void doConstruct(Context context, String myAppCode) {
    	// The layout must be set first, because the findViewById calls below search this dialog's
    	// content view.
    	setContentView(R.layout.ratethisapp);
        monContexte = context;
    	appToRateCode = myAppCode;
    	setTitle(context.getText(R.string.rateThisApp));
    	monAffichage = GestAffichage.getInstance(monContexte);
    	
    	Log.d("ListMyApps", "Construction de RateThisApp avec code : "+myAppCode);
    	
        Button buttonOK = (Button)findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ToggleButton toggleButtonRemindMeLater;
            	// Save the remind-me-later preference
        		toggleButtonRemindMeLater = (ToggleButton)findViewById(R.id.toggleButtonRemindMeLater);
        		Log.d("ListMyApps", "Demande de fermeture du dialogue RateThisApp avec onOff à "+toggleButtonRemindMeLater.isChecked());
        		// The toggle's checked state is what gets recorded, so leaving it off records
        		// false.
        		monAffichage.RecordRemindRateThisAppLater(toggleButtonRemindMeLater.isChecked());
	            // fermeture boite de dialogue
        		dismiss();
            }
        });    

        Button buttonGoRate = (Button)findViewById(R.id.buttonGoRate);
        buttonGoRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	Log.d("ListMyApps", "OK, on va aller noter");
        		// Choosing to rate clears the remind-later choice before the store is tried, so
        		// the choice is recorded even if the launch fails.
        		monAffichage.RecordRemindRateThisAppLater(false);
        		// Without a store app a toast is shown instead, as in ListMyApps.
        		try {
        			monContexte.startActivity(new Intent(Intent.ACTION_VIEW, 
        					Uri.parse("market://details?id="+appToRateCode)));
        		} catch (ActivityNotFoundException e) {
        			Toast.makeText(monContexte, R.string.install_pb, Toast.LENGTH_LONG).show();
        		}
        		
	            // fermeture boite de dialogue
        		dismiss();
            }
        });    
        
    }

    
    @Override
    public void show() {
    	Log.d("ListMyApps", "RateThisApp : Appel de show() sans paramètre");
    	// Plain show() is gated, so when the check returns false the dialog stays hidden and
    	// nothing is recorded.
    	if (monAffichage.IsRateThisAppToDisplay()) {
    		show(true);
    	}
    }
	
    public void show(boolean forceAffiche) {
    	Log.d("ListMyApps", "RateThisApp : Appel de show("+forceAffiche+")");
    	// show(false) does nothing; only true records the display and shows the dialog.
    	if (forceAffiche) {
    		monAffichage.RecordVersionAppsDisplayed();
    		super.show();	
    	}
    }	
}
