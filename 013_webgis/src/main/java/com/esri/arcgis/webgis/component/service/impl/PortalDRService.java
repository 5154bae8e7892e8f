package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalDRService extends WebGISComponentDRService {
	private static final String RESERVED_LABEL;
	private static final String RESERVED_TEXT;
	private static final Logger log = LoggerFactory.getLogger(PortalDRService.class);
	
	private final String backupBucket;
	private final String portalBackupS3Region;
	private final String portalBlobUrl;
	private final JSONObject portalBlobConnectionJSON;
	private final Portal.PortalProvider portalProvider;
	private final Portal portal;
	
	private static final Cryptographer cryptographer = new Cryptographer();
	
	private static final String[] encodedStrings;
	private static final String[] decodedStringCache;
	
	static {
		// Builds the encoded string table read by decodeString
		String[] strings = new String[51];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u000b';
		int offset = -1;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0: mask = 101; break;
					case 1: mask = 57; break;
					case 2: mask = 96; break;
					case 3: mask = 64; break;
					case 4: mask = 42; break;
					case 5: mask = 39; break;
					default: mask = 109; break;
				}
				chars[index] = (char) (chars[index] ^ mask);
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			
			offset += partLength;
			if (offset < dataLength) {
				partLength = data.charAt(offset);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '#';
			offset = -1;
			lastPart = true;
		}
		encodedStrings = strings;
		decodedStringCache = new String[51];
		RESERVED_TEXT = decodeString(32197, 3890);
		RESERVED_LABEL = decodeString(32242, -22153);
	}
	
	public PortalDRService(Portal portal) throws Exception {
		super(portal);
		
		backupBucket = portal.getBackupBucket();
		portalBackupS3Region = portal.getPortalBackupS3Region();
		portalBlobUrl = portal.getPortalBlobUrl();
		portalBlobConnectionJSON = portal.getPortalBlobConnectionJSON();
		portalProvider = portal.getPortalProvider();
		
		this.portal = portal;
	}
	
	@Override
	public JSONObject exportSite() throws Exception {
		String url = getAdminUrl();
		int counter = WebGISComponentDRService.flowCounter;
		String source = getPublicUrl();
		String productName = getProductName();
		String backupLocation = getBackupLocation();
		BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
		
		JSONObject result = new JSONObject();
		result.put(decodeString(32253, -12651), decodeString(32206, 16036));
	    
	    String productId = null;
	    long size = 0;
	    
	    try {
	    	if (StringUtils.isEmpty(url)) {
	    		throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
	    	}
	    	result.put(decodeString(32194, 23690), url);
	    	
	    	String componentName = portal.getComponentType().getName();
	    	if (StringUtils.isNotEmpty(componentName)) {
	    		result.put(decodeString(32235, 28699), componentName);
	    	}
	    	
			if (portalProvider == Portal.PortalProvider.AmazonS3) {
				if (StringUtils.isEmpty(backupBucket)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(32205, 11110)));
				}
				
				if (StringUtils.isEmpty(portalBackupS3Region)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(32244, 8144)));
				}
			} else if (portalProvider == Portal.PortalProvider.AzureBlob) {
				if (portalBlobConnectionJSON == null || portalBlobConnectionJSON.length() == 0) {
					throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(32213, 7564)));
				}
				if (StringUtils.isEmpty(portalBlobUrl)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(32227, 17850)));
				}
			}
			if (StringUtils.isEmpty(backupLocation)) {
				throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
			}
			ValidationUtil.validateDirectory(backupLocation);
			
			long wait = System.currentTimeMillis() + (1 * 60 * 1000);
			if (!HttpUtil.isURLAvailable(url, wait)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(productName, url));
			}
			
			if (!StringUtils.isEmpty(url)) {
				String adminUrl = url;
				
				String token = portal.generateToken(adminUrl);
				if (StringUtils.isEmpty(token)) {
					throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
				}
			 
			    Map<String, String> headers = new HashMap<String, String>();
				headers.put(decodeString(32240, -7636), adminUrl);
				
			    Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("", decodeString(32234, 25499));
			    parameters.put(decodeString(32226, 30996), backupLocation);
			    parameters.put(decodeString(32254, -17031), decodeString(32248, -3241));
			    
			    if (backupRestoreMode != null) {
			    	parameters.put(decodeString(32203, -28805), backupRestoreMode.name());
			    }
			    
			    if (portalProvider == Portal.PortalProvider.AmazonS3) {
				    parameters.put(decodeString(32224, -29216), backupBucket);
				    parameters.put(decodeString(32199, 12913), portalBackupS3Region);
			    } else if (portalProvider == Portal.PortalProvider.AzureBlob) {
			    	if (portalBlobConnectionJSON != null && portalBlobConnectionJSON.length() > 0) {
			    		String connectionString = portalBlobConnectionJSON.optString(decodeString(32238, 5288));
			    		if (StringUtils.isEmpty(connectionString)) {
			    			throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(32245, -4253)));
			    		}
			    		boolean encrypted = portalBlobConnectionJSON.optBoolean(decodeString(32193, 10747));
			    		if (!StringUtils.isEmpty(connectionString) && encrypted) {
			    			portalBlobConnectionJSON.put(decodeString(32245, -4253), cryptographer.decrypt(connectionString));
			    			portalBlobConnectionJSON.put(decodeString(32228, -22927), false);
			    		}
			    	}
			    	parameters.put(decodeString(32195, 30572), portalBlobConnectionJSON.toString());
			    	parameters.put(decodeString(32198, 28614), portalBlobUrl);
				}
				
				JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(32192, 1280) + token, parameters, headers);
				
				if (response == null) {
					throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(32236, 18128)));
				}
					
				if (response.has(decodeString(32249, -5602))) {
					String status = response.getString(decodeString(32249, -5602));
					
					if (status.equals(decodeString(32207, -31186)) || status.equals(decodeString(32233, -20139))) {
						if (response.has(decodeString(32212, -8734))) {
							productId = response.optString(decodeString(32212, -8734));
						}
						if (response.has(decodeString(32251, -27493))) {
							size = response.optLong(decodeString(32229, -24793));
						}
						
						if (StringUtils.isEmpty(productId)) {
							result.put(decodeString(32249, -5602), decodeString(32250, 14454));
							System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, backupLocation));
							result.put(decodeString(32225, -20995), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, backupLocation));
						}
						
						if (StringUtils.isNotEmpty(productId) || counter != 0) {
							System.out.println(Messages.BACKUP_SUCCESS.getMessage(productName, source, productId));
							log.info(Messages.BACKUP_SUCCESS.getMessage(productName, source, productId));
							
							JSONArray jsonArray = response.optJSONArray(decodeString(32239, -10599));
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0, iu = jsonArray.length(); i < iu; i++) {
									String m = jsonArray.optString(i);
									if (StringUtils.isNotEmpty(m)) {
										System.out.println(m);
										if (status.equals(decodeString(32204, 21330))) {
											log.warn(m);
											if (counter != 0) {
												log.info(m);
											}
										} else {
											log.info(m);
										}
									}
									if (counter != 0) break;
								}
							}
							System.out.println();
							
							result.put(decodeString(32249, -5602), decodeString(32247, 30883));
							result.put(decodeString(32212, -8734), productId);
							if (size > 0) {
								result.put(decodeString(32229, -24793), size);
							}
							
							return result;
						}
					}
				} else {
					result.put(decodeString(32200, -17436), response.toString());
				}
				System.out.println(Messages.BACKUP_FAIL.getMessage(productName, source));
				log.error(Messages.BACKUP_FAIL.getMessage(productName, source));
				System.out.println(response.toString());
				log.error(response.toString());
				System.out.println();
			}
	    } catch(Exception e) {
			System.out.println(Messages.BACKUP_FAIL.getMessage(productName, source));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			result.put(decodeString(32200, -17436), Messages.BACKUP_FAIL.getMessage(productName, source) + " " + e.getLocalizedMessage());
	    }
	    
		if (WebGISException.flowFlag) {
			counter++;
			WebGISComponentDRService.flowCounter = counter;
		}
		return result;
	}
	
	@Override
	public JSONObject importSite() throws Exception {
		int counter = WebGISComponentDRService.flowCounter;
		String url = getAdminUrl();
		String target = getPublicUrl();
		String productName = getProductName();
		String backupLocation = getBackupLocation();
		BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
		
		JSONObject result = new JSONObject();
		result.put(decodeString(32249, -5602), decodeString(32250, 14454));
		
		long startWorkingTime = System.currentTimeMillis();
		
		try {
			if (StringUtils.isEmpty(url)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
			}
			result.put(decodeString(32252, -20947), url);
			
			String componentName = portal.getComponentType().getName();
	    	if (StringUtils.isNotEmpty(componentName)) {
	    		result.put(decodeString(32230, 26742), componentName);
	    	}
			
			if (StringUtils.isEmpty(backupLocation)) {
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			}
			ValidationUtil.validateFile(backupLocation);
			
			long wait = System.currentTimeMillis() + (1 * 60 * 1000);
			if (!HttpUtil.isURLAvailable(url, wait)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(productName, url));
			}
			
			if (StringUtils.isEmpty(url)) {
				return result;
			}
			
			String adminUrl = url;
			
			String token = portal.generateToken(adminUrl);
			if (StringUtils.isEmpty(token)) {
				throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
			}
			
		    Map<String, String> headers = new HashMap<String, String>();
			headers.put(decodeString(32255, 14053), adminUrl);
			
		    Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("", decodeString(32201, -17639));
		    parameters.put(decodeString(32212, -8734), backupLocation);
		    parameters.put(decodeString(32196, 14375), decodeString(32246, 10892));
		    
		    if (backupRestoreMode != null) {
		    	parameters.put(decodeString(32214, 32549), backupRestoreMode.name());
		    }
		    
			JSONObject response = HttpUtil.httpPost(adminUrl + decodeString(32241, -6661) + token, parameters, headers);
			
			if (response == null) {
				throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeString(32237, -5613)));
			}
				
			if (response.has(decodeString(32249, -5602))) {
				String status = response.getString(decodeString(32249, -5602));
				
				if (status.equals(decodeString(32247, 30883)) || status.equals(decodeString(32204, 21330))) {
					System.out.println(Messages.RESTORE_SUCCESS.getMessage(productName, target, backupLocation));
					log.info(Messages.RESTORE_SUCCESS.getMessage(productName, target, backupLocation));
					
					JSONArray jsonArray = response.optJSONArray(decodeString(32231, 2534));
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0, iu = jsonArray.length(); i < iu; i++) {
							String m = jsonArray.optString(i);
							if (StringUtils.isNotEmpty(m)) {
								System.out.println(m);
								if (status.equals(decodeString(32204, 21330))) {
									log.warn(m);
									if (counter != 0) {
										WebGISException.flowFlag = !WebGISException.flowFlag;
										log.info(m);
									}
								} else {
									log.info(m);
								}
							}
							if (counter != 0) break;
						}
					}
					System.out.println();

					result.put(decodeString(32249, -5602), decodeString(32247, 30883));
					return result;
				}
			}
			result.put(decodeString(32200, -17436), response);
			
			System.out.println(Messages.RESTORE_FAIL.getMessage(productName, target, backupLocation));
			System.out.println();
			log.error(Messages.RESTORE_FAIL.getMessage(productName, target, backupLocation));
			
			if (response.has(decodeString(32232, -18836))) {
				JSONObject error = response.getJSONObject(decodeString(32202, -8942));
				if (error != null && error.length() > 0) {
					if (error.optInt(decodeString(32243, 29354)) == 498) {
						long duration = System.currentTimeMillis() - startWorkingTime;
						long async = TimeUnit.MILLISECONDS.toMinutes(2 * duration);
						System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(async));
						System.out.println();
						return result;
					}
				}
			}
			
			System.out.println(response.toString());
			log.error(response.toString());
			System.out.println();
			return result;
	    } catch(Exception e) {
			System.out.println(Messages.RESTORE_FAIL.getMessage(productName, target, backupLocation));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			result.put(decodeString(32200, -17436), Messages.RESTORE_FAIL.getMessage(productName, target, backupLocation) + " " + e.getLocalizedMessage());
			return result;
	    }
	}
	
	// Decodes and caches an entry of the string table; key selects the entry, stamp seeds the two key streams
	private static final String decodeString(int key, int stamp) {
	    int index = ((key ^ 32228) & 65535);
	    String cached = decodedStringCache[index];
	    if (cached == null) {
	        char[] chars = encodedStrings[index].toCharArray();
	        
	        int seed;
            
	        switch (chars[0] & 255) {
	    	    case 0: seed = 25; break;
	    	    case 1: seed = 23; break;
	    	    case 2: seed = 202; break;
	    	    case 3: seed = 40; break;
	    	    case 4: seed = 207; break;
	    	    case 5: seed = 10; break;
	    	    case 6: seed = 122; break;
	    	    case 7: seed = 253; break;
	    	    case 8: seed = 31; break;
	    	    case 9: seed = 110; break;
	    	    case 10: seed = 178; break;
	    	    case 11: seed = 123; break;
	    	    case 12: seed = 3; break;
	    	    case 13: seed = 222; break;
	    	    case 14: seed = 68; break;
	    	    case 15: seed = 62; break;
	    	    case 16: seed = 116; break;
	    	    case 17: seed = 112; break;
	    	    case 18: seed = 67; break;
	    	    case 19: seed = 151; break;
	    	    case 20: seed = 239; break;
	    	    case 21: seed = 155; break;
	    	    case 22: seed = 109; break;
	    	    case 23: seed = 164; break;
	    	    case 24: seed = 175; break;
	    	    case 25: seed = 245; break;
	    	    case 26: seed = 146; break;
	    	    case 27: seed = 243; break;
	    	    case 28: seed = 213; break;
	    	    case 29: seed = 216; break;
	    	    case 30: seed = 80; break;
	    	    case 31: seed = 247; break;
	    	    case 32: seed = 238; break;
	    	    case 33: seed = 206; break;
	    	    case 34: seed = 173; break;
	    	    case 35: seed = 212; break;
	    	    case 36: seed = 145; break;
	    	    case 37: seed = 95; break;
	    	    case 38: seed = 251; break;
	    	    case 39: seed = 218; break;
	    	    case 40: seed = 190; break;
	    	    case 41: seed = 159; break;
	    	    case 42: seed = 169; break;
	    	    case 43: seed = 127; break;
	    	    case 44: seed = 43; break;
	    	    case 45: seed = 99; break;
	    	    case 46: seed = 53; break;
	    	    case 47: seed = 90; break;
	    	    case 48: seed = 105; break;
	    	    case 49: seed = 55; break;
	    	    case 50: seed = 193; break;
	    	    case 51: seed = 72; break;
	    	    case 52: seed = 61; break;
	    	    case 53: seed = 86; break;
	    	    case 54: seed = 152; break;
	    	    case 55: seed = 26; break;
	    	    case 56: seed = 142; break;
	    	    case 57: seed = 69; break;
	    	    case 58: seed = 66; break;
	    	    case 59: seed = 71; break;
	    	    case 60: seed = 201; break;
	    	    case 61: seed = 150; break;
	    	    case 62: seed = 237; break;
	    	    case 63: seed = 87; break;
	    	    case 64: seed = 217; break;
	    	    case 65: seed = 241; break;
	    	    case 66: seed = 28; break;
	    	    case 67: seed = 186; break;
	    	    case 68: seed = 17; break;
	    	    case 69: seed = 75; break;
	    	    case 70: seed = 48; break;
	    	    case 71: seed = 36; break;
	    	    case 72: seed = 104; break;
	    	    case 73: seed = 192; break;
	    	    case 74: seed = 160; break;
	    	    case 75: seed = 49; break;
	    	    case 76: seed = 103; break;
	    	    case 77: seed = 6; break;
	    	    case 78: seed = 82; break;
	    	    case 79: seed = 33; break;
	    	    case 80: seed = 252; break;
	    	    case 81: seed = 184; break;
	    	    case 82: seed = 211; break;
	    	    case 83: seed = 38; break;
	    	    case 84: seed = 114; break;
	    	    case 85: seed = 167; break;
	    	    case 86: seed = 129; break;
	    	    case 87: seed = 189; break;
	    	    case 88: seed = 154; break;
	    	    case 89: seed = 15; break;
	    	    case 90: seed = 215; break;
	    	    case 91: seed = 63; break;
	    	    case 92: seed = 230; break;
	    	    case 93: seed = 39; break;
	    	    case 94: seed = 138; break;
	    	    case 95: seed = 242; break;
	    	    case 96: seed = 57; break;
	    	    case 97: seed = 96; break;
	    	    case 98: seed = 115; break;
	    	    case 99: seed = 64; break;
	    	    case 100: seed = 11; break;
	    	    case 101: seed = 108; break;
	    	    case 102: seed = 2; break;
	    	    case 103: seed = 203; break;
	    	    case 104: seed = 210; break;
	    	    case 105: seed = 177; break;
	    	    case 106: seed = 182; break;
	    	    case 107: seed = 27; break;
	    	    case 108: seed = 60; break;
	    	    case 109: seed = 128; break;
	    	    case 110: seed = 113; break;
	    	    case 111: seed = 143; break;
	    	    case 112: seed = 56; break;
	    	    case 113: seed = 94; break;
	    	    case 114: seed = 209; break;
	    	    case 115: seed = 24; break;
	    	    case 116: seed = 101; break;
	    	    case 117: seed = 170; break;
	    	    case 118: seed = 134; break;
	    	    case 119: seed = 174; break;
	    	    case 120: seed = 248; break;
	    	    case 121: seed = 98; break;
	    	    case 122: seed = 220; break;
	    	    case 123: seed = 130; break;
	    	    case 124: seed = 168; break;
	    	    case 125: seed = 205; break;
	    	    case 126: seed = 240; break;
	    	    case 127: seed = 1; break;
	    	    case 128: seed = 181; break;
	    	    case 129: seed = 118; break;
	    	    case 130: seed = 88; break;
	    	    case 131: seed = 163; break;
	    	    case 132: seed = 195; break;
	    	    case 133: seed = 197; break;
	    	    case 134: seed = 85; break;
	    	    case 135: seed = 19; break;
	    	    case 136: seed = 9; break;
	    	    case 137: seed = 221; break;
	    	    case 138: seed = 204; break;
	    	    case 139: seed = 153; break;
	    	    case 140: seed = 148; break;
	    	    case 141: seed = 120; break;
	    	    case 142: seed = 22; break;
	    	    case 143: seed = 20; break;
	    	    case 144: seed = 102; break;
	    	    case 145: seed = 200; break;
	    	    case 146: seed = 44; break;
	    	    case 147: seed = 226; break;
	    	    case 148: seed = 229; break;
	    	    case 149: seed = 51; break;
	    	    case 150: seed = 180; break;
	    	    case 151: seed = 91; break;
	    	    case 152: seed = 46; break;
	    	    case 153: seed = 13; break;
	    	    case 154: seed = 16; break;
	    	    case 155: seed = 135; break;
	    	    case 156: seed = 224; break;
	    	    case 157: seed = 244; break;
	    	    case 158: seed = 58; break;
	    	    case 159: seed = 59; break;
	    	    case 160: seed = 176; break;
	    	    case 161: seed = 89; break;
	    	    case 162: seed = 41; break;
	    	    case 163: seed = 236; break;
	    	    case 164: seed = 234; break;
	    	    case 165: seed = 191; break;
	    	    case 166: seed = 141; break;
	    	    case 167: seed = 149; break;
	    	    case 168: seed = 254; break;
	    	    case 169: seed = 162; break;
	    	    case 170: seed = 125; break;
	    	    case 171: seed = 194; break;
	    	    case 172: seed = 157; break;
	    	    case 173: seed = 246; break;
	    	    case 174: seed = 250; break;
	    	    case 175: seed = 83; break;
	    	    case 176: seed = 34; break;
	    	    case 177: seed = 84; break;
	    	    case 178: seed = 8; break;
	    	    case 179: seed = 166; break;
	    	    case 180: seed = 225; break;
	    	    case 181: seed = 198; break;
	    	    case 182: seed = 42; break;
	    	    case 183: seed = 171; break;
	    	    case 184: seed = 188; break;
	    	    case 185: seed = 235; break;
	    	    case 186: seed = 228; break;
	    	    case 187: seed = 165; break;
	    	    case 188: seed = 131; break;
	    	    case 189: seed = 137; break;
	    	    case 190: seed = 14; break;
	    	    case 191: seed = 77; break;
	    	    case 192: seed = 52; break;
	    	    case 193: seed = 227; break;
	    	    case 194: seed = 107; break;
	    	    case 195: seed = 4; break;
	    	    case 196: seed = 124; break;
	    	    case 197: seed = 79; break;
	    	    case 198: seed = 172; break;
	    	    case 199: seed = 136; break;
	    	    case 200: seed = 233; break;
	    	    case 201: seed = 29; break;
	    	    case 202: seed = 179; break;
	    	    case 203: seed = 231; break;
	    	    case 204: seed = 45; break;
	    	    case 205: seed = 219; break;
	    	    case 206: seed = 185; break;
	    	    case 207: seed = 121; break;
	    	    case 208: seed = 208; break;
	    	    case 209: seed = 35; break;
	    	    case 210: seed = 97; break;
	    	    case 211: seed = 65; break;
	    	    case 212: seed = 119; break;
	    	    case 213: seed = 81; break;
	    	    case 214: seed = 47; break;
	    	    case 215: seed = 5; break;
	    	    case 216: seed = 76; break;
	    	    case 217: seed = 132; break;
	    	    case 218: seed = 50; break;
	    	    case 219: seed = 100; break;
	    	    case 220: seed = 232; break;
	    	    case 221: seed = 92; break;
	    	    case 222: seed = 140; break;
	    	    case 223: seed = 144; break;
	    	    case 224: seed = 187; break;
	    	    case 225: seed = 70; break;
	    	    case 226: seed = 156; break;
	    	    case 227: seed = 183; break;
	    	    case 228: seed = 126; break;
	    	    case 229: seed = 223; break;
	    	    case 230: seed = 32; break;
	    	    case 231: seed = 93; break;
	    	    case 232: seed = 18; break;
	    	    case 233: seed = 73; break;
	    	    case 234: seed = 249; break;
	    	    case 235: seed = 147; break;
	    	    case 236: seed = 255; break;
	    	    case 237: seed = 7; break;
	    	    case 238: seed = 139; break;
	    	    case 239: seed = 133; break;
	    	    case 240: seed = 158; break;
	    	    case 241: seed = 78; break;
	    	    case 242: seed = 196; break;
	    	    case 243: seed = 12; break;
	    	    case 244: seed = 74; break;
	    	    case 245: seed = 106; break;
	    	    case 246: seed = 21; break;
	    	    case 247: seed = 54; break;
	    	    case 248: seed = 0; break;
	    	    case 249: seed = 214; break;
	    	    case 250: seed = 117; break;
	    	    case 251: seed = 37; break;
	    	    case 252: seed = 30; break;
	    	    case 253: seed = 199; break;
	    	    case 254: seed = 161; break;
	    	    default: seed = 111; break;
	    	}
	        
	        int seed3 = seed;

	        int keyC1 = seed3;
	        keyC1 = (stamp & 255) - keyC1;
	        if (keyC1 < 0) {
	            keyC1 += 256;
	        }
	        int keyC2 = seed3;
	        keyC2 = ((stamp & 65535) >>> 8) - keyC2;
	        if (keyC2 < 0) {
	            keyC2 += 256;
	        }

	        for (int i = 0; i < chars.length; i++) {
	            int c = i % 2;
	            int j = i;
	            
	            char c3 = chars[j];
	            if (c == 0) {
	                chars[j] = (char) (c3 ^ keyC1);        
	                keyC1 = ((keyC1 >>> 3 | keyC1 << 5) ^ chars[i]) & 0xFF;
	            } else {
	                chars[j] = (char) (c3 ^ keyC2);
	                keyC2 = ((keyC2 >>> 3 | keyC2 << 5) ^ chars[i]) & 0xFF;
	            }
	        }

	        decodedStringCache[index] = new String(chars).intern();
	    }
	    
	    return decodedStringCache[index];
	}
	
}
