/*
 * Builds a horizontal menu bar view from a MenuBarDescription and forwards item clicks to a
 * MenuBarListener as an item type plus action. Each item becomes an image button, a text button, a
 * label, a spacer, or a view supplied by CreateMenuItemListener. In PHONE_DROPDOWN layout, items
 * other than close, space, title and page label go into a hidden SpinnerView that an icon opens,
 * and _itemFromSpinner maps spinner positions back to their descriptions. A transparent overlay on
 * top relays touches to an activity listener without consuming them. buildUI runs from the
 * constructor, so the listeners passed there decide which views and images get built.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.widget.SpinnerView;
import com.ralvavan.dp.reader.widget.SpinnerView.OnEachItemSelectedListener;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.widgets.RemoveableFrameLayout;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The only constructor takes extra arguments, so the view cannot be inflated from XML; this
 * silences the lint check for the standard view constructors.
 */
@SuppressLint("ViewConstructor")
public class MenuBar extends RemoveableFrameLayout implements OnClickListener, OnEachItemSelectedListener
{
	/**
	 * Callback that receives item actions and supplies the text shown in page-label items.
	 */
	public interface MenuBarListener extends EventListener
	{
		public void onMenuAction(View sender, int menuType, AveActionDescription aveAction);
		public String getPageLabelDisplay();
	}

	/**
	 * Decides how items are placed: PHONE_DROPDOWN moves most items into the spinner, and any
	 * layout other than DEFAULT_LAYOUT loads item images only for items that have a default image
	 * resource.
	 */
	public enum LayoutType
	{
		DEFAULT_LAYOUT,
		PHONE_LAYOUT,
		PHONE_DROPDOWN;
	};
	private LayoutType _currentLayoutType = LayoutType.DEFAULT_LAYOUT;
	private MenuBarDescription _menuBarDescription;
	private MenuBarListener _menuBarListener;

	private FrameLayout _touchLayout;
	private SpinnerView _spinner;
	/**
	 * Kept parallel to the spinner adapter: entry i of the adapter describes item i of this list,
	 * which onItemSelected relies on.
	 */
	private List<MenuBarItemDescription> _itemFromSpinner;
	/**
	 * Every page-label TextView created by buildUI, so refreshDisplayedPage can rewrite their text
	 * later.
	 */
	private ArrayList<TextView> _pagelabels;

	/**
	 * Horizontal padding of 8dp, applied to buttons and to the spinner container.
	 */
	private int _paddingItem;

	/**
	 * Last color applied by setBackgroundMenuColor, alpha included, returned by getBgColorTrans.
	 */
	private int _bgColorTrans;

	/**
	 * Receives every touch that lands on the transparent overlay created in buildUI.
	 */
	private OnTouchListener _activityListener;
	private CreateMenuItemListener _createMenuItemListener;

	/**
	 * A null description falls back to the default PDF menubar. All fields must be assigned before
	 * buildUI runs, because buildUI reads the description and both listeners.
	 */
	public MenuBar(Context context, LayoutType layoutType, MenuBarDescription menubar, MenuBarListener listener, CreateMenuItemListener createlistener)
	{
		super(context);
		this._currentLayoutType = layoutType;
		this._paddingItem = Pixels.convertDipsToPixels(getContext(), 8);
		this._menuBarDescription = menubar;

		if (this._menuBarDescription == null)
			this._menuBarDescription = MenuBarDescription.getDefaultPDFMenubar();

		this._menuBarListener = listener;
		this._createMenuItemListener = createlistener;
		this._pagelabels = new ArrayList<TextView>();
		this._itemFromSpinner = new ArrayList<MenuBarItemDescription>();
		this.buildUI();
	}

	/**
	 * Affects later spinner selections only; views that buildUI already created are not rebuilt.
	 */
	public void setCreateMenuItemListener(CreateMenuItemListener listener)
	{
		this._createMenuItemListener = listener;
	}
	
	protected void buildUI()
	{
		// Clears earlier children so a second build does not stack duplicate bars.
		this.removeAllViews();

		if (_menuBarDescription.getBarType() != MenuBarDescription.BAR_TYPE_NONE)
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			_touchLayout = new FrameLayout(getContext());
			_touchLayout.setLayoutParams(layoutParams);
			_touchLayout.setBackgroundColor(Color.TRANSPARENT);
			// Returning false leaves the touch unconsumed, so it still reaches the bar items drawn
			// beneath the overlay after the activity listener has seen it.
			_touchLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (_activityListener != null)
						_activityListener.onTouch(v, event);

					return false;
				}
			});

			LinearLayout backgroundEffect = new LinearLayout(getContext());
			backgroundEffect.setLayoutParams(layoutParams);
			backgroundEffect.setOrientation(LinearLayout.HORIZONTAL);

			// A custom background image is used only when a path is set and a MenuBarListener
			// exists; otherwise the built-in bar drawable is used.
			if (!StringUtils.isNullOrEmpty(_menuBarDescription.getBackgroundImageFilePath()) && _menuBarListener != null)
			{
				String backgroundImagePath = _menuBarDescription.getBackgroundImageFilePath();

				backgroundEffect.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), backgroundImagePath)));
			}
			else
			{
				backgroundEffect.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);
			}

			List<MenuBarItemDescription> items = _menuBarDescription.getItems();

			for (MenuBarItemDescription item : items)
			{
				// In drop-down mode only spaces and labels stay in the bar, the rest goes into the spinner
				if (_currentLayoutType == LayoutType.PHONE_DROPDOWN && item.getType() != MenuBarItemDescription.TYPE_CLOSE && item.getType() != MenuBarItemDescription.TYPE_SPACE
                        && item.getType() != MenuBarItemDescription.TYPE_TITLE && item.getType() != MenuBarItemDescription.TYPE_PAGE_LABEL)
					continue;

				View createdView = null;

				switch (item.getType())
				{
					case MenuBarItemDescription.TYPE_CLOSE:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_SETTINGS:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_HELP:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_BROWSER:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_ABIG:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_ASMALL:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_SUMMARY:
						createdView = createButtonForItem(item);
						break;

					case MenuBarItemDescription.TYPE_TITLE:
						createdView = createLabelForItem(item);
						break;

					case MenuBarItemDescription.TYPE_PAGE_LABEL:
						createdView = createLabelForItem(item);
						_pagelabels.add((TextView) createdView);
						break;

					case MenuBarItemDescription.TYPE_ACTION:
						createdView = createButtonForItem(item);
						break;

					// Views from CreateMenuItemListener get the same margins and layout params as
					// built-in buttons. The parent check below skips views that are already
					// attached, since adding a view that has a parent throws
					// IllegalStateException.
					case MenuBarItemDescription.TYPE_ADD_BOOKMARK:
						if (_createMenuItemListener != null)
						{
							createdView = _createMenuItemListener.createView(item.getType());

							if (createdView != null)
								setParamsForMenuBarItem(createdView);
						}
						break;

					case MenuBarItemDescription.TYPE_ADD_NOTE:
						if (_createMenuItemListener != null)
						{
							createdView = _createMenuItemListener.createView(item.getType());

							if (createdView != null)
								setParamsForMenuBarItem(createdView);
						}
						break;
						
					case MenuBarItemDescription.TYPE_SHOW_BOOKMARKS:
						if (_createMenuItemListener != null)
						{
							createdView = _createMenuItemListener.createView(item.getType());

							if (createdView != null)
								setParamsForMenuBarItem(createdView);
						}
						break;
						
					case MenuBarItemDescription.TYPE_STACKBAR:
						createdView = createButtonForItem(item);
						break;
					case MenuBarItemDescription.TYPE_GALLERY:
						createdView = createButtonForItem(item);
						break;						
					case MenuBarItemDescription.TYPE_SPACE:
						// Weight 1 makes spacers share whatever width the other items leave; two
						// spacers split it evenly.
						createdView = new View(getContext());
						createdView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        break;
					default:
						Log.w("MenuBar", "Unknown menu item type : " + item.getType());
						break;
				}

				if(createdView != null && createdView.getParent() == null)
					backgroundEffect.addView(createdView);
			}

			if (_currentLayoutType == LayoutType.PHONE_DROPDOWN)
			{
				backgroundEffect.addView(buildDropDownList());

				// Hidden views that receive the clicks of the matching spinner entries
				if (_createMenuItemListener != null)
				{
					// These views are invisible and right-aligned, so they take no visible space
					// in the bar but are still attached to the layout.
					View menuItem12View = _createMenuItemListener.createView(MenuBarItemDescription.TYPE_ADD_NOTE);
					menuItem12View.setVisibility(View.INVISIBLE);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.RIGHT;
					menuItem12View.setLayoutParams(params);
					if(menuItem12View.getParent() == null)
						addView(menuItem12View);

					View menuItem13View = _createMenuItemListener.createView(MenuBarItemDescription.TYPE_SHOW_BOOKMARKS);
					menuItem13View.setVisibility(View.INVISIBLE);
					FrameLayout.LayoutParams paramsFullScreen = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsFullScreen.gravity = Gravity.RIGHT;
					menuItem13View.setLayoutParams(paramsFullScreen);
					if(menuItem13View.getParent() == null)
						addView(menuItem13View);
				}
			}

			// The bar is added before the overlay, so the overlay is drawn on top and sees touches
			// first.
			addView(backgroundEffect);
			addView(_touchLayout);

			// Only the RGB channels of the described color are used; setBackgroundMenuColor
			// replaces the alpha.
			int backColor = _menuBarDescription.getColor();
			setBackgroundMenuColor(Color.red(backColor), Color.green(backColor), Color.blue(backColor));
		}
		else
		{
			// With BAR_TYPE_NONE no children are built and the bar shows nothing but a transparent
			// background.
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Fills the spinner with the items that buildUI leaves out of the bar in drop-down mode, so
	 * each titled item appears either in the bar or in the spinner. It returns a container in
	 * which an icon sits over the hidden spinner.
	 */
	protected View buildDropDownList()
	{
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Cleared so that positions match the adapter, which is rebuilt from scratch on every
		// call.
		_itemFromSpinner.clear();
		List<MenuBarItemDescription> items = _menuBarDescription.getItems();
		String itemTitle;
		
		for (MenuBarItemDescription item : items)
		{
			if (item.getType() != MenuBarItemDescription.TYPE_SPACE && item.getType() != MenuBarItemDescription.TYPE_CLOSE && item.getType() != MenuBarItemDescription.TYPE_TITLE && item.getType() != MenuBarItemDescription.TYPE_PAGE_LABEL)
			{
				// A custom title wins over the default one. Items with neither title are left out
				// of both the adapter and _itemFromSpinner, which keeps the two lists aligned.
				if(!StringUtils.isNullOrEmpty(item.getTitle()))
					itemTitle = item.getTitle();
				else
					itemTitle = item.getDefaultTitle(getContext());

				if (!StringUtils.isNullOrEmpty(itemTitle))
				{
					arrayAdapter.add(itemTitle);
					_itemFromSpinner.add(item);
				}
			}
		}

		FrameLayout spinnerLayout = new FrameLayout(getContext());
		spinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		spinnerLayout.setPadding(_paddingItem, 0, _paddingItem, 0);

		setParamsForMenuBarItem(spinnerLayout);

		_spinner = new SpinnerView(getContext());
		// One pixel wide and invisible: the spinner only provides the drop-down popup, which the
		// icon opens with performClick.
		_spinner.setLayoutParams(new FrameLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		_spinner.setAdapter(arrayAdapter);
        
		// Leaving no entry preselected means that picking the first entry still counts as a
		// selection change.
		_spinner.setSelection(AdapterView.INVALID_POSITION);

		_spinner.setOnEachItemSelectedListener(this);
		_spinner.setVisibility(View.INVISIBLE);

		ImageView result = new ImageView(getContext());
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		result.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		result.setImageResource(R.drawable.afdpreader_menubar_spinner_menu_v2);
		result.setScaleType(ImageView.ScaleType.FIT_CENTER);
		result.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				_spinner.performClick();
			}
		});

		spinnerLayout.addView(_spinner);
		spinnerLayout.addView(result);
		return spinnerLayout;
	}

	/**
	 * Returning true consumes touches that reach the bar itself, so they do not fall through to
	 * the views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * pageNumber is not read; the label text comes entirely from getPageLabelDisplay.
	 */
	public void isAtArticle(int pageNumber)
	{
		refreshDisplayedPage();
	}

	/**
	 * Does nothing when no MenuBarListener is set; with one, every page label gets the same text.
	 */
	private void refreshDisplayedPage()
	{
		for (int i = 0; i < _pagelabels.size(); i++)
		{
			TextView label = _pagelabels.get(i);
			if(_menuBarListener != null)
				label.setText(_menuBarListener.getPageLabelDisplay());
		}
	}

	/**
	 * Wrap-content width, full bar height, vertically centered, with 3dp margins on all four
	 * sides.
	 */
	private void setParamsForMenuBarItem(View v)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;

		int margin = Pixels.convertDipsToPixels(getContext(), 3);
		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = margin;
		layoutParams.bottomMargin = margin;

		v.setLayoutParams(layoutParams);
	}

	/**
	 * Labels use 16sp bold text on one line, ellipsized at the end when they are too wide for the
	 * space left in the bar.
	 */
	private TextView createLabelForItem(MenuBarItemDescription item)
	{
		TextView result = new TextView(getContext());

		LinearLayout.LayoutParams paramsResult = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		int margin = Pixels.convertDipsToPixels(getContext(), 3);
		paramsResult.leftMargin = margin;
		paramsResult.rightMargin = margin;
		paramsResult.topMargin = margin;
		paramsResult.bottomMargin = margin;
		result.setLayoutParams(paramsResult);

		result.setGravity(Gravity.CENTER);
		result.setTypeface(Typeface.DEFAULT_BOLD);
		result.setTextColor(item.getTextColor());
		result.setTextSize(16);
		result.setSingleLine(true);
		result.setEllipsize(TruncateAt.END);

		int paddingLR = Pixels.convertDipsToPixels(getContext(), 3);
		result.setPadding(paddingLR, 0, paddingLR, 0);

		if (item.getType() == MenuBarItemDescription.TYPE_PAGE_LABEL)
		{
			result.setText(item.getTitle());
		}
		else
		{
			result.setText(item.getTitle());
		}
		return result;
	}

	/**
	 * The image is loaded when the layout is DEFAULT_LAYOUT or the item has a default resource id.
	 * If the file image fails to decode, the default resource is used and the custom background is
	 * skipped. With no bitmap, a text Button shows the title or the default title. For example, in
	 * PHONE_LAYOUT an item whose default id is -1 always becomes a text button.
	 */
	private View createButtonForItem(MenuBarItemDescription item)
	{
		View result;

		Bitmap imageButtonBitmap = null;
		
		boolean needBackground = true;

		if (((item.getDefautImageResourceId() != -1 && _currentLayoutType != LayoutType.DEFAULT_LAYOUT) || (_currentLayoutType == LayoutType.DEFAULT_LAYOUT)))
		{
			String path = item.getImageFilePath();
			if (!StringUtils.isNullOrEmpty(path))
			{
				imageButtonBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), path);
				if (imageButtonBitmap == null &&  item.getDefautImageResourceId() != -1)
				{
					imageButtonBitmap = BitmapFactory.decodeResource(getContext().getResources(), item.getDefautImageResourceId());
					needBackground = false;
				}
			}
		}

		if (imageButtonBitmap != null)
		{
			result = new ImageView(getContext());
			result.setMinimumWidth(Pixels.convertDipsToPixels(getContext(), 50));
			((ImageView) result).setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// Without a MenuBarListener the bitmap is decoded but not shown, which leaves an empty
			// ImageView.
			if (_menuBarListener != null)
			{
				((ImageView) result).setImageBitmap(imageButtonBitmap);
			}
		}
		else
		{
			result = new Button(getContext());
			((Button) result).setGravity(Gravity.CENTER);
			((Button) result).setSingleLine(true);
			((Button) result).setEllipsize(TruncateAt.END);
			((Button) result).setTextColor(item.getTextColor());

			if(!StringUtils.isNullOrEmpty(item.getTitle()))
				((Button) result).setText(item.getTitle());
			else
				((Button) result).setText(item.getDefaultTitle(getContext()));
		}
		result.setOnClickListener(this);
		result.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		setParamsForMenuBarItem(result);
		result.setPadding(_paddingItem, 0, _paddingItem, 0);

		// A background file is decoded. A path containing ".9." is checked for a nine-patch chunk
		// and wrapped in a NinePatchDrawable with an empty padding Rect; otherwise a plain
		// BitmapDrawable is used. If decoding fails, no background is set. With no path, the
		// default button drawable is used.
		if (needBackground)
		{
			if ( item.getBackgroundFilePath() != null)
			{
				Bitmap bmp = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), item.getBackgroundFilePath());
				if(bmp != null)
				{
					Drawable drawable;
					
					if(item.getBackgroundFilePath().contains(".9."))
					{
						byte[] chunk = bmp.getNinePatchChunk();
						final boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
		
						drawable = isNinePatch ? new NinePatchDrawable(getResources(), bmp, chunk, new Rect(), null) : new BitmapDrawable(getResources(), bmp);
					}
					else
					{
						drawable = new BitmapDrawable(getResources(), bmp);
					}
		
					if(drawable != null)
						ViewUtils.setBackgroundDrawable(result, drawable);
				}
			}
			else
			{
				result.setBackgroundResource(R.drawable.afdpreader_menu_bar_button);
			}
		}

		// onClick reads this tag to find which description was clicked.
		result.setTag(item);

		return result;
	}

	/**
	 * Full width, with the described height converted from dp to pixels. Positions other than top
	 * or bottom leave the default gravity.
	 */
	public FrameLayout.LayoutParams createLayoutParams()
	{
		FrameLayout.LayoutParams paramsMenuBar = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), _menuBarDescription.getHeight()));

		if (_menuBarDescription.getPosition() == MenuBarDescription.POSITION_BOTTOM)
			paramsMenuBar.gravity = Gravity.BOTTOM;
		else if (_menuBarDescription.getPosition() == MenuBarDescription.POSITION_TOP)
			paramsMenuBar.gravity = Gravity.TOP;
		
		return paramsMenuBar;
	}

	public void setBackgroundMenuColor(int r, int g, int b)
	{
		// Translucent bars use alpha 192, others 255; for example, RGB (10, 20, 30) translucent
		// gives 0xC00A141E.
		int bgColorTrans = Color.argb(_menuBarDescription.isTranslucent() ? 192 : 255, r, g, b);
		
		_bgColorTrans = bgColorTrans;
		setBackgroundColor(_bgColorTrans);
	}

	@Override
	public void onClick(View v)
	{
		// Only views built by createButtonForItem carry a MenuBarItemDescription tag; clicks from
		// other views are ignored.
		if (v.getTag() instanceof MenuBarItemDescription)
		{
			performOnAction((MenuBarItemDescription) v.getTag(), v);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions outside _itemFromSpinner, such as INVALID_POSITION, trigger no action but
		// still go through the reset below.
		if (position >= 0 && position < _itemFromSpinner.size())
		{
			MenuBarItemDescription item = _itemFromSpinner.get(position);
			// These three types act through a view from CreateMenuItemListener, which is clicked
			// programmatically; every other type goes straight to the MenuBarListener.
			if (item.getType() == MenuBarItemDescription.TYPE_ADD_NOTE || item.getType() == MenuBarItemDescription.TYPE_ADD_BOOKMARK || item.getType() == MenuBarItemDescription.TYPE_SHOW_BOOKMARKS)
			{
				if (_createMenuItemListener != null)
				{
					View createdView = _createMenuItemListener.createView(item.getType());
					createdView.performClick();
				}
			}
			else
			{	
				performOnAction(item, view);
			}
		}
		// The listener is detached while the selection is reset, so the reset does not call back
		// into this method. Resetting lets the same entry be picked again next time.
		_spinner.setOnEachItemSelectedListener(null);
		_spinner.setSelection(AdapterView.INVALID_POSITION);
		_spinner.setOnEachItemSelectedListener(this);
	}

	public void setMenuBarListener(MenuBarListener listener)
	{
		this._menuBarListener = listener;
	}

	/**
	 * Supplies the views for the bookmark and note item types, which the menu bar does not build
	 * itself.
	 */
	public interface CreateMenuItemListener extends EventListener
	{		
		public View createView(int itemType);
	}

	/**
	 * Passes the sender view, the item type and the item's action to the listener; nothing happens
	 * without one.
	 */
	public void performOnAction(MenuBarItemDescription menuItem, View sender)
	{
		if (_menuBarListener != null)
			_menuBarListener.onMenuAction(sender, menuItem.getType(), menuItem.getAveAction());
	}

	public void setOnActivityListener(OnTouchListener l)
	{
		this._activityListener = l;
	}

	public int getBgColorTrans()
	{
		return _bgColorTrans;
	}

	/**
	 * Returns the height in dp as stored in the description, not in pixels; createLayoutParams
	 * does the conversion.
	 */
	public int getMenuBarHeight()
	{
		return this._menuBarDescription.getHeight();
	}
}
