/*
 * Contract for a pager over one layout: lifecycle calls (preload, load, start, unload, destroy)
 * with its state exposed as ComponentStateType, stepwise navigation, resume/pause hooks and
 * scaling, plus pager scroll callbacks inherited from OnPagerScrollListener.
 */
package com.ralvavan.dp.reader.engine.navigation;

public interface ILayoutPager extends OnPagerScrollListener {

	interface LayoutPagerLoadListener {
		void onLayoutLoaded(final Object currentLayout);
	}

	public enum ComponentStateType {
		WaitingModel, Preloaded, Loaded, Unloaded,Destroyed, ModelAdded
	}

	public void setPagerIndex(int pagerIndex);
	
	public int getPagerIndex();

	public void load();

	public void start();
	
	/**
	 * Returns a boolean so callers can tell whether the move was performed.
	 */
	public boolean next(boolean animated);

	public boolean previous(boolean animated);

	public void preload(SnapDirectionType snapDirectionAnimation);

	public void unload(SnapDirectionType snapDirectionAnimation);
	
	public void destroy();
	
	public void refresh();
	
	public LayoutContainer getLayoutContainer();
	
	public Pager getPager();
	
	public ComponentStateType getComponentStateType();
	
	public void setLayoutPagerLoadListener(LayoutPagerLoadListener pListener);
	
	public void onResume();
	
	public void onPause();
	
	void onPageTransitionStart();

	public void setFactorScale(double pFactorScale);

	
}
