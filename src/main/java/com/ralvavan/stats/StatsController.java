/*
 * Collects reading, media, order and navigation events and sends each one to every registered
 * analytics backend, as a StatOperation posted to a TasksManager. register and unregister choose
 * the backends (one StatSettings per StatsType) and the stats id; while none are registered, event
 * methods send nothing but still notify the StatOperationListeners. Page and subpage events wait
 * in currentPageEvent and are sent only when sealed, with the time spent added as "dur". Failed
 * sends whose operation asks for it are queued as maps, written to the private file
 * "statistics.stat", and resent after the next success or when a new instance starts. getInstance
 * keeps one shared instance, and releaseInstance drops it.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.TasksManager;
import com.ralvavan.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsController
{
    /**
     * Registers a factory for each of the five backend types once, when the class is first loaded,
     * so every instance can build operations for any StatsType that register accepts.
     */
    static
    {
        StatOperationFactory.register(StatsType.RALVAVAN, new RalvavanStatOperationFactory());
        StatOperationFactory.register(StatsType.URL, new URLBasedStatOperationFactory());
        StatOperationFactory.register(StatsType.XITI, new XitiStatOperationFactory());
        StatOperationFactory.register(StatsType.GOOGLE, new GoogleAnalyticsStatOperationFactory());
        StatOperationFactory.register(StatsType.ATXITI, new ATXitiStatOperationFactory());

    }


    /**
     * Page or subpage view that has not been sent yet; its date is the start used to compute "dur"
     * when it is sealed.
     */
    private StatEvent currentPageEvent;

    private Context _context;
    private TasksManager _tasksManager;
    /**
     * Failed events as restorable maps. restoreStats and cleanStats replace the whole queue
     * instead of emptying it, so an iterator taken earlier keeps walking the old queue.
     */
    private ConcurrentLinkedQueue<HashMap<String, Object>> stats;

    /**
     * Empty means not registered; every entry belongs to the same _statsId, because register
     * clears the map when the id changes.
     */
    private HashMap<StatsType, StatSettings> _currentSettings = new HashMap<StatsType, StatSettings>();

    /**
     * A copy-on-write list lets a listener add or remove listeners while a perform method is
     * looping over them.
     */
    private CopyOnWriteArrayList<StatOperationListener> _statOperationListener;

    /**
     * Sent as the issue id of page, subpage, media and action events.
     */
    private String _statsId;

    private String _userIdentifier;

    private static StatsController _statsController = null;

    /** The last released instance, kept so that its sends still under way report back to it. */
    private static StatsController _releasedStatsController = null;

    /**
     * Creating an instance also resends whatever a previous instance or run stored in the file.
     */
    public StatsController(Context context)
    {
        super();
        // The application context is kept because this instance can outlive the caller that
        // created it.
        _context = context.getApplicationContext();
        _tasksManager = new TasksManager();
        // Must run before anything reads stats, because it is the first assignment of the queue.
        restoreStats();
        if (stats.size() > 0)
            sendPendingEvents();
        _statOperationListener = new CopyOnWriteArrayList<StatOperationListener>();
    }

    /**
     * @param currentPageEvent
     *            the currentPageEvent to set
     */
    public void setCurrentPageEvent(StatEvent currentPageEvent)
    {
        this.currentPageEvent = currentPageEvent;
    }

    /**
     * @return the currentPageEvent
     */
    public StatEvent getCurrentPageEvent()
    {
        return currentPageEvent;
    }

    /**
     * The context is used only when there is no instance yet; later calls return the same instance
     * whatever context they pass.
     */
    public static StatsController getInstance(Context context)
    {
        if (_statsController == null)
            _statsController = new StatsController(context);
        return _statsController;
    }

    /**
     * Duplicates are ignored, so each listener is notified once per event.
     */
    public void addStatOperationListener(StatOperationListener statOperationListener)
    {
        if (!_statOperationListener.contains(statOperationListener))
            _statOperationListener.add(statOperationListener);
    }

    public void removeStatOperationListener(StatOperationListener statOperationListener)
    {
        if (_statOperationListener.contains(statOperationListener))
            _statOperationListener.remove(statOperationListener);
    }

    /**
     * If reading fails (missing class, corrupt or unreadable file), stats stays as it was, or is a
     * new empty queue when there was none. Note that the constructor then calls stats.size().
     */
    @SuppressWarnings("unchecked")
    public void restoreStats()
    {
        // Same private file name that storeStats writes and cleanStats deletes.
        File statFile = _context.getFileStreamPath("statistics.stat");
        if (!statFile.exists())
        {
            stats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
        }
        else
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = _context.openFileInput("statistics.stat");
                ois = new ObjectInputStream(fis);

                // The stored queue replaces the current one whole; events already in memory are
                // not merged in.
                stats = (ConcurrentLinkedQueue<HashMap<String, Object>>) ois.readObject();

            } catch (ClassNotFoundException ex)
            {
                ex.printStackTrace();
            } catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
            } catch (StreamCorruptedException ex)
            {
                ex.printStackTrace();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            } finally
            {
                try
                {
                    if (fis != null)
                        fis.close();
                    if (ois != null)
                        ois.close();
                } catch (IOException ex)
                {
                    Log.e("DPStats", "Can not store data");
                }
            }
            if (stats == null)
                stats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
        }
    }

    /**
     * Writes the whole queue over the file. An empty queue deletes the file instead, so a later
     * restoreStats starts empty rather than reading stale events.
     */
    public void storeStats()
    {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        if (stats.size() > 0)
        {
            try
            {
                fos = _context.openFileOutput("statistics.stat", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(stats);
            } catch (IOException ex)
            {
                ex.printStackTrace();
            } finally
            {
                try
                {
                    if (oos != null)
                        oos.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException ex)
                {
                    Log.e("DPStats", "Can not store data");
                }
            }
        }
        else
        {
            cleanStats();
        }
    }

    /**
     * Deletes the file and swaps in a new empty queue; sendPendingEvents depends on the swap,
     * since its iterator stays on the old queue.
     */
    public void cleanStats()
    {
        _context.deleteFile("statistics.stat");
        stats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
    }


    // Custom event handlers
    GenericEvent<Boolean> completeListener = new GenericEvent<Boolean>()
    {

        // Each posted operation reports here. On success the current instance resends its queue;
        // on failure only operations whose restoreIfNoService returns true are queued again,
        // rebuilt from their restoredData map.
        @Override
        public void performed(Object sender, EventArgs<Boolean> data)
        {
            StatOperation op = (StatOperation) sender;
            Boolean succeed = data.getValue1();
            // A released instance has nothing left to send: its queue was stored for the next one.
            if (succeed)
            {
                // The released instance, whose queue was cleared, must not resend; only the
                // instance in use does.
                if (_statsController == StatsController.this)
                    sendPendingEvents();
            }
            else
            {
                if (op.restoreIfNoService())
                {
                    HashMap<String, Object> dict = op.restoredData();
                    // Reset the connection to be sure we now if we were connected when we had the problem
                    if (dict.get("cn") != null)
                    {
                        dict.put("cn", "offline");
                    }
                    queue(dict);
                }
            }
        }
    };

    /**
     * Same requeue as a failed send, but the "cn" entry is kept as it is.
     */
    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>()
    {
        @Override
        public void performed(Object sender, EventArgs<Exception> data)
        {
            StatOperation op = (StatOperation) sender;
            if (op.restoreIfNoService())
            {
                HashMap<String, Object> dict = op.restoredData();
                queue(dict);
            }
        }
    };

    /**
     * Queues an event that could not be sent. One reported after releaseInstance goes to the
     * instance in use, or else is added to the stored queue that the next instance sends.
     */
    private void queue(HashMap<String, Object> dict)
    {
        // The shared instance may not be this one (a released instance reporting late), so the
        // event goes to the queue of the instance in use.
        if (_statsController != null)
        {
            _statsController.stats.add(dict);
        }
        else
        {
            // Reading the file first keeps the events it already holds; writing back then adds
            // this one. For example, two stored events plus this one gives a file of three.
            restoreStats();
            stats.add(dict);
            storeStats();
        }
    }

    /**
     * One operation is built and posted for each registered backend, all sharing the same event
     * object; with XITI and GOOGLE registered, two operations are posted.
     */
    private void sendStatEvent(StatEvent statEvent)
    {
        for (StatsType statType : _currentSettings.keySet())
        {

            StatOperation statTask = StatOperationFactory.create(_context, statType, statEvent, _currentSettings.get(statType));

            statTask.addWeakCompleteListener(completeListener);
            statTask.addWeakExceptionListener(exceptionListener);
            _tasksManager.post(statTask);
        }
    }

    /**
     * The page id is taken from currentPageEvent (set by isAtPage), and is null before a page is
     * visited.
     */
    public void watchMedia(final String mediaName, final StatEventType eventType, final long duration, final double ratio, final String statsInfo)
    {
        // Media events carry the issue and page ids but, unlike the other event methods, no user
        // id.
        if (isRegisteredForStats())
        {

            StatEvent statEvent = new StatEvent();
            statEvent.setIssueId(_statsId);
            statEvent.setPageId(currentPageEvent != null ? currentPageEvent.getPageId() : null);
            statEvent.setStatsInfo(statsInfo);
            statEvent.setDate(new Date());
            statEvent.setType(eventType);

            // Duration goes under "dur", ratio under "rat" and the media name under "media".
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("dur", duration);
            extras.put("rat", ratio);
            extras.put("media", mediaName);

            statEvent.setExtraInfos(extras);

            sendStatEvent(statEvent);
        }
    }

    /*
     * INFORMATION EVENT
     */

    public void launchApp(final String bundleName)
    {
        // Launch events carry only the user and app ids, with no issue or page.
        if (isRegisteredForStats())
        {

            StatEvent statEvent = new StatEvent();
            statEvent.setUserId(_userIdentifier);
            statEvent.setAppId(bundleName);
            statEvent.setStatsInfo("");
            statEvent.setDate(new Date());
            statEvent.setType(StatEventType.LAUNCHAPP);
            // No extra for now

            sendStatEvent(statEvent);
        }
    }

    /**
     * The issue id is the one passed in, not _statsId.
     */
    public void readIssue(final String issueId, final String issueName)
    {
        if (isRegisteredForStats())
        {

            StatEvent statEvent = new StatEvent();
            statEvent.setUserId(_userIdentifier);
            statEvent.setIssueId(issueId);
            statEvent.setIssueName(issueName);
            statEvent.setStatsInfo("");
            statEvent.setDate(new Date());
            statEvent.setType(StatEventType.READISSUE);
            // No extra for now
            sendStatEvent(statEvent);
        }
    }

    public void downloadIssue(final String issueId, final String issueName)
    {
        if (isRegisteredForStats())
        {
            StatEvent statEvent = new StatEvent();
            statEvent.setUserId(_userIdentifier);
            statEvent.setIssueId(issueId);
            statEvent.setIssueName(issueName);
            statEvent.setStatsInfo("");
            statEvent.setDate(new Date());
            statEvent.setType(StatEventType.DOWNLOADISSUE);
            // No extra for now


            sendStatEvent(statEvent);
        }
    }

    /**
     * The product id is sent in the issue id field; price, tax and currency are passed through as
     * strings.
     */
    public void createOrder(final String productId, final String cartId, final String orderId,
                            final String price, final String taxe, final String currency)
    {
        if (isRegisteredForStats())
        {
            StatEvent buyEvent = new StatEvent();
            buyEvent.setUserId(_userIdentifier);
            buyEvent.setIssueId(productId);
            buyEvent.setStatsInfo("");
            buyEvent.setDate(new Date());
            buyEvent.setType(StatEventType.ORDERCREATED);

            buyEvent.setPrice(price);
            buyEvent.setCurrency(currency);
            buyEvent.setTaxe(taxe);

            buyEvent.setCartId(cartId);
            buyEvent.setOrderId(orderId);

            sendStatEvent(buyEvent);
        }
    }

    public void cancelOrder(final String productId, final String cartId)
    {
        if (isRegisteredForStats())
        {
            StatEvent buyEvent = new StatEvent();
            buyEvent.setUserId(_userIdentifier);
            buyEvent.setIssueId(productId);
            buyEvent.setStatsInfo("");
            buyEvent.setDate(new Date());
            buyEvent.setType(StatEventType.ORDERCANCELED);

            buyEvent.setCartId(cartId);

            sendStatEvent(buyEvent);
        }
    }

    public void validateOrder(final String productId, final String cartId, final String orderId)
    {
        if (isRegisteredForStats())
        {
            StatEvent buyEvent = new StatEvent();
            buyEvent.setUserId(_userIdentifier);
            buyEvent.setIssueId(productId);
            buyEvent.setStatsInfo("");
            buyEvent.setDate(new Date());
            buyEvent.setType(StatEventType.ORDERVALIDATED);

            buyEvent.setCartId(cartId);
            buyEvent.setOrderId(orderId);

            sendStatEvent(buyEvent);
        }

    }

    /*
     * MEDIA EVENT
     */

    public void watchVideo(final String videoName, final long duration, final double ratio, final String statsInfo)
    {
        // Listeners are notified even when no backend is registered.
        watchMedia(videoName, StatEventType.VIDEO, duration, ratio, statsInfo);

        performWatchVideo(videoName, duration, ratio, statsInfo);
    }

    public void listenPodcast(final String podcastName, final long duration, final double ratio, final String statsInfo)
    {
        watchMedia(podcastName, StatEventType.PODCAST, duration, ratio, statsInfo);

        performListenPodcast(podcastName, duration, ratio, statsInfo);

    }

    /*
     * ACTION EVENT 
     */

    public void selectLink(final String linkName, final String statsInfo)
    {

        // The page id is null before any page has been visited with isAtPage.
        if (isRegisteredForStats())
        {

            StatEvent statEvent = new StatEvent();
            statEvent.setUserId(_userIdentifier);
            statEvent.setIssueId(_statsId);
            statEvent.setPageId(currentPageEvent != null ? currentPageEvent.getPageId() : null);
            statEvent.setStatsInfo(statsInfo);
            statEvent.setDate(new Date());
            statEvent.setType(StatEventType.LINK);

            // The link extras are built but not attached to the event
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("link", linkName);

            sendStatEvent(statEvent);


        }

        // Listeners are notified whether or not the event was sent.
        performSelectLink(linkName, statsInfo);
    }

    /**
     * The caller supplies the event type, so this can send any StatEventType with the current
     * issue and page ids.
     */
    public void triggerAction(final StatEventType type, final String statsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent statEvent = new StatEvent();
            statEvent.setUserId(_userIdentifier);
            statEvent.setIssueId(_statsId);
            statEvent.setPageId(currentPageEvent != null ? currentPageEvent.getPageId() : null);
            statEvent.setStatsInfo(statsInfo);
            statEvent.setDate(new Date());
            statEvent.setType(type);

            sendStatEvent(statEvent);
        }

        performTriggerAction(type, statsInfo);
    }

    /*
     * MAIN EVENT
     */
    public boolean isRegisteredForStats()
    {
        return (_currentSettings != null && _currentSettings.size() > 0);
    }

    /**
     * Wraps the type in a StatSettings that only overrides getType, for backends that need no
     * other setting.
     */
    public void register(final String statistics_id, final StatsType statType)
    {
        register(statistics_id, new StatSettings()
        {
            private static final long serialVersionUID = 1L;
            @Override
            public StatsType getType()
            {
                return statType;
            }
        });
    }

    /**
     * A new id drops every backend registered for the old id; the same id adds or replaces the
     * backend of that type. For example, register("a", XITI) then register("a", GOOGLE) keeps
     * both, and a later register("b", URL) leaves only URL. A DISABLED type unregisters
     * everything.
     */
    public void register(final String statistics_id, final StatSettings settings)
    {
        if (settings.getType() != StatsType.DISABLED)
        {
            // Clear the old event
            sealCurrentPage();
            // Sealing the open page first sends its view under the settings that were in place
            // while it was read.
            if (_statsId == null || !_statsId.equals(statistics_id))
            {
                _currentSettings.clear();
                _statsId = statistics_id;
            }
            _currentSettings.put(settings.getType(), settings);
        }
        else
        {
            unregister();
        }
    }

    /**
     * Sealing before clearing sends the open page view while backends are still registered;
     * afterwards sealCurrentPage does nothing.
     */
    public void unregister()
    {
        //seal current page
        sealCurrentPage();
        _currentSettings.clear();
        _statsId = null;
    }

    /**
     * The duration is always measured from currentPageEvent's date, even when another event is
     * passed. A page opened at 10 000 ms and sealed at 25 000 ms is sent with dur 15 000; extras
     * already set, such as "out", are kept.
     */
    public void sealEvent(StatEvent statEvent)
    {
        if (currentPageEvent != null && statEvent != null && isRegisteredForStats())
        {
            Date date = new Date();
            long duration = date.getTime() - currentPageEvent.getDate().getTime();
            HashMap<String, Object> extras = statEvent.getExtraInfos();
            if (extras == null)
            {
                extras = new HashMap<String, Object>();
                statEvent.setExtraInfos(extras);
            }
            extras.put("dur", duration);
            sendStatEvent(statEvent);
        }
    }

    /**
     * When nothing is registered, currentPageEvent is left in place and not cleared.
     */
    public void sealCurrentPage()
    {
        if (isRegisteredForStats())
        {
            sealEvent(currentPageEvent);
            currentPageEvent = null;
        }
    }



    /**
     * The iterator is taken before cleanStats swaps in a new queue, so the loop walks the old
     * events while failures from these sends are queued into the new one, and no queued event is
     * posted twice by one call.
     */
    public void sendPendingEvents()
    {
        if (stats.size() > 0)
        {
            Iterator<HashMap<String, Object>> iter = stats.iterator();
            cleanStats();
            while (iter.hasNext())
            {
                HashMap<String, Object> restoredInfo = iter.next();
                // The factory rebuilds each operation from the content of its stored map.
                StatOperation statTask = StatOperationFactory.create(_context, restoredInfo);

                statTask.addWeakCompleteListener(completeListener);
                statTask.addWeakExceptionListener(exceptionListener);
                _tasksManager.post(statTask);
            }// end while
        }// end if
    }



    /*
     * PAGE / SUBPAGE SPECIFIC EVENT
     */
    public void isAtPage(final String pageId, final String statsInfo, String title)
    {
        // A null title is sent as an empty string.
        if (title == null)
            title = "";
        if (isRegisteredForStats())
        {
            // The same page id again keeps the running event and its start date, so repeated calls
            // for one page do not reset its duration.
            if ((currentPageEvent == null || !currentPageEvent.getPageId().equals(pageId)))
            {
                String outScreenName = null;
                if (currentPageEvent != null)
                {
                    outScreenName = currentPageEvent.getPageId();
                }
                // The previous page is sealed and sent before the new one replaces it.
                sealCurrentPage();
                StatEvent statEvent = new StatEvent();
                statEvent.setUserId(_userIdentifier);
                statEvent.setIssueId(_statsId);
                statEvent.setPageId(pageId);
                statEvent.setTtitle(title);
                statEvent.setStatsInfo(statsInfo);
                statEvent.setDate(new Date());
                statEvent.setType(StatEventType.READ);
                // The "out" extra names the page just left: moving from "p1" to "p2" sends p1 with
                // its duration and gives p2 the extra out = "p1".
                if (!StringUtils.isNullOrEmpty(outScreenName))
                {
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    extras.put("out", outScreenName);
                    statEvent.setExtraInfos(extras);
                }
                // The page view is sent later, when sealCurrentPage is called.
                currentPageEvent = statEvent;

            }
        }
        performIsAtPage(pageId, statsInfo, title);
    }

    /**
     * Replaces the page event with a SUBLAYOUT event. When it is sealed, its duration is measured
     * from the subpage's own date. Nothing is recorded before a page is visited.
     */
    public void isAtSubPage(final String subPageId)
    {
        // Ignored before a page is visited or for an empty subpage id; the subpage id travels in
        // statsInfo and the page id is copied from the event being replaced.
        if (isRegisteredForStats() && currentPageEvent != null && !StringUtils.isNullOrEmpty(subPageId))
        {
            StatEvent statEvent = new StatEvent();

            statEvent.setUserId(_userIdentifier);
            statEvent.setIssueId(_statsId);
            statEvent.setPageId(currentPageEvent.getPageId());
            statEvent.setStatsInfo(subPageId);
            statEvent.setDate(new Date());
            statEvent.setType(StatEventType.SUBLAYOUT);
            // No extra for now

            // The subpage view is sent later, when sealCurrentPage is called.
            currentPageEvent = statEvent;
        }
        performIsAtSubPage(subPageId);
    }

    public String getUserIdentifier()
    {
        return _userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier)
    {
        this._userIdentifier = userIdentifier;
    }

    /**
     * Counts the page being read and hands the queued events over to the next instance through
     * the stored file (the released one keeps none to send again), then drops the static reference.
     * Sends still under way report afterwards: their failures are queued as {@link #queue} says.
     */
    public static void releaseInstance()
    {
        // Order matters: sealing first puts the page view into the queue if it fails at once,
        // storing then saves the queue to the file, and clearing last leaves the released instance
        // with nothing to resend.
        if (_statsController != null)
        {
            _statsController.sealCurrentPage();
            _statsController.storeStats();
            _statsController.stats.clear();
            _releasedStatsController = _statsController;
        }
        // The next getInstance builds a new instance, which restores the stored file and resends
        // it.
        _statsController = null;
    }

    /*
     * Call listener
     */
    private void performIsAtPage(String pageId, String statsInfo, String title)
    {
        // Each listener receives this controller as the sender, followed by the event's arguments.
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.isAtPage(this, pageId, statsInfo, title);
        }
    }

    private void performIsAtSubPage(String subPageId)
    {
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.isAtSubPage(this, subPageId);
        }
    }

    private void performSelectLink(String linkName, String statsInfo)
    {
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.selectLink(this, linkName, statsInfo);
        }
    }

    private void performWatchVideo(String videoName, long duration, double ratio, String statsInfo)
    {
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.watchVideo(this, videoName, duration, ratio, statsInfo);
        }
    }

    private void performListenPodcast(String podcastName, long duration, double ratio, String statsInfo)
    {
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.listenPodcast(this, podcastName, duration, ratio, statsInfo);
        }
    }

    private void performTriggerAction(StatEventType type, String statsInfo)
    {
        for (StatOperationListener statOperationListener : _statOperationListener)
        {
            statOperationListener.triggerAction(this, type, statsInfo);
        }
    }


}
