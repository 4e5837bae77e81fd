/*
 * Holds what one listed app shows and links to: a display name, an icon drawable, a description
 * text and the package id used to build its store link.
 */
package com.zalrivia.myotherapps;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ListMyAppsStructApps {
	private Context monContexte = null;
	
	private Drawable icon;
	private String nomApp;
	private String explainApp;
	private String sourceofapk;
	
	
	/**
	 * The context is stored before setIcon(int) runs, because that method loads the drawable
	 * through the context's resources.
	 */
	public ListMyAppsStructApps(Context localContext, String localnomApp, int icon_id, String localSourceofapk) {
		monContexte = localContext;
		setnomApp(localnomApp);
		setIcon(icon_id);
		setSourceofapk(localSourceofapk);
	}
	
	/**
	 * Sets only the name, and the context stays null, so setIcon(int) can't be used on an object
	 * built this way.
	 */
	public ListMyAppsStructApps(String localnomApp, boolean localFlagSys) {
		nomApp = localnomApp;
	}

	@Override
	public String toString() {
		return nomApp;
	}
	
	public void setnomApp(String nomApp) {
		this.nomApp = nomApp;
	}
	
	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIcon(int icon_id) {
		this.icon = monContexte.getResources().getDrawable(icon_id);
	}


	public String getExplainApp() {
		return explainApp;
	}


	public void setExplainApp(String explainApp) {
		this.explainApp = explainApp;
	}


	public String getSourceofapk() {
		return sourceofapk;
	}


	public void setSourceofapk(String sourceofapk) {
		this.sourceofapk = sourceofapk;
	}
	
	

}
