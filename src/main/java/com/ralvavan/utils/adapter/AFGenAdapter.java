package com.ralvavan.utils.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Builds list rows by reflection from a View class with a (Context) constructor that implements
 * AFItem, AFItemOptimized or AFIGenItem.
 */
public class AFGenAdapter<T> extends BaseAdapter {

	protected Class<?> _classItem;
	protected Context _context;
	protected List<T> _dataItems;

	public AFGenAdapter(Context context, List<T> dataItems, Class<?> classItem) {
		_context = context;
		_dataItems = dataItems;
		_classItem = classItem;
	}

	@Override
	public int getCount() {
		return _dataItems.size();
	}

	@Override
	public Object getItem(int position) {
		return _dataItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view of an unsupported type is dropped so a fresh row is built instead.
		if (convertView != null) {
			if (!isHandled(convertView)) {
				convertView = null;
			}
		}
		View itemView = convertView;

		if (convertView == null) {
			itemView = initializeView(itemView);
		}
		// With one row, position 0 is also the last, so Alone is checked before First and Last;
		// with 3 rows, 0 is First, 1 Middle, 2 Last.
		if (itemView instanceof AFItem) {
			@SuppressWarnings("unchecked")
			AFItem<T> item = (AFItem<T>) itemView;

			/*
			 * Check if it's the first and set it E.g: if there is only one item it will be on first position and will also be the last one
			 */
			if (position == 0 && position == getCount() - 1)
				item.setItemPosition(AFItem.ItemPosition.Alone, position);
			else {
				/*
				 * It's the first item
				 */
				if (position == 0)
					item.setItemPosition(AFItem.ItemPosition.First, position);

				/*
				 * It's the last item
				 */
				else if (position == getCount() - 1)
					item.setItemPosition(AFItem.ItemPosition.Last, position);
				
				/*
				 * It's a middle item
				 */
				else
					item.setItemPosition(AFItem.ItemPosition.Middle, position);
			}

			item.updateModel(_dataItems.get(position));
		} else if (itemView instanceof AFItemOptimized) {
			@SuppressWarnings("unchecked")
			AFItemOptimized<T> item = (AFItemOptimized<T>) itemView;

			/*
			 * Check if it's the first and set it E.g: if there is only one item
			 * it will be on first position and will also be the last one
			 */
			if (position == 0 && position == getCount() - 1)
				item.setItemPosition(AFItemOptimized.ItemPosition.Alone, position);
			else {
				/*
				 * It's the first item
				 */
				if (position == 0)
					item.setItemPosition(AFItemOptimized.ItemPosition.First, position);

				/*
				 * It's the last item
				 */
				else if (position == getCount() - 1)
					item.setItemPosition(AFItemOptimized.ItemPosition.Last, position);

				/*
				 * It's a middle item
				 */
				else
					item.setItemPosition(AFItemOptimized.ItemPosition.Middle, position);
			}
			// Only this branch bounds-checks the position before reading the model.
			if(position > -1 && position < _dataItems.size())
				item.updateModel(_dataItems.get(position));
		}else if (itemView instanceof AFIGenItem) {
			@SuppressWarnings("unchecked")
			AFIGenItem<T> item = (AFIGenItem<T>) itemView;
			item.updateModel(_dataItems.get(position));
		}else{
			// Reached also when construction failed and returned a non-row view; a null view
			// throws NullPointerException here instead.
			throw new ClassFormatError(itemView.getClass().getName() + " is not supported in AFGenAdapter.");
		}

		return itemView;
	}

	private boolean isHandled(View convertView) {
		return convertView instanceof AFItem || convertView instanceof AFItemOptimized || convertView instanceof AFIGenItem;
	}

	/**
	 * Initialize View
	 */
	protected View initializeView(View itemView) {
		// On any failure the error is logged and the passed-in view, null from getView, is
		// returned.
		try {
			// Get constructor
			Constructor<?> con = _classItem.getConstructor(Context.class);
			// Instantiate the item
			itemView = (View) con.newInstance(_context);
		} catch (Exception e) {
			Log.e(AFGenAdapter.class.getSimpleName(), "Error when creating item : " + e);
			e.printStackTrace();
		}
		return itemView;
	}
}
