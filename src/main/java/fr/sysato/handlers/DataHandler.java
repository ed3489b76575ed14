package fr.sysato.handlers;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenrevan.mobileyes.DBManager;

import fr.sysato.R;
import fr.sysato.models.Compte;

/**
 * Shared by the whole process: one DBManager, one account, one configured image loader and the
 * index of the current rubrique in the stored rubrique list. Each is created on first use, from
 * the application context.
 */
public class DataHandler {

    private static DBManager sDbManager;
    private static Compte sCompte;
    private static int sCurrentRubrique = 0;

    /**
     * Null if the database could not be opened (the exception is printed).
     */
    public static synchronized DBManager getDbManager(Context context) {
        if (sDbManager == null) {
            try {
                sDbManager = new DBManager(context.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sDbManager;
    }

    /**
     * The account read from disk once; later changes are made on this same instance.
     */
    public static synchronized Compte getCompte(Context context) {
        if (sCompte == null) {
            sCompte = new Compte(context.getApplicationContext());
        }
        return sCompte;
    }

    /**
     * ImageLoader.getInstance(), initialised on the first call: images are cached in memory and on
     * disc, and default_image shows while loading, for an empty url and on failure.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.default_image)
                    .showImageForEmptyUri(R.drawable.default_image)
                    .showImageOnFail(R.drawable.default_image)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        return imageLoader;
    }

    public static int getCurrentRubrique() {
        return sCurrentRubrique;
    }

    public static void setCurrentrubrique(int currentRubrique) {
        sCurrentRubrique = currentRubrique;
    }
}
