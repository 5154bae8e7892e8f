/*
 * Opens and executes notebooks for a notebook server site. For each request it picks a notebook
 * runtime and a server machine, reuses or launches a per-user container, and forwards the request
 * to another machine's admin API when that machine was chosen. Open notebooks, runtimes and async
 * job state are kept in the Turing config store. Opening runs from openNotebookAsync or
 * openNotebook through determineNotebookRuntimeToUse and determineServerToOpenNotebook to
 * openNotebookLocal; executing runs from executeNotebookAsync to executeNotebook, and
 * updateExecuteNotebookJobStatus later collects the results from the job workspace. init must run
 * first, because the methods that reach the config store or site manager use the references it
 * sets.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.admin.AccessInfo;
import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.ResourceManager;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.client.AdminClient;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.machines.ServerMachineManager;
import com.esri.arcgis.carbon.admin.security.SecurityUser;
import com.esri.arcgis.carbon.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.system.AsyncJobStatus;
import com.esri.arcgis.carbon.admin.system.AsyncJobsManager;
import com.esri.arcgis.carbon.admin.system.LicenseInfo;
import com.esri.arcgis.carbon.admin.system.LicenseManager;
import com.esri.arcgis.carbon.admin.system.Priority;
import com.esri.arcgis.carbon.admin.util.AdminTokenUtil;
import com.esri.arcgis.carbon.admin.util.HttpException;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.AESCryptographer;
import com.esri.arcgis.carbon.common.Args;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.common.KeyUtil;
import com.esri.arcgis.carbon.common.StringUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.LogCode;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringAdminProperties;
import com.esri.arcgis.turing.admin.TuringPrivileges;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;
import com.esri.arcgis.turing.admin.system.Container;
import com.esri.arcgis.turing.admin.system.ContainerExecutionType;
import com.esri.arcgis.turing.admin.system.ContainerRequest;
import com.esri.arcgis.turing.admin.system.ContainerResponse;
import com.esri.arcgis.turing.admin.system.ContainersManager;
import com.esri.arcgis.turing.admin.system.JupyterNotebookSession;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebooksManager implements ResourceManager
{
  /**
   * Admin logger built over the default logs, etc and stats directories from PathFinder. The
   * anonymous Runnable bodies reach it through NotebooksManager.this, so the preview threads share
   * it.
   */
  private Logger logger =
      LoggerFactory.getAdminLogger(
          new String[] {
            PathFinder.getDefaultLogsDir(),
            PathFinder.getEtcDir(),
            PathFinder.getDefaultStatsDir()
          });
  /**
   * Set by init. The config store holds registered runtimes and manifests, containers,
   * open-notebook records, server machines and async job status, inputs, results and attributes
   * for this class.
   */
  private TuringConfigStore _turingConfigStore;
  private TuringSiteManager _turingSiteManager;
  /**
   * Key names used both in a portal item's properties bag and inside the esriNotebookRuntime
   * object of ipynb metadata. This lets a runtime name and version read from either source be
   * compared with registered runtimes.
   */
  private static String NOTEBOOK_RUNTIME_NAME = "notebookRuntimeName";
  private static String NOTEBOOK_RUNTIME_VERSION = "notebookRuntimeVersion";
  /**
   * Key of the object under a notebook's top-level metadata that records its runtime.
   * updateNBRuntimeMetadata rewrites it and checkIfNotebookHasNotebookRuntime reads it.
   */
  private static String NOTEBOOK_RUNTIME = "esriNotebookRuntime";
  protected static String NOTEBOOK_IPYNB_METADATA_TAG = "metadata";
  private static String SUBMITTED_FOLDER = ".submitted";
  /**
   * Subdirectory names under the factory runtimes directory. updateDockerImageIDsFromFactoryJSON
   * picks one according to its isAdvanced flag.
   */
  private static final String NOTEBOOK_RUNTIME_ADVANCED_DIR = "Advanced";
  private static final String NOTEBOOK_RUNTIME_STANDARD_DIR = "Standard";
  /**
   * File names looked for in each factory runtime directory by applyDefaultNotebookRuntimes and
   * updateDockerImageIDsFromFactoryJSON, which write the same names as literals.
   */
  public static final String NOTEBOOK_RUNTIME_JSON_FILE = "runtime.json";
  private static final String NOTEBOOK_RUNTIME_MANIFEST_FILE = "manifest.json";
  /**
   * Keys of the async job inputs that executeNotebook writes and updateExecuteNotebookJobStatus
   * reads back. On read, optString returns an empty string for any key that putOpt skipped because
   * its value was null.
   */
  private static String EXECUTE_JOB_UPDATED = "executeJobUpdated";
  private static String UPDATE_PORTAL_ITEM = "updatePortalItem";
  private static String SAVE_INJECTED_NOTEBOOK_PARAMS = "saveInjectedParameters";
  private static String ITEM_ID = "itemId";
  private static String TASK_ID = "taskId";
  private static String RUN_ID = "runId";
  private static String NOTEBOOK_PARAMETERS = "notebookParameters";
  /**
   * Files the execution leaves in the job workspace. status.txt holds one status word,
   * messages.txt and errors.txt hold one entry per line, and output.ipynb is the executed
   * notebook.
   */
  private static String EXECUTE_NB_STATUS_FILE = "status.txt";
  private static String EXECUTE_NB_MSGS_FILE = "messages.txt";
  private static String EXECUTE_NB_ERROR_FILE = "errors.txt";
  private static String EXECUTE_NB_OUTPUT_IPYNB = "output.ipynb";
  /**
   * Key in an execute job's async results under which updateExecuteNotebookJobStatus finds the
   * container id to clean up.
   */
  public static String CONTAINER_CONFIGSTORE_ID = "containerConfigStoreId";
  /**
   * Prefix of generated item ids for notebooks that have no portal item yet. An example is newnb
   * followed by the 32 hex digits of a UUID with its dashes removed, 37 characters in all.
   */
  public static String NEW_NOTEBOOK_ITEMID_PREFIX = "newnb";
  /**
   * Item resource name under which the HTML preview JSON is stored and from which
   * copyNotebookPreview copies.
   */
  public static String NOTEBOOK_PREVIEW_JSON = "notebook_preview.json";

  /**
   * Must run before any other instance method. The casts throw ClassCastException unless the site
   * passes the Turing subclasses of ConfigStore and SiteManager.
   */
  public void init(ConfigStore configStore, SiteManager siteManager)
  {
    this._turingConfigStore = (TuringConfigStore) configStore;
    this._turingSiteManager = (TuringSiteManager) siteManager;
  }

  /**
   * Checks the caller, settles the runtime and target machine, then queues the open locally or
   * forwards it to the chosen machine's openNotebookAsync and returns that machine's job id. Any
   * failure is wrapped in AdminException.
   */
  public String openNotebookAsync(CreateNotebookRequest nbr) throws AdminException
  {
    try
      {
        AccessInfo accessInfo = getAccessInfo();
        // The username is taken from the current request's access info and overwrites any username
        // already in the request, so container matching later keys on the authenticated user.
        nbr.setUsername(accessInfo.getUsername());
        assertNotPSA(TuringAdminLogCode.PSA_USER_NO_OPEN_NOTEBOOK);
        // The async flag makes openNotebook skip its checks and routing when the queued job calls
        // it, because those steps were already done here.
        nbr.setIsAsync(true);
        NotebookRuntime nbrt = determineNotebookRuntimeToUse(nbr);
        if (nbrt != null)
          {
            // Recording the resolved runtime id lets determineServerToOpenNotebook and
            // openNotebookLocal use it directly instead of resolving the runtime again.
            nbr.setDeterminedNotebookRuntimeId(nbrt.getId());
          }
        // Passing false keeps the health checks in the fewest-containers choice.
        String bestMachine = determineServerToOpenNotebook(nbr, false);
        if (ServerIPUtil.isLocalHost(bestMachine))
          {
            return openNotebookAsynclocal(nbr);
          }
        else
          {
            // Remote path: the request is sent as JSON to the chosen machine's admin operation
            // with the caller's token and referer, and only the jobId field of the reply is
            // returned.
            ServerMachine machine = this._turingConfigStore.getServerMachine(bestMachine);
            AdminClient adminClient =
                new AdminClient(
                    machine.getAdminURL(), accessInfo.getToken(), accessInfo.getReferer());
            JSONObject resp =
                adminClient.doLocalOperation("openNotebookAsync", nbr.toJSON().toString());
            return resp.getString("jobId");
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        throw new AdminException(e);
      }
  }

  /**
   * Submits openNotebook through the async jobs manager by reflection, with nbr as its only
   * argument, and returns the new job id. Because openNotebookAsync set the async flag, the job
   * goes straight to openNotebookLocal.
   */
  public String openNotebookAsynclocal(CreateNotebookRequest nbr) throws AdminException
  {
    try
      {
        AsyncJobsManager asyncJobsManager = this._turingSiteManager.getAsyncJobsManager();
        String jobId =
            asyncJobsManager.submitOperation(
                "openNotebook",
                this,
                getClass().getMethod("openNotebook", new Class[] {CreateNotebookRequest.class}),
                new Object[] {nbr});

        return jobId;
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        throw new AdminException(e);
      }
  }

  /**
   * Synchronous open. It requires a federated server, refuses users for whom isPSA is true, and
   * resolves the runtime and machine. It then opens locally, or forwards to the chosen machine's
   * openNotebook and parses the JSON reply into a CreateNotebookResponse.
   */
  public CreateNotebookResponse openNotebook(CreateNotebookRequest nbr) throws AdminException
  {
    try
      {
        // Async requests already passed these checks in openNotebookAsync, so the queued job opens
        // locally straight away.
        if (nbr.getIsAsync())
          {
            return openNotebookLocal(nbr);
          }
        AccessInfo accessInfo = getAccessInfo();
        String username = accessInfo.getUsername();
        nbr.setUsername(username);
        // Opening needs a federated server. The refusal is logged with the username before the
        // exception is thrown.
        if (!this._turingSiteManager.getSecurityManager().isServerFederated())
          {
            this.logger
                .log(Level.WARNING, AdminLogCode.SERVER_NOT_FEDERATED, username, 0.0, null);
            throw new AdminException(AdminLogCode.SERVER_NOT_FEDERATED);
          }
        assertNotPSA(TuringAdminLogCode.PSA_USER_NO_OPEN_NOTEBOOK);
        NotebookRuntime nbrt = determineNotebookRuntimeToUse(nbr);
        if (nbrt != null)
          {
            nbr.setDeterminedNotebookRuntimeId(nbrt.getId());
          }
        String bestMachine = determineServerToOpenNotebook(nbr, false);
        // Unlike the async path, which uses isLocalHost, this path decides locality by a
        // case-insensitive comparison with the fully qualified local host name.
        if (bestMachine.equalsIgnoreCase(ServerIPUtil.getFQLocalHost()))
          {
            return openNotebookLocal(nbr);
          }
        else
          {
            ServerMachine machine = this._turingConfigStore.getServerMachine(bestMachine);
            AdminClient adminClient =
                new AdminClient(
                    machine.getAdminURL(), accessInfo.getToken(), accessInfo.getReferer());
            JSONObject resp =
                adminClient.doLocalOperation("openNotebook", nbr.toJSON().toString());
            return CreateNotebookResponse.fromJSONString(resp.toString());
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      }
  }

  /**
   * Opens a notebook on this machine. It checks the license, the template JSON and the caller's
   * access to the runtime, then reuses a healthy open-notebook container or launches one, and
   * loads the notebook into it. It records the notebook in the config store and, when running as
   * an async job, writes the job results. The returned response carries the notebook URL and
   * container id.
   */
  public CreateNotebookResponse openNotebookLocal(CreateNotebookRequest nbr) throws AdminException
  {
    String jobId = null;
    boolean newNB = false;
    try
      {
        // An async job is marked PROCESSING with empty inputs and results first, so status polls
        // see the job even if a later step fails.
        if (AsyncJobsManager.isJobAsync())
          {
            jobId = AsyncJobsManager.getAsyncJobId();
            this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.PROCESSING);
            this._turingConfigStore.putAsyncJobInputs(jobId, new JSONObject());
            this._turingConfigStore.putAsyncJobResults(jobId, new JSONObject());
          }
        // The license is checked before any portal or container work, so an unlicensed server does
        // nothing beyond the job status write above.
        if (!this._turingSiteManager.assertNotebookServerIsLicensed())
          {
            this.logger.log(
                Level.SEVERE, TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED, new String[0]);
            throw new AdminException(TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED);
          }
        ArcGISPortal portalClient =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());
        AccessInfo accessInfo = getAccessInfo();
        String token = accessInfo.getToken();
        String referer = accessInfo.getReferer();
        String username = accessInfo.getUsername();
        NotebookRuntime nbRT = null;
        // The runtime id resolved earlier wins over the one the user asked for. getNotebookRuntime
        // returns null when the caller may not use an advanced runtime, and the null check below
        // reports that case.
        if (!StringUtils.isEmpty(nbr.getDeterminedNotebookRuntimeId()))
          {
            nbRT = getNotebookRuntime(nbr.getDeterminedNotebookRuntimeId());
          }
        else
          {
            nbRT = getNotebookRuntime(nbr.getNotebookRuntimeId());
          }
        // The template JSON is parsed only to reject malformed text before any container is
        // launched; the parsed object is thrown away.
        if (!StringUtils.isEmpty(nbr.getTemplateNotebook()))
          {
            try
              {
                new JSONObject(nbr.getTemplateNotebook());
              }
            catch (JSONException j)
              {
                this.logger.log(
                    Level.WARNING, TuringAdminLogCode.INVALID_TEMPLATE_NOTEBOOK_JSON, new String[0]);
                throw new AdminException(TuringAdminLogCode.INVALID_TEMPLATE_NOTEBOOK_JSON);
              }
          }
        // No item id means a new notebook. It gets a generated id, and its id is later neither
        // written to the job inputs nor stored as a notebook record.
        if (StringUtils.isEmpty(nbr.getItemId()))
          {
            nbr.setItemId(
                NEW_NOTEBOOK_ITEMID_PREFIX + UUID.randomUUID().toString().replace("-", ""));
            newNB = true;
          }
        if (AsyncJobsManager.isJobAsync())
          {
            if (null == jobId)
              {
                jobId = AsyncJobsManager.getAsyncJobId();
              }
            // Only an existing item's id is exposed in the job inputs, so pollers can tell which
            // item the job opens.
            if (!newNB)
              {
                this._turingConfigStore.putAsyncJobInputs(
                    jobId, new JSONObject().put(ITEM_ID, nbr.getItemId()));
              }
          }
        if (nbRT == null)
          {
            this.logger.log(
                Level.SEVERE,
                TuringAdminLogCode.NO_VALID_NOTEBOOK_RUNTIMES_IDENTIFIED,
                username,
                0.0,
                null);
            throw new AdminException(TuringAdminLogCode.NO_VALID_NOTEBOOK_RUNTIMES_IDENTIFIED);
          }
        // Even a runtime found by id must appear among the runtimes the caller may use, compared
        // by name and version ignoring case. Otherwise the attempt is logged with the username and
        // rejected.
        NotebookRuntime[] notebookRuntimes = getNotebookRuntimesAccessibleToRequestingUser();
        boolean ok = false;
        for (NotebookRuntime rt : notebookRuntimes)
          {
            if ((rt.getName().equalsIgnoreCase(nbRT.getName()))
                && (rt.getVersion().equalsIgnoreCase(nbRT.getVersion())))
              {
                ok = true;

                break;
              }
          }
        if (!ok)
          {
            this.logger.log(
                Level.WARNING,
                TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME.params(
                    new String[] {username}),
                username,
                0.0,
                null);
            throw new AdminException(
                TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME.params(
                    new String[] {username}));
          }
        ContainersManager cm = this._turingSiteManager.getContainersManager();
        CreateNotebookResponse resp = new CreateNotebookResponse();
        // Looks for this user's open-notebook container with the same runtime on this machine. A
        // healthy match is reused and ends the search. An unhealthy match is terminated and the
        // search goes on, so several stale containers can be cleared in one call. cn keeps the
        // last match examined even if it was terminated, but it is replaced when a new container
        // is launched.
        Container[] cns = this._turingConfigStore.getAllContainers();
        NotebookServer nbs = null;

        Container cn = null;
        for (int i = 0; i < cns.length; i++)
          {
            if ((cns[i].getUser().equalsIgnoreCase(username))
                && (cns[i].getNotebookRuntimeName().equalsIgnoreCase(nbRT.getName()))
                && (cns[i].getNotebookRuntimeVersion().equalsIgnoreCase(nbRT.getVersion()))
                && (cns[i].getContainerType()
                    .equalsIgnoreCase(ContainerExecutionType.OPEN_NOTEBOOK.getContainerType()))
                && (ServerIPUtil.isLocalHost(cns[i].getMachineName())))
              {
                cn = cns[i];
                if (cm.isContainerHealthy(cn.getId()))
                  {
                    nbs = new NotebookServer();
                    nbs.setContainerId(cn.getId());

                    break;
                  }
                cm.terminateContainerLocal(cn.getId());
              }
          }
        if (nbs == null)
          {
            // No reusable container: a new one is launched for this user and runtime, and its
            // connection info becomes cn, which supplies the container id for the download and URL
            // below.
            ContainerRequest creq = new ContainerRequest();
            creq.setUsername(username);
            creq.setNotebookRuntimeId(nbRT.getId());
            ContainerResponse cr = cm.launchContainer(creq);
            cn = cr.getContainerConnectionInfo();
            nbs = new NotebookServer();
            nbs.setContainerId(cr.getContainerConnectionInfo().getId());
          }
        else
          {
            // A reused container gets the caller's current token and referer copied in. Whether
            // the token is encrypted depends on the runtime version, which must parse as a double
            // such as 9.0; otherwise the NumberFormatException ends the open through the outer
            // catch.
            cm.copyUserTokenToContainer(
                cm.getContainer(nbs.getContainerId()).getContainerHostname(),
                username,
                token,
                referer,
                cm.needEncryptToken(Double.parseDouble(nbRT.getVersion())));
          }
        // templateId starts as the template item id. It is cleared when the template JSON is
        // uploaded to the item below, so the container download then passes a null template.
        String templateId = nbr.getTemplateItemId();
        if (!StringUtils.isEmpty(nbr.getTemplateNotebook()))
          {
            InputStream nb = null;
            try
              {
                // The template text is uploaded as the item's file, named after the item id with
                // an .ipynb extension. On a success reply, a preview of the item is built on a
                // background thread.
                nb = IOUtils.toInputStream(nbr.getTemplateNotebook(), "UTF-8");
                JSONObject response =
                    portalClient.updateItemFile(
                        nbr.getItemId(), nb, nbr.getItemId() + ".ipynb", token, referer);
                if (response.has("success"))
                  {
                    this.logger.log(
                        Level.FINE,
                        TuringAdminLogCode.NOTEBOOK_FILE_SAVED_SUCCESSFULLY_TO_PORTAL_ITEM.params(
                            new String[] {username, nbr.getItemId()}),
                        new String[0]);
                    templateId = null;
                    spawnAsyncNotebookPreview(nbr.getItemId(), token, referer);
                  }
                else if (response.has("error"))
                  {
                    this.logger.log(
                        Level.WARNING,
                        TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOK_FILE.params(
                            new String[] {
                              username,
                              nbr.getItemId(),
                              response.getJSONObject("error").getString("message")
                            }),
                        new String[0]);
                    throw new AdminException(TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOK_FILE);
                  }
              }
            catch (Exception e1)
              {
                this.logger.debug(e1.getLocalizedMessage());
              }
            finally
              {
                if (nb != null)
                  {
                    try
                      {
                        nb.close();
                      }
                    catch (Exception e1)
                      {
                      }
                  }
              }
          }
        // Passes the item id and templateId, which is null after a successful template upload,
        // along with the caller's token and referer, for the container to fetch the notebook.
        cm.downloadNotebookToContainer(cn.getContainerId(), nbr.getItemId(), templateId, token, referer);
        // The template item's preview is copied to the new item only when the notebook came from a
        // template item and not from uploaded template JSON. The copy runs on its own thread, so
        // the open does not wait for the portal calls, and its failures are only logged.
        if ((!StringUtils.isEmpty(templateId)) && (StringUtils.isEmpty(nbr.getTemplateNotebook())))
          {
            Thread copyPreview =
                new Thread(
                    new Runnable()
                    {
                      public void run()
                      {
                        try
                          {
                            NotebooksManager.this.copyNotebookPreview(nbr.getItemId(),
                                nbr.getTemplateItemId(),
                                token, referer);
                          }
                        catch (Exception e)
                          {
                            NotebooksManager.this.logger.debug(e);
                            NotebooksManager.this.logger.debug(
                                "Failed to generate and save Notebook item preview.");
                          }
                      }
                    });
            copyPreview.start();
          }
        // Relative URL of the notebook inside the container: NOTEBOOK_CONTEXT followed by
        // containerId/notebooks/itemId.ipynb. The async result puts the portal's serverUrl in
        // front of it.
        String nbUrl =
            TuringAdminProperties.get("NOTEBOOK_CONTEXT")
                + cn.getId()
                + "/"
                + "notebooks"
                + "/"
                + nbr.getItemId()
                + ".ipynb";
        nbs.setNotebookUrl(nbUrl);
        nbs.setPortalItemId(nbr.getItemId());
        nbs.setUser(username);
        // Last activity starts at the open time in epoch milliseconds.
        // updateNotebooksLastActivityDate later replaces it with the kernel's own last_activity.
        long millis = Instant.now().toEpochMilli();
        nbs.setDateLastActivity(String.valueOf(millis));
        NotebookServer[] nblist = getAllNotebooks();
        boolean nbFound = false;
        // Only existing items are recorded. If a record already links this item to this container,
        // its id is reused and no duplicate is stored; otherwise a new record is put. With no
        // records at all, the new one is stored directly.
        if (!newNB)
          {
            if (nblist.length == 0)
              {
                this._turingConfigStore.putNotebook(nbs);
              }
            else
              {
                for (NotebookServer nb : nblist)
                  {
                    if ((null != nb.getPortalItemId())
                        && (nb.getPortalItemId().equalsIgnoreCase(nbr.getItemId()))
                        && (nb.getContainerId().equalsIgnoreCase(nbs.getContainerId())))
                      {
                        nbFound = true;
                        this.logger.log(Level.FINE, TuringAdminLogCode.NOTEBOOK_ALREADY_OPEN, new String[0]);

                        nbs.setId(nb.getId());
                      }
                  }
                if (!nbFound)
                  {
                    this._turingConfigStore.putNotebook(nbs);
                  }
              }
          }
        if (AsyncJobsManager.isJobAsync())
          {
            if (null == jobId)
              {
                jobId = AsyncJobsManager.getAsyncJobId();
              }
            // The async result joins the portal's serverUrl and the relative notebook URL. The end
            // time is then set and the status moved to COMPLETED last, so a poller that sees
            // COMPLETED finds the results already written.
            String serverUrl =
                TuringSiteManager.getInstance()
                    .getSecurityManager()
                    .getSecurityConfig()
                    .getPortalProperties()
                    .getString("serverUrl");
            this._turingConfigStore.putAsyncJobResults(
                jobId,
                new JSONObject()
                    .put("notebookUrl", serverUrl + nbs.getNotebookUrl())
                    .put("notebookId", nbs.getId()));
            this._turingConfigStore.putAsyncJobAttr(jobId, "endTime", new Date());
            this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
          }
        resp.setNotebookConnectionInfo(nbs);
        this.logger.log(Level.INFO, TuringAdminLogCode.NOTEBOOK_SUCCESSFULLY_OPENED, new String[0]);

        return resp;
      }
    catch (Exception e1)
      {
        this.logger.debug(e1);
        throw new AdminException(e1);
      }
  }

  /**
   * Checks an execute request for the caller and queues executeNotebook as an async job, returning
   * its id. The caller must own the item, and the item's runtime must not map to license version
   * v1 or v2.
   */
  public String executeNotebookAsync(ExecuteNotebookRequest enr) throws AdminException
  {
    try
      {
        AccessInfo accessInfo = getAccessInfo();
        enr.setUsername(accessInfo.getUsername());
        String token = accessInfo.getToken();
        String referer = accessInfo.getReferer();
        assertNotPSA(TuringAdminLogCode.PSA_USER_NO_OPEN_NOTEBOOK);
        if (StringUtils.isEmpty(enr.getItemId()))
          {
            this.logger.log(
                Level.WARNING, TuringAdminLogCode.NULL_NOTEBOOK_ITEMID_REQUESTED, new String[0]);
            throw new AdminException(TuringAdminLogCode.NULL_NOTEBOOK_ITEMID_REQUESTED);
          }
        // Ownership compares the portal item's owner field with the username, ignoring case. A
        // portal HTTP error becomes a failed-access AdminException, not false.
        if (!isItemOwner(enr.getItemId(), token, referer, enr.getUsername()))
          {
            this.logger.log(Level.WARNING, TuringAdminLogCode.USER_NOT_ITEM_OWNER, new String[0]);
            throw new AdminException(TuringAdminLogCode.USER_NOT_ITEM_OWNER);
          }
        NotebookRuntime nbRT =
            getNotebookRuntimeFromItem(
                enr.getItemId(), token, referer, accessInfo.getUsername());
        // Runtimes whose version maps to license version v1 or v2 cannot be executed. A version
        // with no mapping, which gives null, is allowed.
        NotebookRuntimeLicenseVersion nbLicVer =
            NotebookRuntimeLicenseVersion.valueOfVersion(nbRT.getVersion());
        if ((nbLicVer != null)
            && ((nbLicVer.equals(NotebookRuntimeLicenseVersion.v1))
                || (nbLicVer.equals(NotebookRuntimeLicenseVersion.v2))))
          {
            this.logger.log(
                Level.WARNING,
                TuringAdminLogCode.EXECUTE_NOTEBOOK_NOT_ALLOWED_OLD_RUNTIME,
                new String[0]);
            throw new AdminException(
                TuringAdminLogCode.EXECUTE_NOTEBOOK_NOT_ALLOWED_OLD_RUNTIME);
          }
        enr.setNotebookRuntimeId(nbRT.getId());
        if (null == enr.getParameters())
          {
            // Parameters default to an empty JSON object, so executeNotebook can always serialize
            // and encrypt them.
            enr.setParameters(new JSONObject());
          }
        // The request is stored with the queued job, so the token is kept encrypted next to the
        // referer.
        enr.setEnrEncryptedToken(KeyUtil.encryptKey(token, true));
        enr.setReferer(referer);
        AsyncJobsManager asyncJobsManager = this._turingSiteManager.getAsyncJobsManager();
        String jobId =
            asyncJobsManager.submitOperation(
                "executeNotebook",
                this,
                getClass().getMethod("executeNotebook", new Class[] {ExecuteNotebookRequest.class}),
                new Object[] {enr});

        return jobId;
      }
    catch (Exception a)
      {
        this.logger.debug(a);
        throw new AdminException(a);
      }
  }

  /**
   * Body of the execute job. It records the job type and inputs, checks the license and runtime,
   * then passes the serialized request to the system manager, which writes it to disk under the
   * job's priority. The notebook is not run here; updateExecuteNotebookJobStatus later reads what
   * the run left in the workspace.
   */
  public void executeNotebook(ExecuteNotebookRequest enr) throws AdminException
  {
    String jobId = null;
    try
      {
        if (AsyncJobsManager.isJobAsync())
          {
            this._turingSiteManager.getAsyncJobsManager();
            jobId = AsyncJobsManager.getAsyncJobId();
            this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.PROCESSING);
            this._turingConfigStore.putAsyncJobType(jobId, ContainerExecutionType.EXECUTE_NOTEBOOK.getContainerType());
            // putOpt drops null values, so optional fields such as taskId or runId are left out of
            // the inputs rather than stored as null. The parameters are encrypted before storage,
            // and executeJobUpdated and isCancelled both start false.
            JSONObject inputs =
                new JSONObject()
                    .putOpt(TASK_ID, enr.getTaskId())
                    .putOpt(RUN_ID, enr.getRunId())
                    .putOpt(ITEM_ID, enr.getItemId())
                    .putOpt(UPDATE_PORTAL_ITEM, enr.getUpdatePortalItem())
                    .putOpt(SAVE_INJECTED_NOTEBOOK_PARAMS, enr.getSaveInjectedParameters())
                    .put(NOTEBOOK_PARAMETERS, KeyUtil.encryptKey(enr.getParameters().toString(), true))
                    .put(EXECUTE_JOB_UPDATED, false);
            this._turingConfigStore.putAsyncJobInputs(jobId, inputs);
            this._turingConfigStore.putAsyncJobAttr(jobId, "isCancelled", false);
          }
        if (!this._turingSiteManager.assertNotebookServerIsLicensed())
          {
            this.logger.log(
                Level.SEVERE, TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED, new String[0]);
            throw new AdminException(TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED);
          }
        if (enr.getNotebookRuntimeId() == null)
          {
            this.logger.log(
                Level.SEVERE,
                TuringAdminLogCode.NO_VALID_NOTEBOOK_RUNTIMES_IDENTIFIED,
                new String[0]);
            throw new AdminException(TuringAdminLogCode.NO_VALID_NOTEBOOK_RUNTIMES_IDENTIFIED);
          }
        // The runtime is looked up under the caller's access rules. When that gives null, the id
        // already in the request is kept unchanged.
        NotebookRuntime nbRT = getNotebookRuntime(enr.getNotebookRuntimeId());
        if (nbRT != null)
          {
            enr.setNotebookRuntimeId(nbRT.getId());
          }
        enr.setEnrAsyncJobId(jobId);
        // The job priority is normalized to upper case and mapped to the Priority enum, so high
        // becomes HIGH. A name that matches no constant makes valueOf throw, which ends the job
        // through the generic catch.
        this._turingSiteManager
            .getSystemManager()
            .writeSubmittedJobToDisk(
                enr.toJSON(),
                enr.getEnrAsyncJobId(),
                Priority.valueOf(StringUtil.normalize(enr.getJobPriority(), StringUtil.UPPER)));
      }
    catch (AdminException a)
      {
        throw new AdminException(a);
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      }
  }

  /**
   * Resolves the runtime for a create request in up to four steps, each overwriting the last
   * result. The steps are: the template item's runtime, the runtime id in the request, the user's
   * best match when the request has neither an item id nor a runtime id, and finally the item's
   * own runtime. For example, a request with both a runtime id and an item id ends with the item's
   * runtime. The result can be null when the best match is null.
   */
  private NotebookRuntime determineNotebookRuntimeToUse(CreateNotebookRequest nbr)
      throws AdminException
  {
    NotebookRuntime nbrt = null;
    AccessInfo accessInfo = getAccessInfo();
    String token = accessInfo.getToken();
    String referer = accessInfo.getReferer();
    String username = accessInfo.getUsername();
    try
      {
        if (!StringUtils.isEmpty(nbr.getTemplateItemId()))
          {
            try
              {
                nbrt = getNotebookRuntimeFromItem(nbr.getTemplateItemId(), token, referer, username);
              }
            catch (AdminException e)
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                        new String[] {nbr.getItemId(), username}),
                    new String[0]);
                throw new AdminException(
                    TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                        new String[] {nbr.getItemId(), username}).message());
              }
          }
        if (!StringUtils.isEmpty(nbr.getNotebookRuntimeId()))
          {
            // A runtime id the caller may not use comes back null from getNotebookRuntime and is
            // reported as an unauthorized attempt with the username.
            nbrt = getNotebookRuntime(nbr.getNotebookRuntimeId());
            if (nbrt == null)
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME.params(
                        new String[] {username}),
                    new String[0]);
                throw new AdminException(
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME.params(
                        new String[] {username}));
              }
          }
        if ((StringUtils.isEmpty(nbr.getItemId()))
            && (StringUtils.isEmpty(nbr.getNotebookRuntimeId())))
          {
            nbrt = getBestNotebookRuntimeMatchForUser();
          }
        if (!StringUtils.isEmpty(nbr.getItemId()))
          {
            try
              {
                nbrt = getNotebookRuntimeFromItem(nbr.getItemId(), token, referer, username);
              }
            catch (AdminException e)
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                        new String[] {nbr.getItemId(), username}),
                    new String[0]);
                throw new AdminException(e);
              }
          }
        return nbrt;
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * Reads the portal item and requires its type to be Notebook. A runtime name and version in the
   * item's properties bag take precedence and must match a registered runtime. Otherwise the
   * runtime recorded in the notebook file's metadata is used, and failing that the user's best
   * match. A portal HTTP error becomes a failed-access AdminException.
   */
  private NotebookRuntime getNotebookRuntimeFromItem(
      String itemid, String token, String referer, String username) throws AdminException
  {
    NotebookRuntime nbrt = null;
    try
      {
        ArcGISPortal portalClient =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());

        JSONObject item = portalClient.getItem(itemid, token, referer);
        if (!item.getString("type").equalsIgnoreCase("Notebook"))
          {
            this.logger.log(
                Level.WARNING,
                TuringAdminLogCode.FAILED_ATTEMPT_TO_OPEN_NON_NOTEBOOK_ITEM.params(
                    new String[] {itemid, username}),
                new String[0]);
            throw new AdminException(
                TuringAdminLogCode.FAILED_ATTEMPT_TO_OPEN_NON_NOTEBOOK_ITEM.params(
                    new String[] {itemid, username}).message());
          }
        if (itemHasNotebookRuntimeProperties(item))
          {
            // The properties-bag match is made against all registered runtimes, not only those the
            // caller may use, and no match is reported as unauthorized.
            nbrt = getNotebookRuntimeFromItemPropertiesBag(item);
            if (nbrt == null)
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME,
                    new String[0]);
                throw new AdminException(
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME);
              }
          }
        else
          {
            nbrt = checkIfNotebookHasNotebookRuntime(itemid, token, referer, username);
            if (null == nbrt)
              {
                nbrt = getBestNotebookRuntimeMatchForUser();
              }
          }
        return nbrt;
      }
    catch (HttpException e)
      {
        this.logger.log(
            Level.WARNING,
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}),
            new String[0]);
        throw new AdminException(
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}).message());
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * Downloads the item's notebook file to a local file, parses it as JSON and reads
   * metadata.esriNotebookRuntime. When that object exists, its name and version must match a
   * runtime the caller may use, or the call fails as unauthorized. When it is absent the result is
   * null, so the caller can fall back. The downloaded file is deleted in finally whether or not
   * parsing succeeds.
   */
  private NotebookRuntime checkIfNotebookHasNotebookRuntime(
      String itemid, String token, String referer, String username) throws AdminException
  {
    NotebookRuntime nbrt = null;

    File file = null;
    InputStream is = null;
    String nbrtName = null;
    String nbrtVersion = null;
    try
      {
        ArcGISPortal portalClient =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());

        file = portalClient.getItemFileData(itemid, token, referer);
        is = new FileInputStream(file);
        JSONObject nbjson = new JSONObject(IOUtils.toString(is, StandardCharsets.UTF_8));
        // Closing here releases the file before the finally block deletes it. The second close
        // there has no effect on an already closed FileInputStream.
        is.close();
        if ((nbjson.has(NOTEBOOK_IPYNB_METADATA_TAG))
            && (!nbjson.isNull(NOTEBOOK_IPYNB_METADATA_TAG)))
          {
            JSONObject metadata = nbjson.getJSONObject(NOTEBOOK_IPYNB_METADATA_TAG);
            if ((metadata.has(NOTEBOOK_RUNTIME)) && (!metadata.isNull(NOTEBOOK_RUNTIME)))
              {
                JSONObject esriNBRuntime = metadata.getJSONObject(NOTEBOOK_RUNTIME);
                nbrtName = esriNBRuntime.optString(NOTEBOOK_RUNTIME_NAME);
                nbrtVersion = esriNBRuntime.optString(NOTEBOOK_RUNTIME_VERSION);
              }
          }
        if ((null != nbrtName) && (null != nbrtVersion))
          {
            NotebookRuntime[] notebookRuntimes = getNotebookRuntimesAccessibleToRequestingUser();
            boolean ok = false;
            for (NotebookRuntime rt : notebookRuntimes)
              {
                if ((rt.getName().equalsIgnoreCase(nbrtName))
                    && (rt.getVersion().equalsIgnoreCase(nbrtVersion)))
                  {
                    ok = true;
                    nbrt = rt;

                    break;
                  }
              }
            if (!ok)
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME,
                    new String[0]);
                throw new AdminException(
                    TuringAdminLogCode.UNAUTHORIZED_ATTEMPT_TO_ACCESS_NOTEBOOK_RUNTIME);
              }
          }
        return nbrt;
      }
    catch (HttpException e)
      {
        this.logger.log(
            Level.WARNING,
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}),
            new String[0]);
        throw new AdminException(
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}).message());
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
    finally
      {
        if (is != null)
          {
            try
              {
                is.close();
              }
            catch (Exception e)
              {
              }
          }
        if ((file != null) && (file.exists()))
          {
            file.delete();
          }
      }
  }

  /**
   * True when the portal item's owner equals the username, ignoring case. Reading the item needs
   * the caller's token and referer, so an item the caller cannot see ends in an AdminException.
   */
  private boolean isItemOwner(String itemid, String token, String referer, String username)
      throws AdminException
  {
    try
      {
        ArcGISPortal portalClient =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());

        JSONObject item = portalClient.getItem(itemid, token, referer);
        return item.getString("owner").equalsIgnoreCase(username);
      }
    catch (HttpException e)
      {
        this.logger.log(
            Level.WARNING,
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}),
            new String[0]);
        throw new AdminException(
            TuringAdminLogCode.FAILED_ATTEMPT_TO_ACCESS_ITEMID.params(
                new String[] {itemid, username}));
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * Copies the notebook_preview.json resource from the template item to the new item. An empty
   * token and referer fall back to the current request's access info. A missing resource only logs
   * a warning, and an error object inside the downloaded JSON is only logged at debug level. Other
   * failures raise AdminException. The temporary file is removed in finally.
   */
  private void copyNotebookPreview(String itemId, String templateId, String token, String referer)
  {
    File file = null;

    InputStream is = null;
    try
      {
        ArcGISPortal portal =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());
        if ((StringUtils.isEmpty(token)) && (StringUtils.isEmpty(referer)))
          {
            AccessInfo accessInfo = getAccessInfo();
            token = accessInfo.getToken();
            referer = accessInfo.getReferer();
          }
        String resourceName = "notebook_preview.json";
        file = portal.getItemResource(templateId, resourceName, token, referer);
        if (file != null)
          {
            is = new FileInputStream(file);
            String jsonTxt = IOUtils.toString(is, StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(jsonTxt);
            if ((response.has("error")) && (!response.isNull("error")))
              {
                this.logger.debug(response.get("error").toString());
              }
            else
              {
                portal.addItemResources(jsonTxt, itemId, resourceName, token, referer);
              }
            is.close();
          }
        else
          {
            this.logger.log(
                Level.WARNING,
                TuringAdminLogCode.FAILED_TO_COPY_NOTEBOOK_PREVIEW.params(
                    new String[] {templateId, itemId}),
                new String[0]);
          }
      }
    catch (Exception e)
      {
        this.logger.log(
            Level.DEBUG,
            TuringAdminLogCode.FAILED_TO_COPY_NOTEBOOK_PREVIEW.params(
                new String[] {templateId, itemId}),
            new String[0]);

        throw new AdminException(
            TuringAdminLogCode.FAILED_TO_COPY_NOTEBOOK_PREVIEW.params(
                new String[] {templateId, itemId}),
            e);
      }
    finally
      {
        if ((file != null) && (file.exists()))
          {
            file.delete();
          }
        if (is != null)
          {
            try
              {
                is.close();
              }
            catch (Exception e)
              {
              }
          }
      }
  }

  /**
   * Returns the machine name to open on. A site with one machine always uses the local fully
   * qualified host name. Otherwise a machine already running this user's open-notebook container
   * for the same runtime is preferred, provided its health check passes, and failing that the
   * machine with the fewest containers. ignoreHealthCheck affects only that last step. When no
   * machine is found, a capacity error is thrown.
   */
  public String determineServerToOpenNotebook(CreateNotebookRequest cnr, Boolean ignoreHealthCheck)
  {
    ArrayList<ServerMachine> machines = this._turingConfigStore.getAllServerMachines();
    String bestMachine = ServerIPUtil.getFQLocalHost();
    if (machines.size() == 1)
      {
        return bestMachine;
      }
    NotebookRuntime nbrt = null;
    // The runtime comes from the determined id when the request carries one, then from full
    // resolution, then from the user's best match, in that order.
    if (!StringUtils.isEmpty(cnr.getDeterminedNotebookRuntimeId()))
      {
        nbrt =
            this._turingConfigStore.getNotebookRuntime(
                cnr.getDeterminedNotebookRuntimeId());
      }
    if (nbrt == null)
      {
        nbrt = determineNotebookRuntimeToUse(cnr);
      }
    if (nbrt == null)
      {
        nbrt = getBestNotebookRuntimeMatchForUser();
      }
    Container[] cns = this._turingConfigStore.getAllContainers();
    String containerExistsServer = null;
    // Only the first qualifying container counts. The null check on its type keeps records without
    // a type from failing the comparison.
    for (int i = 0; i < cns.length; i++)
      {
        Container cn = cns[i];
        if ((cn.getUser().equalsIgnoreCase(cnr.getUsername()))
            && (cn.getNotebookRuntimeName().equalsIgnoreCase(nbrt.getName()))
            && (cn.getNotebookRuntimeVersion().equalsIgnoreCase(nbrt.getVersion()))
            && (null != cn.getContainerType())
            && (cn.getContainerType()
                .equalsIgnoreCase(ContainerExecutionType.OPEN_NOTEBOOK.getContainerType()))
            && (remoteMachineAvailable(cn.getMachineName())))
          {
            containerExistsServer = cn.getMachineName();

            break;
          }
      }
    if (StringUtils.isEmpty(containerExistsServer))
      {
        bestMachine = machineLeastContainers(ignoreHealthCheck);
      }
    else
      {
        bestMachine = containerExistsServer;
      }
    if (bestMachine == null)
      {
        throw new AdminException(TuringAdminLogCode.MAXIMUM_CONTAINER_CAPACITY_REACHED.message());
      }
    return bestMachine;
  }

  /**
   * Counts containers on each eligible machine and returns the upper-cased name with the lowest
   * count. A machine is eligible when ignoreHealthCheck is true; otherwise this host must pass the
   * local health check and any other host must report itself available. Containers of every type
   * on eligible machines are counted. For example, machine A with two containers and B with none
   * gives B. Any exception, including the capacity error for an empty map, is logged and null is
   * returned.
   */
  private String machineLeastContainers(Boolean ignoreHealthCheck)
  {
    try
      {
        Map<String, Integer> machineContainers = new HashMap();
        ArrayList<ServerMachine> machines = this._turingConfigStore.getAllServerMachines();
        for (ServerMachine s : machines)
          {
            // Unboxing a null ignoreHealthCheck throws NullPointerException, which the catch below
            // also turns into null.
            if (ignoreHealthCheck)
              {
                machineContainers.put(
                    StringUtil.normalize(s.getMachineName(), StringUtil.UPPER), Integer.valueOf(0));
              }
            else if (ServerIPUtil.isLocalHost(
                StringUtil.normalize(s.getMachineName(), StringUtil.UPPER)))
              {
                if (this._turingSiteManager.getContainersManager().localHealthCheck())
                  {
                    machineContainers.put(
                        StringUtil.normalize(s.getMachineName(), StringUtil.UPPER), Integer.valueOf(0));
                  }
              }
            else if (remoteMachineAvailable(StringUtil.normalize(s.getMachineName(), StringUtil.UPPER)))
              {
                machineContainers.put(
                    StringUtil.normalize(s.getMachineName(), StringUtil.UPPER), Integer.valueOf(0));
              }
          }
        // Names are upper-cased on both sides, so container machine names that differ from the
        // server list only in case still add to the right count.
        Container[] containers = this._turingConfigStore.getAllContainersAdmin();
        for (Container c : containers)
          {
            if (machineContainers.containsKey(
                StringUtil.normalize(c.getMachineName(), StringUtil.UPPER)))
              {
                machineContainers.put(
                    StringUtil.normalize(c.getMachineName(), StringUtil.UPPER),
                    Integer.valueOf(
                        machineContainers.get(
                                StringUtil.normalize(c.getMachineName(), StringUtil.UPPER))
                                    .intValue()
                            + 1));
              }
          }
        if (machineContainers.size() == 0)
          {
            this.logger.log(
                Level.SEVERE, TuringAdminLogCode.MAXIMUM_CONTAINER_CAPACITY_REACHED, new String[0]);
            throw new AdminException(
                TuringAdminLogCode.MAXIMUM_CONTAINER_CAPACITY_REACHED.message());
          }
        // With equal counts, the entry chosen depends on HashMap iteration order, which Java
        // leaves unspecified.
        Map.Entry<String, Integer> min =
            Collections.min(
                machineContainers.entrySet(),
                new Comparator<Map.Entry<String, Integer>>()
                {
                  public int compare(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2)
                  {
                    return entry1.getValue().compareTo(entry2.getValue());
                  }
                });

        return min.getKey();
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
      }
    return null;
  }

  /**
   * Calls the machine's localHealthCheck admin operation and returns true only when the reply has
   * status success and available true. Any other reply, and any exception such as an unreachable
   * host or unknown machine, gives false. Without a user token, an admin token is generated from
   * the site's token manager for the call.
   */
  public Boolean remoteMachineAvailable(String remoteServer)
  {
    try
      {
        AccessInfo accessInfo = getAccessInfo();
        ServerMachine machine =
            this._turingConfigStore.getServerMachine(
                StringUtil.normalize(remoteServer, StringUtil.UPPER));
        AdminClient adminClient;
        if (null == accessInfo.getToken())
          {
            String token =
                AdminTokenUtil.generateAdminToken(
                    this._turingSiteManager.getTokenManager(), this._turingConfigStore);
            adminClient = new AdminClient(machine.getAdminURL(), token, null);
          }
        else
          {
            adminClient =
                new AdminClient(
                    machine.getAdminURL(), accessInfo.getToken(), accessInfo.getReferer());
          }
        JSONObject resp = adminClient.doLocalOperation("localHealthCheck", null);
        if ((resp.has("status"))
            && (resp.getString("status").equalsIgnoreCase("success")))
          {
            if ((resp.has("available")) && (resp.getBoolean("available")))
              {
                return Boolean.valueOf(true);
              }
            return Boolean.valueOf(false);
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
        return Boolean.valueOf(false);
      }
    return Boolean.valueOf(false);
  }

  /**
   * Returns every open-notebook record in the config store. A failure is wrapped with its message
   * in FAILED_TO_RETURN_NOTEBOOK_CONFIGURATION.
   */
  public NotebookServer[] getAllNotebooks() throws AdminException
  {
    try
      {
        return this._turingConfigStore.getAllNotebooks();
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        throw new AdminException(
            TuringAdminLogCode.FAILED_TO_RETURN_NOTEBOOK_CONFIGURATION.params(e.getLocalizedMessage()),
            e);
      }
  }

  public NotebookServer getNotebook(String name) throws AdminException
  {
    Args.checkForNull(name);
    try
      {
        return this._turingConfigStore.getNotebook(name);
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        throw new AdminException(e);
      }
  }

  /**
   * Deletes only the notebook record from the config store; the container and the Jupyter session
   * are left alone. cleanUpIdleNotebooks deletes the session itself before calling this.
   */
  public void closeNotebook(String name) throws AdminException
  {
    Args.checkForNull(name);
    try
      {
        this._turingConfigStore.deleteNotebook(name);
        this.logger.log(Level.INFO, TuringAdminLogCode.NOTEBOOK_SUCCESSFULLY_CLOSED, new String[0]);

        return;
      }
    catch (Exception e)
      {
        LogCode code = TuringAdminLogCode.FAILED_TO_DELETE_NOTEBOOK.params(new String[] {name});
        this.logger.log(Level.DEBUG, code, e);
        throw new AdminException(code, e);
      }
  }

  /**
   * For each notebook whose container runs on this host and is reachable through Docker, finds
   * Jupyter sessions of type notebook whose path contains the item id, and stores the kernel's
   * ISO-8601 last_activity as epoch milliseconds. A container whose sessions cannot be listed is
   * skipped. A timestamp that fails to parse stops the rest of the pass, which is then logged as a
   * warning and not rethrown.
   */
  public void updateNotebooksLastActivityDate() throws AdminException
  {
    try
      {
        NotebookServer[] nbs = getAllNotebooks();
        ContainersManager cm = TuringSiteManager.getInstance().getContainersManager();
        for (NotebookServer nb : nbs)
          {
            Container cn = cm.getContainer(nb.getContainerId());
            if ((cn != null)
                && (ServerIPUtil.isLocalHost(cn.getMachineName()))
                && (cm.canConnectToDockerEnv()))
              {
                JupyterNotebookSession[] jns;
                try
                  {
                    jns = cm.getContainerJupyterSessions(cn.getId());
                  }
                catch (AdminException e)
                  {
                    continue;
                  }
                for (JupyterNotebookSession session : jns)
                  {
                    // Matching is by substring, so any session path that contains the item id
                    // counts, and several matching sessions each overwrite the same record in
                    // turn.
                    if ((session.getType().equalsIgnoreCase("notebook"))
                        && (session.getPath().contains(nb.getPortalItemId())))
                      {
                        String lastActivity = session.getKernel().getString("last_activity");
                        try
                          {
                            DateTime dt =
                                ISODateTimeFormat.dateTimeParser().parseDateTime(lastActivity);
                            long epoch = dt.getMillis();
                            nb.setDateLastActivity(String.valueOf(epoch));
                            this._turingConfigStore.putNotebook(nb);
                          }
                        catch (Exception e)
                          {
                            this.logger.log(
                                Level.WARNING,
                                TuringAdminLogCode.CLEANING_UP_NOTEBOOK_SESSION_PAST_THRESHOLD.params(
                                    new String[] {nb.getId()}),
                                new String[0]);
                            throw new AdminException(e);
                          }
                      }
                  }
              }
          }
      }
    catch (Exception e)
      {
        this.logger.log(
            Level.WARNING,
            TuringAdminLogCode.CLEANING_UP_NOTEBOOK_SESSION_PAST_THRESHOLD.params(new String[] {""}),
            new String[0]);
        this.logger.debug(e);
      }
  }

  /**
   * Deletes notebook records whose container id no longer resolves to a container. The first
   * failure inside the loop stops it and is only logged. A failure of getAllNotebooks, made before
   * the try, does reach the caller.
   */
  public void cleanUpNotebooksWithoutContainer() throws AdminException
  {
    NotebookServer[] nbs = getAllNotebooks();
    ContainersManager cm = TuringSiteManager.getInstance().getContainersManager();
    try
      {
        for (NotebookServer nb : nbs)
          {
            Container cn = cm.getContainer(nb.getContainerId());
            if (cn == null)
              {
                closeNotebook(nb.getId());
                this.logger.log(
                    Level.INFO,
                    TuringAdminLogCode.CLEANING_UP_ORPHANED_NOTEBOOOK.params(new String[] {nb.getId()}),
                    new String[0]);
              }
          }
      }
    catch (Exception e)
      {
        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_TO_CLEAN_UP_ORPHANED_NOTEBOOKS, new String[0]);
        this.logger.debug(e);
      }
  }

  /**
   * Closes notebooks whose Jupyter session is idle or starting for longer than the configured
   * threshold in minutes. For example, with a threshold of 60 and a last_activity 90 minutes ago,
   * the activity falls before now minus 60 minutes, so the session is deleted and, only if that
   * deletion succeeds, the record is closed. Kernels in other states are not touched, and only
   * containers on this host are checked.
   */
  public void cleanUpIdleNotebooks() throws AdminException
  {
    try
      {
        NotebookServer[] nbs = getAllNotebooks();
        ContainersManager cm = TuringSiteManager.getInstance().getContainersManager();
        TuringSystemConfig csc = this._turingConfigStore.getTuringSystemConfig();
        for (NotebookServer nb : nbs)
          {
            Container cn = cm.getContainer(nb.getContainerId());
            if ((cn != null)
                && (ServerIPUtil.isLocalHost(cn.getMachineName()))
                && (cm.canConnectToDockerEnv()))
              {
                JupyterNotebookSession[] jns;
                try
                  {
                    jns = cm.getContainerJupyterSessions(cn.getId());
                  }
                catch (AdminException e)
                  {
                    continue;
                  }
                for (JupyterNotebookSession session : jns)
                  {
                    if ((session.getType().equalsIgnoreCase("notebook"))
                        && (session.getPath().contains(nb.getPortalItemId()))
                        && ((session.getKernel()
                                .getString("execution_state")
                                .equalsIgnoreCase("idle"))
                            || (session
                                .getKernel()
                                .getString("execution_state")
                                .equalsIgnoreCase("starting"))))
                      {
                        String lastActivity = session.getKernel().getString("last_activity");
                        try
                          {
                            DateTime dt =
                                ISODateTimeFormat.dateTimeParser().parseDateTime(lastActivity);
                            long epoch = dt.getMillis();

                            // The threshold is computed in UTC and the parsed last_activity
                            // carries its own offset, so both sides compare as absolute epoch
                            // milliseconds.
                            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                            ZonedDateTime threshold =
                                now.minus(csc.getIdleNotebookThreshold(), ChronoUnit.MINUTES);
                            long millis = threshold.toInstant().toEpochMilli();
                            if (epoch < millis)
                              {
                                this.logger.log(
                                    Level.INFO,
                                    TuringAdminLogCode.CLEANING_UP_NOTEBOOK_SESSION_PAST_THRESHOLD.params(
                                        new String[] {nb.getId()}),
                                    new String[0]);
                                boolean success =
                                    cm.deleteContainerJupyterSession(
                                        cn.getId(), session.getSessionId());
                                if (success)
                                  {
                                    closeNotebook(nb.getId());
                                  }
                              }
                          }
                        catch (Exception e)
                          {
                            this.logger.log(
                                Level.WARNING,
                                TuringAdminLogCode.CLEANING_UP_NOTEBOOK_SESSION_PAST_THRESHOLD.params(
                                    new String[] {nb.getId()}),
                                new String[0]);
                            // A timestamp that cannot be parsed stops the whole pass through the
                            // outer catch, so later notebooks wait for the next run.
                            throw new AdminException(e);
                          }
                      }
                  }
              }
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        this.logger.log(
            Level.WARNING,
            TuringAdminLogCode.CLEANING_UP_NOTEBOOK_SESSION_PAST_THRESHOLD.params(new String[] {""}),
            new String[0]);
      }
  }

  /**
   * Builds the item's HTML preview on a new thread, so the open request returns without waiting.
   * The token and referer are captured when the thread is created, and any failure is only logged
   * at debug level.
   */
  private void spawnAsyncNotebookPreview(
      final String itemId, final String token, final String referer)
  {
    Thread createPreview =
        new Thread(
            new Runnable()
            {
              public void run()
              {
                try
                  {
                    NotebooksManager.this.createNotebookPreview(
                        itemId,
                        token,
                        referer,
                        NotebooksManager.NOTEBOOK_PREVIEW_JSON);
                  }
                catch (Exception e)
                  {
                    NotebooksManager.this.logger.debug(e);
                    NotebooksManager.this.logger.debug(
                        "Failed to generate and save Notebook item preview.");
                  }
              }
            });
    createPreview.start();
  }

  /**
   * Scans the portal's item resources reply for an entry whose resource name equals resourceName,
   * ignoring case. For example, total 1 with one entry Notebook_Preview.json matches
   * notebook_preview.json. A null reply, a total of 0 or a missing resources array gives false.
   */
  private boolean itemResourceExist(JSONObject resources, String resourceName)
  {
    boolean exists = false;
    if ((resources != null)
        && (resources.has("total"))
        && (resources.getInt("total") > 0)
        && (resources.has("resources")))
      {
        JSONArray resourceArray = resources.getJSONArray("resources");
        for (int i = 0; i < resourceArray.length(); i++)
          {
            JSONObject resName = resourceArray.getJSONObject(i);
            if ((resName.has("resource"))
                && (StringUtil.normalize(resourceName, StringUtil.NormalizationType.LOWER)
                    .equalsIgnoreCase(
                        StringUtil.normalize(resName.getString("resource"),
                            StringUtil.NormalizationType.LOWER))))
              {
                exists = true;

                break;
              }
          }
      }
    return exists;
  }

  /**
   * Converts a notebook file to HTML with the nbconvert executable and stores the HTML, wrapped as
   * a JSON object under html, as a resource on the item. The resource is updated if it exists and
   * added otherwise. Files whose extension is not ipynb are ignored. The input file is consumed:
   * it is renamed, converted and deleted along with the generated HTML.
   */
  public void createNotebookPreviewFromPath(
      File nbPath, String itemId, String token, String referer, String resourceName)
      throws AdminException
  {
    String preview = "";
    File file = null;
    File randomlyGeneratedFile = null;
    File previewFile = null;
    InputStream is = null;
    try
      {
        file = nbPath;
        String ipynbExtension = "ipynb";
        String htmlExtension = "html";

        if (FilenameUtils.getExtension(file.getAbsolutePath()).equals(ipynbExtension))
          {
            // The file is renamed to a random name from which the output path follows: a
            // random-named .ipynb becomes the same name with .html in the same folder.
            String randomlyGeneratedName = UUID.randomUUID().toString().replace("-", "");

            randomlyGeneratedFile =
                new File(
                    file.getParent()
                        + File.separator
                        + randomlyGeneratedName
                        + "."
                        + ipynbExtension);
            file.renameTo(randomlyGeneratedFile);
            ProcessBuilder pb =
                new ProcessBuilder(
                    new String[] {
                      PathFinder.getNBConvertPath(),
                      randomlyGeneratedFile.getAbsolutePath(),
                      randomlyGeneratedFile.getAbsolutePath().replace(".ipynb", ".html")
                    });
            // nbconvert runs with the Python runtime directory as its working directory, and
            // stderr is merged into stdout so a single stream has to be drained.
            pb.directory(new File(PathFinder.getPythonRuntimePath()));
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // The output is read to the end before waitFor, so the child process cannot block on a
            // full pipe. The text itself is dropped, and whether conversion worked is judged by
            // whether the HTML file appears.
            try (InputStream procOut = proc.getInputStream())
              {
                IOUtils.toString(procOut, StandardCharsets.UTF_8);
              }
            proc.waitFor();
            randomlyGeneratedFile.delete();
            file.delete();

            previewFile =
                new File(
                    file.getParent()
                        + File.separator
                        + randomlyGeneratedName
                        + "."
                        + htmlExtension);
            // A missing HTML file means no preview could be made. It is logged at INFO and nothing
            // is uploaded.
            if (previewFile.exists())
              {
                is = new FileInputStream(previewFile);
                preview = IOUtils.toString(is, "UTF-8");
                try
                  {
                    if (is != null)
                      {
                        is.close();
                      }
                  }
                catch (IOException e)
                  {
                  }
                previewFile.delete();
                JSONObject json = new JSONObject();
                json.putOpt("html", preview);
                try
                  {
                    ArcGISPortal portal =
                        ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());
                    JSONObject itemResources =
                        portal.getItemResources(itemId, token, referer);
                    // Checking first picks between update and add, because the portal keeps
                    // resources by name on the item.
                    boolean resExists = itemResourceExist(itemResources, resourceName);
                    if (resExists)
                      {
                        portal.updateItemResources(
                            json.toString(), itemId, resourceName, token, referer);
                      }
                    else
                      {
                        portal.addItemResources(
                            json.toString(), itemId, resourceName, token, referer);
                      }
                    this.logger.debug("Successfully generated Notebook Preview for item resource.");
                  }
                catch (HttpException h)
                  {
                    // Portal errors during the upload are logged as a warning and do not raise an
                    // error.
                    this.logger.debug(h);
                    this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, h);
                  }
              }
            else
              {
                this.logger.log(Level.INFO, TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, new String[0]);
              }
          }
      }
    catch (Exception e)
      {
        this.logger.log(Level.DEBUG, TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, e);

        throw new AdminException(TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, e);
      }
    finally
      {
        if ((file != null) && (file.exists()))
          {
            file.delete();
          }
        if ((randomlyGeneratedFile != null) && (randomlyGeneratedFile.exists()))
          {
            randomlyGeneratedFile.delete();
          }
        if ((previewFile != null) && (previewFile.exists()))
          {
            previewFile.delete();
          }
        // Preview generation is best effort; failures are not propagated to the caller.
        return;
      }
  }

  /**
   * Downloads the item's notebook file and passes it to createNotebookPreviewFromPath under the
   * given resource name. An empty token and referer fall back to the current request's access
   * info, which needs an operation context on the calling thread.
   */
  public void createNotebookPreview(
      String itemId, String token, String referer, String resourceName) throws AdminException
  {
    File file = null;
    try
      {
        ArcGISPortal portal =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());
        if ((StringUtils.isEmpty(token)) && (StringUtils.isEmpty(referer)))
          {
            AccessInfo accessInfo = getAccessInfo();
            token = accessInfo.getToken();
            referer = accessInfo.getReferer();
          }
        file = portal.getItemFileData(itemId, token, referer);
        createNotebookPreviewFromPath(file, itemId, token, referer, resourceName);
      }
    catch (Exception e)
      {
        this.logger.log(Level.DEBUG, TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, e);

        throw new AdminException(TuringAdminLogCode.FAILED_TO_GENERATE_NOTEBOOK_PREVIEW, e);
      }
    finally
      {
        if ((file != null) && (file.exists()))
          {
            file.delete();
          }
        // Preview generation is best effort; failures are not propagated to the caller.
        return;
      }
  }

  /**
   * Stores a new runtime after checking that its id, name and version are set and that neither the
   * id nor the name and version pair is already registered. The success message is logged just
   * before the store write.
   */
  public void registerNotebookRuntime(NotebookRuntime nbr)
  {
    if ((nbr.getId() == null) || (nbr.getName() == null) || (nbr.getVersion() == null))
      {
        throw new AdminException(TuringAdminLogCode.NOTEBOOK_RUNTIME_PROPERTIES_CANNOT_BE_NULL);
      }
    if ((this._turingConfigStore.getNotebookRuntime(nbr.getId()) != null)
        || (this._turingConfigStore.getNotebookRuntime(
                nbr.getName(), nbr.getVersion()) != null))
      {
        throw new AdminException(TuringAdminLogCode.NOTEBOOK_RUNTIME_ALREADY_EXISTS);
      }
    this.logger.log(
        Level.INFO,
        TuringAdminLogCode.NOTEBOOK_RUNTIME_REGISTERED_SUCCESSFULLY.params(
            new String[] {nbr.getName(), nbr.getVersion()}),
        new String[0]);
    this._turingConfigStore.putNotebookRuntime(nbr);
  }

  /**
   * Returns the registered runtime filtered by the caller's rights. With no operation context it
   * is returned as stored; with a context but no user, the result is null. Admins, runtimes not
   * marked advanced, missing runtimes and users holding the arcpy notebook privilege get the
   * lookup result. Other users get null for an advanced runtime, which callers treat as
   * unauthorized. Unlike getNotebookRuntimesAccessibleToRequestingUser, the advanced license is
   * not consulted here.
   */
  public NotebookRuntime getNotebookRuntime(String runtimeId)
  {
    NotebookRuntime nbr = this._turingConfigStore.getNotebookRuntime(runtimeId);
    AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
    if (adminCtx != null)
      {
        SecurityUser requestingUser = adminCtx.getSecurityUser();
        if (requestingUser != null)
          {
            if ((requestingUser.getRole() != null) && (requestingUser.isHasAdminPrivileges()))
              {
                return nbr;
              }
            if ((nbr == null) || (!nbr.isRequiresAdvancedPrivileges()))
              {
                return nbr;
              }
            if (requestingUser
                .getPrivileges()
                .contains(TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.getPrivilege()))
              {
                return nbr;
              }
            return null;
          }
        return null;
      }
    return nbr;
  }

  /**
   * Returns the stored manifest for the id without any access filtering.
   */
  public JSONObject getNotebookRuntimeManifest(String runtimeId)
  {
    return this._turingConfigStore.getNotebookRuntimeManifest(runtimeId);
  }

  /**
   * Overwrites a runtime by id. Existence is checked through the access-filtered getter, so a
   * runtime the caller cannot see is refused with 403, the same as one that does not exist.
   */
  public void updateNotebookRuntime(NotebookRuntime nbr)
  {
    NotebookRuntime existingRT = getNotebookRuntime(nbr.getId());
    if (existingRT == null)
      {
        throw new AdminException("You do not have permissions to access this resource.")
            .setHttpErrorCode(403);
      }
    this._turingConfigStore.putNotebookRuntime(nbr);
    this.logger.log(
        Level.INFO,
        TuringAdminLogCode.NOTEBOOK_RUNTIME_UPDATED_SUCCESSFULLY.params(
            new String[] {nbr.getName(), nbr.getVersion()}),
        new String[0]);
  }

  /**
   * Replaces the manifest of an existing runtime. Unlike updateNotebookRuntime, this check reads
   * the store directly and ignores the caller's rights.
   */
  public void updateNotebookRuntimeManifest(String nbrId, JSONObject manifest)
  {
    if (this._turingConfigStore.getNotebookRuntime(nbrId) == null)
      {
        throw new AdminException(
            TuringAdminLogCode.NOTEBOOK_RUNTIME_DOES_NOT_EXIST.params(new String[] {nbrId}));
      }
    this._turingConfigStore.putNotebookRuntimeManifest(nbrId, manifest);
    this.logger.log(
        Level.INFO,
        TuringAdminLogCode.NOTEBOOK_RUNTIME_MANIFEST_UPDATED_SUCCESSFULLY.params(
            new String[] {nbrId}),
        new String[0]);
  }

  /**
   * Returns every registered runtime. Runtime JSON in the store that cannot be parsed is logged
   * and reported as NOTEBOOK_RUNTIME_INVALID_JSON.
   */
  protected NotebookRuntime[] getAllNotebookRuntimes()
  {
    try
      {
        return this._turingConfigStore.getAllNotebookRuntimes();
      }
    catch (JSONException j)
      {
        this.logger.debug(j);
        this.logger.log(
            Level.SEVERE, TuringAdminLogCode.NOTEBOOK_RUNTIME_INVALID_JSON_LOGMSG, new String[0]);
        throw new AdminException(TuringAdminLogCode.NOTEBOOK_RUNTIME_INVALID_JSON);
      }
  }

  /**
   * Filters runtimes by the caller. With no operation context all runtimes are returned; with a
   * context but no user, null. When the advanced license is valid, a user for whom isPSA is true,
   * or who holds the arcpy notebook privilege, gets every runtime. Otherwise only runtimes not
   * marked advanced are kept; isPSA keeps advanced ones even without the license, while the
   * privilege needs the license. For example, on an unlicensed site, a user with only the
   * privilege sees standard runtimes only.
   */
  public NotebookRuntime[] getNotebookRuntimesAccessibleToRequestingUser()
  {
    NotebookRuntime[] allRuntimes = getAllNotebookRuntimes();
    AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
    boolean licAdv = isLicensedAsAdvanced();
    if (adminCtx != null)
      {
        SecurityUser requestingUser = adminCtx.getSecurityUser();
        if (requestingUser != null)
          {
            if ((licAdv)
                && ((requestingUser.isPSA())
                    || (requestingUser
                        .getPrivileges()
                        .contains(TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.getPrivilege()))))
              {
                return allRuntimes;
              }
            List<NotebookRuntime> runtimesAllowedForUser = new ArrayList();
            for (NotebookRuntime notebookRuntime : allRuntimes)
              {
                if ((!notebookRuntime.isRequiresAdvancedPrivileges())
                    || (requestingUser.isPSA())
                    || ((requestingUser
                            .getPrivileges()
                            .contains(TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.getPrivilege()))
                        && (licAdv)))
                  {
                    runtimesAllowedForUser.add(notebookRuntime);
                  }
              }
            return runtimesAllowedForUser.toArray(new NotebookRuntime[0]);
          }
        return null;
      }
    return allRuntimes;
  }

  /**
   * Removes a runtime and its manifest by id. An unknown id does nothing and logs nothing.
   */
  public void unregisterNotebookRuntime(String nbrId)
  {
    NotebookRuntime nbr = this._turingConfigStore.getNotebookRuntime(nbrId);
    if (nbr != null)
      {
        this._turingConfigStore.deleteNotebookRuntime(nbrId);
        this._turingConfigStore.deleteNotebookRuntimeManifest(nbrId);
        this.logger.log(
            Level.INFO,
            TuringAdminLogCode.NOTEBOOK_RUNTIME_UNREGISTERED_SUCCESSFULLY.params(
                new String[] {nbr.getName(), nbr.getVersion()}),
            new String[0]);
      }
  }

  /**
   * Uploads the notebook JSON as the item's .ipynb file, then makes the item's properties carry
   * the container's runtime name and version. The return value comes from the last portal reply:
   * the item update if one was made, otherwise the file upload. It is that reply's success flag,
   * or false when the reply holds an error or neither key. Exceptions are logged and rethrown as
   * FAILED_TO_SAVE_NOTEBOOK.
   */
  public Boolean saveNotebook(
      String itemId, JSONObject payload, String token, String referer, String username, Container cn)
      throws AdminException
  {
    try
      {
        ArcGISPortal portal =
            ArcGISPortal.getArcGISPortal(this._turingConfigStore.getSecurityConfig());

        InputStream nb = IOUtils.toInputStream(payload.toString(), "UTF-8");
        JSONObject response =
            portal.updateItemFile(itemId, nb, itemId + ".ipynb", token, referer);
        try
          {
            if (nb != null)
              {
                nb.close();
              }
          }
        catch (IOException e)
          {
          }
        if (response.has("success"))
          {
            this.logger.log(
                Level.FINE,
                TuringAdminLogCode.NOTEBOOK_FILE_SAVED_SUCCESSFULLY_TO_PORTAL_ITEM.params(
                    new String[] {username, itemId}),
                new String[0]);
          }
        else if (response.has("error"))
          {
            this.logger.log(
                Level.WARNING,
                TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOK_FILE.params(
                    new String[] {
                      username, itemId, response.getJSONObject("error").getString("message")
                    }),
                new String[0]);
          }
        JSONObject itemInfo = portal.getItem(itemId, token, referer);
        // A properties key holding null is replaced by a new bag with the runtime name and
        // version. An item with no properties key at all matches neither branch and keeps its
        // properties as they are.
        if ((itemInfo.has("properties")) && (itemInfo.isNull("properties")))
          {
            JSONObject itemjson = new JSONObject();
            JSONObject propsBag = new JSONObject();
            propsBag.put(NOTEBOOK_RUNTIME_NAME, cn.getNotebookRuntimeName());
            propsBag.put(NOTEBOOK_RUNTIME_VERSION, cn.getNotebookRuntimeVersion());
            itemjson.putOpt("properties", propsBag);
            response = portal.updateItem(itemId, itemjson, token, referer);
          }
        else if ((itemInfo.has("properties")) && (!itemInfo.isNull("properties")))
          {
            JSONObject existingProps = itemInfo.getJSONObject("properties");
            Boolean needsUpdated = Boolean.valueOf(false);
            // In an existing bag, a name or version that is absent or null is not added; only a
            // differing value is replaced. For example, a stored version 8.0 with a container on
            // 9.0 triggers an update to 9.0.
            if ((existingProps.has(NOTEBOOK_RUNTIME_NAME))
                && (!existingProps.isNull(NOTEBOOK_RUNTIME_NAME))
                && (!existingProps
                    .getString(NOTEBOOK_RUNTIME_NAME)
                    .equalsIgnoreCase(cn.getNotebookRuntimeName())))
              {
                existingProps.remove(NOTEBOOK_RUNTIME_NAME);
                existingProps.put(
                    NOTEBOOK_RUNTIME_NAME, cn.getNotebookRuntimeName());
                needsUpdated = Boolean.valueOf(true);
              }
            if ((existingProps.has(NOTEBOOK_RUNTIME_VERSION))
                && (!existingProps.isNull(NOTEBOOK_RUNTIME_VERSION))
                && (!existingProps
                    .getString(NOTEBOOK_RUNTIME_VERSION)
                    .equalsIgnoreCase(cn.getNotebookRuntimeVersion())))
              {
                existingProps.remove(NOTEBOOK_RUNTIME_VERSION);
                existingProps.put(
                    NOTEBOOK_RUNTIME_VERSION, cn.getNotebookRuntimeVersion());
                needsUpdated = Boolean.valueOf(true);
              }
            if (needsUpdated.booleanValue())
              {
                JSONObject propsBag = new JSONObject();
                propsBag.put("properties", existingProps);
                response = portal.updateItem(itemId, propsBag, token, referer);
                if (response.has("success"))
                  {
                    this.logger.log(
                        Level.FINE,
                        TuringAdminLogCode.NOTEBOOK_RUNTIME_SAVED_SUCCESSFULLY_TO_PORTAL_ITEM.params(
                            new String[] {username, itemId}),
                        new String[0]);
                  }
                else if (response.has("error"))
                  {
                    this.logger.log(
                        Level.WARNING,
                        TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOK_RUNTIME.params(
                            new String[] {
                              username, itemId, response.getJSONObject("error").getString("message")
                            }),
                        new String[0]);
                  }
              }
          }
        if (response.has("success")) {
          return Boolean.valueOf(response.getBoolean("success"));
        }

        if (response.has("error")) {
          return Boolean.valueOf(false);
        }
        return false;
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOOK, new String[0]);

        throw new AdminException(TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOOK, e);
      }
  }

  /**
   * Parses the save payload, takes its content object and sets
   * content.metadata.esriNotebookRuntime to the container's runtime name and version, replacing
   * any earlier value. Content without metadata is returned unchanged. A payload that does not
   * parse, or has no content, gives null.
   */
  public JSONObject updateNBRuntimeMetadata(String jsonString, Container cn) throws AdminException
  {
    try
      {
        JSONObject payload = new JSONObject(jsonString);
        JSONObject content = payload.getJSONObject("content");
        if ((content.has(NOTEBOOK_IPYNB_METADATA_TAG))
            && (!content.isNull(NOTEBOOK_IPYNB_METADATA_TAG)))
          {
            JSONObject metadata = content.getJSONObject(NOTEBOOK_IPYNB_METADATA_TAG);
            if (metadata.has(NOTEBOOK_RUNTIME))
              {
                metadata.remove(NOTEBOOK_RUNTIME);
              }
            JSONObject nbversion = new JSONObject();
            nbversion.put(NOTEBOOK_RUNTIME_NAME, cn.getNotebookRuntimeName());
            nbversion.put(NOTEBOOK_RUNTIME_VERSION, cn.getNotebookRuntimeVersion());
            metadata.put(NOTEBOOK_RUNTIME, nbversion);
            content.remove(NOTEBOOK_IPYNB_METADATA_TAG);
            content.put(NOTEBOOK_IPYNB_METADATA_TAG, metadata);
          }
        return content;
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
      }
    return null;
  }

  /**
   * Registers the runtimes shipped in the factory runtimes directory. With cleanupAndRestore,
   * every registered runtime is removed first. Each subdirectory with a non-empty runtime.json
   * gets a fresh UUID, replaces any registered runtime with the same name and version, and is
   * registered. A manifest.json in the same directory is stored under that new id. An empty or
   * unreadable factory directory raises MISSING_FILES_OR_DIRECTORIES, and any failure stops the
   * remaining directories.
   */
  public void applyDefaultNotebookRuntimes(boolean cleanupAndRestore)
  {
    try
      {
        if (cleanupAndRestore)
          {
            NotebookRuntime[] existingNotebookRuntimes = getAllNotebookRuntimes();
            for (NotebookRuntime nbr : existingNotebookRuntimes) {
              unregisterNotebookRuntime(nbr.getId());
            }
          }
        File factoryRuntimesFolder = new File(PathFinder.getFactoryRuntimesDir());
        File[] runtimeDirs = factoryRuntimesFolder.listFiles();
        if ((runtimeDirs == null) || (runtimeDirs.length == 0))
          {
            throw new AdminException(
                TuringAdminLogCode.MISSING_FILES_OR_DIRECTORIES.params(
                    new String[] {factoryRuntimesFolder.getAbsolutePath()}));
          }
        for (File runtimeDir : runtimeDirs) {
          if (runtimeDir.isDirectory())
            {
              String newNbrId = UUID.randomUUID().toString();
              File runtimeFile =
                  new File(
                      runtimeDir.getAbsolutePath() + File.separator + "runtime.json");
              if ((runtimeFile.exists()) && (runtimeFile.isFile()))
                {
                  String data =
                      FileUtils.readFileToString(runtimeFile, StandardCharsets.UTF_8);
                  if ((data != null) && (!data.isEmpty()))
                    {
                      NotebookRuntime nbr = NotebookRuntime.fromJSONString(data);
                      // The id in runtime.json is replaced with a fresh UUID on every apply, so a
                      // runtime gets a new id each time it is restored.
                      nbr.setId(newNbrId);

                      NotebookRuntime existingNbr =
                          this._turingConfigStore.getNotebookRuntime(
                              nbr.getName(), nbr.getVersion());
                      if (existingNbr != null)
                        {
                          unregisterNotebookRuntime(existingNbr.getId());
                        }
                      registerNotebookRuntime(nbr);
                    }
                }
              // The manifest is stored under newNbrId, so it needs runtime.json in the same
              // directory to have registered that id; otherwise updateNotebookRuntimeManifest
              // throws and the loop stops.
              File manifestFile =
                  new File(
                      runtimeDir.getAbsolutePath() + File.separator + "manifest.json");
              if ((manifestFile.exists()) && (manifestFile.isFile()))
                {
                  String data =
                      FileUtils.readFileToString(manifestFile, StandardCharsets.UTF_8);
                  if ((data != null) && (!data.isEmpty()))
                    {
                      updateNotebookRuntimeManifest(newNbrId, new JSONObject(data));
                    }
                }
            }
        }
        this.logger.log(Level.INFO, TuringAdminLogCode.NOTEBOOK_RUNTIMES_DEFAULT_APPLIED, new String[0]);

        return;
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * Refreshes the image id of one registered runtime from the factory runtime.json in the Advanced
   * or Standard folder, chosen by isAdvanced. The registered runtime is found by the JSON's name
   * together with the given version and the isAdvanced flag. When updateManifest is set, its
   * manifest is also replaced from that folder's manifest.json. A missing imageId, or no matching
   * runtime, raises AdminException.
   */
  public void updateDockerImageIDsFromFactoryJSON(
      String version, boolean isAdvanced, boolean updateManifest)
  {
    try
      {
        File factoryRuntimesFolder = new File(TuringSiteManager.getFactoryRuntimesDir());
        File runtimeDir;
        if (isAdvanced)
          {
            runtimeDir =
                new File(
                    factoryRuntimesFolder.getAbsolutePath()
                        + File.separator
                        + NOTEBOOK_RUNTIME_ADVANCED_DIR);
          }
        else
          {
            runtimeDir =
                new File(
                    factoryRuntimesFolder.getAbsolutePath()
                        + File.separator
                        + NOTEBOOK_RUNTIME_STANDARD_DIR);
          }
        String imageId = null;
        JSONObject jsonRuntime = new JSONObject();
        File runtimeFile =
            new File(
                runtimeDir.getAbsolutePath() + File.separator + "runtime.json");
        if ((runtimeFile.exists()) && (runtimeFile.isFile()))
          {
            String runtimeStr = FileUtil.readFileAsString(runtimeFile.getAbsolutePath());
            jsonRuntime = new JSONObject(runtimeStr);
            if ((jsonRuntime.has("imageId")) && (!jsonRuntime.isNull("imageId")))
              {
                imageId = jsonRuntime.getString("imageId");
              }
          }
        if (StringUtils.isEmpty(imageId))
          {
            throw new AdminException(TuringAdminLogCode.FAILED_READ_IMAGEID_FROM_DEFAULT_RUNTIME);
          }
        NotebookRuntime existingNbr =
            this._turingConfigStore.getNotebookRuntime(
                jsonRuntime.getString("name"), version, isAdvanced, true);
        if (null == existingNbr)
          {
            throw new AdminException(
                TuringAdminLogCode.FAILED_TO_FIND_MATCHING_CONFIGSTORE_NOTEBOOK_RUNTIME);
          }
        existingNbr.setImageId(imageId);
        this._turingConfigStore.putNotebookRuntime(existingNbr);
        if (updateManifest)
          {
            File manifestFile =
                new File(
                    runtimeDir.getAbsolutePath() + File.separator + "manifest.json");
            if ((manifestFile.exists()) && (manifestFile.isFile()))
              {
                String data = FileUtils.readFileToString(manifestFile, StandardCharsets.UTF_8);
                if ((data != null) && (!data.isEmpty()))
                  {
                    updateNotebookRuntimeManifest(existingNbr.getId(), new JSONObject(data));
                  }
              }
          }
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * True when the item's properties bag has a non-empty runtime name and a version key. The
   * version goes through convertNBRuntimeVersion, so an empty stored version becomes the current
   * runtime version and still counts, while a missing version key gives false. Absent or null
   * properties also give false.
   */
  private boolean itemHasNotebookRuntimeProperties(JSONObject itemjson) throws AdminException
  {
    String nbrtName = null;
    String nbrtVersion = null;
    if (!itemjson.isNull("properties"))
      {
        JSONObject propsBag = itemjson.getJSONObject("properties");
        if (propsBag.has(NOTEBOOK_RUNTIME_VERSION))
          {
            nbrtVersion = convertNBRuntimeVersion(propsBag.getString(NOTEBOOK_RUNTIME_VERSION));
          }
        if (propsBag.has(NOTEBOOK_RUNTIME_NAME))
          {
            nbrtName = propsBag.getString(NOTEBOOK_RUNTIME_NAME);
          }
      }
    return (!StringUtils.isEmpty(nbrtName)) && (!StringUtils.isEmpty(nbrtVersion));
  }

  /**
   * Reads the properties the same way as itemHasNotebookRuntimeProperties, then matches name and
   * version, ignoring case, against all registered runtimes rather than only the caller's. It
   * returns null when nothing matches.
   */
  private NotebookRuntime getNotebookRuntimeFromItemPropertiesBag(JSONObject itemjson)
      throws AdminException
  {
    try
      {
        String nbrtName = null;
        String nbrtVersion = null;
        NotebookRuntime itemNbRt = null;
        if (!itemjson.isNull("properties"))
          {
            JSONObject propsBag = itemjson.getJSONObject("properties");
            if (propsBag.has(NOTEBOOK_RUNTIME_VERSION))
              {
                nbrtVersion = convertNBRuntimeVersion(propsBag.getString(NOTEBOOK_RUNTIME_VERSION));
              }
            if (propsBag.has(NOTEBOOK_RUNTIME_NAME))
              {
                nbrtName = propsBag.getString(NOTEBOOK_RUNTIME_NAME);
              }
            if ((!StringUtils.isEmpty(nbrtName)) && (!StringUtils.isEmpty(nbrtVersion)))
              {
                NotebookRuntime[] runtimes = getAllNotebookRuntimes();
                for (NotebookRuntime rt : runtimes)
                  {
                    if ((rt.getName().equalsIgnoreCase(nbrtName))
                        && (rt.getVersion().equalsIgnoreCase(nbrtVersion)))
                      {
                        itemNbRt = rt;
                        break;
                      }
                  }
              }
          }
        return itemNbRt;
      }
    catch (Exception e)
      {
        throw new AdminException(e);
      }
  }

  /**
   * Picks a default runtime from those the caller may use: Esri-provided ones whose version equals
   * CURRENT_NOTEBOOK_RUNTIME_VERSION. A standard candidate is remembered and the scan goes on,
   * while an advanced candidate is taken, ending the scan, only for a user with the arcpy
   * privilege on an advanced license. For example, with Standard and Advanced both at the current
   * version, such a user gets Advanced and anyone else gets Standard. Outside an operation
   * context, or with no candidate, the result is null.
   */
  public NotebookRuntime getBestNotebookRuntimeMatchForUser() throws AdminException
  {
    try
      {
        AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
        NotebookRuntime defaultRuntime = null;
        if (adminCtx != null)
          {
            SecurityUser requestingUser = adminCtx.getSecurityUser();
            NotebookRuntime[] availableNBRuntimes =
                getNotebookRuntimesAccessibleToRequestingUser();

            boolean adv = false;
            boolean advLicensed = isLicensedAsAdvanced();
            String bestMatchNBRT = "";
            if ((requestingUser
                    .getPrivileges()
                    .contains(TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.getPrivilege()))
                && (advLicensed))
              {
                adv = true;
              }
            for (int i = 0; i < availableNBRuntimes.length; i++)
              {
                if ((availableNBRuntimes[i].isEsriProvidedRuntime())
                    && (availableNBRuntimes[i]
                        .getVersion()
                        .equalsIgnoreCase(
                            TuringAdminProperties.get("CURRENT_NOTEBOOK_RUNTIME_VERSION"))))
                  {
                    if (availableNBRuntimes[i].isRequiresAdvancedPrivileges())
                      {
                        if (adv)
                          {
                            bestMatchNBRT = availableNBRuntimes[i].getId();

                            break;
                          }
                      }
                    else {
                      bestMatchNBRT = availableNBRuntimes[i].getId();
                    }
                  }
              }
            if (!StringUtils.isEmpty(bestMatchNBRT))
              {
                // The chosen id is looked up again through getNotebookRuntime, so the caller's
                // access rules apply to the final pick as well.
                defaultRuntime = getNotebookRuntime(bestMatchNBRT);
              }
            return defaultRuntime;
          }
        return defaultRuntime;
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      }
  }

  /**
   * Maps product release numbers to runtime versions: 10.7 becomes 1.0 and 10.7.1 becomes 2.0,
   * compared after lower-case normalization and ignoring case. Any other non-empty value is
   * returned unchanged, and an empty value becomes CURRENT_NOTEBOOK_RUNTIME_VERSION.
   */
  public static String convertNBRuntimeVersion(String version)
  {
    String newNBVersion = "";
    if (StringUtil.normalize(version, StringUtil.NormalizationType.LOWER).equalsIgnoreCase("10.7"))
      {
        newNBVersion = "1.0";
      }
    else if (StringUtil.normalize(version, StringUtil.NormalizationType.LOWER).equalsIgnoreCase("10.7.1"))
      {
        newNBVersion = "2.0";
      }
    else if (!StringUtils.isEmpty(version)) {
      newNBVersion = version;
    }
    else {
      newNBVersion = TuringAdminProperties.get("CURRENT_NOTEBOOK_RUNTIME_VERSION");
    }
    return newNBVersion;
  }

  /**
   * True when the license for CURRENT_MAJOR_LICENSE_VERSION, with the site's license version and
   * install directory, reports the NOTEBOOK_ADV_LIC feature as valid. A failure to read the
   * license raises AdminException rather than returning false, so the access checks that call this
   * fail as well.
   */
  public boolean isLicensedAsAdvanced()
  {
    boolean advLicensed = false;
    String productVersion = TuringAdminProperties.get("CURRENT_MAJOR_LICENSE_VERSION");
    int licenseVersion = this._turingSiteManager.getLicenseVersion();
    String installDir = this._turingSiteManager.getProductInstallDir();
    LicenseInfo li = null;
    try
      {
        li =
            LicenseManager.getInstance()
                .getLicenseInfo(productVersion, licenseVersion, installDir);
      }
    catch (Exception e)
      {
        this.logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      }
    if ((li != null) && (li.isFeatureValid(TuringAdminProperties.get("NOTEBOOK_ADV_LIC"))))
      {
        advLicensed = true;
      }
    return advLicensed;
  }

  /**
   * Collects, for each server machine, whether each registered runtime's Docker image exists. The
   * local machine is checked directly. Other machines run validateRuntimes through their admin API
   * with the caller's token or a generated admin token. A machine that cannot be reached appears
   * with a one-element list holding the error message instead of runtime entries. Any other
   * failure makes the method return null rather than throw.
   */
  public JSONArray validateNotebookRuntimes() throws AdminException
  {
    try
      {
        JSONArray results = new JSONArray();
        AccessInfo accessInfo = getAccessInfo();
        ServerMachineManager serverMachineManager = this._turingSiteManager.getServerMachineManager();
        ArrayList<ServerMachine> allServerMachines = serverMachineManager.getAllServerMachines();
        for (ServerMachine serverMachine : allServerMachines)
          {
            if (ServerIPUtil.isLocalHost(serverMachine.getMachineName()))
              {
                JSONObject machineResult = validateNotebookRuntimesLocal();
                if (machineResult != null)
                  {
                    results.put(machineResult);
                  }
              }
            else
              {
                ServerMachine machine =
                    this._turingConfigStore.getServerMachine(serverMachine.getMachineName());
                try
                  {
                    AdminClient adminClient;
                    if (null == accessInfo.getToken())
                      {
                        String token =
                            AdminTokenUtil.generateAdminToken(
                                this._turingSiteManager.getTokenManager(), this._turingConfigStore);
                        adminClient = new AdminClient(machine.getAdminURL(), token, null);
                      }
                    else
                      {
                        adminClient =
                            new AdminClient(
                                machine.getAdminURL(),
                                accessInfo.getToken(),
                                accessInfo.getReferer());
                      }
                    JSONObject machineResult = adminClient.doLocalOperation("validateRuntimes", null);
                    if (machineResult != null)
                      {
                        // Only the machine and notebookRuntimes fields of the remote reply are
                        // copied into the combined result.
                        results.put(
                            new JSONObject()
                                .put("machine", machineResult.get("machine"))
                                .put("notebookRuntimes", machineResult.getJSONArray("notebookRuntimes")));
                      }
                  }
                catch (AdminException a)
                  {
                    this.logger.debug(a);
                    String[] data = { TuringAdminLogCode.UNABLE_TO_COMMUNICATE_TO_VALIDATE_NB_RUNTIME.params(new String[] { machine.getMachineName() }).message() };

                    results.put(
                        new JSONObject()
                            .put("machine", machine.getMachineName())
                            .put("notebookRuntimes", new JSONArray(Arrays.asList(data))));
                  }
              }
          }
        this.logger.log(Level.INFO, TuringAdminLogCode.VALIDATE_NOTEBOOK_RUNTIME_OPERATION_SUCCESS, new String[0]);

        return results;
      }
    catch (Exception e)
      {
        return null;
      }
  }

  /**
   * Reports this host and, for each registered runtime, its name, version and runtimeExists.
   * runtimeExists is the string true or false from the Docker image check, or the error message
   * when the check throws. Entries other than true are logged as warnings. If listing the runtimes
   * fails, the result holds only the machine name.
   */
  public JSONObject validateNotebookRuntimesLocal() throws AdminException
  {
    String RUNTIME_EXISTS = "runtimeExists";
    JSONObject result = new JSONObject();
    result.put("machine", ServerIPUtil.getFQLocalHost());
    try
      {
        ContainersManager cm = this._turingSiteManager.getContainersManager();
        NotebookRuntime[] nbRTs = getAllNotebookRuntimes();
        JSONArray array = new JSONArray();
        for (NotebookRuntime nbRT : nbRTs)
          {
            JSONObject nbRTsuccess = new JSONObject();
            try
              {
                nbRTsuccess.put(NOTEBOOK_RUNTIME_NAME, nbRT.getName());
                nbRTsuccess.put(NOTEBOOK_RUNTIME_VERSION, nbRT.getVersion());
                Boolean exists = cm.dockerImageExists(nbRT.getImageId());
                nbRTsuccess.put("runtimeExists", exists.toString());
              }
            catch (AdminException a)
              {
                nbRTsuccess.put("runtimeExists", a.getMessage());
              }
            if (!nbRTsuccess.getString("runtimeExists").equalsIgnoreCase("true"))
              {
                this.logger.log(
                    Level.WARNING,
                    TuringAdminLogCode.NOTEBOOK_RUNTIME_DOES_NOT_EXIST_WHEN_VALIDATING.params(
                        new String[] {
                          nbRTsuccess.getString(NOTEBOOK_RUNTIME_NAME)
                              + ", "
                              + nbRTsuccess.getString(NOTEBOOK_RUNTIME_VERSION),
                          ServerIPUtil.getFQLocalHost()
                        }),
                    new String[0]);
              }
            array.put(nbRTsuccess);
          }
        result.put("notebookRuntimes", array);

        return result;
      }
    catch (Exception e)
      {
        this.logger.debug(e);
      }
    return result;
  }

  /**
   * Stores the given notebook JSON as the site's default notebook template. A store failure is
   * wrapped in a new AdminException.
   */
  public boolean updateDefaultNotebookTemplate(JSONObject defaultNotebook) throws AdminException
  {
    try
      {
        this._turingConfigStore.putDefaultNotebook(defaultNotebook);
        this.logger.log(
            Level.INFO, TuringAdminLogCode.DEFAULT_NOTEBOOK_TEMPLATE_SUCCESSFULLY_UPDATED, new String[0]);
        return true;
      }
    catch (AdminException a)
      {
        throw new AdminException(a);
      }
  }

  /**
   * Reloads the default notebook file from PathFinder's path into the config store. A missing or
   * unparsable file raises AdminException.
   */
  public boolean restoreDefaultNotebookTemplate()
  {
    try
      {
        JSONObject defaultNotebook =
            new JSONObject(FileUtil.readFileAsString(PathFinder.getDefaultNotebookFilePath()));
        this._turingConfigStore.putDefaultNotebook(defaultNotebook);
        this.logger.log(
            Level.INFO, TuringAdminLogCode.DEFAULT_NOTEBOOK_TEMPLATE_SUCCESSFULLY_RESTORED, new String[0]);

        return true;
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        throw new AdminException(e);
      }
  }

  public JSONObject getDefaultNotebookTemplate() throws AdminException
  {
    try
      {
        return this._turingConfigStore.getDefaultNotebook();
      }
    catch (AdminException a)
      {
        throw new AdminException(a);
      }
  }

  /**
   * Returns the user of the current operation context, or null when there is no context or it has
   * no user.
   */
  private SecurityUser getSecurityUser()
  {
    AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
    if (adminCtx == null) {
      return null;
    }
    SecurityUser requestingUser = adminCtx.getSecurityUser();
    if (requestingUser != null) {
      return requestingUser;
    }
    return null;
  }

  /**
   * Needs an operation context on the current thread; without one this call throws
   * NullPointerException. The preview threads reach it only when their token and referer are both
   * empty.
   */
  private AccessInfo getAccessInfo()
  {
    AdminOperationContext context = AdminOperationContextManager.getContext();
    return context.getAccessInfo();
  }

  /**
   * Removes, in place, each cell whose metadata tags mention injected-parameters, then drops
   * metadata.papermill.parameters. The tag test lower-cases the JSON text of the whole tags array
   * and looks for the substring, so a tag such as Injected-Parameters-Extra also matches. Cells
   * without metadata or tags are kept. The notebook needs a top-level metadata object, or
   * getJSONObject throws JSONException. A notebook without cells ends with an empty cells array.
   */
  void stripInjectedNotebookParameters(JSONObject nb) throws AdminException
  {
    JSONArray newcells = new JSONArray();
    if (nb.has("cells"))
      {
        JSONArray cells = nb.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++)
          {
            JSONObject cell = cells.getJSONObject(i);
            if ((cell.has(NOTEBOOK_IPYNB_METADATA_TAG))
                && (!cell.isNull(NOTEBOOK_IPYNB_METADATA_TAG)))
              {
                JSONObject md = cell.getJSONObject(NOTEBOOK_IPYNB_METADATA_TAG);
                if ((md.has("tags")) && (!md.isNull("tags")))
                  {
                    JSONArray tags = md.getJSONArray("tags");
                    if (!tags.toString().toLowerCase(Locale.ENGLISH).contains("injected-parameters"))
                      {
                        newcells.put(cells.getJSONObject(i));
                      }
                  }
                else
                  {
                    newcells.put(cells.getJSONObject(i));
                  }
              }
            else
              {
                newcells.put(cells.getJSONObject(i));
              }
          }
      }
    // The filtered array replaces cells only after the scan, so indexes into the original array
    // stay valid while it runs.
    nb.remove("cells");
    nb.put("cells", newcells);
    JSONObject nbMetadata = nb.getJSONObject(NOTEBOOK_IPYNB_METADATA_TAG);
    if ((nbMetadata.has("papermill")) && (!nbMetadata.isNull("papermill")))
      {
        JSONObject papermill = nbMetadata.getJSONObject("papermill");
        if ((papermill.has("parameters")) && (!papermill.isNull("parameters")))
          {
            papermill.remove("parameters");
          }
      }
  }

  /**
   * Collects the outcome of an execute-notebook job from its workspace after the run; jobs of
   * other types are ignored. Cancelled or timed-out jobs only have their messages and errors
   * copied before cleanup. Otherwise status.txt sets the job status, and on COMPLETED the output
   * notebook may be saved back to the item and previewed. The container and workspace are then
   * removed and endTime set. All exceptions are logged at debug level and swallowed.
   */
  public void updateExecuteNotebookJobStatus(String jobId) throws AdminException
  {
    String[] allAsyncJobs = this._turingConfigStore.getAllAsyncJobs();
    if (allAsyncJobs == null) {
      return;
    }
    ContainersManager cm = this._turingSiteManager.getContainersManager();
    JSONObject resultNB = null;
    JSONObject nbAuthObject = null;
    String status = null;
    File file;
    try
      {
        Map<String, Object> jobAttrs = this._turingConfigStore.getAsyncJobAttrs(jobId);
        String jobType = this._turingConfigStore.getAsyncJobType(jobId);
        if ((!StringUtils.isEmpty(jobType)) &&
            (jobType.equalsIgnoreCase(ContainerExecutionType.EXECUTE_NOTEBOOK.getContainerType())))
          {
            String username = jobAttrs.get("username").toString();
            JSONObject inputs = this._turingConfigStore.getAsyncJobInputs(jobId);
            String containerId = this._turingConfigStore.getAsyncJobResults(jobId).optString(CONTAINER_CONFIGSTORE_ID);
            String itemId = inputs.optString(ITEM_ID);
            String updatePortalItem = inputs.optString(UPDATE_PORTAL_ITEM);
            String saveInjectedParameters = inputs.optString(SAVE_INJECTED_NOTEBOOK_PARAMS);
            // The workspace path is the user's workspace, then the
            // NOTEBOOK_EXECUTION_USER_TASKS_FOLDER property, then the job id; the status, message,
            // error and output files are all read from there.
            String jobWorkspace =
                cm.getUserWorkspace(username).toString() +
                File.separator +
                TuringAdminProperties.get("NOTEBOOK_EXECUTION_USER_TASKS_FOLDER") +
                File.separator + jobId;
            // The stored status is checked first, so a cancelled or timed-out job is not
            // overwritten by whatever the run wrote.
            if ((this._turingConfigStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLED) ||
                (this._turingConfigStore.getAsyncJobStatus(jobId) == AsyncJobStatus.TIMED_OUT))
              {
                updateJobWithAnyMessagesOrErrors(jobId, jobWorkspace);
                cleanUpExecuteNotebookWorkspaceContainer(containerId, jobWorkspace);
              }
            else
              {
                String jobResults = jobWorkspace + File.separator + EXECUTE_NB_STATUS_FILE;
                file = new File(jobResults);
                if (file.exists())
                  {
                    try
                      {
                        status = FileUtil.readFileAsString(jobResults).trim();
                        // Only COMPLETED, FAILED and PROCESSING, ignoring case and surrounding
                        // whitespace, are applied together with the messages and errors. Any other
                        // word leaves the stored status unchanged.
                        if ((status.equalsIgnoreCase(AsyncJobStatus.COMPLETED.toString()))
                            || (status.equalsIgnoreCase(AsyncJobStatus.FAILED.toString()))
                            || (status.equalsIgnoreCase(AsyncJobStatus.PROCESSING.toString())))
                          {
                            if (status.equalsIgnoreCase(AsyncJobStatus.COMPLETED.toString()))
                              {
                                this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
                              }
                            else if (status.equalsIgnoreCase(AsyncJobStatus.FAILED.toString()))
                              {
                                this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
                              }
                            else if (status.equalsIgnoreCase(AsyncJobStatus.PROCESSING.toString()))
                              {
                                this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.PROCESSING);
                              }
                            updateJobWithAnyMessagesOrErrors(jobId, jobWorkspace);
                          }
                      }
                    catch (Exception e)
                      {
                        // A status file that cannot be read marks the job FAILED, with code 400
                        // and the container log lines returned for a count of 25 as the error
                        // details. A missing status file below gets the same treatment.
                        this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
                        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_EXECUTE_NOTEBOOK_JOB_UNKNOWN, new String[0]);
                        ArrayList<String> dockerLogs = new ArrayList(cm.getContainerLogs(containerId, 25));
                        this._turingConfigStore.putAsyncJobError(jobId, new JSONObject().put("code", 400), new JSONArray(dockerLogs));
                      }
                  }
                else {
                  this._turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
                  this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_EXECUTE_NOTEBOOK_JOB_UNKNOWN, new String[0]);
                  ArrayList<String> dockerLogs = new ArrayList(cm.getContainerLogs(containerId, 25));
                  this._turingConfigStore.putAsyncJobError(jobId, new JSONObject().put("code", 400), new JSONArray(dockerLogs));
                }
                if ((!StringUtils.isEmpty(status)) &&
                    (status.equalsIgnoreCase(AsyncJobStatus.COMPLETED.toString())))
                  {
                    Container container = cm.getContainer(containerId);
                    String resultNBFile = jobWorkspace + File.separator + EXECUTE_NB_OUTPUT_IPYNB;
                    // The auth file sits in the user workspace and is named .nb_auth_file_
                    // followed by the container hostname. It supplies the private portal URL, the
                    // encrypted token and the referer used below.
                    String nbAuthFile =
                        cm.getUserWorkspace(username).toString() +
                            File.separator + ".nb_auth_file_" + container.getContainerHostname();
                    resultNB = null;
                    nbAuthObject = null;
                    file = new File(resultNBFile);
                    if (file.exists()) {
                      resultNB = new JSONObject(FileUtil.readFileAsString(resultNBFile));
                    }
                    file = new File(nbAuthFile);
                    if (file.exists()) {
                      nbAuthObject = new JSONObject(FileUtil.readFileAsString(nbAuthFile));
                    }
                    if ((nbAuthObject != null) && (resultNB != null))
                      {
                        // The first argument is the first 16 bytes of the SHA-256 of the
                        // lower-cased private portal URL, and the second is the first 16 bytes of
                        // the SHA-256 of the container hostname. The stored token is decrypted
                        // with this cryptographer for each portal call below.
                        AESCryptographer aes = new AESCryptographer(
                            Arrays.copyOfRange(
                                DigestUtils.sha256(StringUtil.normalize(
                                    nbAuthObject.getString("privatePortalUrl"), StringUtil.LOWER)), 0, 16),
                            Arrays.copyOfRange(DigestUtils.sha256(container.getContainerHostname()), 0, 16));
                        // Injected parameters are stripped only when saveInjectedParameters is
                        // false, ignoring case; a missing flag keeps them. A missing
                        // updatePortalItem reads as an empty string and skips the save.
                        if ((!StringUtils.isEmpty(saveInjectedParameters)) && (saveInjectedParameters.equalsIgnoreCase("false")))
                          {
                            stripInjectedNotebookParameters(resultNB);
                          }
                        if (updatePortalItem.equalsIgnoreCase("true"))
                          {
                            try
                              {
                                boolean saveSuccess =
                                    saveNotebook(
                                        itemId,
                                        resultNB,
                                        aes.decrypt(nbAuthObject.getString("encryptedToken")),
                                        nbAuthObject.getString("referer"),
                                        username,
                                        container);
                                // The item preview is built only after a successful save, from the
                                // item's new file. A failed save is logged and the job still goes
                                // on to the run preview and cleanup.
                                if (saveSuccess) {
                                  createNotebookPreview(itemId,
                                      aes.decrypt(nbAuthObject.getString("encryptedToken")),
                                      nbAuthObject.getString("referer"),
                                      NOTEBOOK_PREVIEW_JSON);
                                }
                              }
                            catch (AdminException a)
                              {
                                this.logger.debug(a);
                                this.logger.log(
                                    Level.WARNING,
                                    TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOOK,
                                    new String[] { a.getLocalizedMessage() });
                              }
                          }
                        // When the inputs carry both a task id and a run id, the output gets a
                        // per-run preview resource named taskId_runId.json, for example
                        // t1_r3.json. It is built from output.ipynb, which that call deletes.
                        if ((inputs.has(TASK_ID)) && (inputs.has(RUN_ID)) &&
                            (!StringUtils.isEmpty(inputs.getString(TASK_ID))) &&
                            (!StringUtils.isEmpty(inputs.getString(RUN_ID))))
                          {
                            File runNB = new File(resultNBFile);
                            createNotebookPreviewFromPath(runNB, itemId,
                                aes.decrypt(nbAuthObject.getString("encryptedToken")),
                                nbAuthObject.getString("referer"),
                                inputs.getString(TASK_ID) + "_" + inputs.getString(RUN_ID) + ".json");
                          }
                      }
                  }
                cleanUpExecuteNotebookWorkspaceContainer(containerId, jobWorkspace);
                this._turingConfigStore.putAsyncJobAttr(jobId, "endTime", new Date());
              }
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e);
      }
  }

  /**
   * Terminates the job's container when an id is known, logging instead of failing if that errors,
   * then deletes the workspace directory with the retry arguments 10 and 200L. The info message is
   * logged whenever no deletion took place, including when the directory was already gone.
   */
  private void cleanUpExecuteNotebookWorkspaceContainer(String containerId, String jobWorkspace)
  {
    try
      {
        if (!StringUtils.isEmpty(containerId)) {
          this._turingSiteManager.getContainersManager().terminateContainer(containerId);
        }
      }
    catch (AdminException a)
      {
        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_TO_DELETE_CONTAINER, new String[0]);
      }
    File workspaceDir = new File(jobWorkspace);
    boolean wsDeleted = false;
    if (workspaceDir.exists())
      {
        wsDeleted = FileUtil.deleteDirWithRetries(jobWorkspace, 10, 200L);
      }
    if (!wsDeleted) {
      this.logger.log(Level.INFO, TuringAdminLogCode.USER_WORKSPACE_EXECUTE_NB_FAILED_DELETE, new String[0]);
    }
  }

  /**
   * Copies messages.txt into the job record as one message per line, and errors.txt as one error
   * array with no code. The two files are read in separate try blocks, so a problem with one does
   * not stop the other.
   */
  private void updateJobWithAnyMessagesOrErrors(String jobId, String jobWorkspace)
  {
    try
      {
        String msgResults = jobWorkspace + File.separator + EXECUTE_NB_MSGS_FILE;
        File file = new File(msgResults);
        if (file.exists())
          {
            String msgs = FileUtil.readFileAsString(msgResults).trim();
            for (String msg : msgs.split("\n")) {
              this._turingConfigStore.putAsyncJobMessage(jobId, msg, true);
            }
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_GET_EXECUTE_NB_MESSAGES_FILE, new String[0]);
      }
    try
      {
        String errorResults = jobWorkspace + File.separator + EXECUTE_NB_ERROR_FILE;
        File file = new File(errorResults);
        if (file.exists())
          {
            String errors = FileUtil.readFileAsString(errorResults).trim();
            this._turingConfigStore.putAsyncJobError(
                jobId, null, new JSONArray(Arrays.asList(errors.split("\n"))));
          }
      }
    catch (Exception e)
      {
        this.logger.debug(e);
        this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_GET_EXECUTE_NB_ERRORS_FILE, new String[0]);
      }
  }

  /**
   * Rejects the request with the given log code when the current user's isPSA is true. Calls with
   * no context or no user pass.
   */
  private void assertNotPSA(TuringAdminLogCode logCode) throws AdminException
  {
    SecurityUser su = getSecurityUser();
    if ((null != su) && (su.isPSA()))
      {
        this.logger.log(Level.WARNING, logCode, new String[0]);
        throw new AdminException(logCode);
      }
  }
}
