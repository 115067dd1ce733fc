/*
 * Keeps app state in a private SharedPreferences file named after the runtime class, so each
 * subclass gets its own file. It stores a push registration id tied to the app version code, two
 * ClientConfig objects as JSON, a campaign id and an A/B bucket number. Both configs are loaded
 * lazily under double-checked locking. Only the main config falls back to a bundled asset. The
 * bucket can come from storage, a campaign id suffix, a server cookie, or a random draw from 1 to
 * 10. Each change to the bucket persists it, reports it as a tracking dimension and clears the
 * cached cookie string that abTest and outgoing requests rely on.
 */
package com.obvatia.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;

import com.obvatia.android.entities.ClientConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;

public abstract class PreferencesService {
	
	protected static final String CLIENT_CONFIG_KEY = "clientConfig";
	private static final String PUSHED_CLIENT_CONFIG_KEY = "pushedClientConfig";
	private static final String REGISTRATION_ID_KEY = "androidRegistrationId";
	private static final String REGISTRATION_ID_VERSION_KEY = "androidRegisteredIdVersion";
	private static final String AB_KEY = "ab";
	private static final String CID_KEY = "cid";
	private static final String CID_PARAMETER = "cid";
    
	/**
	 * Dimension slots passed to TrackingService.setDimension.
	 */
	public static final int LOCALE_INDEX =  1;
	public static final int COUNTRY_INDEX = 2;
	public static final int LOGGED_INDEX =  3;
	public static final int AB_INDEX = 4;
	public static final int CID_INDEX = 5;
	public static final int CID_DATE_INDEX = 6;
	
	public final Context context;
	/**
	 * 0 means no bucket has been assigned yet.
	 */
	private int ab;
	protected Gson gson;
    public SharedPreferences sharedPreferences;
    public int versionCode;
	public volatile ClientConfig clientConfig;
	protected volatile ClientConfig pushedClientConfig;
	public final TrackingService trackingService;    
	 
	public PreferencesService(Context context, TrackingService trackingService) {
        super();
        this.context = context;
        this.trackingService = trackingService;
        // Must run before the stored bucket is read below.
        initSharedPreferences();
        // Stays 0 if the package lookup fails.
        versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (NameNotFoundException nameNotFound) {
        	trackingService.error(nameNotFound);
        }
		gson = getGsonBuilder().create();
		// Restores a bucket saved in an earlier run and reports it again to tracking.
		ab = sharedPreferences.getInt(AB_KEY, 0);
		if (ab != 0) {
			trackingService.setDimension(AB_INDEX, Integer.toString(ab));
		}
    }
	
	public GsonBuilder getGsonBuilder() {
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");		
		return builder;
	}
	
	public void initSharedPreferences() {
        sharedPreferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public String getRegistrationId() {
		String registrationId = sharedPreferences.getString(REGISTRATION_ID_KEY, null);
		if (registrationId != null) {
			// MIN_VALUE as the default makes an id saved without a version count as stale.
			// Example: an id saved under version 5, with the app now at 6, calls handleUpdate and
			// returns null, which makes NotificationService register again.
			int registeredVersion = sharedPreferences.getInt(REGISTRATION_ID_VERSION_KEY, Integer.MIN_VALUE);
			if (registeredVersion != versionCode) {
				handleUpdate();
				registrationId = null;
			}
		}		
		return registrationId;
	}
	
	/**
	 * Empty hook that subclasses can override to react to an app version change.
	 */
	public void handleUpdate() {
		
	}

	public void setRegistrationId(String registrationId) {
		Editor e = sharedPreferences.edit();
		e.putString(REGISTRATION_ID_KEY, registrationId);
		e.putInt(REGISTRATION_ID_VERSION_KEY, versionCode);
		e.apply();
		
	}
	
	public ClientConfig getClientConfig() {
		// The field is volatile for this double-checked read. If both sources in loadClientConfig
		// fail, it stays null and every call retries the load.
		if (clientConfig == null) {
			synchronized (this) {
				if (clientConfig == null) {
					loadClientConfig();
				}				
			}
		}
		return clientConfig;
	}
	
	public void setClientConfig(ClientConfig clientConfig) {
		synchronized (this) {
			this.clientConfig = clientConfig;
			Editor e = sharedPreferences.edit();
			e.putString(CLIENT_CONFIG_KEY, toJson(clientConfig));
			e.apply();
		}
	}
	
	public void loadClientConfig() {
		try {
			// A missing key yields a null string, which Gson turns into a null config. Malformed
			// JSON is tracked and also falls through to the asset.
			clientConfig = gson.fromJson(sharedPreferences.getString(CLIENT_CONFIG_KEY, null), ClientConfig.class);
		} catch (Exception e) {
			trackingService.error(e);
		} 
		if (clientConfig == null) {
			try {
				// The asset result is not written back to preferences, so it is read again on each
				// fresh instance until setClientConfig stores a config.
				Reader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("client-config.json")));			
				try {
					clientConfig = gson.fromJson(reader, ClientConfig.class);
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				trackingService.error("ClientConfig", e);
			}			
		}		
	}
	
	public ClientConfig getPushedClientConfig() {
		if (pushedClientConfig == null) {
			synchronized (this) {
				if (pushedClientConfig == null) {
					loadPushedClientConfig();
				}				
			}
		}
		return pushedClientConfig;
	}
	
	protected void loadPushedClientConfig() {
		try {
			// Unlike the main config there is no asset fallback, so this stays null until a config
			// is pushed.
			pushedClientConfig = gson.fromJson(sharedPreferences.getString(PUSHED_CLIENT_CONFIG_KEY, null), ClientConfig.class);
		} catch (Exception e) {
			trackingService.error("PushedClientConfig", e);
		}
	}
	
	public void setPushedClientConfig(ClientConfig pushedClientConfig) {
		synchronized (this) {
			this.pushedClientConfig = pushedClientConfig;
			Editor e = sharedPreferences.edit();
			e.putString(PUSHED_CLIENT_CONFIG_KEY, toJson(pushedClientConfig));
			e.apply();
		}		
	}
	
	/**
	 * Fields the pushed config leaves out (reset date, tests, update) are copied from the current
	 * config before it is saved. Malformed JSON in the extra throws out of this method.
	 */
	public boolean handleNotificacion(Bundle extras) {
		String clientConfigString = extras.getString(CLIENT_CONFIG_KEY);
		if (clientConfigString != null) {
			ClientConfig pushed = fromJson(clientConfigString, ClientConfig.class);
			ClientConfig old = getClientConfig();
			if (old != null) {
				if (pushed.getLastResetDate() == null) {
					pushed.setLastResetDate(old.getLastResetDate());							
				}
				if (pushed.getTests() == null) {
					pushed.setTests(old.getTests());
				}
				if (pushed.getUpdate() == null) {
					pushed.setUpdate(old.getUpdate());
				}				
			}
			setClientConfig(pushed);
			return false;
		} else {
			return false;
		}		
	}
	
	public String toJson(Object value) {
		return gson.toJson(value);
	}
	
	public <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
	
	public <T> T formJson(String json, Type type) {
		return gson.fromJson(json, type);
	}
	
	public Gson getGson() {
		return gson;
	}
	
	public String getCid() {
		return sharedPreferences.getString(CID_KEY, null);
	}
	
	/**
	 * Example: "abc_7_12345678" stores the raw value, reports cid "abc_7" and date "12345678",
	 * then picks bucket 7 from the "_7" suffix. A cid without an 8-digit suffix reports date "0".
	 */
	void setCid(String cid) {
		Editor e = sharedPreferences.edit();
		e.putString(CID_KEY, cid);
		e.apply();
		String cidDate = "0";
		// A cid may end with an 8-digit date suffix, which is tracked separately
		Pattern r = Pattern.compile("(.*)_(\\d{8})");
		Matcher m = r.matcher(cid);
		if (m.matches()) {
			cid = m.group(1);
			cidDate = m.group(2);
		}  
		trackingService.setDimension(CID_INDEX, cid);
		trackingService.setDimension(CID_DATE_INDEX, cidDate);
		// Only when no bucket is set yet. The date strings compare as text, so the default "0"
		// sorts before any reset date starting with 1 to 9, and no bucket is assigned then.
		if (ab == 0) {
			r = Pattern.compile(".*_(1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20)");
			m = r.matcher(cid);
			if (m.matches()) {					
				ClientConfig config = getClientConfig();
				if (config == null || config.getLastResetDate() == null || cidDate.compareTo(config.getLastResetDate()) > 0) {
					try {
						setAb(Integer.parseInt(m.group(1)));
					} catch (NumberFormatException nfe) {
						
					}
				}								
			}
		}
		// Forces getToCookies to rebuild, even when the bucket did not change.
		cookies = null;
	}
	
	/**
	 * Empty hook for subclasses.
	 */
	public void setFromHeaders(Map<String, String> responseHeaders) {
		
	}

	public void setFromUrl(Uri extras) {
		if (extras != null) {
			String cid = extras.getQueryParameter(CID_PARAMETER);
			if (cid != null && cid.length() > 0) {					
				setCid(cid);
			}
			// Runs even when the URL has no cid parameter.
			trackingService.setCampaignFromUrl(extras);
		}
	}
	
	public int getAb() {
		if (ab == 0) {
			synchronized(this) {
				if (ab == 0) {
					createAb();
				}
			}
		}
		return ab;
	}
	
	private void createAb() {
		// nextInt(10) gives 0 to 9, so random buckets are 1 to 10, while cid suffixes allow up to
		// 20.
		setAb(new Random().nextInt(10) + 1);
	}

	public void setAb(int x) {
		// Same value is a no-op, so repeated cookies or cids do not rewrite preferences or
		// re-report the dimension.
		if(ab != x) {
			Editor e = sharedPreferences.edit();
			e.putInt(AB_KEY, x);
			ab = x;
			cookies = null;			
			e.apply();
			trackingService.setDimension(AB_INDEX, Integer.toString(x));
		}		
	}	
	
	public void setFromCookies(String domain, String setCookie) {
		try {
			CookieSpec cookieParser = new BrowserCompatSpec();
			Uri url = Uri.parse(domain);
			// getPort returns -1 when the URL names no port, and that case becomes 80.
			int port = url.getPort() < 0 ? 80 : url.getPort();
			boolean secure = "https".equals(url.getScheme());
			CookieOrigin origin = new CookieOrigin(url.getHost(), port, url.getPath(), secure);
			List<Cookie> cookies = cookieParser.parse(new BasicHeader("Set-Cookie", setCookie), origin);
			Date now = new Date();
			for (Cookie c : cookies) {
				if (!c.isExpired(now)) {
					String name = c.getName();
					// Any unexpired cookie whose name starts with "ab" sets both the name sent
					// back to the server and the bucket. A non-numeric value lands in the outer
					// catch and skips the remaining cookies.
					if (name.startsWith(AB_KEY)) {
						setAbCookieName(name);
						setAb(Integer.parseInt(c.getValue()));
					}
				}
			}
		} catch (Exception e) {
			trackingService.error(e);
		}
	}
	
	/**
	 * Cached "name=bucket" string, cleared by setAb and setCid. setAbCookieName does not clear it.
	 */
	private String cookies;
	public String getToCookies() {
		if (cookies == null) {
			// Example: with the default name "ab4" and bucket 7 this builds "ab4=7". getAb may
			// draw a random bucket here first.
			cookies = getAbCookieName()+'='+getAb();
		}
		return cookies;
	}
	
	public String getAbCookieName() {
		return sharedPreferences.getString("abCookieName", "ab"+AB_INDEX);
	}
	
	public void setAbCookieName(String name) {
		Editor e = sharedPreferences.edit();
		e.putString("abCookieName", name);
		e.apply();
	}
	
	public boolean abTest(String key) {
		try {
			ClientConfig config = getClientConfig();
			if (config != null && config.getTests() != null) {
				Boolean[] test = config.getTests().get(key);
				int ab = getAb();
				// The array is indexed directly by bucket number. For example, an array of length
				// 5 with bucket 7 gives false, as do a missing key, a null entry or any exception.
				if (test != null && test.length > ab) {
					Boolean value = test[ab];
					if (value != null) {
						return value;						
					}
				}
			}
		} catch (Exception e) {
			trackingService.error("abTest", e);
		}
		return false;					
	}		
}
