/*
 * Builds a dialog listing other applications, each opening its market page when clicked, and asks
 * the GestAffichage singleton whether the dialog should appear. doConstruct picks the layout and
 * fills a ListMyAppsExtendedArrayAdapter with up to three fixed entries, skipping the one whose
 * package name equals toBeExcluded. It then wires the OK button and list clicks. show() displays
 * the dialog only when IsListAppsToDisplay agrees, while show(true) displays it unconditionally
 * and first records the current version as shown.
 */
package com.zalrivia.myotherapps;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ListMyApps extends Dialog  {
	
	private GestAffichage monAffichage;
	
	private ListMyAppsExtendedArrayAdapter appsAdapter;
 
	private Context monContexte=null;
	
	public ListMyApps(Context context) {
		super(context);
		doConstruct(context, "", false);
	}
	
	public ListMyApps(Context context, Boolean NolayoutResId) {
		super(context);
		doConstruct(context, "", NolayoutResId);
	}
	
	public ListMyApps(Context context, String toBeExcluded) {
		super(context);
		doConstruct(context, toBeExcluded, false);
	}	
	
	private void doConstruct(final Context context, String toBeExcluded, Boolean NolayoutResId) {

		// When NolayoutResId is true the myotherapps layout is not used, and the dialog takes the
		// layout of MyOtherAppsActivity, which holds the same ids.
		if (!NolayoutResId) {
			setContentView(R.layout.myotherapps);
		} else {
			setContentView(R.layout.mylistmain);
		}
		
        this.monContexte = context;

		setTitle(context.getText(R.string.myOtherAppsTitle));
		
		monAffichage=GestAffichage.getInstance(monContexte);
		
		final ListView listOfApps = (ListView) findViewById(R.id.myAppsList);
		appsAdapter = new ListMyAppsExtendedArrayAdapter(monContexte, android.R.layout.simple_list_item_1);
		
		/*
		 * On ajoute dans la liste les appllications choisies
		 */
		if (!toBeExcluded.contentEquals("com.zalrivia.pleasecallme")) {
			ListMyAppsStructApps element = new ListMyAppsStructApps(monContexte, "Please Call Me", R.drawable.pleasecallmeicon, "com.zalrivia.pleasecallme");
			element.setExplainApp(monContexte.getString(R.string.explain_callme));
			appsAdapter.add(element);
		}
		if (!toBeExcluded.contentEquals("com.sampledev.prompter")) {
			ListMyAppsStructApps element = new ListMyAppsStructApps(monContexte, "Android Prompteur", R.drawable.prompteuricon, "com.sampledev.prompter");
			element.setExplainApp(monContexte.getString(R.string.explain_prompter));
			appsAdapter.add(element);
		}
		if (!toBeExcluded.contentEquals("com.batterybench")) {
			ListMyAppsStructApps element = new ListMyAppsStructApps(monContexte, "Battery Benchmark", R.drawable.batterybenchicon, "com.batterybench");
			element.setExplainApp(monContexte.getString(R.string.explain_batterybench));
			appsAdapter.add(element);
		}
		
		Log.d("ListMyApps","listOfApps : "+listOfApps+" et appsAdapter : "+appsAdapter);

		// The adapter is attached only after all entries are in it.
		listOfApps.setAdapter(appsAdapter);

		// Add a listener to the Button
        Button buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {

            	// The toggle is looked up at click time so its current state is the one saved.
            	ToggleButton toggleButtonRemindMeLater = (ToggleButton) findViewById(R.id.toggleButtonRemindMeLater);
            	Log.d("ListMyApps","Demande de fermeture du dialogue myotherapps avec onOff à "+ toggleButtonRemindMeLater.isChecked());
                // If false is stored, later launches where the current version is already recorded
                // make IsListAppsToDisplay return false.
                monAffichage.RecordRemindListAppsLater(toggleButtonRemindMeLater.isChecked());
                
                dismiss();
             }
        });
		
        listOfApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

           	 	ListMyAppsStructApps monElement= (ListMyAppsStructApps)listOfApps.getItemAtPosition(position);
           	 	Log.d("ListMyApps","Clic pos "+ position +" => sur "+ monElement.toString()+" code app "+ monElement.getSourceofapk());
           	 	
                // The market: scheme needs an installed app that handles it to open the details
                // page for the entry's package.
                Intent LaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + monElement.getSourceofapk())); 
                
        		try {

                    monContexte.startActivity(LaunchIntent);
                
        		} catch (ActivityNotFoundException e) {
        			Log.d("FleetManager","Gros PB de lancement d'application");
        			Toast.makeText(monContexte, R.string.install_pb, Toast.LENGTH_LONG).show();
        		}
            }
        });

     
	}
	
	@Override
	public void show() {
		Log.d("ListMyApps","ListMyApps : Appel de show() sans paramètre");
		// On its first call in the process, IsListAppsToDisplay counts a launch through
		// isDelayBeforeActionElapsed. Once the current version is recorded, it shows the dialog
		// again only on a one-in-ten random draw. When it returns false, nothing is shown or
		// recorded.
		if (monAffichage.IsListAppsToDisplay()) {
			this.show(true);
		}
	}
	
	public void show(boolean forceAffiche) {
		Log.d("ListMyApps","ListMyApps : Appel de show("+forceAffiche+")");
		// With false nothing happens at all, not even the recording.
		if (forceAffiche) {
			// The version is recorded before showing, which also sets the flag that stops other
			// screens from appearing in the same session.
			monAffichage.RecordVersionAppsDisplayed();
			super.show();
		}
	}

}
