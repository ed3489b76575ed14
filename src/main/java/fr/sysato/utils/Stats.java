package fr.sysato.utils;

import android.content.Context;

import com.atinternet.tag.ATParams;
import com.atinternet.tag.ATTag;

import fr.sysato.models.Compte;

public class Stats {
	
	/** Subdomain */
	private static String SUBDOMAIN      = "logi8";
	
	/** Site ID */
	private static String SITEID         = "SITE_ID_PLACEHOLDER";
	
	/** Point of Measure */
	private static String SUBSITE;
	
	/** ATTag instance */	
	public static ATTag attag = null;
	
	public static void performStat(Context mContext, Compte compte, String pageName) {
		//initialisation 
		if (attag == null) {
			attag = ATTag.init(mContext, SUBDOMAIN, SITEID, SUBSITE);
		}
		//création d'un objet  ATParams
		ATParams atp = new ATParams();
		//définition des paramètres 
		atp.setPage(pageName); //identification de la page ou de l'écran   
		if (compte.isLoginValid) {
			atp.setVisitorIdentified(false, "", "1");
		}
		//envoie des paramètres
		atp.xt_sendTag();
	}

}
