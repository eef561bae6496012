/*
 * Loads the asset file pulsschlag.properties once and splits it into read-only sections (api,
 * config, social, style, advertisment, tracking, plista) reached through static accessors.
 * initialize must run first to store the application context; the first accessor call then builds
 * the single instance under a lock, and each section constructor reads its own prefixed keys.
 * Later calls return the same section objects, so the file is read at most once per process.
 */
package de.belmevan.pulsschlag.core.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Definitions {

	private static final String TAG = "Definitions.class";

	/**
	 * Each section stays null when reading the properties file fails.
	 */
	private Api api;
	private Config config;

	private Social social;
    private Style style;
    private Advertisment advertisment;
    private Tracking tracking;
    private Plista plista;

	/**
	 * Built by the first shared() call and never replaced afterwards, even when loading failed.
	 */
	private static Definitions instance;
	/**
	 * Static so shared() and the constructor can reach it without an argument; set only by
	 * initialize.
	 */
	private static Context ctx;

	/**
	 * Private; only shared() calls it, and only after ctx has been checked.
	 */
	private Definitions() {
		Resources resources = ctx.getResources();
		AssetManager assetManager = resources.getAssets();
		Properties pulsschlagProperties;

		try {
			pulsschlagProperties = new Properties();

			// Opened from the app's assets; a missing file raises IOException, caught below.
			InputStream is = assetManager.open("pulsschlag.properties");
			// Read as UTF-8 through a Reader because Properties.load(InputStream) assumes
			// ISO-8859-1; closing the reader in try-with-resources also closes the asset stream.
			try (InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
				pulsschlagProperties.load(reader);
			}

			// Reached only after loading succeeded; if any step above throws, every section stays
			// null and its static accessor returns null.
			api = new Api(pulsschlagProperties);
			config = new Config(pulsschlagProperties);
			social = new Social(pulsschlagProperties);
            style = new Style(pulsschlagProperties);
            advertisment = new Advertisment(pulsschlagProperties);
            tracking = new Tracking(pulsschlagProperties);
            plista = new Plista(pulsschlagProperties);

		} catch (IOException e) {
			// Only logged; the instance is still created and kept.
			Log.e(TAG ,"IOException reading Properties" , e);
		}

	}

	/**
	 * Stores the application context so no activity is retained; calling it again replaces the
	 * context but not an instance already built.
	 */
	public static void initialize(Context ctx){
		Definitions.ctx = ctx.getApplicationContext();
	}

    public static Tracking tracking() {return shared().tracking; }
	
	public static Config config() {
		return shared().config;
	}

	public static Api api() {
		return shared().api;
	}

    public static Social social() {
        return shared().social;
    }

    public static Style style() {
        return shared().style;
    }

    public static Advertisment advertisment() {
        return shared().advertisment;
    }

    public static Plista plista() {
        return shared().plista;
    }

	/**
	 * Synchronized so concurrent first calls build only one instance. Throws
	 * IllegalArgumentException when initialize has not run yet.
	 */
	private static synchronized Definitions shared() {
		if(Definitions.ctx == null){
			throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
		}
		if (instance == null) {
			instance = new Definitions();
		}
		return instance;
	}

	/**
	 * The sections are inner classes with private constructors, so only Definitions creates them
	 * from the loaded properties.
	 */
	public class Config {
		private boolean introAvailable;
		private String gcmIdentifier;
		private String hostPattern;
		private String registrationLinkForNewUsers;
		private String forgotPasswordLink;
		private boolean endOfLife;

		private Config(Properties appProperties) {
			// A missing key falls back to "false"; Boolean.parseBoolean gives true only for "true"
			// in any letter case, e.g. "TRUE" gives true, "yes" or "1" give false.
			introAvailable = Boolean.parseBoolean(appProperties.getProperty("config.introAvailable", "false"));
			// String keys have no default and return null when absent.
			registrationLinkForNewUsers = appProperties.getProperty("config.registrationLinkForNewUsers");
			forgotPasswordLink = appProperties.getProperty("config.forgotPasswordLink");
			gcmIdentifier = appProperties.getProperty("config.gcmIdentifier");
			hostPattern = appProperties.getProperty("config.hostPattern");
			endOfLife = Boolean.parseBoolean(appProperties.getProperty("config.endOfLife", "false"));
		}

        public String getHostPattern() {
            return hostPattern;
        }

        public boolean isIntroAvailable() {
            return introAvailable;
        }

		public String getGcmIdentifier() {
			return gcmIdentifier;
		}

		public String getForgotPasswordLink() {
			return forgotPasswordLink;
		}

		public String getRegistrationLinkForNewUsers() {
			return registrationLinkForNewUsers;
		}

		public boolean isEndOfLife() {
			return endOfLife;
		}
	}

	public class Api {
		private String sharedSecret;
		private String baseUrl;
		private String appName;
		private boolean needTermsUpdate;

		private Api(Properties appProperties) {
			sharedSecret = appProperties.getProperty("api.sharedSecret");
			baseUrl = appProperties.getProperty("api.baseUrl");
			appName = appProperties.getProperty("api.appName");
			// No default is given, but parseBoolean(null) returns false, so a missing key also
			// means false.
			needTermsUpdate = Boolean.parseBoolean(appProperties.getProperty("api.needTermsUpdate"));
		}

		public String getAppName() {
			return appName;
		}

		public String getBaseUrl() {
			return baseUrl;
		}

		public String getSharedSecret() {
			return sharedSecret;
		}

		public boolean isNeedTermsUpdate() {
			return needTermsUpdate;
		}
	}


	public class Social{
		private String googlePlusIdentifier;
        /**
         * These initial false values are overwritten in the constructor; a missing key still ends
         * up false through parseBoolean.
         */
        private boolean facebookLoginAvailable = false;
        private boolean facebookShareAvailable = false;
        private boolean googlePlusShareAvailable = false;
        private boolean facebookAvailable = false;

        private Social(Properties appProperties){
            this.googlePlusIdentifier = appProperties.getProperty("social.googlePlusIdentifier");
            String facebookLoginAvailable =appProperties.getProperty("social.facebookLoginAvailable");
            this.facebookLoginAvailable = Boolean.parseBoolean(facebookLoginAvailable);
            String facebookShareAvailable = appProperties.getProperty("social.facebookShareAvailable");
            this.facebookShareAvailable = Boolean.parseBoolean(facebookShareAvailable);
            String googlePlusShareAvailable = appProperties.getProperty("social.googlePlusShareAvailable");
            this.googlePlusShareAvailable = Boolean.parseBoolean(googlePlusShareAvailable);
            String facebookAvailable = appProperties.getProperty("social.facebookAvailable");
            this.facebookAvailable = Boolean.parseBoolean(facebookAvailable);
        }

        public String getGooglePlusIdentifier() {
            return googlePlusIdentifier;
        }

        public boolean isFacebookLoginAvailable() {
            return facebookLoginAvailable;
        }

        public boolean isFacebookShareAvailable() {
            return facebookShareAvailable;
        }

        public boolean isGooglePlusShareAvailable() {
            return googlePlusShareAvailable;
        }

        public boolean isFacebookAvailable() {
            return facebookAvailable;
        }
    }

    /**
     * Colour codes are kept as raw strings; nothing here checks or parses their format.
     */
    public class Style{

        private String flashColorCode;
        private String alternativeFlashColorCode;
        private String lightFlashColorCode;
        private boolean displayBackgroundImageOnLogin = false;
        private String loginBackgroundColorCode ;
        private String loginTextColorCode ;


        private Style(Properties appProperties) {
            flashColorCode = appProperties.getProperty("style.flashColorCode");
            alternativeFlashColorCode = appProperties.getProperty("style.alternativeFlashColorCode");
            lightFlashColorCode = appProperties.getProperty("style.lightFlashColorCode");
            String displayBackgroundImageOnLogin = appProperties.getProperty("style.displayBackgroundImageOnLogin");
            this.displayBackgroundImageOnLogin = Boolean.parseBoolean(displayBackgroundImageOnLogin);
            loginBackgroundColorCode = appProperties.getProperty("style.loginBackgroundColorCode");
            loginTextColorCode = appProperties.getProperty("style.loginTextColorCode");

        }

        public String getFlashColorCode() {
            return flashColorCode;
        }

        public String getAlternativeFlashColorCode() {
            return alternativeFlashColorCode;
        }

        public String getLightFlashColorCode() {
            return lightFlashColorCode;
        }

        public boolean isDisplayBackgroundImageOnLogin() {
            return displayBackgroundImageOnLogin;
        }

        public String getLoginBackgroundColorCode() {
            return loginBackgroundColorCode;
        }

        public String getLoginTextColorCode() {
            return loginTextColorCode;
        }
    }

    public class Tracking{

        private boolean supportsOewa = false;
        private boolean supportsGoogleAnalytics = false;
        private String oewaSiteIdentifier = null;
        private String oewaApplicationName = null;
        private String googleAnalyticsIdentifier = null;

        private Tracking(Properties properties){
            // Boolean.valueOf parses like parseBoolean and is unboxed into the primitive field.
            supportsOewa = Boolean.valueOf(properties.getProperty("tracking.supportsOewa", "false"));
            supportsGoogleAnalytics = Boolean.valueOf(properties.getProperty("tracking.supportsGoogleAnalytics","false"));

            // Identifiers stay null when their keys are absent, independent of the supportsOewa
            // and supportsGoogleAnalytics flags.
            oewaSiteIdentifier = properties.getProperty("tracking.oewaSiteIdentifier");
            oewaApplicationName = properties.getProperty("tracking.oewaApplicationName");
            googleAnalyticsIdentifier = properties.getProperty("tracking.googleAnalyticsIdentifier");
        }

        public boolean isSupportsOewa() {
            return supportsOewa;
        }

        public boolean isSupportsGoogleAnalytics() {
            return supportsGoogleAnalytics;
        }

        public String getOewaSiteIdentifier() {
            return oewaSiteIdentifier;
        }

        public String getOewaApplicationName() {
            return oewaApplicationName;
        }

        public String getGoogleAnalyticsIdentifier() {
            return googleAnalyticsIdentifier;
        }
    }

    /**
     * Startup display flag, usingAdvantage flag and license key read from the "advertisment."
     * keys.
     */
    public class Advertisment {

        private boolean displayAdvertismentOnStartUp = false;
        private boolean usingAdvantage = false;
        private String advantageLicenseKey;

        private Advertisment(Properties appProperties) {
            // No default given; a missing key becomes false through parseBoolean.
            String displayAdvertismentOnStartUp = appProperties.getProperty("advertisment.displayAdvertismentOnStartUp");
            this.displayAdvertismentOnStartUp = Boolean.parseBoolean(displayAdvertismentOnStartUp);
            usingAdvantage = Boolean.parseBoolean(appProperties.getProperty("advertisment.usingAdvantage", "false"));
            advantageLicenseKey = appProperties.getProperty("advertisment.advantageLicenseKey");
        }

        public boolean isUsingAdvantage() {
            return usingAdvantage;
        }

        public String getAdvantageLicenseKey() {
            return advantageLicenseKey;
        }

        public boolean isDisplayAdvertismentOnStartUp() {
            return displayAdvertismentOnStartUp;
        }
    }

    /**
     * Unlike the other sections this one is a static nested class, so it holds no reference to the
     * Definitions instance; its constructor is still private.
     */
    public static class Plista {

        private boolean mUsed;
        private String mUrl;
        private String mDomainId;
        private String mApiKey;
        private String mWidget;

        private Plista(Properties properties) {
            // A missing "plista.used" key reads as false; the other four values are null when
            // absent.
            mUsed = Boolean.parseBoolean(properties.getProperty("plista.used"));
            mUrl = properties.getProperty("plista.url");
            mDomainId = properties.getProperty("plista.domainId");
            mApiKey = properties.getProperty("plista.apiKey");
            mWidget = properties.getProperty("plista.widget");
        }

        public boolean isUsed() {
            return mUsed;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getDomainId() {
            return mDomainId;
        }

        public String getApiKey() {
            return mApiKey;
        }

        public String getWidget() {
            return mWidget;
        }
    }
}
