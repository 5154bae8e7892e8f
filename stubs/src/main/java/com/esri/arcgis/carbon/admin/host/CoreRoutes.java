// Part of the admin host stand-in (AdminHost): the admin operations of the notebook server's admin web app that
// call the admin core's site-wide jobs (system properties and statistics, notebooks, runtimes, the default
// notebook template, containers, server directories, site deletion). Reached by name under /arcgis/admin, after
// AdminHost has checked the token and set the caller's operation context.
package com.esri.arcgis.carbon.admin.host;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.notebooks.ExecuteNotebookRequest;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;
import com.esri.arcgis.turing.admin.notebooks.NotebookServer;
import com.esri.arcgis.turing.admin.notebooks.NotebooksManager;
import com.esri.arcgis.turing.admin.system.Container;
import com.esri.arcgis.turing.admin.system.ContainerStatistics;
import com.esri.arcgis.turing.admin.system.ContainersManager;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps token-checked admin paths to TuringSiteManager calls and returns their JSON, or null for an
 * unknown path so AdminHost can answer 404. Fixed paths match as exact strings. Paths with an id
 * in them are split on '/' and matched by segment count and fixed segments, as in
 * notebooks/<id>/close or system/directories/<name>/edit. Paths under system/containers/<id> go to
 * container, where every sub-operation except statistics and logs first confirms that the
 * container exists; an unknown container answers the core's not-found code with 404. Logs default
 * to a tail of 100 lines.
 */
class CoreRoutes {
	private final TuringSiteManager site;

	CoreRoutes(TuringSiteManager site) { this.site = site; }

	private NotebooksManager nm() { return site.getNotebooksManager(); }

	/** The answer of operation op, or null when op is none of these. */
	JSONObject route(String op, boolean post, Map<String, String> p) throws Exception {
		JSONObject ok = new JSONObject().put("status", "success");
		String[] s = op.split("/");
		switch (op) {
		case "deleteSite":
			if (!post) throw new AdminException("Operation 'deleteSite' needs POST.").setHttpErrorCode(405);
			return site.deleteSite().toJSON();
		case "system/properties":
			TuringSystemConfig props = site.getTuringConfigStore().getTuringSystemConfig();
			return props == null ? new JSONObject() : props.toJSON();
		case "system/properties/update":
			return ok.put("updated", site.getSystemManager().updateSystemPropertiesConfig(p.get("properties")));
		case "system/statistics":
			return site.getSystemManager().getSystemStatistics();
		case "notebooks":
			JSONArray nbs = new JSONArray();
			for (NotebookServer nb : nm().getAllNotebooks()) nbs.put(nb.toJSON());
			return new JSONObject().put("notebooks", nbs);
		case "notebooks/executeNotebook":
			ExecuteNotebookRequest enr = ExecuteNotebookRequest.fromJSONString(new JSONObject().put("itemId", p.get("itemId"))
					.put("parameters", p.get("parameters") == null ? new JSONObject() : new JSONObject(p.get("parameters")))
					.put("updatePortalItem", Boolean.parseBoolean(p.get("updatePortalItem"))).toString());
			if ("false".equals(p.get("async"))) {
				nm().executeNotebook(enr);
				return ok;
			}
			return ok.put("jobId", nm().executeNotebookAsync(enr));
		case "notebooks/runtimes":
			JSONArray rts = new JSONArray();
			for (NotebookRuntime rt : nm().getNotebookRuntimesAccessibleToRequestingUser()) rts.put(rt.toJSON());
			return new JSONObject().put("runtimes", rts);
		case "notebooks/runtimes/register":
			nm().registerNotebookRuntime(NotebookRuntime.fromJSONString(p.get("runtimeJSON")));
			return ok;
		case "notebooks/runtimes/validate":
			return new JSONObject().put("machines", nm().validateNotebookRuntimes());
		case "notebooks/defaultTemplate":
			return new JSONObject().put("defaultTemplate", nm().getDefaultNotebookTemplate());
		case "notebooks/defaultTemplate/update":
			return ok.put("updated", nm().updateDefaultNotebookTemplate(new JSONObject(p.get("defaultTemplate"))));
		case "notebooks/defaultTemplate/restore":
			return ok.put("restored", nm().restoreDefaultNotebookTemplate());
		case "system/containers":
			JSONArray cns = new JSONArray();
			for (Container cn : site.getContainersManager().getAllContainers(true)) cns.put(cn.toJSON());
			return new JSONObject().put("containers", cns);
		case "system/containers/statistics":
			return site.getContainersManager().getAllContainerStatistics().toJSON();
		default:
			if (s.length == 3 && s[0].equals("notebooks") && s[2].equals("close")) {
				nm().closeNotebook(s[1]);
				return ok;
			}
			if (s.length == 4 && op.startsWith("notebooks/runtimes/") && s[3].equals("unregister")) {
				nm().unregisterNotebookRuntime(s[2]);
				return ok;
			}
			if (s.length == 4 && s[0].equals("system") && s[1].equals("directories") && s[3].equals("edit")) {
				ServerDirectory cur = site.getSystemManager().getServerDirectory(s[2]);
				site.editServerDirectory(new ServerDirectory(cur.getId(), p.get("physicalPath"), cur.getType()));
				return ok;
			}
			if (s.length >= 3 && s[0].equals("system") && s[1].equals("containers")) return container(s, p, ok);
			return null;
		}
	}

	private JSONObject container(String[] s, Map<String, String> p, JSONObject ok) throws Exception {
		ContainersManager cm = site.getContainersManager();
		String id = s[2];
		String sub = s.length > 3 ? s[3] : "";
		if (s.length == 3) {
			return existing(cm, id).toJSON();
		} else if (s.length == 4 && sub.equals("terminate")) {
			existing(cm, id);
			cm.terminateContainer(id);
			return ok;
		} else if (s.length == 4 && sub.equals("sessions")) {
			existing(cm, id);
			return cm.getJupyterSessionInfos(id).toJSON();
		} else if (s.length == 6 && sub.equals("sessions") && s[5].equals("delete")) {
			existing(cm, id);
			return ok.put("deleted", cm.deleteContainerJupyterSession(id, s[4]));
		} else if (s.length == 4 && sub.equals("statistics")) {
			ContainerStatistics cs = cm.getContainerStats(id);
			if (cs == null) throw new AdminException(TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND).setHttpErrorCode(404);
			return cs.toJSON();
		} else if (s.length == 4 && sub.equals("logs")) {
			List<String> logs = cm.getContainerLogs(id, Integer.parseInt(p.getOrDefault("tail", "100")));
			if (logs == null) throw new AdminException(TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND).setHttpErrorCode(404);
			return new JSONObject().put(ContainersManager.CONTAINER_LOGS, new JSONArray(logs));
		}
		return null;
	}

	/** The site's container of that id; an unknown id answers the core's "Docker container not found". */
	static Container existing(ContainersManager cm, String id) {
		Container cn = cm.getContainer(id);
		if (cn == null) throw new AdminException(TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND).setHttpErrorCode(404);
		return cn;
	}
}
