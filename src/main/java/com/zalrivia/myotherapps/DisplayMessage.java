/*
 * Shows a dialog with a title and a text, each given as a String or a string resource id, plus an
 * optional link button and an optional remind-me-later toggle. All three constructors go through
 * doConstruct. The toggle appears only when a Handler is passed, and pressing OK then sends
 * DISPLAYAGAIN or DONOTDISPLAYAGAIN to that handler before dismissing. Showing the dialog writes a
 * flag into the shared GestAffichage singleton that its display checks read.
 */
package com.zalrivia.myotherapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

public class DisplayMessage extends Dialog  {

	private GestAffichage monAffichage;
    private String texteLien=null;
    private String urlLien=null;
    private Context monContexte=null;
	
	public DisplayMessage(Context context, Object titre, Object texte) {
		super(context);
		doConstruct(context, titre, texte, null);
	}
	
	public DisplayMessage(Context context, Object titre, Object texte, final Handler handlerRetour) {
		super(context);
		doConstruct(context, titre, texte, handlerRetour);
	}	
	
	public DisplayMessage(Context context, Object titre, Object texte, String texteLien, String urlLien) {
		super(context);
		// Both link fields must be set before doConstruct runs, because it reads them to decide
		// whether to show the link button.
		this.texteLien=texteLien;
		this.urlLien=urlLien;
		doConstruct(context, titre, texte, null);
	}
	    
	private void doConstruct(final Context context, Object titreRecu, Object texteRecu, final Handler handlerRetour) {

        setContentView(R.layout.displaymessage);
        
        this.monContexte = context;
        
		String titre=null;
		String texte=null;
        
		// Le titre peut être en String ou Int
		if (titreRecu instanceof String) {
			titre=(String) titreRecu;
		} else if (titreRecu instanceof Integer) {	
			// An Integer argument is read as a string resource id through the context.
			titre= (String) monContexte.getText((Integer) titreRecu);
		} else
			throw new IllegalArgumentException("titreRecu (String or Integer!)");
		
		// Le texte aussi, et il est interprété comme du HTML
		if (texteRecu instanceof String) {
			final String texteHtml=(String) texteRecu;
			// Html.fromHtml followed by toString keeps only the plain text, so entities are
			// decoded but formatting and links in the markup are not kept.
			texte=Html.fromHtml(texteHtml).toString();	
		} else if (texteRecu instanceof Integer) {
			final String texteHtml=monContexte.getText((Integer) texteRecu).toString();
			texte=Html.fromHtml(texteHtml).toString();		
		} else
			throw new IllegalArgumentException("texteRecu (String or Integer!)");
	
        setTitle(titre);
		monAffichage=GestAffichage.getInstance(monContexte);

		Log.d("ListMyApps","Construction de DisplayMessage avec titre : "+titre+" et texte : "+texte );
		
		TextView txtNoMore= (TextView) findViewById(R.id.DisplaytextViewNoMore);
		ToggleButton buttonRemindMeLater = (ToggleButton) findViewById(R.id.DisplaytoggleButtonRemindMeLater);

		Log.d("ListMyApps","txtNoMore : "+txtNoMore+" et buttonRemindMeLater : "+buttonRemindMeLater );
		
		int myVisibility=View.VISIBLE;
		// Without a handler nobody would receive the toggle's answer, so the question is hidden.
		if (handlerRetour==null) {
			myVisibility=View.GONE;	// Visible si un handler est passé en paramètre sinon pas visible
		}
		
		// On n'affiche la question "Ne plus me demander" que si un handler a été passé en paramètre
		txtNoMore.setVisibility(myVisibility);
		buttonRemindMeLater.setVisibility(myVisibility);
		
		TextView textToDisplay = (TextView) findViewById(R.id.DisplaytextToDisplay);
        textToDisplay.setText(texte);

	    // Both the label and the URL are required; if either is null the button is left as the
	    // layout defines it.
	    if (texteLien!=null && urlLien!=null) {
	    	Button buttonURL = (Button) findViewById(R.id.buttonURL);
	    	buttonURL.setVisibility(View.VISIBLE);
	    	buttonURL.setText(texteLien);
	    	
	    	buttonURL.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {

                 	Intent i = new Intent(Intent.ACTION_VIEW);
                 	i.setData(Uri.parse(urlLien));
                 	context.startActivity(i);  	
                 }
	           });
	    }
	    
	 // Add a listener to the Button
        Button buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 // Without a handler the toggle's state is ignored and OK only dismisses.
            	 if (handlerRetour!=null) {

                	ToggleButton toggleButtonRemindMeLater = (ToggleButton) findViewById(R.id.DisplaytoggleButtonRemindMeLater);
                	Boolean valeurRetour=false;
                	valeurRetour = toggleButtonRemindMeLater.isChecked();
                	Message msg = new Message();
                	// A checked toggle sends DISPLAYAGAIN (1) and an unchecked one
                	// DONOTDISPLAYAGAIN (0).
                	msg.what=(valeurRetour)?DISPLAYAGAIN:DONOTDISPLAYAGAIN;
                	handlerRetour.sendMessage(msg);

            	 }
                 dismiss();
             }
        });
    
	}
	
	public void show(Boolean setWasDisplayed) {
		
		// The flag is set before the dialog appears; while it is true, IsListAppsToDisplay and
		// IsRateThisAppToDisplay both return false.
		monAffichage.setWasOneScreenDisplayed(setWasDisplayed);
		super.show();
	}
	
	@Override
	public void show() {
		// A plain show() always counts as a displayed screen.
		this.show(true);
	};
	
    // Définition des valeurs de retour à utiliser par le handler de retour
    public static final int DISPLAYAGAIN=1;
    public static final int DONOTDISPLAYAGAIN=0;
    
}
