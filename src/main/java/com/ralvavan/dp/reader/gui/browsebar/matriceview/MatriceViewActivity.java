/*
 * Shows every page of the document's articles, in the layout chosen by getBestLayout, as a
 * full-screen grid from which the user picks one. The caller stores the AVEDocument in
 * ActivityExtraReference under this class and may pass the current page's index string. onCreate
 * chooses the item class and WIDTH_GRID_ITEM by device type, builds the grid, fills it and scrolls
 * to that page. A tap returns the page's article index and index in its article, then finishes
 * with a fade.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that allows the selection of a page
 *
 */
public class MatriceViewActivity extends Activity implements AdapterView.OnItemClickListener{
	
	public static final String INTENT_EXTRA_ARTICLE_INDEX = "ArticleID";
	/**
	 * This key matches INTENT_EXTRA_ARTICLE_INDEX, but the result carries the picked page's int
	 * article index while the input is the String index (id) of the page being read.
	 */
	public static final String PARAM_ARTICLE_INDEX = "ArticleID";
	/** Result: index of the picked page in its article. */
	public static final String PARAM_PAGE_INDEX = "PageIndex";
	private String _selectedArticleID;
	
	private GridView _productsGridView;
	private AFGenAdapter<Page> _adapterPages;
	private List<Page> _dataPages;
	/**
	 * Static so that MatricePageGridItem can read it while building its layout; it is -1 until
	 * onCreate sets it.
	 */
	public static int WIDTH_GRID_ITEM = -1;
	private AVEDocument _aveDocument;
	
	/**
	 * Item class handed to AFGenAdapter, chosen by device type.
	 */
	private Class<?> _classItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if (intent != null && intent.getExtras() != null) {
			// Index string of the page being read; it stays null when the extra is absent.
			_selectedArticleID =  intent.getExtras().getString(INTENT_EXTRA_ARTICLE_INDEX);
		}
		
		// The document is handed over through ActivityExtraReference rather than the intent, and
		// the read consumes it, so an activity recreated after a configuration change keeps it
		// through onRetainNonConfigurationInstance; one restored after its process died closes.
		_aveDocument = (AVEDocument) getLastNonConfigurationInstance();
		if (_aveDocument == null) {
			_aveDocument = (AVEDocument) ActivityExtraReference.getInstance().getExtra(MatriceViewActivity.class);
		}
		if (_aveDocument == null) {
			finish();
			return;
		}
		
		// Phones get 160 dp cells and MatricePageGridItem; every other device type gets 220 dp
		// cells and the tablet item.
		if (DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE) {
			WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(this, 160);
			_classItem = MatricePageGridItem.class;	
		} else {
			WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(this, 220);
			_classItem = MatricePageGridItemForTablet.class;
		}
		
		// The order matters: buildUI needs WIDTH_GRID_ITEM and _classItem, update fills the
		// adapter buildUI created, and setPosition searches the filled list.
		buildUI();
		
		update();
		
		setPosition(_selectedArticleID);		
	}
	
	protected void buildUI() {
		_productsGridView = new GridView(this);
		LinearLayout.LayoutParams paramsProductsGridView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		_productsGridView.setLayoutParams(paramsProductsGridView);
		
		BitmapDrawable drawableBackground = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.afdpreader_matrice_view_bg));
		drawableBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		ViewUtils.setBackgroundDrawable(_productsGridView, drawableBackground);
		
		_productsGridView.setFastScrollEnabled(true);
		// A zero cache color hint keeps the tiled background visible while the grid scrolls.
		_productsGridView.setCacheColorHint(0);
		_productsGridView.setSelector(android.R.color.transparent);
		_productsGridView.setOnItemClickListener(this);
		// AUTO_FIT fits as many columns of WIDTH_GRID_ITEM as the width allows and stretches them
		// over the rest: 1080 px with 480 px columns gives 2 columns of about 540 px.
		_productsGridView.setNumColumns(GridView.AUTO_FIT);
		_productsGridView.setColumnWidth(WIDTH_GRID_ITEM);
		_productsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		_dataPages = new ArrayList<Page>();
		_adapterPages = new AFGenAdapter<Page>(this, _dataPages, _classItem);
		
		_productsGridView.setAdapter(_adapterPages);
		
		setContentView(_productsGridView);
	}
	
	public void update() {
		List<Page> pages = new ArrayList<Page>();
		
		LayoutDescription bestLayout = _aveDocument.getBestLayout(this);
		
		// Pages are added article by article, in article order, so a grid position maps straight
		// to a page.
		for (Article article : _aveDocument.getArticles()) {
    		for (Page page : article.getLayout(bestLayout).getPages()) {
    			pages.add(page);
    		}
    	}
		
		// The pages are appended to the list, not swapped in, so each call adds a full copy.
		_dataPages.addAll(pages);
		
		_adapterPages.notifyDataSetChanged();
	}
	
	/**
	 * Stores the index for the cells' highlight, redraws them and scrolls to the first page with
	 * that index; if no page matches, position ends equal to the number of pages.
	 */
	public void setPosition(String modelArticleID) {
		MatricePageGridItem.SELECTED_ITEM = modelArticleID;
		_adapterPages.notifyDataSetChanged();
		
		int position = 0;
		if (_dataPages.size() > 0) {
			for (Page model : _dataPages) {
				if (model.getIndex().equals(modelArticleID)) {
					break;
				}
				position++;
			}
			_productsGridView.setSelection(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i = new Intent();
		// The grid lists the pages of every article, so the picked page gives both indexes.
		i.putExtra(PARAM_ARTICLE_INDEX, _dataPages.get(pos).getArticleIndex());
		i.putExtra(PARAM_PAGE_INDEX, _dataPages.get(pos).getIndexInArticle());
		
		setResult(RESULT_OK, i);
		finish();
		// Called after finish, so the grid fades out with no enter animation for the screen below;
		// onBackPressed uses the same transition.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return _aveDocument;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}	
}
