package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZaveDownloadManager {

    /**
     * Tag key for store progress information
     */
    private final static String TAG_KEY_GLOBAL_PROGRESS_ID = "KeyGlobalProgressID";
    private final static String TAG_KEY_FIRST_PART_PROGRESS_ID = "KeyFirstPartProgressID";
    /**
     * Tag key for store IssueID information
     */
    private final static String TAG_KEY_ISSUE_ID = "KeyIssueID";

    /**
     * Tag key for store IsReadable information
     */
    private final static String TAG_KEY_IS_READABLE = "KeyIsReadable";

    /**
     * Tag key for store TaskInfo information
     */
    private static final String TAG_KEY_TASK_INFO = TaskInfo.class.getName();

    /**
     * Log tag
     */
    private final static String LOG_TAG = "ZaveDownloadManager";

    /**
     * Instance of this class
     */
    private static ZaveDownloadManager _instance;

    /**
     * Instance of TasksManagerProxy
     */
    private TasksManagerProxy _taskManagerProxy;

    /**
     * AppContext
     */
    private Context _context;

    /**
     * Map used to store new download task
     */
    private HashMap<String, Task<?, ?, ?>> _issueIDToFirstLinkedTasksRunning;

    /**
     * Path builder to manage all {@link ZaveDestinationPathBuilder}
     */
    private ZaveDestinationPathBuilder _pathBuilder;

    /**
     * Listeners notified of download events.
     */
    private List<ZaveDownloadListener> _listeners;

    /**
     * Interface for notify tasks bind
     */
    public interface TasksListener {
        void onAllTasksBinded(List<String> issues);
    }

    /**
     * Constructor
     *
     * @param context     The application context
     * @param pathBuilder The pathBuiler for generate path needed
     */
    private ZaveDownloadManager(Context context, ZaveDestinationPathBuilder pathBuilder) {
        // The application context is kept so the singleton never holds onto an Activity.
        _context = context.getApplicationContext();
        _issueIDToFirstLinkedTasksRunning = new HashMap<String, Task<?, ?, ?>>();
        // Copy-on-write lets a listener add or remove listeners while a notification loop is
        // running, without a ConcurrentModificationException.
        _listeners = new CopyOnWriteArrayList<ZaveDownloadListener>();
        _taskManagerProxy = TasksManagerProxy.getInstance(context);
        this._pathBuilder = pathBuilder;
    }

    /**
     * This method used to get an instance of {@link ZaveDownloadManager}
     *
     * @param context You application context
     * @return Instance of {@link ZaveDownloadManager}
     */
    public static ZaveDownloadManager getInstance(Context context) {
        // Not synchronized; the first caller's context decides the instance, and later contexts
        // are ignored.
        if (_instance == null) {
            _instance = new ZaveDownloadManager(context, new ZaveDestinationPathBuilder() {

                @Override
                public String buildPathFromId(Context context, String issueID) {
                    // Default layout puts each issue in its own folder under the external cache,
                    // for example "<cache>/42" for issue "42".
                    return context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + issueID;
                }
            });
        }
        return _instance;
    }

    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder pathBuilder) {
        this._pathBuilder = pathBuilder;
    }

    public void setTasksManagerNotifView(TasksManagerNotifView notifView) {
        _taskManagerProxy.setNotifView(notifView);
    }

    /**
     * Adds a listener to listen downloads notifications
     *
     * @param listener Listener to add
     */
    public void addListener(ZaveDownloadListener listener) {
        // Adding the same listener twice is ignored, so each event reaches it once.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * Removes a listener to listen downloads notifications
     *
     * @param listener Listener to remove
     */
    public void removeListener(ZaveDownloadListener listener) {
        if (_listeners.contains(listener)) {
            _listeners.remove(listener);
        }
    }

    /**
     * Creates a new download task
     *
     * @param c                 The context
     * @param issueId           Id of issue we want to download
     * @param url               URL of file/folder we want to download
     * @param taskInfo          Information about this task
     * @param zaveType          An enum type that precise the zave type
     * @param startPart         The name of the part of the first part that is desired
     * @param additionalTaskEnd An additional task that want be added at end of every others tasks
     */
    private void createNewTask(Context c, final String issueId, final String url,
                               final TaskInfo taskInfo, ZaveType zaveType, final String startPart,
                               Task<?, ?, ?> additionalTaskEnd) {
        // Build final destination path where zave will be uncompress
        final String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
        // The archive is downloaded next to the destination folder, for example "<cache>/42.zave"
        // for "<cache>/42".
        String tmpZipPath = finalDestPath + ".zave";
        Task<String[], ?, ?> taskToAdded = null;
        if (additionalTaskEnd != null) {
            taskToAdded = (Task<String[], ?, ?>) additionalTaskEnd;
        }
        try {

            File destPath = new File(finalDestPath);
            // An existing destination folder means at least the first archive was already
            // unzipped, so the download and unzip steps are skipped.
            if (!destPath.exists()) {

                DownloadUrlTask downloadTask = new DownloadUrlTask(c, url, tmpZipPath);
                // The issue id must be on the head task's tag, because every bound listener reads
                // it from task.head().getTag().
                downloadTask.setTag(new HashMap<String, Object>() {
                    private static final long serialVersionUID = 8011043291339396960L;

                    {
                        put(TAG_KEY_TASK_INFO, taskInfo);
                        put(TAG_KEY_ISSUE_ID, issueId);
                    }
                });

                UnzipTask unzipTask = new UnzipTask(c, tmpZipPath, finalDestPath, true);
                unzipTask.setTag(new HashMap<String, Object>() {
                    private static final long serialVersionUID = -8965387981918259705L;

                    {
                        put(TAG_KEY_ISSUE_ID, issueId);
                    }
                });
                // Unzip only starts after the download finishes, and it reads the same tmpZipPath
                // that the download writes.
                downloadTask.linkedTo(unzipTask, true);

                if (zaveType.equals(ZaveType.MULTIPART)) {
                    final ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(c, finalDestPath, url, taskToAdded);

                    if (!TextUtils.isEmpty(startPart)) {
                        zavePartBuilder.setFirstDownloadedPart(startPart);
                    }

                    unzipTask.linkedTo(zavePartBuilder, true);

                    // Weak registration, so this listener does not keep the manager alive through
                    // the task.
                    zavePartBuilder.addWeakCompleteListener(_firstPartCompleteEvent);

                    // Weights 13, 1 and 1, with 85 as the part-builder total: the first archive
                    // and unzip together stand for about 15 of 100.
                    downloadTask.setProgressWeight(13);
                    unzipTask.setProgressWeight(1);
                    zavePartBuilder.setProgressWeight(1);
                    zavePartBuilder.setTotalProgress(85);
                } else {

                    // For single zave, download counts for 70 and uncompress for 30 of the progress
                    downloadTask.setProgressWeight(70);
                    unzipTask.setProgressWeight(30);

                    // Task completed, create file .downloaded
                    Task<String, SimpleProgress, String[]> taskCompleted = new Task<String, SimpleProgress, String[]>() {
                        @Override
                        protected String[] process(String params) throws Exception {

                            // The ".downloaded" marker lets isDownloaded answer without parsing
                            // parts again.
                            File downloadedCheck = new File(finalDestPath + File.separator + ".downloaded");
                            if (!downloadedCheck.exists()) {
                                downloadedCheck.createNewFile();
                            }
                            return null;
                        }
                    };
                    // The tiny weight keeps the marker step from moving the percentage.
                    taskCompleted.setProgressWeight(0.1);
                    if (additionalTaskEnd != null) {
                        // The caller's extra task runs only after the marker file exists; in
                        // multipart mode the part builder links it after the last part.
                        taskCompleted.linkedTo(taskToAdded);
                    }
                    unzipTask.linkedTo(taskCompleted);
                }

                // Progress is computed against a size of 100, so the weights above are read as
                // percentages.
                downloadTask.getGlobalProgress().setSize(100);

                // BIND!! Attention pas supprimer les autres
                bindTask(downloadTask);

                // Add Task to _issueIDToFirstLinkedTasksRunning Map
                _issueIDToFirstLinkedTasksRunning.put(issueId, downloadTask);

                // Add new task to _taskManagerProxy

                _taskManagerProxy.postSerial(downloadTask);
                // Force download to be put at first position
                _taskManagerProxy.putFirst(downloadTask);
            } else {

                // If Destination path already exist, we launch an existing ZavePartBuilder task
                // to search if something remain to download
                if (zaveType.equals(ZaveType.MULTIPART)) {

                    final ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(c, finalDestPath, url, taskToAdded);
                    // The remaining parts are scaled into 85 points, leaving the 15 already earned
                    // by the first archive.
                    zavePartBuilder.setTotalProgress(85);
                    zavePartBuilder.getGlobalProgress().setSize(100);

                    // BIND!!
                    bindTask(zavePartBuilder);

                    // Set after bindTask, but before posting, so listeners find the issue id when
                    // events arrive.
                    zavePartBuilder.setTag(new HashMap<String, Object>() {

                        private static final long serialVersionUID = 8011043291339396960L;

                        {
                            put(TAG_KEY_TASK_INFO, taskInfo);
                            put(TAG_KEY_ISSUE_ID, issueId);
                        }
                    });

                    if (!TextUtils.isEmpty(startPart)) {
                        zavePartBuilder.setFirstDownloadedPart(startPart);
                    }

                    // Add Task to _issueIDToFirstLinkedTasksRunning Map
                    _issueIDToFirstLinkedTasksRunning.put(issueId, zavePartBuilder);

                    // Add new task to _taskManagerProxy
                    zavePartBuilder.getGlobalProgress().addGlobalProgress(15);
                    _taskManagerProxy.postSerial(zavePartBuilder);
                    // Force download to be put at first position
                    _taskManagerProxy.putFirst(zavePartBuilder);

                    // Notify that the first part is available
                    performFirstPartCompleted(issueId, true);
                } else {

                    // Download version is already downloaded
                    performCompleted(issueId);

                    // The ".downloaded" marker is written by isDownloaded, only when every part
                    // the document lists is there
                    isDownloaded(issueId);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            performException(issueId, e);
        } catch (Exception e) {
            e.printStackTrace();
            performException(issueId, e);
        }
    }

    /**
     * This method used to get all downloaded zaves path
     *
     * @param path The folder to search
     * @return A list of Zaves
     */
    public List<String> getDownloadedZaves(String path) {
        List<String> zavesDownloaded = new ArrayList<String>();
        File zaveDir = new File(path);

        if (zaveDir.exists()) {
            // list() returns null when the path is not a directory, and Arrays.asList would then
            // throw.
            List<String> zaves = new ArrayList<String>(Arrays.asList(zaveDir.list()));

            // Examine all downloaded zaves
            for (String zaveFileName : zaves) {

                // A zave counts only if it has documentInfo.proj, or documentInfo.xml when that is
                // missing, and isDownloaded also passes.
                File f = new File(path + File.separator
                        + zaveFileName + File.separator
                        + "documentInfo.proj");

                if (!f.exists()) {
                    f = new File(path + File.separator + zaveFileName
                            + File.separator + "documentInfo.xml");
                }

                // isDownloaded takes the entry name as an issue id, so this works only when the
                // path builder maps ids into this same folder.
                if (f.exists() && isDownloaded(zaveFileName)) {
                    zavesDownloaded.add(zaveFileName);
                }
            }
        }

        return zavesDownloaded;
    }

    /**
     * This method used to get zave size
     *
     * @param issueId The issue id
     * @return The size of the issue folder
     */
    public long getSize(String issueId) {
        String issuePath = _pathBuilder.buildPathFromId(_context, issueId);
        File file = new File(issuePath);
        return FileUtils.dirSize(file);
    }

    /**
     * This method used to check if zave already downloaded
     *
     * @param issueId The issue id to search
     * @return a boolean that assert if all part of this Zave are downloaded
     */
    public boolean isDownloaded(String issueId) {
        boolean res = false;

        String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
        File downloadedFile = new File(finalDestPath + File.separator + ".downloaded");

        // The marker file is the fast path; without it, the parts list is checked against the
        // .zavepart folder.
        if (downloadedFile.exists()) {
            res = true;
        } else {
            List<ZavePart> parts = ZavePartParser.parseParts(finalDestPath);
            if (parts != null) {
                File destPath = new File(finalDestPath);

                if (destPath.exists()) {
                    // If has no parts
                    if (parts.size() == 0) {
                        res = true;
                    } else {

                        // If parts exists
                        File partsDir = new File(finalDestPath
                                + File.separator + ".zavepart"
                                + File.separator);

                        if (partsDir.exists()) {
                            List<String> partFolder = new ArrayList<String>(
                                    Arrays.asList(partsDir.list()));
                            // Reversing changes nothing about the result, but it reorders the
                            // parsed list.
                            Collections.reverse(parts);

                            res = true;
                            for (ZavePart part : parts) {
                                // Check if .zavepart contains all parts that is
                                // in .zave
                                if (!partFolder.contains(part.getId())) {
                                    res = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (res) {
                try {
                    // A positive result is cached as the marker file, so the next call takes the
                    // fast path.
                    downloadedFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    public boolean isFirstPartDownloaded(String issueId) {
        boolean res = false;

        String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
        File destPath = new File(finalDestPath);

        // Only checks that the folder exists, which holds as soon as the first archive was
        // unzipped.
        if (destPath.exists()) {
            res = true;
        }
        return res;
    }

    public String getFinalDestPath(String issueId) {
        return _pathBuilder.buildPathFromId(_context, issueId);
    }

    /**
     * Get zave issue. If zave download is currently running, put bind run zave issue at first position of tasks currently run. If not, make a new download.
     *
     * @param c                 The context
     * @param issueId           Id of issue to download
     * @param url               Url to download
     * @param taskInfo          TaskInfo associate with zave
     * @param zaveType          An enum type that precise the zave type
     * @param startPart         The name of the part of the first part that is desired
     * @param additionalTaskEnd An additional task that want be added at end of every others tasks
     */
    public void getZave(Context c, String issueId, String url,
                        final TaskInfo taskInfo, ZaveType zaveType, String startPart,
                        Task<?, ?, ?> additionalTaskEnd) {
        Task<?, ?, ?> _pendingTask = _issueIDToFirstLinkedTasksRunning.get(issueId);
        // A second request for an issue already in progress only moves its task to the front of
        // the queue.
        if (_pendingTask == null) {
            createNewTask(c, issueId, url, taskInfo, zaveType, startPart, additionalTaskEnd);
        } else {
            _taskManagerProxy.putFirst(_pendingTask);
        }
    }

    /**
     * Get task id created for an issue.
     *
     * @param issueID Issue ID associated to a download task
     * @return Id of task associate with this issueID, -1 if issue not found
     */
    public long getDownloadTaskIDForIssueID(String issueID) {
        // -1 when no task is tracked for this issue, meaning nothing is running or it already
        // finished.
        long taskID = -1;

        Task<?, ?, ?> t = _issueIDToFirstLinkedTasksRunning.get(issueID);

        if (t != null) {
            taskID = t.getId();
        }

        return taskID;
    }

    /**
     * Ajout des listeners sur la tache
     *
     * @param task Task
     */
    public void bindTask(Task<?, ?, ?> task) {

        // Listeners go on the head of the linked chain, so events raised anywhere in the chain are
        // seen with one registration.
        final Task<?, ?, ?> rootTask = task.head();

        // Remove listeners first to avoid double assignation, then add them

        rootTask.removeWeakCancelListener(_cancelListener);
        rootTask.removeWeakExceptionListener(_exceptionListener);
        rootTask.removeWeakGlobalProgressListener(_globalProgressListener);
        rootTask.removeWeakAllTasksCompleteListener(_allTasksCompletedListener);

        rootTask.addWeakCancelListener(_cancelListener);
        rootTask.addWeakExceptionListener(_exceptionListener);
        rootTask.addWeakGlobalProgressListener(_globalProgressListener);
        rootTask.addWeakAllTasksCompleteListener(_allTasksCompletedListener);
    }

    /**
     * Use for calculate gobal progression
     *
     * @param task           Task root associate to an issue ID
     * @param globalProgress Object use to get completion status
     * @return Progression calculated
     */
    private int getGlobalProgress(Task<?, ?, ?> task, GlobalProgress globalProgress) {
        int taskProgress = -1;

        if (!task.isCancelled() && globalProgress.getProgress() instanceof SimpleProgress) {

            // For example, a task at 50% with weight 70 over size 100 gives 50*70/100 = 35; adding
            // completed progress 0 gives 35.5, which becomes 35. The result is capped at 100.
            taskProgress = (int) (Math.min(
                    100,
                    ((((SimpleProgress) globalProgress.getProgress()).getProgress().intValue()
                            * (task.getProgressWeight()) / globalProgress.size()
                            + (globalProgress.getGlobalProgress() * (100 / globalProgress
                            .size()))) + 0.5)));
        }

        return taskProgress;
    }

    /**
     * Use for calculate firstPart progression
     *
     * @param task           Task root associate to an issue ID
     * @param globalProgress Object use to get completion status
     * @return Progression calculated
     */
    private int getFirstPartProgress(Task<?, ?, ?> task,
                                     GlobalProgress globalProgress) {
        int taskProgress = -1;

        if (!task.isCancelled()
                && globalProgress.getProgress() instanceof SimpleProgress) {

            SimpleProgress simple = (SimpleProgress) globalProgress
                    .getProgress();
            // Each position in the chain counts for 50 points and the current task adds half of
            // its own percent; for example, position 2 at 40% gives 50 + 20 = 70.
            double workerIndex = (task.getPosition() - 1) * 50;
            double progress = Math.min(100,
                    workerIndex + simple.getProgress().intValue() / 2);
            taskProgress = (int) progress;
        }
        return taskProgress;
    }

    /**
     * Perform exception to listeners
     *
     * @param issueID   Issue id concerned
     * @param exception The thrown error
     */
    private void performException(String issueID, Exception exception) {
        // Runs on whatever thread raised the event, so listeners must manage their own threading.
        for (ZaveDownloadListener l : this._listeners) {
            l.onExceptionOccurred(issueID, exception);
        }
    }

    /**
     * Perform cancel to listeners
     *
     * @param issueID Issue id concerned
     */
    private void performCanceled(String issueID) {
        for (ZaveDownloadListener l : this._listeners) {
            l.onCanceled(issueID);
        }
    }

    /**
     * Perform progress to listeners
     *
     * @param issueID Issue id concerned
     * @param globalProgress
     * @param firstPartProgress
     */
    private void performProgress(String issueID, int globalProgress, int firstPartProgress) {
        for (ZaveDownloadListener l : this._listeners) {
            l.onProgressChanged(issueID, globalProgress, firstPartProgress);
        }
    }

    /**
     * Perform first part to listeners
     *
     * @param issueID       Issue id concerned
     * @param hasMultiplePart true if the zave has more part
     */
    private void performFirstPartCompleted(String issueID, boolean hasMultiplePart) {
        for (ZaveDownloadListener l : this._listeners) {
            l.onFirstPartCompleted(issueID, hasMultiplePart);
        }
    }

    /**
     * Perform all tasks complete to listeners
     *
     * @param issueID Issue id concerned
     */
    private void performCompleted(String issueID) {
        for (ZaveDownloadListener l : this._listeners) {
            l.onCompleted(issueID);
        }
    }

    /**
     * Interface for callback when the download is over.
     */
    public interface ZaveDownloadListener {

        /**
         * When first part of task complete
         *
         * @param zaveID
         * @param hasMultiplePart
         */
        public void onFirstPartCompleted(String zaveID, boolean hasMultiplePart);

        /**
         * When all tasks complete
         *
         * @param zaveID
         */
        public void onCompleted(String zaveID);

        /**
         * When a task is canceled
         *
         * @param zaveID
         */
        public void onCanceled(String zaveID);

        /**
         * When a any task return exeption
         *
         * @param zaveID
         * @param e      The exception thrown
         */
        public void onExceptionOccurred(String zaveID, Exception e);

        /**
         * When download progress change
         *
         * @param zaveID            Issue ID
         * @param globalProgress    Global progress
         * @param firstPartProgress First part progress
         */
        public void onProgressChanged(String zaveID, int globalProgress, int firstPartProgress);
    }

    public enum ZaveType {
        SINGLEPART, MULTIPART
    }

    public interface ZaveDestinationPathBuilder {

        public String buildPathFromId(Context context, String issueID);
    }

    /******************************************************************************/
    /******************************************************************************/
    /************************** Getters for monitoring ****************************/

    /**
     * This method used to get the progress of a download issue ID
     *
     * @param issueId The issue ID
     * @return The global progress of an issue ID
     */
    public int getGlobalProgress(String issueId) {
        // Returns 0 for an unknown issue whose folder does not exist.
        int progress = 0;

        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning
                .get(issueId);

        if (task != null) {
            // The value comes from the tag cache that _globalProgressListener fills; it is 0 until
            // the first progress event.
            HashMap<String, Object> tags = (HashMap<String, Object>) task
                    .head().getTag();

            if (tags != null) {
                Integer progressInteger = (Integer) tags
                        .get(TAG_KEY_GLOBAL_PROGRESS_ID);

                if (progressInteger != null) {
                    progress = progressInteger;
                }
            }
        } else {

            String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
            File destPath = new File(finalDestPath);

            if (destPath.exists()) {
                // The +15 is overwritten right below by the builder's completion percent.
                progress += 15;
                // The builder is built with a null context and an empty url, and is used only to
                // read completion from disk.
                ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(null, finalDestPath, ("") );
                zavePartBuilder.setTotalProgress(85);
                progress = (int) zavePartBuilder.getCompletionPercent();
            }
        }

        return progress;
    }

    /**
     * This method used to get the first part progress of a download issue ID
     *
     * @param issueId The issue ID
     * @return The first part progress of an issue ID
     */
    public int getFirstPartProgress(String issueId) {
        int progress = 0;

        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueId);

        if (task != null) {
            HashMap<String, Object> tags = (HashMap<String, Object>) task.head().getTag();

            if (tags != null) {
                // Filled by _globalProgressListener at the same time as the global value.
                Integer progressInteger = (Integer) tags.get(TAG_KEY_FIRST_PART_PROGRESS_ID);

                if (progressInteger != null) {
                    progress = progressInteger;
                }
            }
        } else {

            String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
            File destPath = new File(finalDestPath);

            if (destPath.exists()) {
                progress += 15;
                ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(null, finalDestPath, ("") );
                zavePartBuilder.setTotalProgress(85);
                progress = (int) zavePartBuilder.getCompletionPercent();
            }
        }

        return progress;
    }

    /**
     * This method used to get all issueID which are binded
     *
     * @return A List of issue which are binded
     */
    public List<String> getBindedIssues() {
        List<String> res = new ArrayList<String>();
        // Copies the keys, so callers can iterate while tasks finish and remove entries.
        res.addAll(_issueIDToFirstLinkedTasksRunning.keySet());
        return res;
    }

    /**
     * Get Task associated to issueId
     *
     * @param issueId The issue ID
     * @return The task associated to an issue
     */
    public Task<?, ?, ?> getTaskFromIssueId(String issueId) {
        return _issueIDToFirstLinkedTasksRunning.get(issueId);
    }

    /**
     * Get Tasks currently running
     *
     * @return All tasks currently running by the task manager
     */
    public Iterator<Task<?, ?, ?>> getTasks() {
        return _taskManagerProxy.getTasks();
    }

    /**
     * Triggered when a task is canceled
     */
    private SimpleEvent _cancelListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;

            HashMap<String, Object> tags = (HashMap<String, Object>) task
                    .head().getTag();

            // Assumes the head task was tagged with a map; if the tag is null this line throws.
            String issueID = (String) tags.get(TAG_KEY_ISSUE_ID);

            // Removing the entry lets a later getZave start a new download for this issue.
            _issueIDToFirstLinkedTasksRunning.remove(issueID);

            ZaveDownloadManager.this.performCanceled(issueID);
        }
    };

    /**
     * Triggered when a task throws an exception
     */
    private GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>() {

        @Override
        public void performed(Object sender,
                              EventArgs<Exception> exception) {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            HashMap<String, Object> tags = (HashMap<String, Object>) task
                    .head().getTag();

            String issueID = (String) tags.get(TAG_KEY_ISSUE_ID);

            // A failed issue is no longer tracked, so asking again builds a new chain.
            _issueIDToFirstLinkedTasksRunning.remove(issueID);

            ZaveDownloadManager.this.performException(issueID,
                    exception.getValue1());
        }
    };

    /**
     * Triggered when the global progress of a task changes
     */
    GenericEvent<GlobalProgress> _globalProgressListener = new GenericEvent<GlobalProgress>() {

        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args) {
            GlobalProgress globalProgress = args.getValue1();

            Task<?, ?, ?> currentTask = (Task<?, ?, ?>) sender;

            int globalTaskProgress = ZaveDownloadManager.this.getGlobalProgress(currentTask, globalProgress);

            int firstPartProgress = ZaveDownloadManager.this.getFirstPartProgress(currentTask, globalProgress);

            // -1 means cancelled or not a SimpleProgress; such events are ignored.
            if (globalTaskProgress != -1) {
                Task<?, ?, ?> rootTask = currentTask.head();

                if (rootTask.getTag() != null) {
                    HashMap<String, Object> tags = (HashMap<String, Object>) rootTask
                            .getTag();
                    String issueID = (String) tags.get(TAG_KEY_ISSUE_ID);
                    // Last values are cached on the head tag for the polling getters.
                    tags.put(TAG_KEY_GLOBAL_PROGRESS_ID, globalTaskProgress);
                    tags.put(TAG_KEY_FIRST_PART_PROGRESS_ID, firstPartProgress);
                    ZaveDownloadManager.this.performProgress(issueID, globalTaskProgress, firstPartProgress);
                }
            }
        }
    };

    /**
     * Triggered when all linked tasks are complete
     */
    SimpleEvent _allTasksCompletedListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            Task<?, ?, ?> currentTask = (Task<?, ?, ?>) sender;

            HashMap<String, Object> tags = (HashMap<String, Object>) currentTask
                    .head().getTag();

            String issueID = (String) tags.get(TAG_KEY_ISSUE_ID);

            // Completion ends tracking; on a later call, isDownloaded and the existing folder
            // decide what happens.
            _issueIDToFirstLinkedTasksRunning.remove(issueID);

            ZaveDownloadManager.this.performCompleted(issueID);
        }
    };

    /**
     * Triggered when first part complete
     */
    GenericEvent<String> _firstPartCompleteEvent = new GenericEvent<String>() {

        @Override
        public void performed(Object sender, EventArgs<String> args) {

            Task<?, ?, ?> currentTask = (Task<?, ?, ?>) sender;

            HashMap<String, Object> currentTaskTags = (HashMap<String, Object>) currentTask
                    .head().getTag();

            String issueID = (String) currentTaskTags.get(TAG_KEY_ISSUE_ID);

            // Marks the issue readable on the shared head tag.
            currentTaskTags.put(TAG_KEY_IS_READABLE, true);

            // Multipart is reported only when another task is linked after the part builder.
            boolean hasMultiplePart = (currentTask.getLinkedTask() != null) ? true
                    : false;

            ZaveDownloadManager.this.performFirstPartCompleted(issueID,
                    hasMultiplePart);
        }
    };

}
