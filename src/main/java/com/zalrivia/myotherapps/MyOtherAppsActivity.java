/*
 * Shows a screen listing three apps, each with an icon and a description, and opens an app's store
 * page when its row is tapped. onCreate fills the adapter with ListMyAppsStructApps entries and
 * attaches it to the list. It then wires the OK button to close the screen and the rows to launch
 * a market intent built from each entry's package id. The options menu offers an About entry that
 * shows the app title and its version name in an alert built by boitealerte.
 */
package com.zalrivia.myotherapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MyOtherAppsActivity extends Activity {
	private ListMyAppsExtendedArrayAdapter appsAdapter;
	private GestAffichage monAffichage;
	private Context monContexte;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylistmain);

		monContexte = getApplicationContext();
		ListMyAppsStructApps element;
		monAffichage = GestAffichage.getInstance(monContexte);
		
	    final ListView listOfApps = (ListView) findViewById(R.id.myAppsList);

	    
	    appsAdapter = new ListMyAppsExtendedArrayAdapter(monContexte, android.R.layout.simple_list_item_1);
		// Each entry gets a name, an icon, a package id and a description string. The adapter
		// keeps the entries in the order they are added, which is the order of the rows.
		element = new ListMyAppsStructApps(monContexte, "Please Call Me", R.drawable.pleasecallmeicon, "com.exampledev.pleasecallme"); 
		element.setExplainApp(monContexte.getString(R.string.explain_callme));
		appsAdapter.add(element);

		element = new ListMyAppsStructApps(monContexte, "Android Prompteur", R.drawable.prompteuricon, "com.exampledev.prompter"); 
		element.setExplainApp(monContexte.getString(R.string.explain_prompter));
		appsAdapter.add(element);
		
		
		element = new ListMyAppsStructApps(monContexte, "Battery Benchmark", R.drawable.batterybenchicon, "com.batterybench"); 
		element.setExplainApp(monContexte.getString(R.string.explain_batterybench));
		appsAdapter.add(element);
		
		Log.d("ListMyApps", "listOfApps : "+listOfApps+" et appsAdapter : "+appsAdapter);
	    listOfApps.setAdapter(appsAdapter);	
	    
	    // on ferme la boite de dialogue sur un click de OK
	    Button buttonOK = (Button)findViewById(R.id.buttonOK);
	    buttonOK.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ToggleButton toggleButtonRemindMeLater;
	    		// The toggle's state is only logged here, and the screen closes whatever its
	    		// value.
	    		toggleButtonRemindMeLater = (ToggleButton)findViewById(R.id.toggleButtonRemindMeLater);
	    		Log.d("ListMyApps", "Demande de fermeture du dialogue myotherapps avec onOff à "+toggleButtonRemindMeLater.isChecked());
	            // fermeture boite de dialogue
	    		finish(); 
	        }
	    });	    
	    
	    listOfApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	        	ListMyAppsStructApps monElement;
	        	// The tapped row's position indexes the adapter, so it yields the entry shown in
	        	// that row.
	        	monElement = (ListMyAppsStructApps)listOfApps.getItemAtPosition(position);
	        	Log.d("ListMyApps", "Clic pos "+position+" => sur "+monElement.toString()+" code app "+monElement.getSourceofapk());
	        	
	        	Intent LaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+monElement.getSourceofapk()));
	        	try {
	        		startActivity(LaunchIntent);
	        	} catch (ActivityNotFoundException eNFE) {
	        		Log.d("FleetManager", "Gros PB de lancement d'application");
	        		Toast.makeText(monContexte, R.string.install_pb, Toast.LENGTH_LONG).show();
	        	}
	        	
	        }
	    });  
	    
	    
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu with items using MenuInflator
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_principal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for any item other than About, so the system handles those items.
		boolean AindiqueActionConsomme = false;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.MyAppsAbout:
			String versionName = "";
			PackageManager manager = getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(
						getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				boitealerte(getString(R.string.alert),
						getString(R.string.pbPackageManager));
			}
			String texteApropos = getString(R.string.myOtherAppsTitle) + "\nv"
					+ versionName;
			boitealerte(getString(R.string.about), texteApropos);
			AindiqueActionConsomme = true;
			break;

		}
		return AindiqueActionConsomme;
	}
	
	/**
	 * Shows a cancelable alert with the given title and message. Its single neutral button has an
	 * empty listener, so tapping it just closes the dialog.
	 */
	public void boitealerte(String titre, String monmessage) {

		new AlertDialog.Builder(this)
				.setMessage(monmessage)
				.setTitle(titre)
				.setCancelable(true)
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}	
}
