/*
 * Holds app-wide values: an API key name, the site base URL, a stop-word list, and a shared image
 * loader with its default display options. The loader is Universal Image Loader's singleton, which
 * has to be configured with init before displayImage is used.
 */
package ru.solvetor;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public final class Constants {
    /**
     * Private so the class is never instantiated and only serves as a holder for its static
     * members.
     */
    private Constants() {
    }

    public static final String API_KEY = "adsapikey";

    public static final String SITE_URL = "https://catalog.example";

    /**
     * One space-separated string rather than a collection, mixing English and Russian words, with
     * some words repeated.
     */
    public static final String STOP_WORDS = "death dead decesased demise die dying expire fatal stroke past away perished drown drowned electrocuted electrocution execution killed killer manslaughter miscarriage murder murderer murdered poisoned poisoning slaughtered strangler strangulation suffocation suicide burial casket funeral cocaine drugs heroin marijuana tobacco e-cigarette cigarette vape vaping vaporizer medication morphine overdose oxycodone oxycontin pharmaceutical pharmacy abortion aneurysm burn crash cancer cerebral accident desanguinated disfigured embolism hemorrhage horror maimed paralyzed stroke shit piss fuck cunt mother fucker tits erection masturbation pedophile penis pennies porn pussy schlong sex xx xxx attack bomb bomber incarcerated jail prison terrorist casino gambling las vegas poker vagina сигареты покер казино хуй пизда пенис гамблинг порно убивать смерть";

    public static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Shows please_wait while an image loads and nopicture for an empty URI or a failed load.
     * Images are cached in memory and drawn with corners rounded to a radius of 20 pixels.
     */
    public static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.please_wait)
            .showImageForEmptyUri(R.drawable.nopicture)
            .showImageOnFail(R.drawable.nopicture)
            .cacheInMemory(true)
            .displayer(new RoundedBitmapDisplayer(20))
            .build();
}
