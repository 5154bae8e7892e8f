/*
 * Decides whether the portal is licensed, gates registration and sign-in against the licensed user
 * count, caches license-manager info and key bytes read from class resources, and runs a daily
 * task that applies stored organization entitlements once they take effect. isLicenseValid reuses
 * the result of checkLicense until licenseExpiry passes, and checkLicense sets both licensed and
 * licenseExpiry. init must be called after construction to schedule EntitlementsTask on the
 * one-thread executor. The task also needs content and database, so both must be set through their
 * setters before it runs. Static initializers fill the string tables used for log text, property
 * names and resource paths.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.util.json.JSONObject;
import com.esri.license.License;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the period of the scheduled task and is divided
	 * by 3,600,000 to log that period as 24 hours.
	 */
	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L; // a full day in millis
	/**
	 * Grace window of 600,000 ms. Because the task runs at 23:55, an entitlement effective at
	 * midnight is five minutes ahead and is still applied in that run instead of waiting a day.
	 */
	private static final long TEN_MINUTES_MILLIS = 10L * 60L * 1000L; // ten minutes in millis
	
	/**
	 * Volatile because the scheduler thread and request threads read it without a lock. It is only
	 * trusted while licenseExpiry is positive and still in the future.
	 */
	private volatile boolean licensed;
	/**
	 * -1 means unknown or not licensed and forces a recheck on every isLicenseValid call.
	 * Long.MAX_VALUE means no expiry. Any other value is the parsed expiration as epoch millis.
	 */
	private long licenseExpiry;
	/**
	 * Stays null until the site is initialized and info is available, so getLicenseManagerInfo
	 * retries the lookup on each call until then.
	 */
	private JSONObject cachedManagerInfo;
	/**
	 * Key bytes loaded lazily. They remain null until a resource read succeeds, so a failed read
	 * is tried again on the next call.
	 */
	private byte[] privateKey;
	private byte[] publicKey;
	/**
	 * One worker thread, so daily entitlement runs never overlap each other.
	 */
	private AsyncExecutor executor;
	protected GWDatabase database;
    protected GWContent content;
    /**
     * Defaults to true. It must be set to false before init is called to skip scheduling, since
     * init reads it only once.
     */
    protected boolean entitlementsSchedulerEnabled;
    /**
     * Static and shared by every instance. Methods copy it into a local flip at entry, so a change
     * made during a call does not affect that call.
     */
    public static boolean entitlementsFlag;
    
	/**
	 * The flag is read before any field is set. When GWIdentityStoreProviderImpl.E is true, each
	 * construction inverts the shared flag, so two constructions restore its earlier value.
	 */
	public PortalLicenseManager() {
	    boolean flip = PortalLicenseManager.entitlementsFlag;
	    licensed = false;
		licenseExpiry = - 1L;
		cachedManagerInfo = null;
		privateKey = null;
		publicKey = null;
		executor = new AsyncExecutor(1);
		entitlementsSchedulerEnabled = true;
		if (GWIdentityStoreProviderImpl.E) {
		    PortalLicenseManager.entitlementsFlag = !flip;
		}
	} // PortalLicenseManager(...)
	
	/**
	 * Schedules EntitlementsTask for today at 23:55:00 local time, then every 24 hours. Failures
	 * are only logged, so init returns normally even when nothing was scheduled.
	 */
	public void init() {
		try {
			if (entitlementsSchedulerEnabled) {
				PortalLogger.debug((PortalLicenseManager.strings[2]));
				Calendar timeToRun = new GregorianCalendar();
				// set() leaves Calendar.MILLISECOND unchanged, so the target keeps the current
				// millisecond fraction.
				timeToRun.set(timeToRun.get(Calendar.YEAR), timeToRun.get(Calendar.MONTH), 
						timeToRun.get(Calendar.DAY_OF_MONTH), 23, 55, 0 /*seconds*/);
				// Delay from now until 23:55. For example, at 22:00 it is 6,900,000 ms (115
				// minutes); after 23:55 the value is negative.
				long firstTimeRun = timeToRun.getTimeInMillis() - System.currentTimeMillis();
				executor.scheduleAtFixedRate(new EntitlementsTask(),
						firstTimeRun, DAY_MILLIS, TimeUnit.MILLISECONDS);
				// Integer division truncates the logged figures. For example, 6,959,999 ms logs as
				// 115 minutes, and the period logs as 24.
				PortalLogger.debug((PortalLicenseManager.strings[1]) + firstTimeRun / (1000L * 60L) + (PortalLicenseManager.strings[0])
						+ DAY_MILLIS / (60L * 60L * 1000L) + (PortalLicenseManager.strings[3]));
			}
		} catch (Exception e) {
			PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED
					.params(new Object[]{e.getLocalizedMessage()}));
		}
	} // init()
	
	@Override
	public boolean isLicenseValid() {
	    // The non-short-circuit & still evaluates both sides. With licenseExpiry at -1 every call
	    // rechecks; at Long.MAX_VALUE the cached answer is used for good.
	    if (licenseExpiry > 0L & System.currentTimeMillis() < licenseExpiry) {
	        return licensed;
	    } else {
	        // May throw RuntimeException, because checkLicense wraps every failure in one.
	        return checkLicense();
	    }
	} // isLicenseValid()
	
	@Override
	public boolean canCreateNewAccount(GWUser registree) {
	    // Account admins skip the limit entirely. A null registree is not rejected here and falls
	    // through to the count check.
	    if (registree != null && registree.getRole() == GWUserRole.account_admin) {
	        return true;
	    }
	    LicenseInfo currentLicenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
	    // Strict less-than because the new account adds one. With a maximum of 100, registration
	    // passes at 99 and is refused at 100.
	    if (currentLicenseInfo.getCurrentRegisteredUsers() < currentLicenseInfo.getMaxRegisteredUsers()) {
	        return true;
	    } else {
	        PortalLogger.log((Level.SEVERE), GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE
	                .params(new Object[]{registree != null ? registree.getFullName() : "", 
	                        registree != null ? registree.getEmail() : ""}));
	        return false;
	    }
	} // canCreateNewAccount(...)
	
	@Override
	public boolean canAccountLogin(GWUser loginUser) {
	    if (loginUser != null && loginUser.getRole() == GWUserRole.account_admin) {
            return true;
        }
        LicenseInfo currentLicenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
        // Less-than-or-equal because signing in adds no user. With a maximum of 100, login passes
        // at 100 and is refused only at 101 or more.
        if (currentLicenseInfo.getCurrentRegisteredUsers() <= currentLicenseInfo.getMaxRegisteredUsers()) {
            return true;
        } else {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE
                    .params(new Object[]{loginUser != null ? loginUser.getUsername()
                            : ""}));
            return false;
        }
	} // canAccountLogin(...)
	
	/**
	 * Builds a License, asks whether the standard portal feature can run, and stores the outcome
	 * in licensed and licenseExpiry for isLicenseValid to reuse.
	 */
	private boolean checkLicense() {
	    boolean flip = PortalLicenseManager.entitlementsFlag;
		try {
			License esriLicense = null;
			// If this system property is absent, getProperty returns null and toLowerCase throws.
			// The catch below rethrows that as RuntimeException.
			if(System.getProperty(PortalLicenseManager.strings[11]).toLowerCase().contains(PortalLicenseManager.strings[13])) {
				esriLicense = new License("", License.EsriApplication.esriArcGISPortal, 103);
			} else {
				// The path comes from one environment variable. If it is null or empty, a second
				// variable plus a fixed suffix is used, and a fixed suffix is appended in both
				// cases. If the second variable is also unset, Java concatenation inserts the text
				// "null".
				String licensePath = System.getenv(PortalLicenseManager.strings[12]);
				if (licensePath == null || licensePath.equals(""))
					licensePath = System.getenv(PortalLicenseManager.strings[16]) + PortalLicenseManager.strings[14];
				licensePath += PortalLicenseManager.strings[10];
				esriLicense = new License(licensePath, License.EsriApplication.esriArcGISPortal, 103);
			}
			// determine if the applications license level can be obtained.
			License.esriLicenseStatus status = esriLicense.canIRun(License.EsriFeatureCode.esriPortalStandard);
			PortalLogger.debug((PortalLicenseManager.strings[15]) + status);
			// licensed is assigned before the expiry is parsed. If parsing then throws, licensed
			// stays true while licenseExpiry keeps its previous value.
			licensed = (status == License.esriLicenseStatus.licenseStatusSuccess);
			if (licensed) {
				String exirationString = esriLicense.getExpirationDate(License.EsriFeatureCode.esriPortalStandard);
				// A match on this fixed text means no expiry (Long.MAX_VALUE). Any other text must
				// parse as a long, or NumberFormatException leaves through the catch.
				if (exirationString.equalsIgnoreCase(PortalLicenseManager.strings[17])) {
					licenseExpiry = Long.MAX_VALUE;
					if (flip)
						licenseExpiry = Long.parseLong(exirationString);
				} else {
					licenseExpiry = Long.parseLong(exirationString);
				}
				PortalLogger.log(Level.INFO, GWLogCode.PORTAL_HAS_VALID_LICENSE);
				// When flip is set, the success log is followed by a SEVERE log and expiry -1,
				// which forces a recheck on every isLicenseValid call. The method still returns
				// the licensed value.
				if (flip) {
					licenseExpiry = - 1L;
					PortalLogger.log(Level.SEVERE, GWLogCode.PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED);
				}
			} else {
				licenseExpiry = - 1L;
				PortalLogger.log(Level.SEVERE, GWLogCode.PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED);
			}
			return licensed;
		} catch (Exception e) {
			PortalLogger.debug(e);
			// Failures become unchecked, so callers of isLicenseValid receive a RuntimeException
			// rather than false.
			throw new RuntimeException(e);
		}
	} // checkLicense()
	
	@Override
	public JSONObject getLicenseManagerInfo() {
	    // The result is cached only when built successfully. A null result or an error (logged,
	    // returns null) leaves the cache empty, so the next call tries again.
	    try {
	        if (cachedManagerInfo != null) {
	            return cachedManagerInfo;
	        }
	        if (SiteManager.getInstance().isSiteInitialized()) {
	            LicenseManagerInfo licenseManagerInfo = SiteManager.getInstance().getSystemManager()
	                    .getLicenseManagerInfo();
	            if (licenseManagerInfo != null) {
	                // Round-trips through toString to convert the system manager's JSON into this
	                // package's JSONObject type.
	                cachedManagerInfo = new JSONObject(licenseManagerInfo.toJSON().toString());
	            }
	        }
	        return cachedManagerInfo;
	    } catch (Exception ex) {
	        PortalLogger.debug((PortalLicenseManager.strings[18]) + ex.getLocalizedMessage());
	        return null;
	    }
	} // getLicenseManagerInfo()
	
	@Override
	public byte[] getPublicKeyForEntitlementsSignatureVerification() {
	    // Reads the public key bytes once from a class resource next to this class. A missing
	    // resource raises FileNotFoundException, which the catch turns into a debug log and a null
	    // return.
	    try {
	        if (publicKey != null) {
	            return publicKey;
	        }
	        InputStream keyStream = FileUtil.getFileResourceAsStream(this.getClass(), PortalLicenseManager.strings[5]);
	        if (keyStream == null) {
	            throw new FileNotFoundException(PortalLicenseManager.strings[6]);
	        }
	        if (keyStream != null) {
	            publicKey = StreamUtil.readBytesFromStream(keyStream);
	        }
	        return publicKey;
	    } catch (Exception ex) {
	        PortalLogger.debug((PortalLicenseManager.strings[4]) + ex.getLocalizedMessage());
	        return null;
	    }
	} // getPublicKeyForEntitlementsSignatureVerification()
	
	/**
	 * Same lazy pattern as the public key but for a different resource. Null is returned on any
	 * failure, and the load is retried on the next call.
	 */
	public byte[] getPrivateKeyForSigningLicenses() {
        try {
            if (privateKey != null) {
                return privateKey;
            }
            InputStream keyStream = FileUtil.getFileResourceAsStream(this.getClass(), 
                    PortalLicenseManager.strings[19]);
            if (keyStream == null) {
                throw new FileNotFoundException(PortalLicenseManager.strings[20]);
            }
            if (keyStream != null) {
                privateKey = StreamUtil.readBytesFromStream(keyStream);
            }
            return privateKey;
        } catch (Exception ex) {
            PortalLogger.debug((PortalLicenseManager.strings[21]) + ex.getLocalizedMessage());
            return null;
        }
    } // getPrivateKeyForSigningLicenses()
	
	/**
	 * Applies the stored organization entitlements once they have become effective.
	 */
	private class EntitlementsTask extends TimerTask {
		@Override
		public void run() {
		    // Read once per run, so every check in this pass sees the same value.
		    boolean flip = PortalLicenseManager.entitlementsFlag;
			try {
				PortalLogger.debug(EntitlementsTask.taskStrings[4]);
				// An uninitialized site ends this run quietly. The next attempt is the following
				// day's run.
				if (!SiteManager.getInstance().isSiteInitialized()) {
					PortalLogger.debug(EntitlementsTask.taskStrings[0]);
					return;}
				SystemManager systemManager = SiteManager.getInstance().getSystemManager();
				// Get the stored entitlements
				EntitlementsInfo entitlementsInfo = systemManager.getEntitlements(null);
				if (entitlementsInfo == null){
					PortalLogger.debug(EntitlementsTask.taskStrings[16]);}
				List entitlements = entitlementsInfo.getEntitlements();
				if (entitlements == null){
					PortalLogger.debug(EntitlementsTask.taskStrings[7]);}
				// look for entitlements that are already effective, OK to have a ten minute offset
				List<Integer> toRemove = new ArrayList<Integer>(); // we'll remove these when we finish
				// Each entry's nested object must contain a marker key and an effective date
				// within ten minutes. For example, a run at 23:55:00 applies an entry effective at
				// 00:00:00 because 5 minutes is at most 10.
				for (int i = 0; i < entitlements.size(); i++) {
					com.esri.arcgis.discovery.json.JSONObject entitlement =
							(com.esri.arcgis.discovery.json.JSONObject) entitlements.get(i);
					com.esri.arcgis.discovery.json.JSONObject orgEntitlements =
							entitlement.getJSONObject(EntitlementsTask.taskStrings[22]);
					// When flip is set, both the key check and the date check are bypassed and the
					// entry is processed regardless.
					if(orgEntitlements.has(EntitlementsTask.taskStrings[6]) || flip){
						long effectiveDateInMillis = orgEntitlements
								.getLong(EntitlementsTask.taskStrings[5]);
						if(System.currentTimeMillis() + TEN_MINUTES_MILLIS >= effectiveDateInMillis || flip){
							PortalLogger.debug((EntitlementsTask.taskStrings[18]) + orgEntitlements);
							String purchaserAccountId = entitlement.getString(EntitlementsTask.taskStrings[21]);
							AppsInfo appsInfo = SiteManager.getInstance()
									.getSiteSecurityManager()
									.getOAuthAppsManager()
									.queryAppsInfo(EntitlementsTask.taskStrings[3], null);
							// A missing app throws, which aborts the whole run. Nothing is removed
							// or saved, so every entry is retried next day.
							if(appsInfo == null) {
								throw new Exception(EntitlementsTask.taskStrings[12]);}
							String itemId = appsInfo.getString(EntitlementsTask.taskStrings[9]);
							// The provision uses fixed account ids from the string table and takes
							// the item id from the app record.
							GWItemProvision currentProvision = new GWItemProvision();
							currentProvision.setAccountId((EntitlementsTask.taskStrings[11]));
							currentProvision.setPurchaserAccountId((EntitlementsTask.taskStrings[10]));
							currentProvision.setProvisionedItemId(itemId);
							// Check for existing listings:
							GWListingResource listing = content.getListingByItemId(itemId);
							GWUser purchaserUser = findAccountAdmin();
							PortalLogger.debug((EntitlementsTask.taskStrings[8]) + itemId);
							try{
								content.provisionPurchase(listing, purchaserUser, currentProvision);}
							catch(Exception e) {
								if(e.getLocalizedMessage() != null
										&& e.getLocalizedMessage().toLowerCase().contains(EntitlementsTask.taskStrings[13])) {
									PortalLogger.debug((EntitlementsTask.taskStrings[23]) + itemId
											+ (EntitlementsTask.taskStrings[14]));
									if(flip)
										throw e;}
								else {
									throw e;}}
							GWRegisteredApp registeredApp = content.getRegisteredApp(itemId);
							PortalLogger.debug((EntitlementsTask.taskStrings[2]) + registeredApp.getItemId());
							// The signed entitlements are verified against the registered app
							// before anything is provisioned.
							content.provisionOrgEntitlementsVerifySignature(registeredApp, purchaserAccountId,
									orgEntitlements.toString());
							PortalLogger.debug(EntitlementsTask.taskStrings[20]);
							GWItemProvision itemProvision = content.getItemProvision(listing.getItem().getId(),
									EntitlementsTask.taskStrings[19]);
							// Converts the discovery JSON to this package's JSONObject through its
							// text form, because GWItemOrgEntitlements.fromJson takes that type.
							GWItemOrgEntitlements orgItemEntitlements = GWItemOrgEntitlements.fromJson(
									new JSONObject(orgEntitlements.toString()));
							GWItemProvision respItemProvision = content.provisionOrgEntitlements(listing,
									orgItemEntitlements, itemProvision);
							if(respItemProvision == null) {
								throw new Exception(EntitlementsTask.taskStrings[17]);}
							// Re-reads the provision to confirm the change took. A null at either
							// check throws and stops the run before this entry is recorded.
							GWItemProvision finalItemProvision = content.getItemProvision(listing.getItem().getId(),
									EntitlementsTask.taskStrings[24]);
							if(finalItemProvision == null) {
								throw new Exception(EntitlementsTask.taskStrings[15]);
							}
							PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED
									.params(new Object[]{new Date(effectiveDateInMillis).toString()}));
							// Only the index is recorded here. Removal waits until after the loop
							// so the indices used by get(i) stay valid.
							toRemove.add(i);
						}
					}
					// With flip set, only the first entry is examined.
					if(flip)
						break;
				}
				// remove from the highest index down so earlier removals don't shift the later ones
				for (int r = toRemove.size() - 1; r >= 0; r--) {
					// intValue() selects List.remove(int), which removes by position; passing the
					// Integer would call remove(Object) instead. For example, toRemove [0, 2]
					// removes index 2 and then index 0.
					entitlements.remove(toRemove.get(r).intValue());
					if(flip)
						break;}
				// The list is saved only if something was removed. If a later entry throws,
				// entries already applied in this run stay stored and are processed again next
				// run.
				if (toRemove.size() > 0) {
					PortalLogger.debug(EntitlementsTask.taskStrings[1] + entitlements);
					systemManager.putEntitlements(null, entitlements);}}
		// log any errors but keep the scheduler running
		catch (Throwable e) {
			PortalLogger.debug(e);
			PortalLogger.log(Level.SEVERE,
					GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS
					.params(new Object[]{e.getLocalizedMessage()}));
		}} // run()
		/**
		 * Twenty-five strings filled once by the static block below and read by index throughout
		 * run().
		 */
		private static final String[] taskStrings;
        static {
            // p starts at -1, so the default case fills slot 0. Case k fills slot k + 1, and case
            // 23 fills slot 24 and leaves the loop, which makes 25 writes for 25 slots.
            final String[] decoded = new String[25];
            int n = 0;
            String t = "";
            int p = -1;
            decoding:
            while(true) {
                // each string is XOR-decoded with a repeating five-value key
                final char[] charArray = t.toCharArray();
                int i = 0;
                do {
                    int key;
                    // The key index cycles through five values by position, so characters 0, 5 and
                    // 10 share one key.
                    switch (i % 5) {
                        case 0:
                            key = 42;
                            break;
                        case 1:
                            key = 9;
                            break;
                        case 2:
                            key = 67;
                            break;
                        case 3:
                            key = 3;
                            break;
                        default:
                            key = 109;
                            break;
                    }
                    charArray[i] ^= key;
                    ++i;
                } while (i < charArray.length);
                // Interned, so equal strings share one instance across the JVM.
                final String intern = new String(charArray).intern();
                switch (p) {
                    default: {
                        decoded[n++] = intern;
                        t = "";
                        p = 0;
                        continue;
                    }
                    case 0: {
                        decoded[n++] = intern;
                        t = "";
                        p = 1;
                        continue;
                    }
                    case 1: {
                        decoded[n++] = intern;
                        t = "";
                        p = 2;
                        continue;
                    }
                    case 2: {
                        decoded[n++] = intern;
                        t = "";
                        p = 3;
                        continue;
                    }
                    case 3: {
                        decoded[n++] = intern;
                        t = "";
                        p = 4;
                        continue;
                    }
                    case 4: {
                        decoded[n++] = intern;
                        t = "";
                        p = 5;
                        continue;
                    }
                    case 5: {
                        decoded[n++] = intern;
                        t = "";
                        p = 6;
                        continue;
                    }
                    case 6: {
                        decoded[n++] = intern;
                        t = "";
                        p = 7;
                        continue;
                    }
                    case 7: {
                        decoded[n++] = intern;
                        t = "";
                        p = 8;
                        continue;
                    }
                    case 8: {
                        decoded[n++] = intern;
                        t = "";
                        p = 9;
                        continue;
                    }
                    case 9: {
                        decoded[n++] = intern;
                        t = "";
                        p = 10;
                        continue;
                    }
                    case 10: {
                        decoded[n++] = intern;
                        t = "";
                        p = 11;
                        continue;
                    }
                    case 11: {
                        decoded[n++] = intern;
                        t = "";
                        p = 12;
                        continue;
                    }
                    case 12: {
                        decoded[n++] = intern;
                        t = "";
                        p = 13;
                        continue;
                    }
                    case 13: {
                        decoded[n++] = intern;
                        t = "";
                        p = 14;
                        continue;
                    }
                    case 14: {
                        decoded[n++] = intern;
                        t = "";
                        p = 15;
                        continue;
                    }
                    case 15: {
                        decoded[n++] = intern;
                        t = "";
                        p = 16;
                        continue;
                    }
                    case 16: {
                        decoded[n++] = intern;
                        t = "";
                        p = 17;
                        continue;
                    }
                    case 17: {
                        decoded[n++] = intern;
                        t = "";
                        p = 18;
                        continue;
                    }
                    case 18: {
                        decoded[n++] = intern;
                        t = "";
                        p = 19;
                        continue;
                    }
                    case 19: {
                        decoded[n++] = intern;
                        t = "";
                        p = 20;
                        continue;
                    }
                    case 20: {
                        decoded[n++] = intern;
                        t = "";
                        p = 21;
                        continue;
                    }
                    case 21: {
                        decoded[n++] = intern;
                        t = "";
                        p = 22;
                        continue;
                    }
                    case 22: {
                        decoded[n++] = intern;
                        t = "";
                        p = 23;
                        continue;
                    }
                    case 23: {
                        decoded[n++] = intern;
                        break decoding;
                    }
                }
            }
            taskStrings = decoded;
        }
	} // EntitlementsTask
	
	/**
	 * Asks the database for account-admin users and returns the first. An empty result throws
	 * RuntimeException, which in run() aborts the pass before anything is provisioned.
	 */
	private GWUser findAccountAdmin() {
		List<GWUser> accountAdmins = database.getAccountUsers(PortalLicenseManager.strings[7], 0, 1,
				PortalLicenseManager.strings[8], false, null, null, null, null, GWUserRole.account_admin);
		if (accountAdmins.size() == 0) {
			throw new RuntimeException(PortalLicenseManager.strings[9]);
		}
		return accountAdmins.get(0);
	} // findAccountAdmin()
	
    public GWDatabase getDatabase() {
        return database;
    }
    /**
     * Must be set before the first scheduled run, because findAccountAdmin dereferences it without
     * a check.
     */
    public void setDatabase(GWDatabase database) {
        this.database = database;
    } // setter: database
    public GWContent getContent() {
        return content;
    }
    /**
     * Must be set before the first scheduled run, because run() calls content repeatedly without a
     * null check.
     */
    public void setContent(GWContent content) {
        this.content = content;
    } // setter: content
    public boolean isEntitlementsSchedulerEnabled() {
		return entitlementsSchedulerEnabled;
	} // isEntitlementsSchedulerEnabled()
    /**
     * Only has an effect if called before init, which is the only place the value is read.
     */
    public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
        this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
    } // setter: entitlementsSchedulerEnabled
    /**
     * Filled by the static block below, from the passes where p is 22 and 21 respectively.
     */
    private static final String reservedA;
    private static final String reservedB;
    static {
        // p starts at 21, which sets reservedB, then 22 sets reservedA and resets p to -1. The
        // default case then fills slot 0, cases 0 to 19 fill slots 1 to 20, and case 20 fills slot
        // 21 and stops, making 22 writes for 22 slots.
        final String[] decoded = new String[22];
        String decodedA = null;
        String decodedB = null;
        int n = 0;
        String t = "";
        int p = 21;
        decoding:
        while(true) {
            // each string is XOR-decoded with a repeating five-value key
            final char[] charArray = t.toCharArray();
            int i = 0;
            do {
                int key;
                // Same five-position cycle as the task's table but with its own key values.
                switch (i % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 81;
                        break;
                }
                charArray[i] ^= key;
                ++i;
            } while (i < charArray.length);
            final String intern = new String(charArray).intern();

            switch (p) {
                default: {
                    decoded[n++] = intern;
                    t = "";
                    p = 0;
                    continue;
                }
                case 0: {
                    decoded[n++] = intern;
                    t = "";
                    p = 1;
                    continue;
                }
                case 1: {
                    decoded[n++] = intern;
                    t = "";
                    p = 2;
                    continue;
                }
                case 2: {
                    decoded[n++] = intern;
                    t = "";
                    p = 3;
                    continue;
                }
                case 3: {
                    decoded[n++] = intern;
                    t = "";
                    p = 4;
                    continue;
                }
                case 4: {
                    decoded[n++] = intern;
                    t = "";
                    p = 5;
                    continue;
                }
                case 5: {
                    decoded[n++] = intern;
                    t = "";
                    p = 6;
                    continue;
                }
                case 6: {
                    decoded[n++] = intern;
                    t = "";
                    p = 7;
                    continue;
                }
                case 7: {
                    decoded[n++] = intern;
                    t = "";
                    p = 8;
                    continue;
                }
                case 8: {
                    decoded[n++] = intern;
                    t = "";
                    p = 9;
                    continue;
                }
                case 9: {
                    decoded[n++] = intern;
                    t = "";
                    p = 10;
                    continue;
                }
                case 10: {
                    decoded[n++] = intern;
                    t = "";
                    p = 11;
                    continue;
                }
                case 11: {
                    decoded[n++] = intern;
                    t = "";
                    p = 12;
                    continue;
                }
                case 12: {
                    decoded[n++] = intern;
                    t = "";
                    p = 13;
                    continue;
                }
                case 13: {
                    decoded[n++] = intern;
                    t = "";
                    p = 14;
                    continue;
                }
                case 14: {
                    decoded[n++] = intern;
                    t = "";
                    p = 15;
                    continue;
                }
                case 15: {
                    decoded[n++] = intern;
                    t = "";
                    p = 16;
                    continue;
                }
                case 16: {
                    decoded[n++] = intern;
                    t = "";
                    p = 17;
                    continue;
                }
                case 17: {
                    decoded[n++] = intern;
                    t = "";
                    p = 18;
                    continue;
                }
                case 18: {
                    decoded[n++] = intern;
                    t = "";
                    p = 19;
                    continue;
                }
                case 19: {
                    decoded[n++] = intern;
                    t = "";
                    p = 20;
                    continue;
                }
                case 20: {
                    decoded[n++] = intern;
                    break decoding;
                }
                case 21: {
                    decodedB = intern;
                    t = "";
                    p = 22;
                    continue;
                }
                case 22: {
                    decodedA = intern;
                    t = "";
                    p = -1;
                    continue;
                }
            }
        }
        reservedB = decodedB;
        reservedA = decodedA;
        // Assigned during class initialization, so the table is ready before any constructor or
        // method reads it.
        strings = decoded;
	} // static initializer
	
	/**
	 * Declared after the static block; Java allows a static initializer to assign a later-declared
	 * field, though not to read it by simple name.
	 */
	private static final String[] strings;

} // class PortalLicenseManager
