/*
 * Runs submitted notebook-execution jobs in containers, using one scanner thread and a fixed pool
 * of executor threads. init checks that the site is connected and ready and that a JOBS directory
 * exists, then starts an initializer thread. That thread reads the per-node limit and starts the
 * scanner and executors. The scanner moves jobs from the jobs directory into the shared queue
 * while the shared capacity counter is positive. Each executor takes a job, lowers capacity,
 * launches a container, polls it until it exits, is cancelled or times out, records the outcome in
 * the config store, and restores capacity. shutdown sets the volatile flag that all these loops
 * check.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.execution.DirJobScanner;
import com.esri.arcgis.carbon.admin.execution.Job;
import com.esri.arcgis.carbon.admin.system.AsyncJobStatus;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.common.JSONUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringAdminProperties;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;
import com.esri.arcgis.turing.admin.system.ContainerResponse;
import com.esri.arcgis.turing.admin.system.ContainersManager;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotebookExecutorSingleton {

	/**
	 * Milliseconds the scanner sleeps before each pass over the jobs directory.
	 */
	public static final long CAPACITY_CHECK_INTERVAL = 3000; // 3 seconds
	
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());
	private ArrayList<ExecutorThread> executors = new ArrayList<ExecutorThread>();
	/**
	 * Handoff between the scanner, which fills the queue, and the executor threads, which take
	 * jobs from it.
	 */
	private LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();

	/**
	 * Volatile so worker threads see the change. The flag is checked only at the top of each loop,
	 * so an idle executor can keep waiting up to 10 seconds in poll, and a busy one first finishes
	 * its current job.
	 */
	private volatile boolean stopThread = false;

	/**
	 * Used when the system config has no maxExecuteNotebookContainersPerNode value, and it also
	 * sets the size of the executor pool.
	 */
	private int maxInstances = 5;

	private String jobsDirPath = null;
	
	private ScannerThread scanner = null;
	private InitializerThread initializer = null;

	/**
	 * Number of free executor slots. It is set to maxInstances, decremented when an executor takes
	 * a job and incremented again in that executor's finally block. It is also passed to the job
	 * scanner when plucking jobs.
	 */
	private AtomicInteger capacity = new AtomicInteger();
	private AtomicBoolean initialized = new AtomicBoolean(false);
	private TuringSiteManager _turingSiteManager;
	private TuringConfigStore _turingConfigStore;
	private volatile long scanInterval = CAPACITY_CHECK_INTERVAL;
	
	/**
	 * The JVM creates INSTANCE once, when getInstance first touches this holder class, so creation
	 * is lazy and class initialization handles thread safety.
	 */
	private static class NotebookExecutorSingletonHolder {
        public static NotebookExecutorSingleton INSTANCE = new NotebookExecutorSingleton();
    }
	
	public static NotebookExecutorSingleton getInstance() {
		return NotebookExecutorSingletonHolder.INSTANCE;
	}

	/**
	 * Returns without starting anything if the site is not connected or ready, or if it has no
	 * JOBS directory, so it can be called again later. Once an initializer exists, later calls do
	 * not start another. Any exception is rethrown unchecked.
	 */
	public void init(TuringSiteManager siteManager) {
		try {
			_turingSiteManager = siteManager;
			if(_turingSiteManager.isSiteConnected() && _turingSiteManager.isSiteReady() ) {
				_turingConfigStore = _turingSiteManager.getTuringConfigStore();
			}
			else {
				return;
			}
			
			ServerDirectory[] jobsDir = _turingSiteManager.getSystemManager().getServerDirectoriesByType(ServerDirectoryType.JOBS);
			if ( jobsDir != null && jobsDir.length > 0) {
				// Only the first JOBS directory is scanned.
				jobsDirPath = jobsDir[0].getPath();
			}
			
			// Really no reason to run all this until we have the job path to scan
			if ( jobsDirPath == null ) {
				logger.debug("There is no JOBS ServerDirectory to initialize NotebookExecutorSingleton.");
				return;
			}
			
			if ( null == initializer ) {
				initializer = new InitializerThread();
				initializer.start();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void shutdown() {
		stopThread = true;
	}

	/**
	 * Runs under the instance lock and returns early once the initialized flag is set. The limit
	 * is parsed from the value's string form, so both 3 and "3" give 3. A value that is not a
	 * number throws NumberFormatException, which ends the initializer thread.
	 */
	private synchronized void initialize() throws Exception {
		if (initialized.get())
			return;
		
		// Get the number of maximum executions we can do at once
		TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
		if ( csc.has("maxExecuteNotebookContainersPerNode") && ! csc.isNull("maxExecuteNotebookContainersPerNode") ) {
			maxInstances = Integer.valueOf(csc.get("maxExecuteNotebookContainersPerNode").toString());
		}
		
		scanner = new ScannerThread();
		scanner.start();
		
		logger.log(Level.DEBUG, TuringAdminLogCode.EXECUTOR_CAPACITY_SET.params(maxInstances));
		capacity.set(maxInstances);
		// Starts one thread per slot; for example, 5 gives five executors. A limit of 0 or less
		// starts none and leaves capacity at or below zero, so the scanner never queues a job.
		for (int i = 1; i <= maxInstances; i++) {
			ExecutorThread t = new ExecutorThread();
			executors.add(t);
			t.start();
		}
	}
	
	public class InitializerThread extends Thread {
		
		public InitializerThread() {
			setDaemon(true);
			setName("NotebookExecutorSingletonInitializerThread");
		}

		@Override
		public void run() {
			// Retries every second while initialize throws FileNotFoundException. Any other
			// exception ends the thread with initialized still false.
			while( ! initialized.get() ) {
				try {
					initialize();
					initialized.set(true);
				} catch (FileNotFoundException e) {
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException ie) {
						return;
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}	
		}
	}

	public class ScannerThread extends Thread {

		public ScannerThread() {
			setDaemon(true);
			setName("NotebookExecutorSingletonScannerThread");
		}

		@Override
		public void run() {

			logger.debug(TuringAdminLogCode.STARTING_SCANNER_THREAD.message());
			
			File submittedJobsDir = null;
			if ( jobsDirPath != null ) {
				submittedJobsDir = new File(jobsDirPath);
			}
			
			DirJobScanner scanner = null;
			if ( submittedJobsDir != null ) {
				scanner = new DirJobScanner(submittedJobsDir);
			}
			
			while (stopThread == false) {
				try {
					Thread.sleep(CAPACITY_CHECK_INTERVAL);
					int currentCapacity = capacity.get();
					if (currentCapacity <= 0) {
						logger.log(Level.DEBUG, TuringAdminLogCode.NO_CAPACITY_FOR_EXECUTION);
						continue;
					}

					if (currentCapacity < maxInstances) {
						logger.log(Level.DEBUG, TuringAdminLogCode.EXECUTORS_HAVE_CAPACITY.params(currentCapacity));
					}
					
					// Scans only when the path is empty or the directory exists, so a missing
					// directory is skipped on this pass and checked again on the next one.
					if ((jobsDirPath != null) && (jobsDirPath.isEmpty() || submittedJobsDir.exists())) {
						boolean submitted;
						// Repeats while the scanner reports that it submitted a job, so one pass
						// can queue several jobs.
						do {
							submitted = scanner.pluckJobsAndPutIntoExecutorQueue(queue, capacity);
						} while (submitted);
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					// Scan errors are only logged, and the loop keeps running.
					logger.debug("Error encountered while scanning for job to execute. "
							+ e.getLocalizedMessage());
				}
			}
		}

	}
	
	public class ExecutorThread extends Thread {

		public ExecutorThread() {
			setDaemon(true);
			setName("NotebookExecutorSingletonExecutorThread");
		}

		@Override
		public void run() {
			while (stopThread == false) {
				boolean jobPickedUp = false;
				try {
					// The timeout lets an idle executor recheck stopThread at least every 10
					// seconds.
					Job job = queue.poll(10, TimeUnit.SECONDS);
					if (job == null)
						continue;
					// Marks the decrement below, so the finally block gives back a slot only when
					// one was taken.
					jobPickedUp = true;
					capacity.decrementAndGet();
					logger.debug(">>>>>>> Capacity has been decremented to " + capacity.get());

					NotebooksManager nm;
					String jobId = job.getJobID();
					long start = System.currentTimeMillis();
					
					ExecuteNotebookRequest enr = ExecuteNotebookRequest.fromJSONString(job.getRequestProperties().toString());

					ContainersManager cm = _turingSiteManager.getContainersManager();
					
					// Fall back to the default timeout from the admin properties
					TuringSystemConfig csc = _turingConfigStore.getTuringSystemConfig();
					// optInt gives 0 when the key is missing or not numeric. In that case the
					// admin property supplies the limit, in minutes.
					int maxTime = csc.optInt("maxExecuteNotebookTimeMinutes");
					if ( maxTime == 0) {
						maxTime = Integer.valueOf(TuringAdminProperties.get("MAX_EXECUTE_NOTEBOOOK_TIME_MINUTES"));
					}
					logger.log(Level.FINE, TuringAdminLogCode.EXECUTE_NOTEBOOK_INITIATING.params(enr.getItemId()));
					
					ContainerResponse resp = null;
					try {
						resp = cm.executeContainer(enr);
						// Write out information about the container we launched
						logger.debug(">>>>>>> Container " + resp.getContainerConnectionInfo().getId() + " is running jobId " + jobId);
					}
					catch (AdminException a) {
						// A failed launch marks the job FAILED with code 400 and the error text.
						// resp stays null, so polling is skipped and the completion log records a
						// null status.
						logger.debug(">>>>>>> Container failed to launch and execute for jobId " + jobId);
						logger.debug(a);
						
						_turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
						String[] msg = { a.getLocalizedMessage() };
						_turingConfigStore.putAsyncJobError(jobId, new JSONObject().put("code", 400), new JSONArray(Arrays.asList(msg)));
					}

					String status = null;
					if ( null != resp ) {
						
						// Write out information about the container we launched
						try {
							_turingConfigStore.putAsyncJobResults(jobId, 
									new JSONObject().put(NotebooksManager.CONTAINER_CONFIGSTORE_ID, resp.getContainerConnectionInfo().getId()));
							_turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.PROCESSING);
						}
						catch (Throwable t) {
							logger.debug(t);
							logger.debug(">>>>>>> Error trying to update Job Attributes for jobId " + jobId + ".");
						}
						
						try {
							status = cm.containerRunningStatus(resp.getContainerConnectionInfo().getContainerId());
						}
						catch (Throwable t) {
							logger.debug(t);
							logger.debug(">>>>>>> Error trying to get container status for Container ID " + resp.getContainerConnectionInfo().getContainerId());
						}
						
						// toMinutes truncates, so with a 60-minute limit, 60 min 59 s gives 60,
						// which is not greater than 60. The timeout fires only once 61 whole
						// minutes have passed.
						boolean timeout = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - start) > maxTime;
						// Polls every 5 seconds. A failed status call inside the loop keeps the
						// previous status, so polling goes on. A failed first call leaves status
						// null, which skips the loop, and neither the timeout nor the cancel
						// status is written.
						while (status != null && !status.equalsIgnoreCase("exited") && !isCancelled(jobId) && !timeout) {
							Thread.sleep(5000);
							
							try {
								status = cm.containerRunningStatus(resp.getContainerConnectionInfo().getContainerId());
							}
							catch (Throwable t) {
								logger.debug(t);
								logger.debug(">>>>>>> Error trying to get container status for Container ID " + resp.getContainerConnectionInfo().getContainerId() 
										     + " for jobId " + jobId);
							}
							timeout = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - start) > maxTime;
						}
	
						if (timeout) {
							_turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.TIMED_OUT);
							_turingConfigStore.putAsyncJobError(jobId, new JSONObject().put("code", 400),
									JSONUtil.toStringJsonArray(Arrays.asList(TuringAdminLogCode.JOB_MAX_TIMEOUT.message().split("\n"))));
						}
						// Cancellation is read again from the store. If the job both timed out and
						// was cancelled, CANCELLED is written after TIMED_OUT.
						if (isCancelled(jobId)) {
							_turingConfigStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
							_turingConfigStore.putAsyncJobMessage(jobId, TuringAdminLogCode.JOB_CANCELLED.message(), true);
						}
						try {
							nm = _turingSiteManager.getNotebooksManager();
							// Called after every launched container whatever the outcome; failures
							// here are only logged.
							nm.updateExecuteNotebookJobStatus(jobId);
						} catch (Exception t) {
							logger.debug(">>>>>>> Error has occurred in updateExecuteNotebookJobStatus for jobId " + jobId);
							logger.debug(t);
						}
					}

					long stopped = System.currentTimeMillis();
					logger.log(Level.VERBOSE,
							TuringAdminLogCode.JOB_EXECUTION_COMPLETED.params(jobId, status, String.valueOf(stopped - start)));
					
				} catch (InterruptedException e) {
					logger.debug(e);
					logger.log(Level.WARNING, TuringAdminLogCode.STOPPING_EXECUTOR);
					return;
				} catch (Exception e) {
					// Any other failure is logged, and the thread goes on to the next job.
					logger.debug(e);
				} finally {
					if (jobPickedUp) {
						capacity.incrementAndGet();
						logger.debug(">>>>>>> Capacity incremented to " + capacity.get());
					}
					jobPickedUp = false;
				}
			}
		}
		
		/**
		 * Only a Boolean true counts as cancelled. A missing attribute, a value of another type or
		 * a store error all count as not cancelled.
		 */
		private boolean isCancelled(String jobId) {
			try {
				Object cancelled = _turingConfigStore.getAsyncJobAttr(jobId, "isCancelled");
				if (null == cancelled)
					return false;

				boolean cancel = false;
				if (cancelled instanceof Boolean) {
					cancel = (Boolean) cancelled;
				}

				return cancel;
			} catch (AdminException a) {
				logger.debug("An error has occurred trying to retrieve information about the job.");
				logger.debug(a);
				return false;
			}
		}

	}

}
