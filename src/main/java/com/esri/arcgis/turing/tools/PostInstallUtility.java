/*
 * Checks a local Docker installation and prepares notebook runtime images from the command line.
 * main dispatches on flags: -d runs isDockerInstalled then isDockerRunning, -p pulls the image
 * named in each runtime.json under FACTORY_RUNTIMES, -l loads an image archive, and -r asks the
 * site's NotebooksManager to refresh runtime image IDs. Each Docker step builds a shell process
 * rooted at the ArcGIS home directory, collects its output in a byte buffer and judges the result
 * by searching that text for fixed phrases. Pulling and loading go ahead only when both the
 * install check and the health check pass.
 */
package com.esri.arcgis.turing.tools;

import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.carbon.common.ProcessUtil;
import com.esri.arcgis.carbon.common.Utils;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.notebooks.NotebooksManager;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PostInstallUtility {
  public static final String DOCKER = "docker";
  public static final String VERSION = "-v";
  public static final String PS = "ps";
  public static final String PULL = "pull";
  public static final String LOAD = "load";
  public static final String INPUT = "--input";
  /**
   * Computed once when the class loads. Each subdirectory is read as one runtime whose
   * runtime.json must hold an imagePullString.
   */
  public static final String FACTORY_RUNTIMES = Paths.get(
      PathFinder.getArcGISHomeDir(),
      "framework", "etc", "factory", "runtimes")
      .toAbsolutePath().toString();

  private static final Logger LOGGER = Logger.getLogger(
    PostInstallUtility.class.getName());

  /**
   * Docker arguments are joined with this and split back apart, so "load,--input,/tmp/a.tar.gz"
   * becomes three arguments. An argument that itself holds a comma would be cut into pieces.
   */
  public static final String SEPERATOR = ",";

  public static void printUsage() {
    System.out.println("PostInstallUtility");
    System.out.println("   This tool checks if Docker is installed and running and pulls the Docker Image");
    System.out.println("Usage: PostInstallUtility [OPTIONS]");
    System.out.println("   OPTIONS:");
    System.out.println("   -d");
    System.out.println("      Checks if the Docker is installed and running");
    System.out.println("   -p");
    System.out.println("      Pulls the notebook images from the registry");
    System.out.println("   -l <filePath>");
    System.out.println("      Loads the docker image at filePath with tar.gz extension");
    System.out.println("   -r <version> <isAdvanced> <updateManifest>");
    System.out.println("      Reloads Esri provided Notebook Runtimes Image Id and optionally manifest");
    System.out.println("   -h");
    System.out.println("      prints this help");
  }

  /**
   * Runs id for the current user and returns true when the output contains "docker" anywhere, as
   * it does when a docker group appears in the group list. Any failure is printed and gives false.
   */
  public boolean isUserAddedToDocker() {
    try {
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(
          PathFinder.getArcGISHomeDir(), "id", new String[0]);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      String output = new String(bos.toByteArray());
      if (output != null && output.contains("docker")) {
        return true;
      }
    } catch (Exception e) {
      System.out.println(e);
    }
    return false;
  }

  public boolean isDockerInstalled() throws Exception {
    // On non-Windows systems a user outside the docker group raises an exception instead of
    // returning false, so main's -d branch exits with -2 rather than -1.
    if (!OSUtil.isWindows()) {
      if (!isUserAddedToDocker()) {
        System.out.println(Messages.ADD_USR_TO_DOCKER_GRP.getMessage());
        LOGGER.severe(Messages.ADD_USR_TO_DOCKER_GRP.getMessage());
        throw new Exception(Messages.ADD_USR_TO_DOCKER_GRP.getMessage());
      }
    }
    System.out.println(Messages.RUNNING_DIAGNOSTIC_TEST.getMessage());
    System.out.print(Messages.CHECK_DOCKER_INSTALLED.getMessage());
    ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(
        PathFinder.getArcGISHomeDir(), DOCKER, VERSION.split(SEPERATOR));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      String output = new String(bos.toByteArray());
      if (output != null && output.toLowerCase(Locale.ENGLISH).contains("version")) {
        // Takes the first run of digits as the major version. "Docker version 20.10.7" gives 20,
        // which passes; "Docker version 1.13.1" gives 1, which fails the 17 minimum.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(output);
        if (m.find()) {
          if (Integer.valueOf(m.group()) >= 17) {
            System.out.println("[OK]");
            System.out.println("  "+output);
            return true;
          }
          else {
            System.out.println("[Failed]");
            System.out.println("  "+output);
            System.out.println(Messages.DOCKER_VRSN_17_HIGHER.getMessage());
            LOGGER.severe(Messages.DOCKER_VRSN_17_HIGHER.getMessage());
            return false;
          }
        }
        else{
          System.out.println("[Failed]");
          System.out.println(output);
          LOGGER.fine(output);
          return false;
        }
      }
      else {
        System.out.println("[Failed]");
        System.out.println(output);
        LOGGER.fine(output);
        return false;
      }
    } catch (Exception e) {
      System.out.println("[Failed]");
      System.out.println(e);
      LOGGER.fine(e.getLocalizedMessage());
      return false;
    }
  }

  public boolean isDockerRunning() {
    System.out.print(Messages.CHECKING_DOCKER_HEALTH.getMessage());
    ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(
        PathFinder.getArcGISHomeDir(), DOCKER, PS.split(SEPERATOR));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      String output = new String(bos.toByteArray());
      // The daemon-down message differs by platform: Windows clients report "error during
      // connect", others "cannot connect to the docker daemon". Any other output, including other
      // errors, is treated as a running daemon.
      if (OSUtil.isWindows() && output.toLowerCase(Locale.ENGLISH).contains(
          "error during connect")) {
        System.out.println("[Failed]");
        System.out.println(output);
        return false;
      }
      else if (!OSUtil.isWindows() && output.toLowerCase(Locale.ENGLISH).contains(
          "cannot connect to the docker daemon")) {
        System.out.println("[Failed]");
        System.out.println(output);
        return false;
      }
      System.out.println("[OK]");
      return true;
    } catch (Exception e) {
      System.out.println("[Failed]");
      LOGGER.fine(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Pulls one image by name. call returns 1 on success and throws with Docker's output when it
   * contains "error response from daemon".
   */
  public class DockerPullCallable implements Callable<Integer> {
    String dockerImage;
    DockerPullCallable(String dockerImage) {
      this.dockerImage = dockerImage;
    }
    public Integer call() throws Exception {
      System.out.println(Messages.PULLING_DOCKER_IMAGE.getMessage(this.dockerImage));
      LOGGER.info(Messages.PULLING_DOCKER_IMAGE.getMessage(this.dockerImage));
      // Builds "pull,<image>", which splits into the two arguments pull and the image name.
      String command = PULL + SEPERATOR + this.dockerImage;
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(
          PathFinder.getArcGISHomeDir(), DOCKER, command.split(SEPERATOR));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      String output = new String(bos.toByteArray());
      if (output != null && output.toLowerCase(Locale.ENGLISH).contains(
          "error response from daemon")) {
        System.out.println(Messages.FAILED_TO_PULL_DOCKER_IMAGE.getMessage());
        LOGGER.fine(output);
        throw new Exception(output);
      }
      else{
        System.out.println(Messages.SUCCESSFULLY_PULLED_DOCKER_IMAGE.getMessage(this.dockerImage));
        LOGGER.info(Messages.SUCCESSFULLY_PULLED_DOCKER_IMAGE.getMessage(this.dockerImage));
      }
      return 1;
    }
  }

  public void dockerPullImage() throws Exception {
    try {
      if (isDockerInstalled() && isDockerRunning()) {
        System.out.println(Messages.STARTING_TO_PULL_DOCKER_IMAGE.getMessage());
        LOGGER.info(Messages.STARTING_TO_PULL_DOCKER_IMAGE.getMessage());
        // An empty runtimes directory pulls nothing yet still prints the overall success message.
        // A missing directory makes listFiles return null, and the loop then throws into the catch
        // below.
        File[] directories = new File(FACTORY_RUNTIMES).listFiles(File::isDirectory);
        ExecutorService threadPool = Executors.newCachedThreadPool();
        try {
          for (File directory : directories) {
            String filePath = Paths.get(directory.getAbsolutePath(), "runtime.json")
                .toAbsolutePath().toString();
            JSONObject runtime;
            // A missing or malformed runtime.json in any subdirectory stops the whole run, and
            // later runtimes are not pulled.
            try (FileInputStream in = new FileInputStream(new File(filePath))) {
              JSONTokener parser = new JSONTokener(in);
              runtime = new JSONObject(parser);
            }
            String imagePullString;
            try {
              System.out.println(Messages.ATTEMPTING_TO_PULL_DOCKER_IMAGE.getMessage());
              LOGGER.info(Messages.ATTEMPTING_TO_PULL_DOCKER_IMAGE.getMessage());
              imagePullString = runtime.getString("imagePullString");
            } catch (Exception e) {
              System.out.println("Could not find the default docker image. Use -l option instead");
              throw e;
            }
            // get is called right after submit, so pulls run one at a time in directory order. A
            // failed pull surfaces here as an ExecutionException that wraps the callable's
            // exception.
            Future<Integer> future = threadPool.submit(new DockerPullCallable(imagePullString));
            future.get();
          }
        } catch (Exception e) {
          LOGGER.fine(e.getLocalizedMessage());
          // The pool is shut down on the failure path as well as on the success path.
          threadPool.shutdown();
          throw e;
        }
        threadPool.shutdown();
        System.out.println(Messages.SUCCESSFULLY_PULLED_DOCKER_IMAGES.getMessage());
        LOGGER.info(Messages.SUCCESSFULLY_PULLED_DOCKER_IMAGES.getMessage());
      }
      else
        throw new Exception(Messages.CHECK_DOCKER_INSTALLED_AND_RUNNING.getMessage());
    } catch (Exception e) {
      LOGGER.fine(e.getLocalizedMessage());
      // Every failure, including the "not installed or not running" case, is wrapped in a new
      // Exception, so callers find the original as its cause.
      throw new Exception(e);
    }
  }

  public void loadDockerImage(String filePath) throws Exception {
    try {
      File dockerImage = new File(filePath);
      // The file's existence is checked before Docker is probed, so a bad path fails without
      // running any Docker commands.
      if (!dockerImage.exists()) {
        System.out.println(Messages.FILE_DOESNT_EXIST.getMessage(filePath));
        throw new Exception(Messages.FILE_DOESNT_EXIST.getMessage(filePath));
      }
      if (isDockerInstalled() && isDockerRunning()) {
        System.out.println(Messages.LOADING_DOCKER_IMAGE.getMessage(filePath));
        LOGGER.info(Messages.LOADING_DOCKER_IMAGE.getMessage(filePath));
        // Builds "load,--input,<filePath>". It relies on the path holding no comma.
        String command = LOAD + SEPERATOR + INPUT + SEPERATOR + filePath;
        ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(
            PathFinder.getArcGISHomeDir(), DOCKER, command.split(SEPERATOR));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ProcessUtil.waitForProcessExec(processBuilder, bos);
        String output = new String(bos.toByteArray());
        // Success requires "loaded image" in the output, matched without regard to case. Any other
        // output is printed and thrown.
        if (output != null && !output.toLowerCase(Locale.ENGLISH).contains(
            "loaded image")) {
          System.out.println(Messages.FAILED_TO_LOAD_DOCKER_IMAGE.getMessage(filePath));
          System.out.println(output);
          LOGGER.fine(output);
          throw new Exception(output);
        }
        else{
          System.out.println(Messages.SUCCESSFULLY_LOADED_DOCKER_IMAGE.getMessage(filePath));
          LOGGER.info(Messages.SUCCESSFULLY_LOADED_DOCKER_IMAGE.getMessage(filePath));
        }
      }
      else
        throw new Exception(Messages.CHECK_DOCKER_INSTALLED_AND_RUNNING.getMessage());
    } catch (Exception e) {
      LOGGER.fine(e.getLocalizedMessage());
      throw new Exception(e);
    }
  }

  /**
   * Fails with SITE_NOT_CONFIGED unless the site reports ready. The actual update of image IDs,
   * and of the manifest when updateManifest is set, is delegated to NotebooksManager.
   */
  public void updateDockerImageID(String version, boolean isAdvanced, boolean updateManifest) throws Exception {
    try {
      TuringSiteManager siteMgr = TuringSiteManager.getInstance();
      if (!siteMgr.isSiteReady()) {
        throw new Exception(Messages.SITE_NOT_CONFIGED.getMessage(
           "Notebook Server site"));
      }
      NotebooksManager nm = siteMgr.getNotebooksManager();
      nm.updateDockerImageIDsFromFactoryJSON(version, isAdvanced, updateManifest);
      System.out.println(Messages.SUCCESSFULLY_UPDATED_NOTEBOOK_RUNTIME.getMessage());
    } catch (Exception e) {
      // The error is logged at SEVERE here, while the Docker methods log failures at FINE.
      LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
      throw new Exception(e);
    }
  }

  /**
   * Flags are tested in the order -d, -p, -l, -r. Every matched branch ends in System.exit, so
   * only the first flag present runs. Exit codes: -d gives 0, -1 when a check fails, or -2 on an
   * exception; -p gives -3; -l gives -4; -r gives -1 for a wrong argument count or -3 on failure.
   */
  public static void main(String[] args) {
    if (args.length == 0 || Utils.hasOpt("-h", args)) {
      printUsage();
      return;
    }
    PostInstallUtility postInstallUtility = new PostInstallUtility();
    if (Utils.hasOpt("-d", args)) {
      try {
        boolean dockerInstalled = postInstallUtility.isDockerInstalled();
        boolean dockerRunning = postInstallUtility.isDockerRunning();
        System.exit((dockerInstalled && dockerRunning) ? 0 : -1);
      } catch (Exception e) {
        System.exit(-2);
      }
    }
    if (Utils.hasOpt("-p", args)) {
      try {
        postInstallUtility.dockerPullImage();
        System.exit(0);
      } catch (Exception e) {
        System.exit(-3);
      }
    }
    if (Utils.hasOpt("-l", args)) {
      final String filePath = Utils.getOpt("-l", args);
      try {
        postInstallUtility.loadDockerImage(filePath);
        System.exit(0);
      } catch (Exception e) {
        System.exit(-4);
      }
    }
    if (Utils.hasOpt("-r", args)) {
      try {
        // -r reads its values by position, so it must come first with exactly three values after
        // it. For example, "-r 11.0 true false" sets version "11.0", isAdvanced true and
        // updateManifest false. Any value other than "true", in any case, parses as false.
        if(args.length != 4){
          System.out.println("Incorrect number of arguments for the -r parameter.");
          printUsage();
          System.exit(-1);
        }
        String version = args[1];
        boolean isAdvanced = Boolean.parseBoolean(args[2]);
        boolean updateManifest = Boolean.parseBoolean(args[3]);
        postInstallUtility.updateDockerImageID(version, isAdvanced, updateManifest);
        System.exit(0);
      } catch (Exception e) {
        System.exit(-3);
      }
    }
    // Reached only when arguments were given but none of the known flags matched.
    printUsage();
  }
}
