/*
 * Calls the shared TuringSiteManager directly, without a host, to check two of its rules: the
 * order of checks when joining by URL, and which notebook runtime versions an upgrade renumbers.
 */
package com.esri.arcgis.turing.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.SiteManager.JoinSiteRequest;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;

import org.junit.jupiter.api.Test;

class TuringSiteManagerTest {

	@Test
	void joinByUrlNeedsHttpsAndAMatchingLicence() {
		TuringSiteManager site = TuringSiteManager.getInstance();
		// A plain http admin URL is refused before anything else is checked.
		AdminException e = assertThrows(AdminException.class,
				() -> site.joinSite(new JoinSiteRequest("http://localhost:1/arcgis/admin", "u", "p")));
		assertTrue(e.getMessage().contains("must use HTTPS"), e.getMessage());
		// the licence stand-in finds no keycode, so the licence check refuses before any remote call
		e = assertThrows(AdminException.class, () -> site.joinSite(new JoinSiteRequest("https://localhost:1/arcgis/admin", "u", "p")));
		assertTrue(e.getMessage().contains("is not authorized"), e.getMessage());
	}

	@Test
	void upgradeRenumbersOnlyTheOldRuntimeVersions() {
		TuringSiteManager site = TuringSiteManager.getInstance();
		NotebookRuntime nbr = NotebookRuntime.fromJSONString("{\"name\":\"n\",\"version\":\"10.7.1\",\"imageId\":\"i\"}");
		assertTrue(site.upgradeNotebookRuntimeVersion(nbr));
		assertEquals("2.0", nbr.getVersion());
		nbr.setVersion("10.7");
		assertTrue(site.upgradeNotebookRuntimeVersion(nbr));
		assertEquals("1.0", nbr.getVersion());
		nbr.setVersion("10.7.0");
		assertFalse(site.upgradeNotebookRuntimeVersion(nbr));
		assertEquals("10.7.0", nbr.getVersion());
	}
}
