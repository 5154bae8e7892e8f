/*
 * Keeps a changeable list of CloudStore entries and looks them up by admin URL, provider,
 * credential type or service-directory flag. addStore checks the provider before adding, while
 * setStores and addStores take entries as given. Every lookup skips null entries and returns null,
 * an empty list or false when nothing matches. The catch blocks rethrow WebGISException unchanged.
 */
package com.esri.arcgis.webgis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CloudStores {
	/**
	 * getStores hands out this live list, and setStores swaps in the caller's own list, so outside
	 * changes show up here directly.
	 */
	private List<CloudStore>	stores	= new ArrayList<CloudStore>();

	/**
	 * @return the stores
	 */
	public List<CloudStore> getStores() {
		return this.stores;
	}

	public void setStores( List<CloudStore> cloudStores ) {
		this.stores = cloudStores;
	}

	/**
	 * Only Amazon S3 and Azure Blob stores are accepted.
	 */
	public List<CloudStore> addStore( CloudStore cloudStore ) {
		try {
			// A null store, or one with any other provider, is dropped without error and the
			// unchanged list is returned.
			if ( cloudStore != null && ( cloudStore.getProvider() == CloudStore.Provider.AmazonS3 || cloudStore.getProvider() == CloudStore.Provider.AzureBlob ) ) {
				this.stores.add( cloudStore );
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return this.stores;
	}

	public List<CloudStore> addStores( CloudStores cloudStores ) {
		try {
			if ( cloudStores != null && !cloudStores.getStores().isEmpty() ) {
				// No provider check happens here, so entries of any provider, nulls included, are
				// copied in as they are.
				this.stores.addAll( cloudStores.getStores() );
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return this.stores;
	}

	public CloudStore getCloudStore( String adminUrl ) {
		CloudStore cloudStore = null;
		try {
			// A blank or null URL returns null without scanning.
			if ( StringUtils.isNotBlank( adminUrl ) && !this.stores.isEmpty() ) {
				for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
					CloudStore store = (CloudStore) iterator.next();

					// The match ignores case and the first hit wins, so of two stores whose URLs
					// differ only in case, the earlier one is returned.
					if ( store != null && StringUtils.equalsIgnoreCase( store.getAdminUrl(), adminUrl ) ) {
						cloudStore = store;
						break;
					}
				}
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return cloudStore;
	}

	public List<CloudStore> getCloudStore( CloudStore.Provider provider ) {
		// Builds a new list, so changing the result leaves this object's stores untouched; a null
		// provider gives an empty list.
		List stores = new ArrayList();
		try {
			if ( !this.stores.isEmpty() && provider != null ) {
				for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
					CloudStore store = (CloudStore) iterator.next();

					if ( store != null && store.getProvider() == provider ) {
						stores.add( store );
					}
				}
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return stores;
	}

	public List<CloudStore> getCloudStore( CredentialType credentialType ) {
		List stores = new ArrayList();
		try {
			if ( !this.stores.isEmpty() && credentialType != null ) {
				for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
					CloudStore store = (CloudStore) iterator.next();

					if ( store != null && store.getCredentialType() == credentialType ) {
						stores.add( store );
					}
				}
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return stores;
	}

	public boolean hasProvider( CloudStore.Provider provider ) {
		try {
			if ( !this.stores.isEmpty() && provider != null ) {
				// Stops at the first match, giving the same answer as a non-empty
				// getCloudStore(provider) without building a list.
				for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
					CloudStore store = (CloudStore) iterator.next();
					if ( store != null && store.getProvider() == provider ) {
						return true;
					}
				}
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return false;
	}

	public boolean hasCredentialType( CredentialType credentialType ) {
		try {
			if ( !this.stores.isEmpty() && credentialType != null ) {
				for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
					CloudStore store = (CloudStore) iterator.next();

					if ( store != null && store.getCredentialType() == credentialType ) {
						return true;
					}
				}
			}
		} catch ( WebGISException ex ) {
			throw ex;
		}
		return false;
	}

	public List<CloudStore> getCloudStoresWithSystemDirectories() {
		List stores = new ArrayList();
		// With no stores or no flagged store, the loop simply yields an empty list.
		for ( Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
			CloudStore store = (CloudStore) iterator.next();

			if ( store != null && store.isForServiceDirectory() ) {
				stores.add( store );
			}
		}

		return stores;
	}
}
