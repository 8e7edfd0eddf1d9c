/*
 * Debug overlay that shows how much memory the current page and its four neighbours use, plus heap
 * figures and the bitmap cache size. The constructor builds six labels and then hooks two property
 * listeners onto the status of every page of every layout of every article present at that moment.
 * A page becoming current sets _currentPage and resolves its neighbours: top and bottom are the
 * previous and next page of the same article, left and right are the current pages of the adjacent
 * articles. Every memory change on any page then rewrites all labels from these fields.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.utils.cache.BitmapCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.List;

@SuppressLint("ViewConstructor")
public class MemoryView extends FrameLayout {
	
	/**
	 * Centre label for the current page; unlike the edge labels it is not cleared when there is no
	 * current page, so it keeps its last text.
	 */
	private TextView _memoryTxtView;
	private TextView _leftMemoryTxtView;
	private TextView _topMemoryTxtView;
	private TextView _rightMemoryTxtView;
	/**
	 * Bottom-right summary label with the page total, heap figures and bitmap cache size.
	 */
	private TextView _rightBottomMemoryTxtView;
	
	private TextView _bottomMemoryTxtView;
	
	/**
	 * Neighbour pages derived from _currentPage by initAllPagesFromCurrentPage; a null field
	 * blanks the matching label.
	 */
	private Page _leftPage;
	private Page _topPage;
	private Page _currentPage;
	private Page _rightPage;
	private Page _bottomPage;
	
	private AVEDocument _aveDocument;

	/**
	 * Fields are set before buildUI and the listener registration, because the listeners read
	 * _aveDocument and the labels.
	 */
	public MemoryView(Context pContext, AVEDocument pAVEDocument) {
		super(pContext);

		_aveDocument = pAVEDocument;

		buildUI();
		registerMemoryChangedListeners();
	}

	/**
	 * The labels are stacked in a FrameLayout and placed only by gravity, so later children draw
	 * over earlier ones where they overlap; all are semi-transparent (alpha 150 of 255), red
	 * except the green summary label.
	 */
	protected void buildUI() {

		Context context = getContext();

		_memoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParam.gravity = Gravity.CENTER;
		_memoryTxtView.setLayoutParams(txtParam);
		_memoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_memoryTxtView);

		_leftMemoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParamLeft = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParamLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		_leftMemoryTxtView.setLayoutParams(txtParamLeft);
		_leftMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));

		addView(_leftMemoryTxtView);

		_topMemoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParamTop = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParamTop.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		_topMemoryTxtView.setLayoutParams(txtParamTop);
		_topMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));

		addView(_topMemoryTxtView);

		_rightMemoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParamRight = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParamRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		_rightMemoryTxtView.setLayoutParams(txtParamRight);
		_rightMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));

		addView(_rightMemoryTxtView);
		
		_rightBottomMemoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParamRightBottom = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParamRightBottom.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		_rightBottomMemoryTxtView.setLayoutParams(txtParamRightBottom);
		_rightBottomMemoryTxtView.setBackgroundColor(Color.argb(150, 0, 255, 0));
		_rightBottomMemoryTxtView.setTextColor(Color.BLACK);
		addView(_rightBottomMemoryTxtView);
		
		_bottomMemoryTxtView = new TextView(context);
		FrameLayout.LayoutParams txtParamBottom = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtParamBottom.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		_bottomMemoryTxtView.setLayoutParams(txtParamBottom);
		_bottomMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_bottomMemoryTxtView);
	}

	/**
	 * Registration happens once, so only pages reachable through the article and layout lists at
	 * construction time are watched.
	 */
	protected void registerMemoryChangedListeners() {
		List<Article> articles = _aveDocument.getArticles();
		for (Article article : articles) {
			List<Layout> layouts = article.getLayouts();
			for (Layout layout : layouts) {
				List<Page> pages = layout.getPages();
				for (Page page : pages) {
					// Only the transition into the current state acts; a page losing current
					// status changes nothing here.
					page.getStatus().addPropertyChangeListener(PageStatus.Properties.CURRENTPAGE.toString(), new PropertyChangeListener() {

						@Override
						public void propertyChange(PropertyChangeEvent pEvent) {
							// The cast requires the event source to be the Page itself, not its
							// status object.
							Page p = (Page) pEvent.getSource();

							if (p.getStatus().isCurrentPage()) {

								_currentPage = p;
								initAllPagesFromCurrentPage();
								updateMemoryTextView();
							}
						}
					});

					// Any page's memory change refreshes the labels, even a page that is not
					// shown; the identity check also catches a current page that this view has not
					// yet tracked.
					page.getStatus().addPropertyChangeListener(PageStatus.Properties.MEMORY.toString(), new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent pEvent) {
							Page p = (Page) pEvent.getSource();
							if (p.getStatus().isCurrentPage() && _currentPage != p) {
								_currentPage = p;
								initAllPagesFromCurrentPage();
							}
							updateMemoryTextView();
						}
					});
				}
			}
		}
	}

	/**
	 * Requires a non-null _currentPage whose article index is valid for get(), otherwise the list
	 * lookup throws. Example: page 0 of article 2 gives top = getPage(-1), bottom = getPage(1),
	 * left = current page of article 1, right = current page of article 3, or null when getArticle
	 * returns null at the document's edge.
	 */
	private void initAllPagesFromCurrentPage() {

		Context context = getContext();
		Article currentArticle = _aveDocument.getArticles().get(_currentPage.getArticleIndex());

		int articleIndex = _currentPage.getArticleIndex();
		int pageIndex = _currentPage.getIndexInArticle();

		_topPage = currentArticle.getPage(context, pageIndex - 1);
		_bottomPage = currentArticle.getPage(context, pageIndex + 1);

		Article art = _aveDocument.getArticle(articleIndex - 1);

		if (art != null) {
			_leftPage = art.getCurrentPage(context);
		} else {
			_leftPage = null;
		}

		art = _aveDocument.getArticle(articleIndex + 1);

		if (art != null) {
			_rightPage = art.getCurrentPage(context);
		} else {
			_rightPage = null;
		}

	}

	/**
	 * Divides each byte count by 1048576 to get megabytes.
	 */
	public void updateMemoryTextView() {
		// "@@##" is a significant-digit pattern, at least 2 and at most 4 digits: 3145728 bytes
		// gives 3.0 MB shown as "3.0", and 1.23456 MB is shown as "1.235".
		DecimalFormat f = new DecimalFormat("@@##");
		float mB = 1048576f;
		float tailleMemoireMByte;

		long tailleTotaleMemoire = 0;

		if (_currentPage != null) {
			tailleMemoireMByte = _currentPage.getStatus().getMemorySize() / 1048576f;
			// Accumulates the per-page figures for the first line of the summary label.
			tailleTotaleMemoire += tailleMemoireMByte;
			_memoryTxtView.setText(new StringBuilder().append(new DecimalFormat("@@##").format(tailleMemoireMByte)).append(" MB").toString());
		}
		
		
		if (_topPage != null) {
			tailleMemoireMByte = _topPage.getStatus().getMemorySize() / (1f * 1048576);
			tailleTotaleMemoire += tailleMemoireMByte;
			_topMemoryTxtView.setText(new StringBuilder().append(f.format(tailleMemoireMByte)).append(" MB").toString());
		} else {
			_topMemoryTxtView.setText("");
		}
		if (_leftPage != null) {
			tailleMemoireMByte = _leftPage.getStatus().getMemorySize() / (1f * 1048576);
			tailleTotaleMemoire += tailleMemoireMByte;
			_leftMemoryTxtView.setText(new StringBuilder().append(f.format(tailleMemoireMByte)).append(" MB").toString());
		}  else {
			_leftMemoryTxtView.setText("");
		}
		if (_bottomPage != null) {
			tailleMemoireMByte = _bottomPage.getStatus().getMemorySize() / (1f * 1048576);
			tailleTotaleMemoire += tailleMemoireMByte;
			_bottomMemoryTxtView.setText(new StringBuilder().append(f.format(tailleMemoireMByte)).append(" MB").toString());
		}  else {
			_bottomMemoryTxtView.setText("");
		}
		if (_rightPage != null) {
			tailleMemoireMByte = _rightPage.getStatus().getMemorySize() / (1f * 1048576);
			tailleTotaleMemoire += tailleMemoireMByte;
			_rightMemoryTxtView.setText(new StringBuilder().append(f.format(tailleMemoireMByte)).append(" MB").toString());
		} else {
			_rightMemoryTxtView.setText("");
		}
		
		// Runtime figures: total is the heap currently reserved, allocated is total minus free,
		// and max is the ceiling the heap may grow to.
		float totalMemorySize = (1f*Runtime.getRuntime().totalMemory()) / (1f * 1048576);
	    float totalMemoryAllocated = (1f*(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) ) / (1f * 1048576);
	    float freeMemory = (1f*(Runtime.getRuntime().freeMemory()) ) / (1f * 1048576);
	    float maxMemory = (1f*(Runtime.getRuntime().maxMemory()) ) / (1f * 1048576);
	    
	    // The cache size is divided by the same 1048576 divisor as the page sizes.
	    long bitmapCacheSize = BitmapCache.getInstance(getContext()).size();	    
	    _rightBottomMemoryTxtView.setText(new StringBuilder().append(f.format(tailleTotaleMemoire)).append(" MB").append("\nTotal: ").append(f.format(totalMemorySize)).append(" MB").append("\nFree: ").append(f.format(freeMemory)).append(" MB").append("\nAllocated: ").append(f.format(totalMemoryAllocated)).append(" MB").append("\nMax:").append(f.format(maxMemory)).append(" MB").append("\nBitmapCache:").append(f.format(bitmapCacheSize/mB)).append(" MB").toString());	    
	}
	
}
