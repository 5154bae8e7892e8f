package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.AccessInfo;
import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.CertificateManager;
import com.esri.arcgis.carbon.admin.ResourceManager;
import com.esri.arcgis.carbon.admin.SSLManager;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.client.AdminClient;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.security.AuthenticationMode;
import com.esri.arcgis.carbon.admin.security.SecurityUser;
import com.esri.arcgis.carbon.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.system.LicenseManager;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.util.AdminTokenUtil;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.AESCryptographer;
import com.esri.arcgis.carbon.common.Args;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.common.JSONUtil;
import com.esri.arcgis.carbon.common.KeyGen;
import com.esri.arcgis.carbon.common.KeyUtil;
import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.carbon.common.ProcessUtil;
import com.esri.arcgis.carbon.common.StringUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.LogCode;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringAdminProperties;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.notebooks.ExecuteNotebookRequest;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntimeLicenseVersion;
import com.esri.arcgis.turing.admin.notebooks.NotebookServer;
import com.esri.arcgis.turing.admin.notebooks.NotebooksManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;
import com.esri.arcgis.turing.admin.util.PathFinder;
import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mandas.docker.client.DefaultDockerClient;
import org.mandas.docker.client.DockerClient;
import org.mandas.docker.client.DockerClient.ExecCreateParam;
import org.mandas.docker.client.DockerClient.ListContainersParam;
import org.mandas.docker.client.DockerClient.LogsParam;
import org.mandas.docker.client.DockerClient.RemoveContainerParam;
import org.mandas.docker.client.LogStream;
import org.mandas.docker.client.exceptions.ContainerNotFoundException;
import org.mandas.docker.client.exceptions.DockerCertificateException;
import org.mandas.docker.client.exceptions.DockerException;
import org.mandas.docker.client.messages.ContainerConfig;
import org.mandas.docker.client.messages.ContainerCreation;
import org.mandas.docker.client.messages.ContainerInfo;
import org.mandas.docker.client.messages.ContainerState;
import org.mandas.docker.client.messages.ContainerStats;
import org.mandas.docker.client.messages.ExecCreation;
import org.mandas.docker.client.messages.HostConfig;
import org.mandas.docker.client.messages.HostConfig.Bind;
import org.mandas.docker.client.messages.HostConfig.Builder;
import org.mandas.docker.client.messages.Image;
import org.mandas.docker.client.messages.PortBinding;

public class ContainersManager implements ResourceManager {
  // create logger util
  private Logger logger = LoggerFactory.getAdminLogger(
      PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(),
      PathFinder.getDefaultStatsDir());

  private TuringConfigStore _turingConfigStore;
  private TuringSiteManager _turingSiteManager;

  public static final String NB_AUTH_FILE_EXTENSION = ".nb_auth_file_";
  public static final String CONTAINER_LOGS = "containerLogs";
  public static final String JUPYTER_NOTEBOOK_CONFIG_FILE = ".jupyter_notebook_config.py";

  @Override
  public void init(ConfigStore configStore, SiteManager siteManager) {
    _turingConfigStore = (TuringConfigStore) configStore;
    _turingSiteManager = (TuringSiteManager) siteManager;
  }

  /**
   * Check container running status
   * 
   * @param containerId
   * @return container status
   */
  public synchronized String containerRunningStatus(String containerId) {
    String status = null;
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      logger.debug(e.getLocalizedMessage());
      return null;
    }

    try {
      ContainerInfo ci = docker.inspectContainer(containerId);
      ContainerState cs = ci.state();
      if (null != cs)
        status = cs.status().toLowerCase(Locale.ENGLISH);
    } catch (DockerException e) {
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      logger.debug(e.getLocalizedMessage());
      return null;
    } catch (InterruptedException e) {
      logger.log(Level.SEVERE, TuringAdminLogCode.INTERRUPTED_DOCKER_OPERATION);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
    return status;
  }

  public boolean canConnectToDockerEnv() throws AdminException {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      logger.debug(e.getLocalizedMessage());
      return false;
    }

    try {
      String connStatus = docker.ping();
      if (connStatus.equalsIgnoreCase("OK"))
        return true;
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      return false;
    } catch (DockerException e) {
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      logger.debug(e.getLocalizedMessage());
      return false;
    } catch (InterruptedException e) {

    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
    return false;
  }

  /**
   * Carry out some health checks
   * 
   * @return
   */
  public boolean localHealthCheck() {
    if (canConnectToDockerEnv() && canCreateContainer()) {
      return true;
    }
    return false;
  }

  /**
   * Creates a new docker container on the local machine using the configured
   * image
   * 
   * @return the container response to send to client
   * @throws AdminException
   */
  public ContainerResponse launchContainer(ContainerRequest cnr)
      throws AdminException {
    // validate that the environment is appropriate to launch a container
    assertEnvironmentValid();

    // determine which notebook runtime to use for the container launch
    if (StringUtils.isEmpty(cnr.getNotebookRuntimeId()))
      throw new AdminException(
          TuringAdminLogCode.NOTEBOOK_RUNTIME_NOT_SPECIFIED_FOR_CONTAINER_LAUNCH);
    NotebookRuntime nbRT = _turingSiteManager.getNotebooksManager()
        .getNotebookRuntime(cnr.getNotebookRuntimeId());

    ContainerResponse resp = new ContainerResponse();

    DockerClient docker = null;
    // now attempt to create the container now
    try {
      // create the ssl certificate files for the container and store them in
      // the users space
      copySSLCertificatesToContainer(
          StringUtil.normalize(ServerIPUtil.getFQLocalHost(), StringUtil.LOWER));
      copyJupyterNotebookConfig();
      Container cn = createStartContainer(nbRT, cnr.getUsername());
      String id = cn.getContainerId();

      // first check if we can connect to the docker daemon
      try {
        docker = DefaultDockerClient.fromEnv().build();
      } catch (DockerCertificateException e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(
            TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
            e);
      }
      logger.log(Level.INFO, TuringAdminLogCode.DOCKER_CONTAINER_LAUNCHED);
      // check to ensure that the container has started and is running
      ContainerInfo ci = docker.inspectContainer(id);
      ContainerState cs = ci.state();

      // try up to 20 times to get the container into a running state
      int t = 1;
      boolean ready = false;
      while (!cs.status().equalsIgnoreCase("running") && t < 21) {
        Thread.sleep(500);
        ci = docker.inspectContainer(id);
        cs = ci.state();
        logger.debug(
            "Container state for " + cn.getUser() + " is " + cs.status());
        if (cs.status().equalsIgnoreCase("exited")
            || cs.status().equalsIgnoreCase("exited"))
          break;
        t++;
      }
      cs = ci.state();

      // if the container did not start running, then throw exception
      if (t > 20 || !cs.status().equalsIgnoreCase("running")) {
        failedContainerState(id);
      }

      // need to have docker container ready to go when Tornado starts
      // so for now we ping the curl command and see if we can contact
      // the container
      ready = false;
      t = 0;
      int maxAttempts = Integer
          .parseInt(TuringAdminProperties.get("WAIT_FOR_ATTEMPTS_FOR_TORNADO_STARTUP"));
      while (!ready && (t < maxAttempts)) {
        try {
          Thread.sleep(100);
          ExecCreation execId = docker.execCreate(id,
              new String[] { "bash", "-c",
                  "curl https://localhost:8888 --insecure --connect-timeout 1" },
              ExecCreateParam.attachStdout(), ExecCreateParam.attachStderr());
          try (final LogStream stream = docker.execStart(execId.id())) {
            final String test = stream.readFully();
            if (StringUtil.normalize(test, StringUtil.LOWER)
                .contains("connection refused")
                || StringUtil.normalize(test, StringUtil.LOWER)
                    .contains("operation timed out")) {
              ready = false;
            } else {
              ready = true;
            }
          } catch (Exception e) {
            logger.debug(e);
          }
        } catch (Exception e) {
          logger.debug(e);
          ready = false;
          logger.log(Level.FINE, TuringAdminLogCode.NOTEBOOK_SERVER_STATUS);
        } finally {
          t++;
        }
      }
      if (!ready) {
        failedContainerState(id);
      }

      // set the machine name and hostname on the container before saving to the
      // file store
      cn.setContainerHostname(ci.config().hostname());

      if (nbRT.isRequiresAdvancedPrivileges()) {
        copyAdvancedLicenseToContainer(id, null, nbRT.getVersion());
      }

      // add the jupyter nb auth file
      AdminOperationContext context = AdminOperationContextManager.getContext();
      SecurityUser su = context.getSecurityUser();
      copyUserTokenToContainer(ci.config().hostname(), su.getUsername(),
          su.getToken(), su.getReferer(),
          needEncryptToken(
              Double.parseDouble(nbRT.getVersion())));

      // now append the ca certificates in the container
      copyCACertificatesToContainer(id);

      cn.setCPU(cnr.getCPU());
      cn.setRAM(cnr.getRAM());
      cn.setNotebookRuntimeId(nbRT.getId());
      cn.setNotebookRuntimeVersion(nbRT.getVersion());
      cn.setNotebookRuntimeName(nbRT.getName());
      cn.setDateCreated(new Date());
      resp.setContainerConnectionInfo(cn);
      cn.setContainerType(
          ContainerExecutionType.OPEN_NOTEBOOK.getContainerType());

      // wait for the api to become available for sessions request via http
      ready = false;
      t = 0;
      while (!ready && (t < maxAttempts)) {
        try {
          Thread.sleep(500);
          String url = cn.getPrivateUrl().substring(0,
              cn.getPrivateUrl().indexOf("?token")) + "api/sessions/";
          TuringHTTPUtil.getSessionsFromURL(url, cn.getLaunchToken());
          logger.log(Level.FINE, TuringAdminLogCode.NOTEBOOK_READY);
          ready = true;
        } catch (Exception e) {
          logger.debug(e);
          ready = false;
          logger.log(Level.FINE, TuringAdminLogCode.NOTEBOOK_SERVER_STATUS);
        } finally {
          t++;
        }
      }
      if (!ready) {
        failedContainerState(id);
      }

      _turingConfigStore.putContainer(cn);
      logger.log(Level.INFO, TuringAdminLogCode.DOCKER_CONTAINER_STORED,
          cn.getUser(), 0, null);
      return resp;
    } catch (AdminException adminException) {
      // just rethrow the admin exception with the original resultcode
      throw new AdminException(adminException);
    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.SEVERE,
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()));
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()).message(),
          e);
    } finally {
      if (null != docker) {
        docker.close();
      }
    }
  }

  /**
   * Creates and starts the docker container for the notebook runtime using the
   * docker Java API
   * 
   * @param nbRT
   * 
   * @return the created container
   * @throws AdminException
   */
  public synchronized Container createStartContainer(NotebookRuntime nbRT,
      String username) throws AdminException {
    // check to see if the container port config has been set
    TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
    Integer startPort = 0;
    Integer stopPort = 0;
    if (csc != null) {
      startPort = csc.getContainerStartPort();
      stopPort = csc.getContainerStopPort();
    }
    if (startPort == 0) {
      startPort = Integer
          .parseInt(TuringAdminProperties.get("CONTAINER_START_PORT"));
    }
    if (stopPort == 0) {
      stopPort = Integer
          .parseInt(TuringAdminProperties.get("CONTAINER_STOP_PORT"));
    }

    // get the next available port number to use
    int port = startPort;
    while (!ServerIPUtil.isPortAvailable(port)) {
      port++;
      if (port > stopPort)
        break;
    }

    if (port > stopPort) {
      throw new AdminException(TuringAdminLogCode.PORT_RANGE_EXCEEDED.message());
    }
    // else found a port
    DockerClient docker;

    // check to ensure that our image to use can actually be found by the
    // provided docker runtime
    String dockerImage = nbRT.getImageId();
    boolean imgFound = dockerImageExists(dockerImage);
    if (!imgFound) {
      String helpUrl = "";
      if (OSUtil.isWindows()) {
        helpUrl = _turingSiteManager.getSecurityManager().getSecurityConfig()
            .getPortalProperties().getString("serverUrl")
            + "/nbhelp/admin/en/notebook/latest/install/windows/configure-arcgis-notebook-server-after-installation.htm";
      } else {
        helpUrl = _turingSiteManager.getSecurityManager().getSecurityConfig()
            .getPortalProperties().getString("serverUrl")
            + "/nbhelp/admin/en/notebook/latest/install/linux/configure-arcgis-notebook-server-after-installation.htm";
      }
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_IMAGE_NOT_FOUND.params(dockerImage,
              nbRT.getName() + ", " + nbRT.getVersion(), helpUrl));
      throw new AdminException(
          TuringAdminLogCode.DOCKER_IMAGE_NOT_FOUND.params(dockerImage,
              nbRT.getName() + ", " + nbRT.getVersion(), helpUrl));
    }

    // Find the local hostname
    String hostname;
    String ip;
    try {
      hostname = StringUtil.normalize(ServerIPUtil.getFQLocalHost(),
          StringUtil.LOWER);
      ip = ServerIPUtil.getLocalIP();
    } catch (UnknownHostException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(TuringAdminLogCode.UNKNOWN_HOST.message(), e);
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(TuringAdminLogCode.UNKNOWN_HOST.message(), e);
    }

    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }

    try {
      // create a new instance of the container and set the desired properties
      // for the container
      Container cn = new Container(hostname, ip);
      cn.setImageName(dockerImage);
      cn.setHttpsPort(port);
      cn.setHttpPort(port);

      // determine the user. If the username in the container request is null it
      // indicates that a standard client side call is made. In this case we
      // determine the username from the admin context and use it. If not then
      // we treat the call as a notebook server to notebook server call and use
      // the user from the container request object
      if (username == null) {
        // get security user object
        AdminOperationContext context = AdminOperationContextManager
            .getContext();
        AccessInfo accessInfo = context.getAccessInfo();
        cn.setUser(accessInfo.getUsername());
      } else {
        cn.setUser(username);
      }
      logger.debug("User for this container request is " + cn.getUser());

      // create the container by first creating a container config, and a host
      // config to attach to it
      String[] ports = new String[1];
      ports[0] = TuringAdminProperties.get("DEFAULT_JUPYTER_NOTEBOOK_START_PORT");

      Map<String, List<PortBinding>> portBindings = new HashMap<>();
      List<PortBinding> nextport = new ArrayList<>();
      // use the next available port on localhost
      nextport.add(PortBinding.of("", port));
      portBindings.put(
          TuringAdminProperties.get("DEFAULT_JUPYTER_NOTEBOOK_START_PORT"),
          nextport);

      // set the notebook url.
      // Needs to have the base url folder from the server url at a
      // minimum
      String serverUrl = TuringSiteManager.getInstance().getSecurityManager()
          .getSecurityConfig().getPortalProperties().getString("serverUrl");
      serverUrl = StringUtils.removeEnd(serverUrl, "/");
      URL aURL;
      try {
        aURL = new URL(serverUrl);
      } catch (MalformedURLException e) {
        logger.debug(e);
        throw new AdminException(e.getLocalizedMessage());
      }
      String nbUrl = aURL.getPath()
          + TuringAdminProperties.get("NOTEBOOK_CONTEXT") + cn.getId();

      // generate a random access token for the notebook server, we give this to
      // jupyter when starting the container and then use it when accessing the
      // notebook from client
      String nbtoken;
      try {
        nbtoken = KeyGen.generateRandomAESKey();
      } catch (NoSuchAlgorithmException e) {
        throw new AdminException(e.getLocalizedMessage());
      }

      // set the container resource constraints
      // the memory limit and reservation from notebook runtime
      Long mem = convertToBytes(
          Double.valueOf(nbRT.getMaxMemory()).longValue(),
          nbRT.getMaxMemoryUnit());

      // the shared memory from notebook runtime
      Long shmSize = convertToBytes(
          Double.valueOf(nbRT.getSharedMemory()).longValue(),
          nbRT.getSharedMemoryUnit());
      // the swap memory from notebook runtime
      Long swap = convertToBytes(
          Double.valueOf(nbRT.getSwapMemory()).longValue(),
          nbRT.getSwapMemoryUnit());
      // build the host config the host config bindings for mapping tmp locations
      // between the container and the host
      Builder hostBuilder = buildHostConfig(cn.getUser(), mem, shmSize, swap,
          Double.valueOf(nbRT.getMaxCpu()).longValue());

      // set the flattened port bindings
      hostBuilder.portBindings(portBindings);

      // set the docker runtime if different from default
      if (!StringUtils.isEmpty(nbRT.getDockerRuntime())) {
        hostBuilder.runtime(nbRT.getDockerRuntime());
      }

      HostConfig hostConfig = hostBuilder.build();

      // now determine the log level
      String jupyterLogLevel = getJupyterLogLevel();

      // generate a dockerhostname via uuid
      String containerHostname = UUID.randomUUID().toString().replace("-", "")
          .substring(0, 12);

      // finally create the container config for the host
      ContainerConfig.Builder containerBuilder = ContainerConfig.builder();
      containerBuilder.hostConfig(hostConfig).hostname(containerHostname)
          .image(dockerImage)
          .entrypoint(
              Stream.of(
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_ENTRY_POINT"),
                  TuringAdminProperties
                      .get("JUPYTER_NOTEBOOK_BASE_URL_PARAMETER") + nbUrl,
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_TOKEN_PARAMETER")
                      + nbtoken,
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_START_DIR")
                      + TuringAdminProperties.get("CONTAINER_MOUNT_POINT"),
                  TuringAdminProperties.get("JUPYTER_APP_CONFIG_FILE")
                      + TuringAdminProperties
                          .get("CONTAINER_COPY_LOCATION_ROOT")
                      + "/" + TuringAdminProperties
                          .get("DEAFULT_JUPYTER_CONFIG_FILE"),
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_LOG_LEVEL")
                      + jupyterLogLevel,
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_CERTFILE")
                      + TuringAdminProperties
                          .get("CONTAINER_COPY_LOCATION_ROOT")
                      + "/." + StringUtil.normalize(hostname, StringUtil.LOWER)
                      + ".crt",
                  TuringAdminProperties.get("JUPYTER_NOTEBOOK_KEYFILE")
                      + TuringAdminProperties
                          .get("CONTAINER_COPY_LOCATION_ROOT")
                      + "/." + StringUtil.normalize(hostname, StringUtil.LOWER)
                      + ".key",
                  TuringAdminProperties
                      .get("JUPYTER_NOTEBOOK_ACTIVITY_TIMEOUT")
                      + (csc
                          .getIdleNotebookThreshold()
                          * 60))
              .collect(Collectors.toList()));
      if (getJSAPICDN() != null) {
        containerBuilder.env(Stream.of(
            TuringAdminProperties.get("NB_AUTH_FILE")
                + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
                + "/.nb_auth_file_" + containerHostname,
            TuringAdminProperties.get("JSAPI_CDN") + getJSAPICDN())
            .collect(Collectors.toList()));
      } else {
        containerBuilder.env(Stream.of(
            TuringAdminProperties.get("NB_AUTH_FILE")
                + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
                + "/.nb_auth_file_" + containerHostname)
            .collect(Collectors.toList()));
      }
      ContainerConfig containerConfig = containerBuilder.exposedPorts(ports)
          .build();

      // Before we create the container to launch we will display the same
      // command
      // for docker CLI for logging purposes
      String dockerCLILaunchCmd = "docker run -d --name " + cn.getId() + " -e "
          + "\"" + TuringAdminProperties.get("NB_AUTH_FILE")
          + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
          + "/.nb_auth_file_" + " -e " + "\""
          + TuringAdminProperties.get("JSAPI_CDN") + getJSAPICDN() + "\""
          + " -p " + port + ":8888 --cpu-quota="
          + Double.valueOf(nbRT.getMaxCpu()).longValue() * 100000
          + " --cpu-period=100000"
          + " --shm-size="
          + shmSize + " --memory-swap="
          + swap + " -m=" + mem + " --entrypoint "
          + TuringAdminProperties.get("JUPYTER_NOTEBOOK_ENTRY_POINT");

      List<String> binds = hostConfig.binds();
      for (String b : binds) {
        dockerCLILaunchCmd += " -v " + b + " ";
      }

      dockerCLILaunchCmd += dockerImage + " ";
      // the access token is masked in the logged command
      dockerCLILaunchCmd += TuringAdminProperties
          .get("JUPYTER_NOTEBOOK_BASE_URL_PARAMETER") + nbUrl + " "
          + TuringAdminProperties.get("JUPYTER_NOTEBOOK_TOKEN_PARAMETER")
          + "****" + " "
          + TuringAdminProperties.get("JUPYTER_NOTEBOOK_START_DIR")
          + TuringAdminProperties.get("CONTAINER_MOUNT_POINT") + " "
          + TuringAdminProperties.get("JUPYTER_APP_CONFIG_FILE")
          + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT") + "/"
          + TuringAdminProperties.get("DEAFULT_JUPYTER_CONFIG_FILE") + " "
          + TuringAdminProperties.get("JUPYTER_NOTEBOOK_LOG_LEVEL")
          + jupyterLogLevel + " "
          + TuringAdminProperties.get("JUPYTER_NOTEBOOK_CERTFILE")
          + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT") + "/."
          + StringUtil.normalize(hostname, StringUtil.LOWER) + ".crt "
          + TuringAdminProperties
              .get("JUPYTER_NOTEBOOK_KEYFILE")
          + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT") + "/."
          + StringUtil.normalize(hostname, StringUtil.LOWER) + ".key";

      logger.debug(dockerCLILaunchCmd);

      try {
        ContainerCreation creation = docker.createContainer(containerConfig,
            cn.getId());
        String id = creation.id();
        cn.setContainerId(id);
        docker.startContainer(id);

        // finally update the container object with the data we need
        String protocol = (cn.getHttpsPort() > 0) ? "https" : "http";
        cn.setPrivateUrl(protocol + "://" + hostname + ":" + port + nbUrl
            + "/?token=" + nbtoken);
        // set the context
        cn.setNotebookUrl(TuringAdminProperties.get("NOTEBOOK_CONTEXT")
            + cn.getId());
        cn.setMachineName(StringUtil.normalize(hostname, StringUtil.UPPER));
        cn.setLaunchToken(nbtoken);

        return cn;
      } catch (Exception e) {
        logger.debug(e);
        logger.log(Level.SEVERE,
            TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
                .params(e.getMessage()));
        try {
          docker.removeContainer(cn.getContainerId(),
              RemoveContainerParam.forceKill());
        } catch (Exception ex) {
          logger.debug(ex);
        }
        throw new AdminException(
            TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
                .params(e.getMessage()).message(),
            e);
      }
    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.SEVERE,
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()));
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()).message(),
          e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Launches a container that executes the requested notebook.
   * 
   * @param enr
   * @return
   * @throws AdminException
   */
  public ContainerResponse executeContainer(ExecuteNotebookRequest enr)
      throws AdminException {
    assertEnvironmentValid();
    // determine which notebook runtime to use for the container launch
    if (StringUtils.isEmpty(enr.getNotebookRuntimeId()))
      throw new AdminException(
          TuringAdminLogCode.NOTEBOOK_RUNTIME_NOT_SPECIFIED_FOR_CONTAINER_LAUNCH);
    NotebookRuntime nbRT = _turingSiteManager.getNotebooksManager()
        .getNotebookRuntime(enr.getNotebookRuntimeId());

    ContainerResponse resp = new ContainerResponse();

    // now attempt to create the container now
    try {
      // set the task home and workspace home if not set previously
      if (StringUtils.isEmpty(enr.getTaskHome()))
        enr.setTaskHome(
            TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT") + "/"
                + TuringAdminProperties.get("NOTEBOOK_EXECUTION_USER_TASKS_FOLDER")
                + "/" + enr.getEnrAsyncJobId());
      if (StringUtils.isEmpty(enr.getWorkspaceHome()))
        enr.setWorkspaceHome(Paths
            .get(this.getUserWorkspace(enr.getUsername()).toString(),
                TuringAdminProperties.get("NOTEBOOK_EXECUTION_USER_TASKS_FOLDER"),
                enr.getEnrAsyncJobId())
            .toString());

      Path tasksFolder = Paths.get(
          this.getUserWorkspace(enr.getUsername()).toString(),
          TuringAdminProperties.get("NOTEBOOK_EXECUTION_USER_TASKS_FOLDER"));
      // check + create tasks directory in workspace
      if (!Files.exists(tasksFolder)) {
        FileUtil.createDirIfNotExist(tasksFolder.toString());
        if (!OSUtil.isWindows())
          this.setFilePermissions(tasksFolder, true, true);
      }
      FileUtil.createDirIfNotExist(enr.getWorkspaceHome());
      if (!OSUtil.isWindows())
        this.setFilePermissions(Paths.get(enr.getWorkspaceHome()), true, true);

      // generate a container hostname via uuid
      String containerHostname = UUID.randomUUID().toString().replace("-", "")
          .substring(0, 12);
      // add the jupyter nb auth file
      String token = enr.getEnrEncryptedToken();
      if (KeyUtil.isEncryptedString(token))
        token = KeyUtil.decryptKey(token);
      copyUserTokenToContainer(containerHostname, enr.getUsername(), token,
          enr.getReferer(), needEncryptToken(Double.parseDouble(nbRT.getVersion())));

      // add the advanced keycodes if for advanced runtime
      if (nbRT.isRequiresAdvancedPrivileges()) {
        copyAdvancedLicenseToContainer(null, Paths.get(enr.getWorkspaceHome()),
            null);
      }
      // download the file data and then copy it to the notebook workspace
      // directory
      this.downloadNotebookForExecution(enr.getItemId(), enr);

      // create the container now on which the notebook will be executed against
      Container cn = createContainerForExecution(nbRT, enr.getUsername(), enr,
          containerHostname);
      logger.log(Level.INFO, TuringAdminLogCode.DOCKER_CONTAINER_LAUNCHED);

      cn.setCPU((long) nbRT.getMaxCpu());
      cn.setRAM((long) nbRT.getMaxMemory());
      cn.setNotebookRuntimeId(nbRT.getId());
      cn.setNotebookRuntimeVersion(nbRT.getVersion());
      cn.setNotebookRuntimeName(nbRT.getName());
      cn.setDateCreated(new Date());
      resp.setContainerConnectionInfo(cn);
      cn.setContainerType(
          ContainerExecutionType.EXECUTE_NOTEBOOK.getContainerType());

      // store the container config on the system so we can retrieve this later
      _turingConfigStore.putContainer(cn);
      logger.log(Level.INFO, TuringAdminLogCode.DOCKER_CONTAINER_STORED,
          cn.getUser(), 0, null);
      return resp;
    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.SEVERE,
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()));
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()).message(),
          e);
    }
  }

  private Container createContainerForExecution(NotebookRuntime nbRT,
      String username, ExecuteNotebookRequest enr, String containerHostname)
      throws AdminException {
    _turingConfigStore.getTuringSystemConfig();

    DockerClient docker;
    // Find the local hostname
    String hostname;
    String ip;

    // check to ensure that our image to use can actually be found by the
    // provided docker runtime
    String dockerImage = nbRT.getImageId();
    boolean imgFound = dockerImageExists(dockerImage);
    if (!imgFound) {
      String helpUrl = "";
      if (OSUtil.isWindows()) {
        helpUrl = _turingSiteManager.getSecurityManager().getSecurityConfig()
            .getPortalProperties().getString("serverUrl")
            + "/nbhelp/admin/en/notebook/latest/install/windows/configure-arcgis-notebook-server-after-installation.htm";
      } else {
        helpUrl = _turingSiteManager.getSecurityManager().getSecurityConfig()
            .getPortalProperties().getString("serverUrl")
            + "/nbhelp/admin/en/notebook/latest/install/linux/configure-arcgis-notebook-server-after-installation.htm";
      }
      logger.log(Level.SEVERE,
          TuringAdminLogCode.DOCKER_IMAGE_NOT_FOUND.params(dockerImage,
              nbRT.getName() + ", " + nbRT.getVersion(), helpUrl));
      throw new AdminException(
          TuringAdminLogCode.DOCKER_IMAGE_NOT_FOUND.params(dockerImage,
              nbRT.getName() + ", " + nbRT.getVersion(), helpUrl));
    }

    try {
      hostname = StringUtil.normalize(ServerIPUtil.getFQLocalHost(),
          StringUtil.LOWER);
      ip = ServerIPUtil.getLocalIP();
    } catch (UnknownHostException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(TuringAdminLogCode.UNKNOWN_HOST.message(), e);
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(TuringAdminLogCode.UNKNOWN_HOST.message(), e);
    }

    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }

    try {
      // create a new instance of the container and set the desired properties
      // for the container
      Container cn = new Container(hostname, ip);
      cn.setImageName(dockerImage);

      // determine the user. If the username in the container request is null it
      // indicates that a standard client side call is made. In this case we
      // determine the username from the admin context and use it. If not then
      // we treat the call as a notebook server to notebook server call and use
      // the user from the container request object
      if (username == null) {
        // get security user object
        AdminOperationContext context = AdminOperationContextManager
            .getContext();
        AccessInfo accessInfo = context.getAccessInfo();
        cn.setUser(accessInfo.getUsername());
      } else {
        cn.setUser(username);
      }
      logger.debug("User for this container request is " + cn.getUser());
      // create the container by first creating a container config, and a host
      // config to attach to it

      // set the container resource constraints
      // the memory limit and reservation from notebook runtime
      Long mem = convertToBytes(
          Double.valueOf(nbRT.getMaxMemory()).longValue(),
          nbRT.getMaxMemoryUnit());

      // the shared memory from notebook runtime
      Long shmSize = convertToBytes(
          Double.valueOf(nbRT.getSharedMemory()).longValue(),
          nbRT.getSharedMemoryUnit());
      // the swap memory from notebook runtime
      Long swap = convertToBytes(
          Double.valueOf(nbRT.getSwapMemory()).longValue(),
          nbRT.getSwapMemoryUnit());
      // build the host config the host config bindings for mapping tmp locations
      // between the container and the host
      Builder hostBuilder = buildHostConfig(username, mem, shmSize, swap,
          Double.valueOf(nbRT.getMaxCpu()).longValue());

      // set the docker runtime if different from default
      if (!StringUtils.isEmpty(nbRT.getDockerRuntime())) {
        hostBuilder.runtime(nbRT.getDockerRuntime());
      }

      HostConfig hostConfig = hostBuilder.build();

      // now get the keycodes version to execute the task with
      String licVersionDir = "10.8";
      NotebookRuntimeLicenseVersion nbRtVer = NotebookRuntimeLicenseVersion
          .valueOfVersion(nbRT.getVersion());
      if (null != nbRtVer) {
        licVersionDir = nbRtVer.getLicenseVersion();
      }

      // finally create the container config for the host
      ContainerConfig.Builder containerBuilder = ContainerConfig.builder();
      containerBuilder.hostConfig(hostConfig).hostname(containerHostname)
          .image(dockerImage)
          .entrypoint(
              Stream.of(
                  TuringAdminProperties.get("NOTEBOOK_EXECUTION_ENTRY_POINT"),
                  enr.getTaskHome(), licVersionDir, enr.getItemId() + ".ipynb",
                  enr.getParameters().toString())
              .collect(Collectors.toList()));
      if (getJSAPICDN() != null) {

        containerBuilder
            .env(Stream
                .of(TuringAdminProperties.get("NB_AUTH_FILE")
                    + TuringAdminProperties
                        .get("CONTAINER_COPY_LOCATION_ROOT")
                    + "/.nb_auth_file_" + containerHostname,
                    TuringAdminProperties.get("JSAPI_CDN") + getJSAPICDN())
                .collect(Collectors.toList()));
      } else {
        containerBuilder.env(Stream
            .of(TuringAdminProperties.get("NB_AUTH_FILE")
                + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
                + "/.nb_auth_file_" + containerHostname)
            .collect(Collectors.toList()));
      }

      ContainerConfig containerConfig = containerBuilder.build();

      // Before we create the container to launch we will display the same
      // command
      // for docker CLI for logging purposes
      String dockerCLILaunchCmd = "docker run -d --name " + cn.getId() + " -e "
          + TuringAdminProperties.get("NB_AUTH_FILE")
          + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
          + "/.nb_auth_file_" + containerHostname + " -e \""
          + TuringAdminProperties.get("JSAPI_CDN") + getJSAPICDN() + " --cpu-quota="
          + Double.valueOf(nbRT.getMaxCpu()).longValue() * 100000
          + " --cpu-period=100000"
          + " --shm-size="
          + shmSize + " --memory-swap="
          + swap + " -m=" + mem + " --entrypoint "
          + TuringAdminProperties.get("NOTEBOOK_EXECUTION_ENTRY_POINT");

      List<String> binds = hostConfig.binds();
      for (String b : binds) {
        dockerCLILaunchCmd += " -v " + b + " ";
      }

      dockerCLILaunchCmd += dockerImage + " ";
      dockerCLILaunchCmd += enr.getTaskHome() + " " + "10.8" + " "
          + enr.getItemId() + ".ipynb" + " " + enr.getParameters().toString();

      logger.debug(dockerCLILaunchCmd);

      try {
        ContainerCreation creation = docker.createContainer(containerConfig,
            cn.getId());
        String id = creation.id();
        cn.setContainerId(id);
        docker.startContainer(id);

        // finally update the container object with the data we need
        // blank notebook url, private url and launch token as it is a
        // different container type
        cn.setNotebookUrl("");
        cn.setContainerHostname(containerHostname);
        cn.setMachineName(StringUtil.normalize(hostname, StringUtil.UPPER));

        return cn;
      } catch (Exception e) {
        logger.debug(e);
        logger.log(Level.SEVERE,
            TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
                .params(e.getMessage()));
        try {
          docker.removeContainer(cn.getContainerId(),
              RemoveContainerParam.forceKill());
        } catch (Exception ex) {
          logger.debug(ex);
        }
        throw new AdminException(
            TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
                .params(e.getMessage()).message(),
            e);
      }
    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.SEVERE,
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()));
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_CREATE_START_DOCKER_CONTAINER
              .params(e.getMessage()).message(),
          e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  private String getJSAPICDN() {
    String baseJSAPIUrl = null;
    TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
    if (csc != null) {
      if (!csc.isNull("jsapiCDN")) {
        baseJSAPIUrl = csc.optString("jsapiCDN");
      }
    }
    if (!StringUtils.isEmpty(baseJSAPIUrl))
      return baseJSAPIUrl;
    return null;
  }

  private void failedContainerState(String containerId) throws AdminException {

    DockerClient docker;
    // get any logs that may provide further information
    try {
      // first check if we can connect to the docker daemon
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT
              .params(e.getCause()).message(),
          e);
    }
    String dockerLogString = "";
    LogStream logStream = null;
    try {
      logStream = docker.logs(containerId,
          LogsParam.stderr(), LogsParam.stdout());
      if (logStream != null) {
        dockerLogString = logStream.readFully();
        logStream.close();
      }
      logger.debug(dockerLogString);
    } catch (Exception ignore) {
      logger.debug(ignore);
    } finally {
      if (logStream != null) {
        try {
          logStream.close();
        } catch (Exception e) {

        }
      }
      // the failed container is removed, so it does not keep running and holding its port
      try {
        docker.removeContainer(containerId, RemoveContainerParam.forceKill());
      } catch (Exception e) {
        logger.debug(e);
      }
      if (null != docker)
        docker.close();
    }
    logger.log(Level.SEVERE,
        TuringAdminLogCode.CONTAINER_FAILED_TO_ENTER_RUNNING_STATE
            .params(""));
    throw new AdminException(
        TuringAdminLogCode.CONTAINER_FAILED_TO_ENTER_RUNNING_STATE
            .params(""));
  }

  /**
   * Check whether the machine can create another container given the limit of
   * max number of containers per node
   * 
   * @return
   * @throws AdminException
   */
  private boolean canCreateContainer() throws AdminException {
    try {
      Integer maxContainers = maxOpenNotebookContainersSetting();
      Container[] cns = getAllContainersLocal(
          ServerIPUtil.getFQLocalHost());
      if (cns.length >= maxContainers)
        return false;
    } catch (Exception e) {
      throw new AdminException(e);
    }
    return true;
  }

  private Integer maxOpenNotebookContainersSetting() {
    Integer maxContainers = 0;
    TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
    if (csc != null)
      maxContainers = csc.getMaxContainersPerNode();
    if (maxContainers == 0) {
      maxContainers = Integer
          .parseInt(TuringAdminProperties.get("MAX_CONTAINERS_PER_NODE"));
      logger.log(Level.WARNING,
          TuringAdminLogCode.MAX_CONTAINERS_PER_NODE_MISSING.params(
              TuringAdminProperties.get("MAX_CONTAINERS_PER_NODE")));
    }
    return maxContainers;
  }

  private String getJupyterLogLevel() {
    String jupyterLogLevel = "30";
    try {
      Level logLevel = TuringSiteManager.getInstance()
          .getLogManager().getLogConfiguration().getLogLevel();
      if (logLevel.equals(Level.DEBUG) || logLevel.equals(Level.VERBOSE)) {
        jupyterLogLevel = "10";
      } else if (logLevel.equals(Level.FINE) || logLevel.equals(Level.INFO)) {
        jupyterLogLevel = "20";
      } else if (logLevel.equals(Level.WARNING)) {
        jupyterLogLevel = "30";
      } else if (logLevel.equals(Level.SEVERE)) {
        jupyterLogLevel = "40";
      }
    } catch (Exception ignore) {
      return "30";
    }
    return jupyterLogLevel;
  }

  /**
   * Retrieve an array of locally available containers
   * 
   * @return the array of container info objects
   * @throws AdminException
   */
  public Container[] getAllContainersLocal(String machine)
      throws AdminException {
    try {
      Container[] cns = getAllContainers(true);
      ArrayList<Container> localContainers = new ArrayList<>();
      for (Container cn : cns) {
        if (cn.getMachineName().equalsIgnoreCase(machine))
          localContainers.add(Container.fromJSONString(cn.toJSON().toString()));
      }
      return localContainers.toArray(new Container[localContainers.size()]);
    } catch (Exception e) {
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_RETURN_CONTAINER_CONFIGURATION
              .params(e.getLocalizedMessage()).message(),
          e);
    }
  }

  /**
   * Retrieve an array cluster-wide available containers
   * 
   * @return the array of container info objects
   * @throws AdminException
   */
  public Container[] getAllContainers(Boolean admin) throws AdminException {
    try {
      if (admin)
        return _turingConfigStore.getAllContainersAdmin();
      else
        return _turingConfigStore.getAllContainers();
    } catch (Exception e) {
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_RETURN_CONTAINER_CONFIGURATION
              .params(e.getLocalizedMessage()).message(),
          e);
    }
  }

  public Container getContainer(String name) throws AdminException {
    Args.checkForNull(name);
    try {
      return _turingConfigStore.getContainer(name);
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  public boolean isContainerHealthy(String name)
      throws InterruptedException, DockerException, AdminException {
    Args.checkForNull(name);

    Container cn = this.getContainer(name);

    if (!canConnectToDockerEnv())
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);

    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
    }
    try {
      ContainerInfo ci = docker.inspectContainer(cn.getContainerId());
      ContainerState cs = ci.state();
      if (cs.status().equalsIgnoreCase("running"))
        return true;
      else
        return false;
    } catch (ContainerNotFoundException e) {
      // container not found case
      logger.log(Level.WARNING, TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND);
      return false;
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Terminate the notebook server by deleting its corresponding docker container
   * from the system.
   * 
   * @param name
   * @throws RuntimeException
   */
  public void terminateContainer(String name) throws AdminException {
    Args.checkForNull(name);
    try {
      ArrayList<ServerMachine> machines = _turingConfigStore
          .getAllServerMachines();
      if (machines.size() == 1) {
        // single machine site
        terminateContainerLocal(name);
        return;
      }
      Container cn = _turingConfigStore.getContainer(name);
      if (ServerIPUtil.isLocalHost(cn.getMachineName()))
        terminateContainerLocal(name);
      else {
        ServerMachine machine = _turingConfigStore
            .getServerMachine(cn.getMachineName());
        makeAdminClientCall(machine, "terminateContainer", name);
      }
      return;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Terminate the notebook server by deleting its corresponding docker container
   * from the system.
   * 
   * @param name
   * @throws RuntimeException
   */
  public void terminateContainerLocal(String name) throws AdminException {
    Args.checkForNull(name);

    Container cn = this.getContainer(name);

    if (!canConnectToDockerEnv())
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);

    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
    }
    // delete all notebook shells that match this docker id
    try {
      NotebookServer[] nbs = _turingConfigStore.getAllNotebooks();
      for (NotebookServer nb : nbs) {
        if (nb.getContainerId().equalsIgnoreCase(cn.getId())) {
          _turingConfigStore.deleteNotebook(nb.getId());
        }
      }
    } catch (Exception e) {
      logger.debug(e);
      docker.close();
      throw new AdminException(e);
    }

    Path nbAuthPath = Paths.get(
        this.getUserWorkspace(cn.getUser()).toString(),
        (NB_AUTH_FILE_EXTENSION + cn.getContainerHostname()));
    // remove the nb_auth_file
    if (Files.exists(nbAuthPath)) {
      FileUtil.deleteFileWithRetries(new File(nbAuthPath.toString()), 3, 100);
    }

    try {
      List<org.mandas.docker.client.messages.Container> containers = docker
          .listContainers(ListContainersParam.allContainers());
      for (org.mandas.docker.client.messages.Container cont : containers) {
        if (cont.id().equalsIgnoreCase(cn.getContainerId())) {
          docker.removeContainer(cn.getContainerId(),
              RemoveContainerParam.forceKill());
          logger.log(
              Level.INFO, TuringAdminLogCode.CONTAINER_SUCCESSFULLY_TERMINATE
                  .params(cn.getUser()),
              getSecurityUser(), 0.0, null);
        }
      }

    } catch (ContainerNotFoundException e) {
      // container not found case
      logger.log(Level.WARNING, TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND);
      // shall proceed with deleting from the store
    } catch (DockerException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_EXCEPTION.params(e.getCause()).message(),
          e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AdminException(TuringAdminLogCode.INTERRUPTED_DOCKER_OPERATION, e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }

    try {
      _turingConfigStore.deleteContainer(name);
      return;
    } catch (Exception e) {
      LogCode code = TuringAdminLogCode.FAILED_TO_DELETE_CONTAINER
          .params(e.getMessage());
      logger.debug(e);
      throw new AdminException(code, e);
    }
  }

  public void copyUserTokenToContainer(String hostname, String username,
      String token, String referer, boolean encrypt) throws AdminException {
    Args.checkForNull(hostname);
    try {
      // first determine if the portal is federated with the server
      JSONObject portalProps = _turingConfigStore.getSecurityConfig()
          .getPortalProperties();
      if (portalProps == null) {
        logger.debug(
            "Portal token credentials will not be set in the docker container as notebook server is not federated with portal.");
        return;
      }
      String privatePortalUrl = portalProps.getString("privatePortalUrl");
      String publicPortalUrl = portalProps.getString("portalUrl");

      JSONObject nb_auth = new JSONObject();
      nb_auth.put("privatePortalUrl", privatePortalUrl);
      nb_auth.put("publicPortalUrl", publicPortalUrl);

      nb_auth.put("referer", referer);

      if (!encrypt) {
        nb_auth.put("token", token);
      } else {
        // encrypt the token using keys derived from the private portal url and
        // the hostname
        AESCryptographer aes = new AESCryptographer(
            // get first 16bytes of the private portal url
            Arrays.copyOfRange(
                DigestUtils
                    .sha256(
                        StringUtil.normalize(privatePortalUrl, StringUtil.LOWER)),
                0, 16),
            // get first 16bytes of the hostname
            Arrays.copyOfRange(
                DigestUtils
                    .sha256(hostname),
                0, 16));
        nb_auth.put("encryptedToken", aes.encrypt(token));
      }
      // store the expiration time for the token
      nb_auth.put("expiration", Integer
          .parseInt(TuringAdminProperties.get("NB_AUTH_FILE_TOKEN_EXPIRATION_MINS")));
      String nb_auth_file = nb_auth.toString();
      Path nbAuthPath = Paths.get(
          this.getUserWorkspace(username).toString(),
          NB_AUTH_FILE_EXTENSION + hostname);

      FileUtils.writeStringToFile(new File(nbAuthPath.toString()), nb_auth_file,
          "UTF-8");
      this.setFilePermissions(nbAuthPath, false, false);
      logger.log(Level.FINE, TuringAdminLogCode.USER_TOKEN_INSERTED);
      return;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Retrieve the notebook from Portal and save it to the specified container on
   * the default location.
   * 
   * @param containerId
   * @param itemId
   * @throws AdminException
   */
  public void downloadNotebookToContainer(String containerId, String itemId,
      String templateItemId, String token, String referer)
      throws AdminException {
    Args.checkForNull(containerId);
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
    }
    try {
      // get the notebook file data and copy it to the notebook workspace
      // directory
      ArcGISPortal portalClient = ArcGISPortal
          .getArcGISPortal(_turingConfigStore.getSecurityConfig());

      // get the file data for the user request
      AdminOperationContext context = AdminOperationContextManager.getContext();
      SecurityUser su = context.getSecurityUser();

      File item = null;
      boolean newNB = itemId.startsWith(NotebooksManager.NEW_NOTEBOOK_ITEMID_PREFIX);
      if (!StringUtils.isEmpty(templateItemId)) {
        item = portalClient.getItemFileData(templateItemId, token, referer);
      } else {
        if (!newNB)
          item = portalClient.getItemFileData(itemId, token, referer);
      }

      Path tempdir = Files.createTempDirectory("down");
      InputStream nb = null;
      try {
        // if item data is null create a locally generated file from the
        // default notebook template
        if (null == item) {
          JSONObject defaultnb = _turingConfigStore.getDefaultNotebook();
          if (null == defaultnb) {
            logger.log(Level.SEVERE,
                TuringAdminLogCode.INVALID_DEFAULT_NOTEBOOK_TEMPLATE,
                su.getUsername(), 0, null);
            throw new AdminException(
                TuringAdminLogCode.INVALID_DEFAULT_NOTEBOOK_TEMPLATE);
          }
          FileUtil.writeStringToFile(
              tempdir + File.separator + itemId + ".ipynb", defaultnb.toString(),
              true);
        } else {
          Files.copy(Paths.get(item.getAbsolutePath()),
              Paths.get(tempdir + File.separator + itemId + ".ipynb"));
          // Check if item returned 'Item does not have a file.'
          String jsonTxt;
          try (InputStream is = new FileInputStream(item)) {
            jsonTxt = IOUtils.toString(is, StandardCharsets.UTF_8);
          }
          JSONObject jsonObject = new JSONObject(jsonTxt);
          if (jsonObject.has("error")) {
            JSONObject error = jsonObject.getJSONObject("error");
            if (error.has("code") && error.getInt("code") == 500) {
              if (error.getString("message")
                  .contains("Item does not have a file")) {
                // use the default notebook template instead
                JSONObject defaultnb = _turingConfigStore.getDefaultNotebook();
                if (null == defaultnb) {
                  logger.log(Level.SEVERE,
                      TuringAdminLogCode.INVALID_DEFAULT_NOTEBOOK_TEMPLATE,
                      su.getUsername(), 0, null);
                  throw new AdminException(
                      TuringAdminLogCode.INVALID_DEFAULT_NOTEBOOK_TEMPLATE);
                }
                FileUtil.writeStringToFile(
                    tempdir + File.separator + itemId + ".ipynb",
                    defaultnb.toString(), true);
              }
            }
          }
        }

        // if the item is a new notebook we dont need to save modified results
        // back
        if (!newNB) {
          // ensure the save happens only for portal owner
          JSONObject portalItem = portalClient.getItem(itemId, token, referer);
          String owner = portalItem.getString("owner");
          if (su.getUsername().equalsIgnoreCase(owner)) {
            nb = FileUtils
                .openInputStream(new File(tempdir + File.separator + itemId + ".ipynb"));
            JSONObject response = portalClient.updateItemFile(itemId, nb,
                itemId + ".ipynb", token, referer);
            if (response.has("success")) {
              logger.log(Level.FINE,
                  TuringAdminLogCode.NOTEBOOK_FILE_SAVED_SUCCESSFULLY_TO_PORTAL_ITEM
                      .params(su.getUsername(), itemId));
            } else if (response.has("error")) {
              logger.log(Level.WARNING,
                  TuringAdminLogCode.FAILED_TO_SAVE_NOTEBOK_FILE
                      .params(su.getUsername(), itemId,
                          response.getJSONObject("error").getString("message")));
            }
            nb.close();
          }
        }
        // copy the file to the container; on windows the file is copied to
        // the user workspace and then moved within the container
        if (!OSUtil.isWindows()) {
          docker.copyToContainer(tempdir.toAbsolutePath(), containerId,
              TuringAdminProperties.get("CONTAINER_MOUNT_POINT"));
        } else {
          FileUtil.copyFile(
              tempdir + File.separator + itemId + ".ipynb",
              this.getUserWorkspace(su.getUsername()) + File.separator + itemId
                  + ".ipynb",
              true);
          ExecCreation execId = docker.execCreate(containerId,
              new String[] { "mv",
                  TuringAdminProperties
                      .get("CONTAINER_COPY_LOCATION_ROOT")
                      + "/" + itemId + ".ipynb",
                  TuringAdminProperties
                      .get("CONTAINER_MOUNT_POINT")
                      + "/" + itemId
                      + ".ipynb" },
              ExecCreateParam.attachStdout(), ExecCreateParam.attachStderr(),
              ExecCreateParam.user("root"));
          final LogStream stream = docker.execStart(execId.id());
          stream.readFully();
        }

        logger.log(Level.FINE,
            TuringAdminLogCode.NOTEBOOK_ITEM_DOWNLOADED_TO_CONTAINER);
        // now change the ownership from root to arcgis:users
        String nbFile = TuringAdminProperties.get("CONTAINER_MOUNT_POINT") + "/"
            + itemId + ".ipynb";

        ExecCreation execId2 = docker.execCreate(containerId,
            new String[] { "chown", "arcgis:users", nbFile },
            ExecCreateParam.attachStdout(),
            ExecCreateParam.attachStderr(), ExecCreateParam.user("root"));
        final LogStream stream2;
        stream2 = docker.execStart(execId2.id());
        if (OSUtil.isWindows())
          stream2.readFully();
      } catch (DockerException e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(
            TuringAdminLogCode.DOCKER_EXCEPTION.params(e.getCause()).message(),
            e);
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      } finally {
        // delete the temp directory when done
        FileUtils.deleteDirectory(new File(tempdir.toString()));
        if (item != null)
          item.delete();
        if (nb != null)
          nb.close();
        // close the docker client once the operation is completed
        if (null != docker)
          docker.close();
      }
      return;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Retrieve the notebook from Portal, save it to the workspace home of the
   * execution request on the local machine.
   * 
   * @param itemId
   * @param enr
   * @throws AdminException
   */
  public void downloadNotebookForExecution(String itemId,
      ExecuteNotebookRequest enr) throws AdminException {
    try {
      // get the file data for the user request
      ArcGISPortal portalClient = ArcGISPortal
          .getArcGISPortal(_turingConfigStore.getSecurityConfig());

      String token = enr.getEnrEncryptedToken();
      if (KeyUtil.isEncryptedString(token))
        token = KeyUtil.decryptKey(token);

      File item = portalClient.getItemFileData(itemId, token, enr.getReferer());

      Path tempdir = Files.createTempDirectory("down");
      InputStream nb = null;
      try {
        // the notebook item has to exist for execution
        if (null == item) {
          logger.log(Level.WARNING,
              TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT
                  .params(itemId));
          throw new AdminException(
              TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);

        } else {
          Files.copy(Paths.get(item.getAbsolutePath()),
              Paths.get(tempdir + File.separator + itemId + ".ipynb"));
          // Check if item returned 'Item does not have a file.'
          String jsonTxt;
          try (InputStream is = new FileInputStream(item)) {
            jsonTxt = IOUtils.toString(is, StandardCharsets.UTF_8);
          }
          JSONObject jsonObject = new JSONObject(jsonTxt);
          if (jsonObject.has("error")) {
            JSONObject error = jsonObject.getJSONObject("error");
            if (error.has("code") && (error.getInt("code") == 500)) {
              if (error.getString("message")
                  .contains("Item does not have a file")) {
                logger.log(Level.WARNING,
                    TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT
                        .params(itemId));
                throw new AdminException(
                    TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
              }
            }
          }
        }
        // copy the itemId.ipynb file to the workspace home
        FileUtil.copyFile(tempdir + File.separator + itemId + ".ipynb",
            enr.getWorkspaceHome(), true);
        this.setFilePermissions(
            Paths.get(enr.getWorkspaceHome() + File.separator + itemId + ".ipynb"),
            false, false);

        logger.log(Level.FINE,
            TuringAdminLogCode.NOTEBOOK_ITEM_DOWNLOADED_TO_CONTAINER_FOR_EXECUTION);

      } catch (JSONException e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(e);
      } finally {
        // delete the temp directory when done
        FileUtils.deleteDirectory(new File(tempdir.toString()));
        if (item != null)
          item.delete();
        if (nb != null)
          nb.close();
      }
      return;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Copy the generated or existing ssl certificate files to the container
   * 
   * @param hostname
   * @throws AdminException
   */
  private void copySSLCertificatesToContainer(String hostname)
      throws AdminException {
    // create the self signed certificates and keys
    try {
      // get the file data for the user request
      AdminOperationContext context = AdminOperationContextManager.getContext();
      AccessInfo accessInfo = context.getAccessInfo();
      Path cert = Paths.get(
          this.getUserWorkspace(accessInfo.getUsername()).toString(),
          "." + StringUtil.normalize(hostname, StringUtil.LOWER) + ".crt");
      Path key = Paths.get(
          this.getUserWorkspace(accessInfo.getUsername()).toString(),
          "." + StringUtil.normalize(hostname, StringUtil.LOWER) + ".key");

      if (!Files.exists(cert) || !Files.exists(key)) {
        CertificateManager certificateManager = _turingSiteManager
            .getCertificateManager();
        certificateManager.generateContainerSelfSignedCertificate(cert.toString(), key.toString());
      }
      this.setFilePermissions(cert, false, false);
      this.setFilePermissions(key, false, false);
      logger.log(Level.FINE,
          TuringAdminLogCode.SSL_CERTIFICATE_COPY_SUCCESS
              .params(accessInfo.getUsername()));

      // finally convert the machine keystore into a ca certificates file in
      // the user workspace
      String keyStoreFilePath = SSLManager.getCertificatesDirectory()
          + File.separator + "arcgis.keystore";

      if (new File(keyStoreFilePath).exists()
          && new File(CertificateManager.getKeystorePasswordFile()).exists()) {
        String password = CertificateManager.getKeystorePassword();

        // export the keystore to PKCS12 format
        logger.debug("Exporting the keystore to PKCS12");
        Path tmpPkcs = Paths.get(
            this.getUserWorkspace(accessInfo.getUsername()).toString(),
            ".keystore.p12");
        CertificateManager.exportKeyStore(tmpPkcs, "JKS", "PKCS12", password, password);

        CertificateManager.convertPkcs12ToCACerts(tmpPkcs, password,
            Paths.get(this.getUserWorkspace(accessInfo.getUsername())
                .toString(), ".nbs.pem"));
        this.setFilePermissions(Paths.get(
            this.getUserWorkspace(accessInfo.getUsername()).toString(),
            ".nbs.pem"), false, false);

        // delete the intermediate keystore file created
        FileUtil.deleteFileWithRetries(tmpPkcs.toFile(), 5, 100);
      }
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Append the ca certificates from the user workspace to the ssl cacert file
   * of the container
   * 
   * @param containerId
   */
  private void copyCACertificatesToContainer(String containerId) {
    DockerClient docker = null;
    try {
      // first check if we can connect to the docker daemon
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
    }

    try {
      ExecCreation execId2 = docker.execCreate(containerId,
          new String[] { "bash", "-c", "cat "
              + TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT")
              + "/.nbs.pem >> " + TuringAdminProperties
                  .get("CONTAINER_SSL_CACERT_FILE") },
          ExecCreateParam.attachStdout(), ExecCreateParam.attachStderr());
      docker.execStart(execId2.id());

      logger.log(Level.FINE,
          TuringAdminLogCode.UPDATED_CACERTS_TO_CONTAINER_SUCCESS
              .params(containerId));
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Set the file permissions on the file to enable the jupyter notebook server.
   * 
   * @param userFile
   * @param addGO - Adds write to others/group
   * @param addACL - Adds acl for new files and directories created directly by
   *          user in user workspace directory
   */
  private void setFilePermissions(Path userFile, boolean addGO, boolean addACL) {
    if (!OSUtil.isWindows()) {
      // check if we can apply the default or not
      TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
      boolean useDefault = false;
      if (csc != null) {
        if (csc.has("applyDefaultUserWorkspacePermissions")) {
          try {
            useDefault = Boolean
                .parseBoolean(csc.getString("applyDefaultUserWorkspacePermissions"));
          } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            useDefault = false;
          }
        }
      }
      if (!useDefault) {
        Set<PosixFilePermission> perms = new HashSet<>();
        // add owner permissions
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        // add group permissions
        perms.add(PosixFilePermission.GROUP_READ);
        if (addGO)
          perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        // add other permissions
        perms.add(PosixFilePermission.OTHERS_READ);
        if (addGO)
          perms.add(PosixFilePermission.OTHERS_WRITE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        // finally set the permissions on the file
        logger.debug("Setting permissions on " + userFile.getFileName().toString()
            + " in the user workspace dir.");
        try {
          Files.setPosixFilePermissions(userFile, perms);
        } catch (IOException e) {
          logger.debug(e);
        }
        if (addACL) {
          // add acl to new files or directories directly created by user in
          // user workspace
          try {
            // set the acl
            ProcessBuilder processBuilder = ProcessUtil
                .generateShellProcessBuilder(".", "setfacl", "-R", "-d", "-m",
                    "g::rwx", userFile.toString());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(processBuilder, bos);
            String output = new String(bos.toByteArray());
            logger.debug("setfacl output for setting user workspace acl: " + output);
          } catch (IOException e) {
            logger.debug(e.getLocalizedMessage());
          } catch (InterruptedException e) {
          }
          try {
            ProcessBuilder processBuilder = ProcessUtil
                .generateShellProcessBuilder(".", "setfacl", "-R", "-d", "-m",
                    "o::rwx", userFile.toString());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(processBuilder, bos);
            String output = new String(bos.toByteArray());
            logger.debug("setfacl output for setting user workspace acl: " + output);
          } catch (IOException e) {
            logger.debug(e.getLocalizedMessage());
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * Copy the default jupyter notebook config file to the users workspace and
   * add the content security policy and ip settings to it.
   * 
   * @throws AdminException
   */
  private void copyJupyterNotebookConfig() throws AdminException {
    try {
      // get the file data for the user request
      AdminOperationContext context = AdminOperationContextManager.getContext();
      AccessInfo accessInfo = context.getAccessInfo();
      Path configFile = Paths.get(
          this.getUserWorkspace(accessInfo.getUsername()).toString(),
          JUPYTER_NOTEBOOK_CONFIG_FILE);
      FileUtil.copyFile(
          Paths.get(PathFinder.getEtcDir(), "ipynb_defaults",
              JUPYTER_NOTEBOOK_CONFIG_FILE).toString(),
          configFile.toString(), true);

      // Add a Content Security Policy header that allows only the
      // portal host (or the configured csp domain) to iframe the notebooks
      String portalUrl = TuringSiteManager.getInstance().getSecurityManager()
          .getSecurityConfig().getPortalProperties().getString("portalUrl");
      String host = "";
      try {
        URL url = new URL(portalUrl);
        host = url.getHost();
        TuringSystemConfig sysConfig = _turingConfigStore
            .getTuringSystemConfig();
        if (sysConfig.has("cspDomain") && !sysConfig.isNull("cspDomain")) {
          host = sysConfig.getString("cspDomain");
        }
      } catch (MalformedURLException e) {
        logger.debug(e.getLocalizedMessage());
        throw new AdminException(e.getLocalizedMessage());
      }

      String csp = "c.NotebookApp.tornado_settings = {'headers': {'Content-Security-Policy': \"frame-ancestors 'self' "
              + StringUtil.normalize(host, StringUtil.LOWER) + "\"}}\n";

      if (Files.exists(configFile)) {
        FileUtil.appendStringToFile(configFile.toString(), csp);
        FileUtil.appendStringToFile(configFile.toString(), "c.NotebookApp.ip='0.0.0.0'\n");
        this.setFilePermissions(configFile, false, false);
        logger.log(Level.FINE,
            TuringAdminLogCode.JUPYTER_CONFIG_FILE_COPY_SUCCESS
                .params(accessInfo.getUsername()),
            accessInfo.getUsername(), 0, null);
      }
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Copy the validated advanced product license
   * 
   * @param containerId, workspacePath
   * @throws AdminException
   */
  private void copyAdvancedLicenseToContainer(String containerId,
      Path workspacePath, String nbRtVer) throws AdminException {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
    }
    try {
      // the keycodes are read for a fixed product version
      final String productVersion = "10.8";
      String installDir = _turingSiteManager.getProductInstallDir();
      String[] keycodes = LicenseManager.getInstance()
          .getKeyCodesLicenseStrings(productVersion, installDir,
              Arrays.asList(TuringAdminProperties
                  .get("LICENSE_KEYCODE_ADVFEATURE_NAME")));
      if (null == workspacePath) {
        String licensePath;
        NotebookRuntimeLicenseVersion nbv = null;
        if (!(StringUtils.isEmpty(nbRtVer)))
          nbv = NotebookRuntimeLicenseVersion.valueOfVersion(nbRtVer);
        if (null == nbv) {
          licensePath = TuringAdminProperties
              .get("LICENSE_KEYCODE_WINE_CONTAINER_LOCATION") + "License"
              + productVersion + "/sysgen/keycodes";
        } else {
          licensePath = TuringAdminProperties
              .get("LICENSE_KEYCODE_WINE_CONTAINER_LOCATION") + "License"
              + nbv.getLicenseVersion() + "/sysgen/keycodes";
        }
        // copy the license file to the docker container
        ExecCreation execId = docker.execCreate(containerId, new String[] {
            "bash", "-c", "echo \"" + keycodes[0] + "\" > " + licensePath },
            ExecCreateParam.attachStdout(), ExecCreateParam.attachStderr());
        docker.execStart(execId.id());
      } else {
        // write the keycodes to the workspace
        FileUtil.writeStringToFile(
            workspacePath.toString() + File.separator + ".keycodes", keycodes[0],
            true);
        if (!OSUtil.isWindows()) {
          this.setFilePermissions(Paths.get(workspacePath.toString()
              + File.separator + ".keycodes"), false, false);
        }
      }
      logger.log(Level.FINE,
          TuringAdminLogCode.LICENSE_COPY_TO_CONTAINER_SUCCESS);
    } catch (DockerException e) {
      throw new AdminException(
          TuringAdminLogCode.DOCKER_EXCEPTION.params(e.getCause()).message(),
          e);
    } catch (Exception e) {
      throw new AdminException(e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Get the Jupyter Sessions for the container
   * 
   * @param id
   * @return
   * @throws RuntimeException
   */
  public JupyterNotebookSession[] getContainerJupyterSessions(String id)
      throws AdminException {
    Args.checkForNull(id);
    Container cn = this.getContainer(id);
    String url = cn.getPrivateUrl().substring(0,
        cn.getPrivateUrl().indexOf("?token")) + "api/sessions";
    try {
      String sessionsResponse = TuringHTTPUtil
          .getSessionsFromURL(url, cn.getLaunchToken()).toString();
      final JSONArray sessions = new JSONArray(sessionsResponse);
      final JupyterNotebookSession[] ns = new JupyterNotebookSession[sessions
          .length()];
      for (int i = 0; i < sessions.length(); i++) {
        JSONObject obj = sessions.getJSONObject(i);
        ns[i] = JupyterNotebookSession.fromJSONString(obj.toString());
      }
      return ns;
    } catch (Exception e) {
      logger.log(Level.INFO,
          TuringAdminLogCode.FAILED_CONTACT_API_SESSIONS_CONTAINER.params(id));
      throw new AdminException(
          TuringAdminLogCode.FAILED_CONTACT_API_SESSIONS_CONTAINER.params(id));
    }
  }

  /**
   * Get the Jupyter Session Infos for the Container request, either locally or
   * from the machine where the container runs.
   * 
   * @param id
   * @return
   * @throws RuntimeException
   */
  public JupyterNotebookSessionInfos getJupyterSessionInfos(String id)
      throws AdminException {
    Args.checkForNull(id);
    try {
      Container cn = this.getContainer(id);
      if (null != cn && cn.getContainerType()
          .equalsIgnoreCase("executeNotebook")) {
        logger.log(Level.INFO,
            TuringAdminLogCode.CONTAINER_SESSIONS_EXECUTE_NOTEBOOK_NOT_ALLOWED);
        throw new AdminException(
            TuringAdminLogCode.CONTAINER_SESSIONS_EXECUTE_NOTEBOOK_NOT_ALLOWED);
      }

      ArrayList<ServerMachine> machines = _turingConfigStore
          .getAllServerMachines();
      String localMachine = ServerIPUtil.getFQLocalHost();
      if (machines.size() == 1)
        return getJupyterSessionInfosLocal(id);
      if (null != cn) {
        if (cn.getMachineName().equalsIgnoreCase(localMachine))
          // retrieve container info from local machine
          return getJupyterSessionInfosLocal(id);
        ServerMachine machine = _turingConfigStore
            .getServerMachine(cn.getMachineName());
        JSONObject json = makeAdminClientCall(machine, "sessions", id);
        JSONArray sessions = json.getJSONArray("sessions");
        JupyterNotebookSession[] ns = new JupyterNotebookSession[sessions
            .length()];
        for (int i = 0; i < sessions.length(); i++) {
          JSONObject obj = sessions.getJSONObject(i);
          ns[i] = JupyterNotebookSession.fromJSONString(obj.toString());
        }
        return new JupyterNotebookSessionInfos(Arrays.asList(ns), "sessions");
      }
      return null;
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  /**
   * Get the Jupyter Session Infos for the local Container request. If the
   * container is not available locally it will throw an exception
   * 
   * @param id
   * @return
   * @throws RuntimeException
   */
  public JupyterNotebookSessionInfos getJupyterSessionInfosLocal(String id)
      throws AdminException {
    Args.checkForNull(id);
    try {
      JupyterNotebookSession[] jns = this.getContainerJupyterSessions(id);
      return new JupyterNotebookSessionInfos(
          Arrays.asList(jns), "sessions");
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Deletes a jupyter session from the specified container
   * 
   * @param id
   * @param session
   * @return
   * @throws RuntimeException
   */
  public boolean deleteContainerJupyterSession(String id, String session)
      throws AdminException {
    Args.checkForNull(id);
    Container cn = this.getContainer(id);
    String url = cn.getPrivateUrl().substring(0,
        cn.getPrivateUrl().indexOf("?token")) + "api/sessions/" + session;
    try {
      boolean success = TuringHTTPUtil.deleteSessionFromUrl(url,
          cn.getLaunchToken());
      logger.debug("Terminated old Jupyter Session " + session);
      return success;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Deletes old inactive containers on the local machine.
   * 
   * @throws RuntimeException
   */
  public void deleteOldContainersNoSessions() throws AdminException {
    // get the query param for the max inactive threshold
    TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
    try {
      for (Container cn : getAllContainersLocal(
          ServerIPUtil.getFQLocalHost())) {
        boolean okToDelete = true;
        try {
          JupyterNotebookSession[] jns = this.getContainerJupyterSessions(cn.getId());
          for (JupyterNotebookSession session : jns) {
            if (session.getType().equalsIgnoreCase("notebook")) {
              // ensure if its a new notebook then we check if over it is
              // over the threshold or not,
              // if not over the threshold we don't shut down
              if (session.getPath().startsWith(NotebooksManager.NEW_NOTEBOOK_ITEMID_PREFIX)) {
                if (session.getKernel().getString("execution_state").equalsIgnoreCase("idle")
                    || session.getKernel().getString("execution_state").equalsIgnoreCase("starting")) {

                  String lastActivity = session.getKernel().getString("last_activity");
                  DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(lastActivity);
                  long epoch = dt.getMillis();

                  ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                  ZonedDateTime threshold = now.minus(csc.getIdleNotebookThreshold(),
                      ChronoUnit.MINUTES);
                  long threshEpoch = threshold.toInstant().toEpochMilli();
                  if (epoch > threshEpoch) {
                    okToDelete = false;
                  }
                }
              } else {
                okToDelete = false;
              }
            }
          }
        } catch (Exception e) {
          // if getting the sessions fail just continue;
          continue;
        }
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime threshold = now.minus(
            csc.getContainerCreatedThreshold(), ChronoUnit.MINUTES);
        long thresh = threshold.toInstant().toEpochMilli();
        long created = cn.getDateCreated().getTime();
        // delete container if okToDelete && the created time is longer than
        // acceptable threshold
        if (okToDelete && created <= thresh) {
          this.terminateContainer(cn.getId());
          logger.log(Level.INFO,
              TuringAdminLogCode.CONTAINER_SUCCESSFULLY_CLEANED_UP
                  .params(cn.getId()));
        }
      }
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      logger.log(Level.INFO,
          TuringAdminLogCode.FAILED_TO_CLEAN_UP_ORPHANED_NOTEBOOKS);
    }
  }

  public Path getUserWorkspace(String username) {
    Path userWorkspace = userWorkspace(username);
    if (userWorkspace == null)
      userWorkspace = createUserWorkspace(username);
    return userWorkspace;
  }

  private Path userWorkspace(String username) {
    Args.checkForNull(username);
    ServerDirectory[] serverDirs = _turingConfigStore
        .getAllServerDirs(ServerDirectoryType.WORKSPACE);
    if (serverDirs.length > 0) {
      String userWorkspace = Paths.get(serverDirs[0].getPath(), username)
          .toAbsolutePath().toString();
      if (Files.notExists(Paths.get(userWorkspace)))
        return null;
      return Paths.get(userWorkspace);
    }
    return null;
  }

  private Path createUserWorkspace(String username) {
    ServerDirectory[] serverDirs = _turingConfigStore
        .getAllServerDirs(ServerDirectoryType.WORKSPACE);
    if (serverDirs.length > 0) {
      String userWorkspace = Paths.get(serverDirs[0].getPath(), username)
          .toAbsolutePath().toString();
      FileUtil.createDirIfNotExist(userWorkspace);
      // update permissions
      this.setFilePermissions(Paths.get(userWorkspace), true, true);
      return Paths.get(userWorkspace);
    }
    return null;
  }

  /**
   * Pings the docker runtime and checks to see if the image exists or not
   * 
   * @param imageId
   * @return
   * @throws AdminException
   */
  public Boolean dockerImageExists(String imageId) throws AdminException {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }

    try {
      List<Image> images = docker.listImages();
      boolean imgFound = false;
      for (Image img : images) {
        if (null != img.id() && (img.id().contains(imageId))) {
          imgFound = true;
          break;
        }
      }
      return imgFound;
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Retrieve all the container statistics for the containers on the cluster
   * 
   * @return
   * @throws AdminException
   */

  public ContainerStatisticsInfos getAllContainerStatistics()
      throws AdminException {
    try {
      JSONArray array = new JSONArray();
      ArrayList<ServerMachine> machines = _turingConfigStore
          .getAllServerMachines();
      if (machines.size() == 1) {
        array = JSONUtil.mergeMultiJsonArrayStrings(array, getAllContainerStatsLocal());
      } else if (machines.size() > 1) {
        for (ServerMachine m : machines) {
          if (m.getMachineName()
              .equalsIgnoreCase(ServerIPUtil.getFQLocalHost())) {
            array = JSONUtil.mergeMultiJsonArrayStrings(array, getAllContainerStatsLocal());
          } else {
            ServerMachine machine = _turingConfigStore
                .getServerMachine(m.getMachineName());
            JSONObject json = makeAdminClientCall(machine, "allStatistics", null);
            if (null != json && json.has("localContainerStats") && json
                .getJSONArray("localContainerStats").length() > 0) {
              array = JSONUtil.mergeMultiJsonArrayStrings(array, json
                  .getJSONArray("localContainerStats"));
            }
          }
        }
      }
      final ContainerStatistics[] cs = new ContainerStatistics[array.length()];
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        cs[i] = ContainerStatistics.fromJSONString(obj.toString());
      }
      return new ContainerStatisticsInfos(Arrays.asList(cs), "statistics");
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(
          TuringAdminLogCode.CONTAINER_ALL_STATS_ERROR, e);
    }
  }

  /**
   * Retrieve the locally available container statistics
   * 
   * @return
   * @throws AdminException
   */

  public JSONArray getAllContainerStatsLocal() throws AdminException {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }

    try {
      JSONArray array = new JSONArray();
      ContainerStats stats = null;
      ContainerStatistics cs = null;
      for (Container cn : getAllContainersLocal(
          ServerIPUtil.getFQLocalHost())) {
        try {
          stats = docker.stats(cn.getContainerId());
        } catch (ContainerNotFoundException e) {
          logger.debug(e);
        }
        String status = containerRunningStatus(cn.getContainerId());
        if ("running".equalsIgnoreCase(status)) {
          if (null != stats) {
            try {
              cs = createContainerStatisticsObject(stats, cn.getId(),
                  cn.getContainerId());
              array.put(cs.toJSON());
            } catch (Exception e) {
              logger.debug(e);
            }
          }
        }
      }
      return array;
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  /**
   * Get notebook container statistics
   * 
   * @param id
   * @return
   * @throws RuntimeException
   */
  public ContainerStatistics getContainerStats(String id)
      throws AdminException {
    Args.checkForNull(id);
    try {
      assertContainerAccessible(id);
      // now get the machine if available
      String localMachine = ServerIPUtil.getFQLocalHost();
      String containerExistsServer = this.getMachineWhereContainerExists(id);
      if (null == containerExistsServer) {
        return null;
      } else if (containerExistsServer.equalsIgnoreCase(localMachine)) {
        return this.getContainerStatsLocal(id);
      }
      // if container exists on another server fetch that info via an api call
      else {
        ServerMachine machine = _turingConfigStore
            .getServerMachine(containerExistsServer);
        JSONObject json = makeAdminClientCall(machine, "statistics", id);
        return ContainerStatistics.fromJSONString(json.toString());
      }
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  /**
   * Retrieve the container statisitics for a particular notebook
   * 
   * @param containerId
   * @return
   * @throws AdminException
   */

  public ContainerStatistics getContainerStatsLocal(String containerId)
      throws AdminException {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }
    try {
      ContainerStats stats = null;
      Container[] cns = getAllContainersLocal(
          ServerIPUtil.getFQLocalHost());
      String dockerId = "";
      for (int i = 0; i < cns.length; i++) {
        if (cns[i].getId().equalsIgnoreCase(containerId)) {
          stats = docker.stats(cns[i].getContainerId());
          dockerId = cns[i].getContainerId();
          break;
        }
      }
      ContainerStatistics cs = null;
      if (null != stats)
        cs = createContainerStatisticsObject(stats, containerId, dockerId);
      return cs;
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(
          TuringAdminLogCode.CONTAINER_STATS_ERROR.params(containerId), e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  private ContainerStatistics createContainerStatisticsObject(
      ContainerStats stats, String id, String containerId) {
    ContainerStatistics contStats = new ContainerStatistics();
    contStats.setTimeStamp(new Date());
    contStats.setMachine(ServerIPUtil.getFQLocalHost());
    contStats.setContainerId(containerId);
    contStats.setId(id);
    try {
      contStats.setMemoryUsage(
          (float) (stats.memoryStats().usage() - stats.memoryStats().stats().cache())
              / (float) Math.pow(1024, 3));
      contStats.setMemoryLimit(
          (float) (stats.memoryStats().limit()) / (float) Math.pow(1024, 3));
      double deltaTotalCPU = stats.cpuStats().cpuUsage().totalUsage()
          - stats.precpuStats().cpuUsage().totalUsage();
      double deltaSystemCPU = stats.cpuStats().systemCpuUsage()
          - stats.precpuStats().systemCpuUsage();
      double cpuPerc = 0;
      if ((deltaTotalCPU > 0) && (deltaSystemCPU > 0)) {
        // count only the cpus with a non-zero usage for the percent cpu
        // calculation
        ArrayList<Long> nonzeros = new ArrayList<Long>(
            stats.cpuStats().cpuUsage().percpuUsage());
        int activeCpus = 0;
        for (Long val : nonzeros) {
          if (val != 0)
            activeCpus++;
        }
        cpuPerc = (deltaTotalCPU / deltaSystemCPU * activeCpus) * 100.0;
      }
      contStats.setPercentCpu(cpuPerc);
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(
          TuringAdminLogCode.CONTAINER_STATS_ERROR.params(containerId), e);
    }
    return contStats;
  }

  private String getSecurityUser() {
    AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
    if (adminCtx == null) {
      return "";
    }

    SecurityUser requestingUser = adminCtx.getSecurityUser();
    if (requestingUser != null) {
      return requestingUser.getUsername();
    }
    return "";
  }

  public List<String> getContainerLogs(String containerId, int tail) {
    try {
      assertContainerAccessible(containerId);
      // now get the machine if available
      String localMachine = ServerIPUtil.getFQLocalHost();
      String containerExistsServer = this
          .getMachineWhereContainerExists(containerId);
      if (null == containerExistsServer) {
        return null;
      } else if (containerExistsServer.equalsIgnoreCase(localMachine)) {
        return this.getContainerLogsLocal(containerId, tail);
      }
      // if container exists on another server fetch that info via an api call
      else {
        ServerMachine machine = _turingConfigStore
            .getServerMachine(containerExistsServer);
        JSONObject args = new JSONObject();
        args.put("containerId", containerId);
        args.put("tail", tail);
        JSONObject json = makeAdminClientCall(machine, CONTAINER_LOGS,
            args.toString());
        JSONArray jsonArray = json.getJSONArray(CONTAINER_LOGS);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          list.add(jsonArray.getString(i));
        }
        return list;
      }
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  public List<String> getContainerLogsLocal(String containerId, int tail) {
    DockerClient docker = null;
    LogStream logStream = null;
    try {
      docker = DefaultDockerClient.fromEnv().build();
      List<String> dockerLogString = new ArrayList<>();
      logStream = docker.logs(containerId, LogsParam.stderr(),
          LogsParam.stdout(), LogsParam.tail(tail));
      if (logStream != null) {
        dockerLogString = Arrays.asList(logStream.readFully().split("\n"));
        logStream.close();
      }
      return dockerLogString;
    } catch (DockerCertificateException e) {
      logger.log(Level.WARNING,
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT);
      throw new AdminException(
          TuringAdminLogCode.DOCKER_UNABLE_TO_ESTABLISH_ENVIRONMENT
              .params(e.getCause()).message(),
          e);
    } catch (Exception e) {
      logger.log(Level.WARNING,
          TuringAdminLogCode.CONTAINER_FAILED_TO_ENTER_RUNNING_STATE.params(""));
      throw new AdminException(
          TuringAdminLogCode.CONTAINER_FAILED_TO_ENTER_RUNNING_STATE
              .params(e.getCause()).message(),
          e);
    } finally {
      if (logStream != null) {
        try {
          logStream.close();
        } catch (Exception e) {

        }
      }
      if (null != docker)
        docker.close();
    }
  }

  private void assertContainerAccessible(String containerId) {
    if (!isContainerAccessible(containerId)) {
      AdminOperationContext context = AdminOperationContextManager.getContext();
      SecurityUser su = context.getSecurityUser();
      logger.log(Level.DEBUG,
          TuringAdminLogCode.CONTAINER_NOT_ACCESSIBLE.params(su.getUsername(),
              containerId),
          su.getUsername(), 0, null);
      throw new AdminException(TuringAdminLogCode.CONTAINER_NOT_ACCESSIBLE);
    }
  }

  private String getMachineWhereContainerExists(String containerId) {
    ArrayList<ServerMachine> machines = _turingConfigStore
        .getAllServerMachines();
    String containerExistsServer = null;
    if (machines.size() == 1)
      return machines.get(0).getMachineName();
    else {
      Container[] cns = getAllContainers(false);
      for (int i = 0; i < cns.length; i++) {
        if (cns[i].getId().equalsIgnoreCase(containerId)) {
          containerExistsServer = cns[i].getMachineName();
          return containerExistsServer;
        }
      }
    }
    return containerExistsServer;
  }

  private JSONObject makeAdminClientCall(ServerMachine machine, String operation,
      String args) {
    try {
      AdminClient adminClient;
      AdminOperationContext context = AdminOperationContextManager.getContext();
      AccessInfo accessInfo = context.getAccessInfo();
      if (null == accessInfo.getToken()) {
        // generate an admin token and send that to the server machine
        String token = AdminTokenUtil.generateAdminToken(
            _turingSiteManager.getTokenManager(), _turingConfigStore);
        adminClient = new AdminClient(machine.getAdminURL(), token, null);
      } else {
        adminClient = new AdminClient(machine.getAdminURL(), accessInfo.getToken(),
            accessInfo.getReferer());
      }
      return adminClient.doLocalOperation(operation, args);
    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    }
  }

  public boolean isContainerAccessible(String containerId) {
    Container cn = _turingConfigStore.getContainer(containerId);
    if (cn == null) {
      return false;
    }
    return true;
  }

  public void writeTestFileToContainer(String containerId) {
    DockerClient docker;
    // first check if we can connect to the docker daemon
    try {
      docker = DefaultDockerClient.fromEnv().build();
    } catch (DockerCertificateException e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(
          TuringAdminLogCode.FAILED_TO_ESTABLISH_DOCKER_ENVIRONMENT.message(),
          e);
    }
    try {
      ExecCreation execId2 = docker.execCreate(containerId,
          new String[] { "bash", "-c",
              "echo \"Hello World\" >> /arcgis/home/helloworld.txt" },
          ExecCreateParam.attachStdout(), ExecCreateParam.attachStderr());
      final LogStream stream2 = docker.execStart(execId2.id());
      stream2.readFully();
    } catch (Exception e) {
      logger.debug(e);
    } finally {
      // close the docker client once the operation is completed
      if (null != docker)
        docker.close();
    }
  }

  private void assertEnvironmentValid() throws AdminException {
    if (TuringSiteManager.getInstance().getSecurityManager()
        .getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_TOKEN) {

      logger.log(Level.WARNING, AdminLogCode.SERVER_NOT_FEDERATED);
      throw new AdminException(AdminLogCode.SERVER_NOT_FEDERATED);
    }

    // ensure we can connect to docker
    if (!canConnectToDockerEnv()) {
      logger.log(Level.SEVERE, TuringAdminLogCode.UNABLE_TO_CONNECT_TO_DOCKER);
      throw new AdminException(
          TuringAdminLogCode.UNABLE_TO_CONNECT_TO_DOCKER.message());
    }

    // Ensure that the machine can launch a container
    if (!canCreateContainer()) {
      logger.log(Level.WARNING,
          TuringAdminLogCode.CONTAINER_CAPACITY_EXCEEDED
              .params(maxOpenNotebookContainersSetting()));
      throw new AdminException(
          TuringAdminLogCode.CONTAINER_CAPACITY_EXCEEDED
              .params(maxOpenNotebookContainersSetting()));
    }

    // ensure the server is federated with a portal
    if (TuringSiteManager.getInstance().getSecurityManager()
        .getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_TOKEN) {

      logger.log(Level.WARNING, AdminLogCode.SERVER_NOT_FEDERATED);
      throw new AdminException(AdminLogCode.SERVER_NOT_FEDERATED);
    }
  }

  /**
   * Determine if we want to use Notebook Runtime 3.0 and up for encrypting
   * portal token in nb_auth_file
   * @param version
   * @return
   */
  public boolean needEncryptToken(double version) {
    if (version >= 3.0) {
      return true;
    }
    return false;
  }

  private long convertToBytes(long val, String unit) {
    long bytes = 0;
    if (unit.equalsIgnoreCase("g")) {
      bytes = val * 1024 * 1024 * 1024;
    } else if (unit.equalsIgnoreCase("m")) {
      bytes = val * 1024 * 1024;
    } else if (unit.equalsIgnoreCase("k")) {
      bytes = val * 1024;
    }
    return bytes;
  }

  /**
   * 
   * @return host config builder with the resource limits and the directory
   *         binds to pass to docker container
   */
  private HostConfig.Builder buildHostConfig(String username, long mem, long shmSize,
      long swap, long cpus) {
    Path userWorkspace = this.getUserWorkspace(username);
    if (userWorkspace != null) {
      HostConfig.Builder hostBuilder = HostConfig.builder();
      hostBuilder.memory(mem)
          .nanoCpus(cpus * 1000000000L)
          .memorySwap(swap)
          .shmSize(shmSize);

      Map<String, String> mapOfDirBinds = new HashMap<>();

      mapOfDirBinds.put(userWorkspace.toString(),
          TuringAdminProperties.get("CONTAINER_COPY_LOCATION_ROOT"));
      String samplesData = _turingConfigStore.getSamplesDataLocation();
      // attempt to set the default samples data in the workspace server dir
      if (StringUtils.isEmpty(samplesData)) {
        ServerDirectory[] serverDirs = _turingConfigStore
            .getAllServerDirs(ServerDirectoryType.WORKSPACE);
        if (serverDirs.length > 0) {
          samplesData = Paths.get(serverDirs[0].getPath(), "samplesdata")
              .toAbsolutePath().toString();
          if (Files.notExists(Paths.get(samplesData)))
            samplesData = "";
        }
      }

      logger.debug("samplesData location is set to " + samplesData);
      if (samplesData != null && !samplesData.isEmpty()) {
        mapOfDirBinds.put(samplesData,
            TuringAdminProperties.get("CONTAINER_MOUNT_POINT")
                + TuringAdminProperties.get("CONTAINER_SAMPLES_DATA_MOUNT_PATH"));
      } else {
        logger.log(Level.SEVERE,
            TuringAdminLogCode.FAILED_TO_MOUNT_SAMPLESDATA_PATH);
      }

      // mount all data server directories below the container mount point
      ServerDirectory[] dataDirs = _turingSiteManager.getSystemManager()
          .getServerDirectoriesByType(ServerDirectoryType.DATA);
      if (dataDirs != null && dataDirs.length > 0) {
        for (ServerDirectory dataDir : dataDirs) {
          mapOfDirBinds.put(dataDir.getPath(),
              TuringAdminProperties.get("CONTAINER_MOUNT_POINT")
                  + TuringAdminProperties.get("CONTAINER_SERVER_DIRS_MOUNT_PATH")
                  + "/" + dataDir.getName());
        }
      }

      List<Bind> binds = new ArrayList<HostConfig.Bind>();
      for (String srcPath : mapOfDirBinds.keySet()) {
        logger.debug("Binding container to directory path: " + srcPath + " --> "
            + mapOfDirBinds.get(srcPath));
        // mount the samples data as readonly in the container
        if ((!StringUtils.isEmpty(samplesData))
            && srcPath.equalsIgnoreCase(samplesData)) {
          Bind bind = Bind.builder().from(srcPath).to(mapOfDirBinds.get(srcPath))
              .readOnly(true).build();
          binds.add(bind);
        } else {
          Bind bind = Bind.builder().from(srcPath).to(mapOfDirBinds.get(srcPath))
              .build();
          binds.add(bind);
        }
      }
      hostBuilder.binds(binds.toArray(new Bind[0]));
      return hostBuilder;
    }
    // if we made it here it means we have to report an exception back
    logger.log(Level.SEVERE,
        TuringAdminLogCode.FAILED_TO_ACCESS_USER_WORKSPACE_DIR);
    throw new AdminException(
        TuringAdminLogCode.FAILED_TO_ACCESS_USER_WORKSPACE_DIR.message());
  }

}
