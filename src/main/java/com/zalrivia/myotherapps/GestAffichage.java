package com.zalrivia.myotherapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.Random;

/**
 * 
 * Classe qui stocke dans SharedPreferences les versions de listMyApps déjà affichées
 * et décide si un écran doit être affiché
 *
 */
public class GestAffichage {

	private static final String PREFS_NAME = "ListMyAppsPrefsFile";
	
	/**
	 * An action becomes due only after at least 7 launches and 3 days since the first recorded
	 * launch.
	 */
	final private static int LANCEMENTS_AVANT_ACTION=7; 
	final private static int JOURS_AVANT_ACTION = 3; 
	
	private SharedPreferences settings;

	/**
	 * One instance per process, built with the first context passed; later contexts are ignored.
	 */
	private static GestAffichage uniqueInstance = null;
	
	private int versionListAppsAlreadyDisplayed=0;
	private Boolean wasOneScreenDisplayed=false;
	private Boolean isDelayAlreadyComputed=false;
	private Boolean delayComputedResult=false;

	private Context monContexte = null;

	private GestAffichage(Context context) {
		
		this.monContexte=context;
	
		settings =  monContexte.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Read only once; RecordVersionAppsDisplayed writes the preference without updating this
		// field.
		versionListAppsAlreadyDisplayed=settings.getInt("listAppsAlreadyDisplayed", versionListAppsAlreadyDisplayed );

		
	}
	
	// On utilise une méthode synchronized pour empêcher plusieurs appels simultanés de la méthode
	public synchronized static GestAffichage getInstance (Context context) {
		
		if (uniqueInstance == null)
			uniqueInstance = new GestAffichage(context);
		return uniqueInstance;
	}

	/**
	 * Only the first call on the instance counts a launch and commits it. Later calls return the
	 * cached result, so the launch count rises once per process.
	 */
	public boolean isDelayBeforeActionElapsed() {
		// Si on a déjà fait le calcul cf. ci-dessous, on renvoit le résultat immédiatement
		// sinon, on fait le calcul et on incrémente les valeurs
		if (isDelayAlreadyComputed) {
			return delayComputedResult;
		} else {
			isDelayAlreadyComputed=true;
			// On incrémente le nombre de lancements et on mémorise la date de premier lancement
			SharedPreferences.Editor editor = settings.edit();
			
			Long nbLancements=settings.getLong("nb_lancements", 0);
			nbLancements+=1;
			editor.putLong("nb_lancements",nbLancements);
			
			Long datePremierLancement=settings.getLong("date_premier_lancement", 0);
			// Si c'est le premier ou qu'on ne peut pas lire la date de premier lancement dans les préférences:
			if (datePremierLancement==0) {
				datePremierLancement=System.currentTimeMillis();
				editor.putLong("date_premier_lancement",datePremierLancement);
			}
			editor.commit();

		
			// Days elapsed, used only for the log; e.g. 200,000,000 ms / 86,400,000 = 2.
			Long nbJours=(System.currentTimeMillis() - datePremierLancement) / (24 * 3600 * 1000);
			Log.d("ListMyApps","Nb de lancements : "+nbLancements+" et nb de jours : "+nbJours);
			
			// On sauvegarde le résultat dans un booléen
			if (nbLancements < LANCEMENTS_AVANT_ACTION || System.currentTimeMillis() < datePremierLancement+JOURS_AVANT_ACTION*24*3600*1000) {
				delayComputedResult=false;
			} else {
				delayComputedResult=true;
			} 
		}	
		
		return delayComputedResult;

	}
	
	public boolean IsListAppsToDisplay() {
		
		boolean toBeDisplayed=false;

		Log.d("ListMyApps","Appel de isListAppsToDisplay avec versionListAppsAlreadyDisplayed : "+versionListAppsAlreadyDisplayed+" et numVersion : "+ numVersion  );
		
		// Si le délai n'est pas dépassé ou si c'est même si déjà affiché pour l'un, rien
		if (!isDelayBeforeActionElapsed() || getwasOneScreenDisplayed()) {
			return false;
		} else if (versionListAppsAlreadyDisplayed<numVersion) {
			// S'il n'a jamais été affiché ou qu'une nouvelle version a une nouvelle version
			toBeDisplayed=true;
		} else {
			// Sinon, si dans les préférences il ne veut ne plus jamais être averti, on n'avertit plus
			// (si par défaut pas dans les préferences, c'est comme si demandait de relayer ou plus tard)
			if (!settings.getBoolean("remindListAppsLater", true)) {
				Log.d("ListMyApps","Dans IsListAppsToDisplay mais avec remindListAppsLater à false => on affichera plus cette version");
				return false;
			} else {
				Log.d("ListMyApps","Dans IsListAppsToDisplay calcul de la chance sur 10 d'afficher à nouveau");
				
				Random myRand=new Random();
				myRand.setSeed(new Date().getTime());
				// One chance in ten of showing an already seen version again.
				if (myRand.nextInt(10)==3) {	
					toBeDisplayed=true;
				}
			}		
		}

		return toBeDisplayed;
		
	}

	// Affiche le rateThisAPP dès que le délai est passé, sauf si l'utilisateur a demandé de ne plus le voir
	public boolean IsRateThisAppToDisplay() {
		
		// Unlike the list there is no version or random check: true whenever the delay has
		// elapsed, no screen has been shown yet, and reminders were not turned off.
		boolean toBeDisplayed=false;

		Log.d("ListMyApps","Appel de IsRateThisAppToDisplay" );
		
		// Si le délai n'est pas dépassé ou si c'est même si déjà affiché pour l'un, rien
		if (!isDelayBeforeActionElapsed() || getwasOneScreenDisplayed()) {
			return false;
		
		} else {
			// Sinon, si dans les préférences il ne veut ne plus jamais être averti, on n'avertit plus
			// (si par défaut pas dans les préferences, c'est comme si demandait de relayer ou plus tard)
			if (!settings.getBoolean("remindRateThisAppLater", true)) {
				Log.d("ListMyApps","Dans IsRateThisAppToDisplay mais avec remindRateThisAppLater à false => on affichera plus cette version");
				return false;
			} else {
				Log.d("ListMyApps","Dans IsRateThisAppToDisplay calcul de la chance sur 10 d'afficher à nouveau");
				Random myRand=new Random();
				myRand.setSeed(new Date().getTime());
				toBeDisplayed=true;
			}		
		}

		return toBeDisplayed;
		
	}


	
	// sauvegarde de la dernière version affichée
	public void RecordVersionAppsDisplayed() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("listAppsAlreadyDisplayed",numVersion);
		editor.commit();
		// Blocks any further screen in this process, even though the field read in the constructor
		// is not refreshed.
		wasOneScreenDisplayed=true;
	}

	public void RecordRemindListAppsLater(Boolean yesNo) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("remindListAppsLater",yesNo);
		editor.commit();
	}
	
	public void RecordRemindRateThisAppLater(Boolean yesNo) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("remindRateThisAppLater",yesNo);
		editor.commit();
	}
		
	public int getVersionListAppsAlreadyDisplayed() {
		return versionListAppsAlreadyDisplayed;
	}

	public Boolean getwasOneScreenDisplayed() {
		return wasOneScreenDisplayed;
	}
	
	public void setWasOneScreenDisplayed(Boolean wasOneScreenDisplayed) {
		this.wasOneScreenDisplayed = wasOneScreenDisplayed;
	}
	
    // A changer pour chaque montage !!!
    private static final int numVersion=1;
	
}
