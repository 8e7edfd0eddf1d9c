package com.ralvavan.dp.reader.reflow;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionNavigationListener;
import com.ralvavan.dp.reader.readingmotion.OnReflowDetectorListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges reading-motion detection and the reflow web view: maps scene IDs to reflow target IDs
 * through reader links and launches the web view activity for the detected article.
 */
public class ReflowController implements OnReadingMotionNavigationListener, OnReadingMotionDetectorListener, OnReflowDetectorListener
{
    private static final String LOG_TAG = "ReflowController";

    private String _reflowTarget;
    private String _sceneID;
    private Constants.Point _currentPoint;
    private String _documentPath;
    private String _jsonPath;
    private String _templatePath;
    private String _enginePath;
    private boolean _isReflowDetected;
    private int _engineType;
    private LayoutContainer _currentLayoutContainer;
    private ReadingMotion _currentReadingMotion;
    private SceneHighlight _sceneHighlight;
    private List<Reader> _reflowReaders;
    private Reader _currentReader;
    private ReflowManager _reflowManager;
    private HashMap<String, String> _titles;

    private ReaderView _readerView;
    private List<Reader> _readers;
    private AVEDocument _aveDoc;
    private ReadingMotionNavigator _readingMotionNavigator;

    /**
     * Constructor of the ReflowController
     *
     * @param readerView
     * @param readers
     * @param aveDoc
     * @param reflowManager
     */
    public ReflowController(ReaderView readerView, List<Reader> readers, AVEDocument aveDoc, ReflowManager reflowManager)
    {
        _readerView = readerView;
        _readers = readers;
        _aveDoc = aveDoc;
        _documentPath = _aveDoc.getDocumentPath();
        _sceneHighlight = new SceneHighlight();
        _reflowManager = reflowManager;
        // The reflow reader list must be built before the path setters run, because each setter
        // reads its first element.
        _reflowReaders = getReflowReaders();
        _currentReader = getCurrentReader();

        setJsonPath();
        setTemplatePath();
        setEnginePath();

        // Only the first "reflowHTML" reader supplies the engine type, engine path, JSON path and
        // template path; any other reflow readers are ignored for these values.
        if(_reflowReaders.size() > 0)
        {
            _engineType = _reflowReaders.get(0).getEngineType();
        }

        // The navigator stays null when there is no reflow reader or no start reader, so callers
        // that dereference it need both to exist.
        if(_reflowReaders.size() > 0 && _currentReader != null)
        {
            _readingMotionNavigator = _readerView.getReadingMotionNavigator();
        }

        _titles = new HashMap<String, String>();
        // Must run after setJsonPath; with a null path the title map stays empty.
        getTitles(_jsonPath);
    }

    /**
     * Set the engine path
     */
    private void setEnginePath()
    {
        if(_reflowReaders.size() > 0)
        {
            String engineName = _reflowReaders.get(0).getEngineName();

            if(engineName != null)
                _enginePath = _documentPath + "/" + engineName;
        }
    }

    /**
     * Set the JSON path
     */
    private void setJsonPath()
    {
        if(_reflowReaders.size() > 0)
        {
            String jsonFileName = _reflowReaders.get(0).getDocumentFileName();

            if(jsonFileName != null)
                _jsonPath = _documentPath + "/" + jsonFileName;
        }
    }

    /**
     * Set the template path
     */
    private void setTemplatePath()
    {
        if(_reflowReaders.size() > 0)
        {
            String templateName = _reflowReaders.get(0).getTemplateName();

            if(templateName != null)
                _templatePath = _documentPath + "/" + templateName;
        }
    }

    /**
     * Get all reflow articles from the json and retrieve the associate titles
     *
     * @param jsonPath
     */
    private void getTitles(String jsonPath)
    {
        if(jsonPath != null)
        {
            Map<String, Object> jsonMap = JSONUtils.createMapFromJSONFile(jsonPath);
            ArrayList<HashMap<String, Object>> sectionList = (ArrayList<HashMap<String, Object>>) jsonMap.get("sections");
            ArrayList<HashMap<String, Object>> articleList = new ArrayList<HashMap<String, Object>>();

            for(HashMap<String, Object> section : sectionList)
            {
                articleList.addAll((Collection<HashMap<String, Object>>) section.get("articles"));
            }

            for(HashMap<String, Object> article : articleList)
            {
                String xmlReflowTargetId = (String) article.get("id");
                HashMap<String, String> xmlArticleTexts = (HashMap<String, String>) article.get("texts");
                String currentTitle = xmlArticleTexts.get("title");

                if(currentTitle == null)
                    currentTitle = "";

                // Html.fromHtml decodes entities and drops tags, so the stored title is plain text
                // for the popup and the title bar.
                _titles.put(xmlReflowTargetId, Html.fromHtml(currentTitle).toString());
            }
        }
    }

    /**
     * Returns the reader reflow html
     *
     * @return List<Reader>
     */
    private List<Reader> getReflowReaders()
    {
        List<Reader> readerList = new ArrayList<Reader>();

        for (Reader reader : _readers)
        {
            if(reader.getType() != null)
                if (reader.getType().equals("reflowHTML"))
                    readerList.add(reader);
        }

        return readerList;
    }

    /**
     * Get the current reader
     *
     * @return a reader
     */
    public Reader getCurrentReader()
    {
        Reader currentReader = null;

        int readerSize = _readers.size();

        Reader reader;
        // The loop stops as soon as one reader has been found, so a later start reader never
        // replaces an earlier one.
        for (int i = 0; i < readerSize && currentReader == null; i++)
        {
            reader = _readers.get(i);

            if(reader.isStartReader())
            {
                currentReader = reader;
            }
        }

        return currentReader;
    }

    /**
     * OnReadingMotionNavigationListener override, nothing to do
     */
    @Override
    public void onRMNavigationEnded()
    {
    }

    /**
     * OnReadingMotionNavigationListener override, nothing to do
     */
    @Override
    public void onMoveToReadingMotion()
    {
    }

    /**
     * Checks if the navigator is running and a reflow target exists for the current reading motion
     *
     * @return true if available, false otherwise
     */
    public boolean isAvailableReflow()
    {
        if(_readingMotionNavigator == null)
            return false;

        detectReflow();

        String reflowTarget = null;

        if(_readingMotionNavigator.getCurrentReadingMotion().getReadingZones().size() > 0)
            if(_readingMotionNavigator.getCurrentReadingMotion().getReadingZones().get(0).getSceneID() != null)
                reflowTarget = getReflowTarget(_readingMotionNavigator.getCurrentReadingMotion().getReadingZones().get(0).getSceneID());

        // The navigator is known to be non-null here.
        return (_readingMotionNavigator.isRunning() && reflowTarget != null);
    }

    /**
     * Detect if a reflow is available
     */
    private void detectReflow()
    {
        // If the reading motion has no zones, the previous scene ID is kept and looked up again.
        List<ReadingZone> readingZones = _readingMotionNavigator.getCurrentReadingMotion().getReadingZones();

        if(readingZones.size() > 0)
        {
            ReadingZone readingZone = readingZones.get(0);
            _sceneID = readingZone.getSceneID();
        }

        _reflowTarget = getReflowTarget(_sceneID);

        if(_reflowTarget != null)
            if(Debug.LOGENABLED)    Log.e(LOG_TAG, _reflowTarget);
    }

    /**
     * Returns the reflow target id of the sceneID passed as a parameter
     *
     * @param sceneID
     * @return A string containing the reflowtarget id or null if it doesn't exists
     */
    public String getReflowTarget(String sceneID)
    {
        String reflowTargetId = null;
        Reader readerReflow = null;

        for (Reader reader : _readers)
        {
            if (reader.getType() != null)
            {
                if (reader.getType().equals("reflowHTML"))
                {
                    readerReflow = reader;
                    break;
                }
            }
        }

        if(readerReflow != null)
        {
            Map<String, String> linkMap = _currentReader.getLinks(readerReflow.getId());

            if(linkMap != null && linkMap.containsKey(sceneID))
                reflowTargetId = linkMap.get(sceneID);
        }

        return reflowTargetId;
    }

    /**
     * Returns the sceneID of the reflowTarget id passed as a parameter
     *
     * @param reflowTarget
     * @return A string containing the sceneID or null if it doesn't exists
     */
    public String getSceneID(String reflowTarget)
    {
        String sceneID = null;
        Reader reader = getReflowReaders().get(0);

        Map<String, String> linkMap = reader.getLinks(_currentReader.getId());

        if(linkMap != null && linkMap.containsKey(reflowTarget))
            sceneID = linkMap.get(reflowTarget);

        return sceneID;
    }

    /**
     * Returns the detected reflowTarget id
     *
     * @return a String containing the reflowTarget id
     */
    public String getReflowTarget()
    {
        return _reflowTarget;
    }

    /**
     * Returns the detected sceneID
     *
     * @return a String containing the sceneID
     */
    public String getSceneID()
    {
        return _sceneID;
    }

    /**
     * @param readerID
     * @return xml document filename
     */
    public String getDocumentFileName(String readerID)
    {
        for(Reader r : _readers)
        {
            // Reader ids are compared without regard to case; the first match wins.
            if(r.getId().equalsIgnoreCase(readerID))
            {
                return r.getDocumentFileName();
            }
        }
        return null;
    }

    /**
     * Return the issuefile.json filePath
     *
     * @return _jsonPath
     */
    public String getIssueFilePath()
    {
        return _jsonPath;
    }

    /**
     * Return the reflow template folder path
     *
     * @return _templatePath
     */
    public String getTemplateFolderPath()
    {
        return _templatePath;
    }

    /**
     * Launch the reflow web view activity
     */
    public void performGoToReflow()
    {
        // The stored target and scene must be refreshed before they are packed into the intent
        // extras.
        detectReflow();

        Intent i = new Intent(_readerView.getContext(), ReflowWebViewActivity.class);
        i.putExtra("ExtraTargetId", _reflowTarget);
        i.putExtra("ExtraSceneId", _sceneID);
        i.putExtra("ExtraIssueFilePath", _jsonPath);
        i.putExtra("ExtraTemplateFolderPath", _templatePath);
        i.putExtra("EnginePath", _enginePath);
        i.putExtra("EngineType", _engineType);

        ((ReaderActivity) _readerView.getContext()).startActivityForResult(i, ReflowWebViewActivity.REQUEST_CODE);
    }

    /**
     * Launch the reflow web view activity
     */
    public void performGoToReflow(String sceneID)
    {
        Intent i = new Intent(_readerView.getContext(), ReflowWebViewActivity.class);
        i.putExtra("ExtraTargetId", getReflowTarget(sceneID));
        i.putExtra("ExtraSceneId", sceneID);
        i.putExtra("ExtraIssueFilePath", _jsonPath);
        i.putExtra("ExtraTemplateFolderPath", _templatePath);
        i.putExtra("EnginePath", _enginePath);
        i.putExtra("EngineType", _engineType);

        ((ReaderActivity) _readerView.getContext()).startActivityForResult(i, ReflowWebViewActivity.REQUEST_CODE);
    }

    /**
     * Return the ReadingMotionNavigator
     *
     * @return the ReadingMotionNavigator
     */
    public ReadingMotionNavigator getReadingMotionNavigator()
    {
        return _readingMotionNavigator;
    }

    /**
     * Return the hashMap of titles
     *
     * @return _titles
     */
    public HashMap<String, String> getTitles()
    {
        return _titles;
    }

    /**
     * Checks if the document has a reflow html reader
     *
     * @return true if available, false otherwise
     */
    public boolean isAvailableReaderReflowHtml()
    {
        return (_reflowReaders.size() > 0);
    }

    /**
     * Returns true if there is a reflow detected, false otherwise
     *
     * @return true if there is a reflow detected, false otherwise
     */
    public boolean isReflowDetected()
    {
        return _isReflowDetected;
    }

    /**
     * Checks if the reflow mode is set
     *
     * @return true if is the reflow mode, false otherwise
     */
    public boolean isReflowMode()
    {
        return (_aveDoc.getReflowSettings().getReadingMode() == ReflowSettings.REFLOW_MODE) ? true : false;
    }

    /**
     * OnReflowDetectorListener override
     */
    @Override
    public void onReflowDetected(LayoutContainer currentLayoutContainer, ReadingMotion currentReadingMotion, Constants.Point point, ITouchEventWell.GestureType gestureType)
    {
        // The popup is shown only when the document has a reflow reader and its reading mode is
        // set to reflow; the highlight is drawn either way.
        _isReflowDetected = isAvailableReaderReflowHtml() && isReflowMode();
        _currentLayoutContainer = currentLayoutContainer;
        _currentPoint = point;
        _currentReadingMotion = currentReadingMotion;

        performHighlight(_currentLayoutContainer, _currentReadingMotion, _currentPoint);

        // The highlight rects must be computed by performHighlight before they are read here for
        // placing the popup.
        List<Constants.Rect> listRelativeCoords = _sceneHighlight.getRelativeHighlightRects();

        // A double tap highlights the area but never moves the popup.
        if (gestureType != ITouchEventWell.GestureType.DoubleTap && isReflowDetected())
        {
            performMovePopup(_currentLayoutContainer, _currentPoint, listRelativeCoords);
        }
    }

    /**
     * Highlight the detected area
     */
    private void performHighlight(LayoutContainer currentLayoutContainer, ReadingMotion currentReadingMotion, Constants.Point point)
    {
        _sceneHighlight.setLayoutContainer(currentLayoutContainer);
        _sceneHighlight.setTargetPoint(point);
        _sceneHighlight.highlightArticle(currentLayoutContainer, currentReadingMotion);
    }

    /**
     * Position the popup next to the highlighted area and move it there
     */
    private void performMovePopup(LayoutContainer currentLayoutContainer, Constants.Point point, List<Constants.Rect> listRelativeCoords)
    {
        _reflowManager.getReflowPopup().setPopupXY(currentLayoutContainer, listRelativeCoords);
        _reflowManager.getReflowPopup().movePopup();
    }

    /**
     * OnReadingMotionDetectorListener override
     */
    @Override
    public void onReadingMotionDetected(Object sender, ReadingMotionDetectEvent rmDetectEvent) {}

    @Override
    public void onReadingMotionNotDetected(Object sender){}

    /**
     * Returns the SceneHighlight
     *
     * @return sceneHighlight
     */
    public SceneHighlight getSceneHighlight()
    {
        return _sceneHighlight;
    }

    /**
     * Returns the article title associate to the detected reading motion
     *
     * @return currentTitle
     */
    public String getArticleTitle()
    {
        String currentTitle;

        // This uses the reading motion from the last detection or setter call; it throws if none
        // has been set or the motion has no zones. It returns null when the scene has no linked
        // target or title.
        String currentSceneID = _currentReadingMotion.getReadingZones().get(0).getSceneID();
        String currentReflowTargetID = getReflowTarget(currentSceneID);
        currentTitle = getTitles().get(currentReflowTargetID);

        return currentTitle;
    }

    public void setCurrentReadingMotion(ReadingMotion currentReadingMotion)
    {
        _currentReadingMotion = currentReadingMotion;
    }
}
