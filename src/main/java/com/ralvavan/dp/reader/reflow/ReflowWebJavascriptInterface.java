/*
 * Receives notifications from JavaScript running in the reflow web view and forwards them to the
 * ReflowWebViewActivity that owns this object. Each array element is matched case-insensitively:
 * "ready" triggers loadReflow, "exit" triggers the activity's back handling, "loaded" and
 * "currentArticleId" are only recorded, and any other element makes index 1 of the array the
 * reflow target id. The last keyword and target id stay available through the getters, and a null
 * array clears both.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ralvavan.utils.Debug;

public class ReflowWebJavascriptInterface
{
    private static final String REFLOW_WEB_INTERFACE_TAG = "ReflowWebAppInterface";

    private String _notification;
    private String _reflowTarget;
    /**
     * Cast to ReflowWebViewActivity for every callback, so the context passed in must be that
     * activity.
     */
    Context _context;

    /**
     * Instantiate the interface and set the context
     */
    ReflowWebJavascriptInterface(Context context)
    {
        _context = context;
    }

    /**
     * Handle the notifications sent by the web page
     */
    @JavascriptInterface
    public void handleReaderNotification(String[] targetNotification)
    {
        if (targetNotification != null)
        {
            for (String notification : targetNotification)
            {
                if (notification.equalsIgnoreCase("ready"))
                {
                    _notification = "ready";
                    if (Debug.LOGENABLED)
                        Log.d(REFLOW_WEB_INTERFACE_TAG, "ready");

                    ((ReflowWebViewActivity) _context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ReflowWebViewActivity) _context).loadReflow();
                        }
                    });
                }
                else if (notification.equalsIgnoreCase("loaded"))
                {
                    _notification = "loaded";
                    if (Debug.LOGENABLED)
                        Log.d(REFLOW_WEB_INTERFACE_TAG, "loaded");
                }
                else if (notification.equalsIgnoreCase("exit"))
                {
                    _notification = "exit";
                    ((ReflowWebViewActivity) _context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ReflowWebViewActivity) _context).onBackPressed();
                        }
                    });
                    if (Debug.LOGENABLED)
                        Log.d(REFLOW_WEB_INTERFACE_TAG, "exit");
                }
                else if (notification.equalsIgnoreCase("currentArticleId"))
                {
                    _notification = "currentArticleId";
                    if (Debug.LOGENABLED)
                        Log.d(REFLOW_WEB_INTERFACE_TAG, "currentArticleId");
                }
                else
                {
                    // With ["currentArticleId", "a12"] the first element records the keyword and
                    // the second, matching no keyword, stores "a12" as the target; this branch
                    // always reads index 1, not the current element.
                    _reflowTarget = targetNotification[1];

                    if (Debug.LOGENABLED)
                        Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = " + _reflowTarget);

                    ((ReflowWebViewActivity) _context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ReflowWebViewActivity) _context).setReflowTargetId(_reflowTarget);
                        }
                    });
                }
            }
        }
        else
        {
            // A null array resets both fields so both getters return null.
            _notification = null;
            _reflowTarget = null;

            if (Debug.LOGENABLED)
                Log.d(REFLOW_WEB_INTERFACE_TAG, "notifcation null");

            if (Debug.LOGENABLED)
                Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = " + null);
        }
    }

    /**
     * Return the last received notification
     */
    public String getNotification()
    {
        return _notification;
    }

    /**
     * Return the reflowTarget id
     */
    public String getReflowTarget()
    {
        return _reflowTarget;
    }
}
