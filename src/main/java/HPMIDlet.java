import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Reads the JAD settings for the "more games" link
 * and the language, then shows the game canvas.
 */
public class HPMIDlet extends MIDlet {

        public static GameCanvas game;
        public static HPMIDlet instance;

        // 1 = WAP link, 2 = static page, 0 when not configured
        public static int moreGamesMode;
        public static String wapUri;
        public static String locale;

	public static final String[] locales = {"en", "fr", "it", "de", "es"};

	private boolean started = false;

	/**
	 * Always true, so the WAP modes depend only on a usable URI.
	 */
	public static boolean canUseWap() {
		return true;
	}

	/**
	 * Initialize HPMIDlet
	 */
	public HPMIDlet() {
            instance = this;
            moreGamesMode = 0;
            String name;
            // The value is compared case-insensitively. "wap" without a URI leaves mode 0,
            // "wapstatic" falls back to 2, and unknown values leave 0.
            name = getAppProperty("MoreGames_Impl");
            wapUri = getAppProperty("MoreGames_WAP_URI");
            if (name != null) {
                name = name.toLowerCase();
                if (name.equals("static")) {
                    moreGamesMode = 2;
                } else if (name.equals("wap")) {
                    // A URI of only whitespace counts as missing.
                    if (canUseWap() && wapUri != null && wapUri.trim().length() > 0) {
                        moreGamesMode = 1;
                    }
                } else if (name.equals("wapstatic")) {
                    if (canUseWap() && wapUri != null && wapUri.trim().length() > 0) {
                        moreGamesMode = 1;
                    } else {
                        moreGamesMode = 2;
                    }
                }
            }
            // Any exception, for example substring on a phone locale shorter than two characters
            // or on "auto-" followed by one character, leaves locale as far as it was set,
            // possibly null.
            try {
                //Without a Force-Locale property the phone locale is used when it is supported.
                //"menu" leaves the locale unset so that it can be chosen from the menu.
                //"auto-xx" prefers the phone locale and falls back to xx.
                //Any other value is used when supported, otherwise the phone locale is tried.

                String forcedLocale = getAppProperty("Force-Locale");
                String phoneLocale = System.getProperty("microedition.locale");
                if (phoneLocale != null) {
                    // Only the first two letters are kept, so "fr-FR" matches "fr".
                    phoneLocale = phoneLocale.substring(0, 2);
                }

                if (forcedLocale == null) {
                    if (phoneLocale != null && isSupportedLocale(phoneLocale)) {
                        locale = phoneLocale;
                    }
                } else {
                    if (forcedLocale.equals("menu")) {
                        //do nothing --> it will be chosen by menu
                    } else if (forcedLocale.length() > 5 && forcedLocale.substring(0, 5).equals("auto-")) {
                        if (phoneLocale != null && isSupportedLocale(phoneLocale)) {
                            locale = phoneLocale;
                        } else if (isSupportedLocale(forcedLocale.substring(5, 7))) {
                            locale = forcedLocale.substring(5, 7);
                        }
                    } else if (isSupportedLocale(forcedLocale.substring(0, 2))) {
                        locale = forcedLocale.substring(0, 2);
                    } else if (phoneLocale != null && isSupportedLocale(phoneLocale)) {
                        locale = phoneLocale;
                    }
                }

            } catch (Exception e) {

            }
            // chosenLevel receives the index of the locale in locales (0 to 4), but only while it
            // is still -1.
            if (locale != null) {
                for (int i = 0; i < locales.length && GameCanvas.chosenLevel == -1; i++) {
                    if (locales[i].equals(locale)) {
                        GameCanvas.chosenLevel = (byte) i;
                    }
                }
            }

	}

	public static boolean isSupportedLocale(String localeCode) {
		for (int i = 0; i < locales.length; i++) {
			if (locales[i].equals(localeCode))
				return true;
		}
		return false;
	}
        
        
        /**
         * Cleans up the MIDlet
         * @param unconditional -  If true the MIDlet must cleanup and release all resources. If false the MIDlet may throw  
         * MIDletStateChangeException to indicate it does not want to be destroyed at this time.
         */
	public final void destroyApp(boolean unconditional) {
		// Saving comes before notifyDestroyed, after which the MIDlet may be gone.
		GameCanvas.saveGame(false);
                notifyDestroyed();
	}

        /**
         * Pauses the game.
         */
	public final void pauseApp() { GameCanvas.pauseGame(); }
	
        /**
         * Creates and shows the game canvas on the first start, resumes the game afterwards.
         */
	public final void startApp() {
            // The canvas is created only on the first start. Later calls follow pauseApp and only
            // resume.
            if (!started) {
                game = new GameCanvas();
                System.gc();
                Display.getDisplay(this).setCurrent(game);
                started = true;
            } else {
                GameCanvas.resumeGame();
            }
	}
}
