/*
 * Builds a queue of PDF page previews for a document and renders them one at a time through
 * PdfRendererClient into JPEG files under the document's .previews folder. render sizes each
 * preview from the display width, and addPage queues each background PDF element whose file is
 * missing. renderFirst then starts a chain of TaskRendering jobs on a single-thread executor. Each
 * finished job marks its element loaded and starts the next one, taken first from pages at or
 * after the one set by changeCurrentPage and then from the rest of the queue. Pages whose
 * resources are not yet available are added later, when their status changes.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Point;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.TreeSet;

public class RenderPreviewsEngine {

    private static RenderPreviewsEngine _instance;

    private SingleThreadExecutor _singleThreadExecutor;

    private String _outputDirectoryPath;
    private Context _context;
    /**
     * True when no chain is running; a deferred addPage uses it to decide whether to start a new
     * chain.
     */
    private boolean _allRendered;
    /**
     * Set under the engine lock by releaseInstance; doInBackground checks it so that no request is
     * sent after release.
     */
    private boolean _stopped;
    
    private TaskRendering _taskRendering;
    private TreeSet<RenderedPage> _renderPDFList;
    /**
     * A tailSet view of _renderPDFList, so removing an entry from it also removes it from the full
     * queue. It is null once it runs out or when nothing sits at or after the head.
     */
    private TreeSet<RenderedPage> _currentSet;
    private RenderedPage _playbackHead;
    private int _displayWidth;

    class RenderedPage implements Comparable<RenderedPage> {

        String _outputPath;
        Page _page;
        int _pageIndex;
        int _width;
        int _height;
        LEBackgroundPDFDescription _pdfDescription;
        boolean _isRendered = false;

        public RenderedPage(String outputPath, Page page, LEBackgroundPDFDescription pdfDescription,
                int pageIndex, int width, int height) {
            super();
            _outputPath = outputPath;
            _page = page;
            _pageIndex = pageIndex;
            _pdfDescription = pdfDescription;
            _width = width;
            _height = height;
        }

        /**
         * Orders by article index, then index in article, then background element index. Two
         * entries equal on all three count as one in the TreeSet, so the second add is ignored.
         */
        @Override
        public int compareTo(RenderedPage another) {
            int res = Integer.valueOf(_page.getArticleIndex()).compareTo(
                    Integer.valueOf(another._page.getArticleIndex()));
            if (res == 0) {
                res = Integer.valueOf(_page.getIndexInArticle()).compareTo(
                        Integer.valueOf(another._page.getIndexInArticle()));
                if (res == 0) {
                    res = Integer.valueOf(_pageIndex).compareTo(Integer.valueOf(another._pageIndex));
                }
            }
            return res;
        }

    }

    class TaskRendering extends Task<RenderedPage, Object> {

        public TaskRendering(RenderedPage data) {
            super(data);
        }

        @Override
        public Object doInBackground() {
            // The engine lock is held while the request is issued, so releaseInstance waits for an
            // in-flight binder call before stopping.
            synchronized (RenderPreviewsEngine.this) {
                if (!_stopped) {
                    PdfRendererClient.getInstance(_context).getPageBitmap(_data._pdfDescription.getFileSource().getAbsoluteFilePath(), _data._outputPath,
                            _data._pdfDescription.getPageIndex(), _data._width, _data._height, new RendererListener() {
                                @Override
                                public void onRendered(final String outputPath) {
                                    // The result is handled through SafeHandler, so status updates
                                    // and queue changes run there rather than on the executor
                                    // thread.
                                    SafeHandler.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Success is judged by the file on disk, because the
                                            // service swallows its own errors; a null path counts
                                            // as a failure.
                                            File f = outputPath != null ? new File(outputPath) : null;
                                            if (f != null && f.exists()) {
                                                _data._pdfDescription.setPDFPreviewPath(outputPath);
                                                _data._pdfDescription.getStatus().setPreviewState(Status.LoadState.Loaded);
                                            } else {
                                                Log.e("RenderPreviewsEngine", "Cannot render page:" + outputPath);
                                            }
                                            // Each finished render, rendered or not, starts the
                                            // next one, so the queue runs as a chain; a
                                            // cancelled task ends the chain.
                                            if (!isCancelled()) {
                                                TaskRendering rendering = null;
                                                if (_currentSet != null && _currentSet.size() != 0) {
                                                    RenderedPage nextRenderedPage = _currentSet.first();
                                                    _currentSet.remove(nextRenderedPage);
                                                    rendering = new TaskRendering(nextRenderedPage);
                                                }
                                                else if (_renderPDFList.size() > 0) {
                                                    RenderedPage nextRenderedPage = _renderPDFList.first();
                                                    _renderPDFList.remove(nextRenderedPage);
                                                    rendering = new TaskRendering(nextRenderedPage);
                                                    // Once the pages after the head are done, rendering
                                                    // continues from the start of the queue with no
                                                    // head.
                                                    _currentSet = null;
                                                } else _allRendered = true;
                                                
                                                if (rendering != null) {
                                                    rendering.executeOnExecutor(_singleThreadExecutor);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onException(Exception ex) {
                                    // Any other exception starts no new task, which ends the chain
                                    // with _allRendered still false.
                                    if (ex instanceof RemoteException){
                                        // Remote call failed, retry the same page
                                        TaskRendering rendering = new TaskRendering(_data);
                                        rendering.executeOnExecutor(_singleThreadExecutor);
                                    }
                                }
                            });
                }
                return null;
            }
        }

        @Override
        public void postExecute(Object result) {
        }

    }

    public RenderPreviewsEngine() {
        super();
        _singleThreadExecutor = new SingleThreadExecutor();
        _allRendered = true;
        _stopped = false;
        _renderPDFList = new TreeSet<RenderedPage>();
    }

    public static RenderPreviewsEngine getInstance() {
        if (_instance == null) {
            _instance = new RenderPreviewsEngine();
        }
        return _instance;
    }
    
    public void changeCurrentPage (Page p) {
        // Only the first background element is used as the playback head; the head only marks a
        // place in the list (compareTo), so it needs no PDF description (image pages have none).
        int i = 0;
        // With i at 0 the head sorts before every element of p, so the tail set holds all of p's
        // elements and everything after. For example, with queued entries for article 2 pages 0 to
        // 3 and the head at article 2 page 2, only pages 2 and 3 remain in _currentSet.
        if (i >= 0 && p.getBackgroundElements().size() > 0) {
            _playbackHead = new RenderedPage(null, p, null, i, 0, 0);
            _currentSet = (TreeSet<RenderedPage>) _renderPDFList.tailSet(_playbackHead);
            // An empty view is stored as null, so the chain falls through to the full queue.
            if (_currentSet.size() == 0) _currentSet = null;
        }
    }

    public void addPage(final Page page) {
        if (page.getStatus().isResourcesAvailable()) {
            // Only spreads are queued; a non-spread page with resources available adds nothing.
            if (page instanceof Spread) {
                Spread spread = (Spread) page;
                // calculate imageWidth for spread
                Constants.Size spreadSize = spread.getSize();
                int nbPages = spread.getPages().size();
                // Guards the width product against a spread with no sub-pages, which then counts
                // as one screen wide.
                if (nbPages == 0) nbPages = 1;
                int spreadScreenWidth = _displayWidth * nbPages;
                List<LayoutElementDescription> layoutElements = page.getBackgroundElements();
                int i = 0;
                for (LayoutElementDescription desc : layoutElements) {
                    // calculate imageWidth for pdf
                    Constants.Size pageSize;
                    // i indexes both the background elements and the sub-pages, so a spread with
                    // sub-pages needs one sub-page for each background element.
                    if (spread.getPages().size() > 0) pageSize = spread.getPages().get(i).getSize();
                    else pageSize = spread.getSize();
                    // Scales by the page's share of the spread width, then keeps the page's aspect
                    // ratio. For example, display width 800 on a two-page spread 1000 wide gives
                    // 1600, and a 500 by 700 page then gets 800 by 1120.
                    int screenWidth = (int) (spreadScreenWidth * pageSize.width / spreadSize.width);
                    int screenHeight = (int) (screenWidth * pageSize.height / pageSize.width);

                    if (desc instanceof LEBackgroundPDFDescription) {
                        // The size is part of the name, so a preview rendered for another display
                        // width is not reused. With article 3, index 1 and element 0, the file is
                        // 800x1120_3-1-0.jpg.
                        String outputPath = _outputDirectoryPath + File.separator + screenWidth + "x" + screenHeight + "_" + page.getArticleIndex()
                                + "-" + page.getIndexInArticle() + "-" + i + ".jpg";
                        File file = new File(outputPath);
                        ((LEBackgroundPDFDescription) desc).setPreviewWidth(screenWidth);
                        ((LEBackgroundPDFDescription) desc).setPreviewHeight(screenHeight);
                        // An existing file is used at once and never queued.
                        if (!file.exists()) {
                            _renderPDFList.add(new RenderedPage(outputPath, page, (LEBackgroundPDFDescription) desc,
                                    i, screenWidth, screenHeight));
                        } else {
                            ((LEBackgroundPDFDescription) desc).setPDFPreviewPath(outputPath);
                            ((LEBackgroundPDFStatus) desc.getStatus()).setPreviewState(Status.LoadState.Loaded);
                        }
                    }
                    i++;
                }
            }
        } else {
            page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The listener removes itself first, so it fires only once per page.
                    page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this);
                    addPage(page);
                    // A running chain picks up the new entries by itself; only an idle engine
                    // needs a restart.
                    if (_allRendered) renderFirst();
                }
            });
        }
    }

    public void render(Context context, AVEDocument document) {
        
        _outputDirectoryPath = document.getDocumentPath() + File.separator + ".previews";
        
        File outputDir = new File(_outputDirectoryPath);
        if (!outputDir.exists()) outputDir.mkdirs();
        
        // screen size
        _context = context;
        Point screenSize = DeviceUtils.getDisplaySize(context);
        // The shorter side is the portrait width, so preview sizes do not depend on the current
        // orientation.
        _displayWidth = Math.min(screenSize.x, screenSize.y);
        
        // construct the list of pages to render
        List<Article> articles = document.getArticles();
        for (Article article : articles) {
            LayoutDescription layoutDesc = article.getBestLayout(context);
            Layout layout = article.getLayout(layoutDesc);
            List<Page> pages = layout.getPages();
            for (final Page page : pages) {
                addPage(page);
            }
        }
        renderFirst();
    }

    private void renderFirst() {
        // and retrieve the first page
        if (_renderPDFList.size() > 0) _allRendered = false;
        else _allRendered = true;
        if (!_allRendered) {
            
            if (_taskRendering != null) {
                // Cancels the task started by the previous call before a new chain begins.
                _taskRendering.cancelAll();
            }
            
            // get first rendered page to process
            RenderedPage nextRenderedPage = _renderPDFList.first();
            _renderPDFList.remove(nextRenderedPage);

            // And render it
            _taskRendering = new TaskRendering(nextRenderedPage);
            _taskRendering.executeOnExecutor(_singleThreadExecutor);
        }
    }
    
    public void stopRendering() {
        if (_taskRendering != null) {
            _taskRendering.cancelAll();
        }
        if (_renderPDFList != null) {
            // Clearing the queue also empties any _currentSet view of it, so a running chain finds
            // nothing more and sets _allRendered.
            _renderPDFList.clear();
        }
    }
    

    public static void releaseInstance() {
        if (_instance != null) {
            synchronized (_instance) {
                _instance._stopped = true;
                _instance.stopRendering();
                // The renderer client is unbound and its key and path cleared along with the
                // engine.
                PdfRendererClient.releaseInstance();
                _instance = null;
            }
        }
    }
 
}
