/*
 * Turns each ListMyAppsStructApps held by the adapter into one row of the oneofmyapps layout,
 * showing the item's name, description and icon. The list view calls getView for each visible
 * position and passes back an earlier row when it can, so an existing row is refilled rather than
 * rebuilt. Rows alternate between two gray backgrounds by position.
 */
package com.zalrivia.myotherapps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListMyAppsExtendedArrayAdapter extends ArrayAdapter<Object>  {
	final static public int myGrayLight = Color.GRAY;
	final static public int myGrayDark = Color.DKGRAY;
	
	public ListMyAppsExtendedArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A reused row must come from this adapter, because it is cast to the LinearLayout root of
		// oneofmyapps. Items must be ListMyAppsStructApps, or the cast below fails.
		LinearLayout view = (LinearLayout)convertView;
		ListMyAppsStructApps monElement;
		
		// on récupère l'application
		monElement = (ListMyAppsStructApps) getItem(position);
		
		// Check if an existing view is being reused, otherwise inflate the view
		if (view == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = (LinearLayout)li.inflate( R.layout.oneofmyapps, null );
		}
		
		// Nom de l'application
		TextView leTexte = (TextView)view.findViewById(R.id.ItemText);
		leTexte.setText(monElement.toString());
		    		
		// Description de l'application
		TextView sourceOfApk = (TextView)view.findViewById(R.id.ItemSourceOfApk);
		sourceOfApk.setText(monElement.getExplainApp());
		sourceOfApk.setTextColor(Color.WHITE);
		
		
		// Logo de l'application
		ImageView leLogo = (ImageView)view.findViewById(R.id.app_logo);
		leLogo.setImageDrawable(monElement.getIcon());
		
		// alternate background for the list items
		if (position % 2 == 0) {
			view.setBackgroundColor(myGrayLight);
		} else {
			view.setBackgroundColor(myGrayDark);		
		}

		
		return view;
	}
	
}
