/*
 * Holds a cinematic's ordered pages, its articles and three tables of scene transitions, and
 * converts between a flat scene index counted across all pages and a position given as page plus
 * scene within that page. Most lookups build on the pages vector in the order addPage received
 * them. pageAtIndex moves past one empty page, and the scene and real-page methods follow that
 * shift and recurse into later pages when the scene index overflows. The index methods sum the
 * scene counts of earlier pages. Transitions and groups are stored by their target string, so
 * adding a second one for the same target replaces the first.
 */
package com.ralvavan.xml.zave;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

/**
 * Cinematic class for description of flow data
 *
 *
 */
public class AFAveCinematic
{

	public static final int AFAVE_IMAGE_SHOT = 600;
	public static final int AFAVE_TEXT_SHOT = 601;
	public static final int AFAVE_COMIC_READER = 710;
	public static final int AFAVE_TEXT_READER = 711;

	private String comicID;
	private AFAveDevice device;

	/**
	 * Pages of the cinematic
	 */
	private Vector<AFAvePage> pages;
	private Vector<AFAveArticle> articles;

	/**
	 * Keyed by target string; Hashtable accepts neither null keys nor null values, and the add
	 * methods only insert when the transition and its target are non-null.
	 */
	private Dictionary<String, AFAveSceneTransition> appearTransitions;
	private Dictionary<String, AFAveSceneTransition> disappearTransitions;
	private Dictionary<String, AFAveSceneTransitionGroup> transitionGroups;

	public AFAveCinematic(String _comicID, AFAveDevice _device)
	{
		this.comicID = _comicID;
		this.device = _device;
		this.pages = new Vector<AFAvePage>();
		this.articles = new Vector<AFAveArticle>();
		this.appearTransitions = new Hashtable<String, AFAveSceneTransition>();
		this.disappearTransitions = new Hashtable<String, AFAveSceneTransition>();
		this.transitionGroups = new Hashtable<String, AFAveSceneTransitionGroup>();

	}

	public String getComicID()
	{
		return comicID;
	}

	public AFAveDevice getDevice()
	{
		return device;
	}

	public void setDevice(AFAveDevice _device)
	{
		this.device = _device;
	}

	public int pageCount()
	{
		return pages.size();
	}

	public AFAvePage pageAtIndex(int pageIndex)
	{

		// Returns the page at pageIndex, but if that page has no scenes it returns the following
		// one, or null when none follows. Only one empty page is skipped, so two consecutive empty
		// pages yield the second. For pages with 0 and 3 scenes, pageAtIndex(0) returns the second
		// page. Out-of-range indices return null.
		AFAvePage page = null;
		if (pageIndex < pageCount() && pageIndex >= 0)
		{
			/*
			 * Skip a page without scene
			 */
			page = pages.get(pageIndex);
			if (page.sceneCount() == 0)
				pageIndex++;

			if (pageIndex < pageCount() && pageIndex >= 0)
				page = pages.get(pageIndex);
			else
				page = null;
		}

		return page;
	}

	public void addPage(AFAvePage page)
	{
		pages.add(page);
	}

	public Vector<AFAvePage> pages()
	{
		// Changes to the returned copy do not affect this cinematic, and callers get null rather
		// than an empty vector when there are no pages.
		return this.pages.isEmpty() ? null : new Vector<AFAvePage>(this.pages);
	}

	public int getSceneCount()
	{

		int count = 0;
		for (int i = 0; i < pages.size(); i++)
		{
			count += pages.get(i).sceneCount();

		}

		return count;
	}

	public Vector<AFAveScene> getScenes()
	{
		// Concatenates each page's scenes in page order, so a scene's position in this vector is
		// the flat scene index used by the other methods.
		Vector<AFAveScene> scenes = new Vector<AFAveScene>();
		for (int i = 0; i < this.pages.size(); i++)
		{
			scenes.addAll(pages.get(i).scenes());
		}
		return scenes;
	}

	// get the AFAveScene corresponding to the string in Id
	public AFAveScene getSceneForID(String id)
	{
		Vector<AFAveScene> vect = getScenes();
		AFAveScene res = null;
		for (int i = 0; (res == null) && (i < vect.size()); i++)
		{
			if (vect.get(i).getSceneId().equals(id))
				res = vect.get(i);
		}
		return res;
	}

	public AFAveScene firstSceneInPageAtIndex(int pageIndex)
	{
		AFAveScene firstScene = null;
		AFAvePage page = pageAtIndex(pageIndex);
		if (page != null)
		{
			firstScene = page.firstScene();
		}

		return firstScene;
	}

	/*
	 * return the scene on a pageSceneIndex
	 */
	public AFAveScene sceneForPageSceneIndex(int pageIndex, int sceneIndex)
	{
		AFAveScene result = null;

		AFAvePage page = pageAtIndex(pageIndex);
		// When pageAtIndex skipped an empty page, pageIndex is advanced so the recursion continues
		// from the page actually used. For scene counts 0, 2, 4 and the call (0, 3), page 1 is
		// used and pageIndex becomes 1. Because 3 exceeds its 2 scenes, the call recurses with (2,
		// 1) and returns the second scene of page 2. If no further page exists, result stays null.
		if (page != null && page != pages.get(pageIndex))
			pageIndex++;

		if (page == null)
			result = null;
		else if (page.sceneCount() > sceneIndex)
		{
			result = page.sceneAtIndex(sceneIndex);
		}
		else if (page.sceneCount() <= sceneIndex && pageAtIndex(pageIndex + 1) != null)
		{
			result = sceneForPageSceneIndex(pageIndex + 1, sceneIndex - page.sceneCount());
		}

		return result;
	}

	public int realPageForPageSceneIndex(int pageIndex, int sceneIndex)
	{
		// Walks the pages the same way as sceneForPageSceneIndex but returns the page index where
		// the scene lands. With counts 0, 2, 4 and (0, 3) it returns 2. When the scene lies past
		// the last page, it returns the last page reached.
		int result = pageIndex;

		AFAvePage page = pageAtIndex(pageIndex);
		if (page != null && page != pages.get(pageIndex))
		{
			pageIndex++;
			result = pageIndex;
		}

		if (page != null && page.sceneCount() <= sceneIndex && pageAtIndex(pageIndex + 1) != null)
		{
			result = realPageForPageSceneIndex(pageIndex + 1, sceneIndex - page.sceneCount());
		}

		return result;
	}

	public int indexOfFirstSceneInPageAtIndex(int pageIndex)
	{
		// Sums the scene counts of all earlier pages without the empty-page skip, giving -1 when
		// pageIndex is past the end. Counts 2, 3, 4 with pageIndex 2 give 5.
		int index = 0;

		if (pageIndex >= pages.size())
			index = -1;
		else
		{
			for (int i = 0; i < pageIndex; i++)
			{
				AFAvePage page = pages.get(i);
				index += page.sceneCount();
			}
		}
		return index;
	}

	public int indexOfLastSceneInPageAtIndex(int pageIndex)
	{
		int index = 0;

		if (pageIndex < pageCount())
		{
			for (int i = 0; i < pageIndex; i++)
			{
				AFAvePage page = pages.get(i);
				index += page.sceneCount();
			}

			// This uses pageAtIndex, so for an empty page the next page's count is added. With
			// counts 2, 0, 3 and index 1, the result is 2 + 3 - 1 = 4.
			AFAvePage page = pageAtIndex(pageIndex);
			if (page != null)
			{
				int sceneCount = page.sceneCount();
				index += (sceneCount - 1);
			}

		}
		else
			index = -1;

		return index;
	}

	/*
	 * Get the coordonates of the scene in the page
	 */
	public int[] pageScenePosition(String sceneId)
	{
		/* scene index in the page, page */
		int[] res = new int[2];
		/* try get scene by id */
		int sceneIndex = -1;

		// Finds the scene's flat index, falling back to 0 with an error log when the id is
		// unknown. res[1] is the page from referencePageForSceneAtIndex, and res[0] is the offset
		// from that page's first scene.
		Vector<AFAveScene> scenes = getScenes();
		int sceneSize = scenes.size();
		for (int i = 0; sceneIndex == -1 && i < sceneSize; i++)
		{
			if (scenes.get(i).getSceneId().equals(sceneId))
			{
				sceneIndex = i;
			}
		}

		if (sceneIndex == -1)
		{
			Log.e("pageScenePosition", "scene index =-1 for id = " + sceneId);
			sceneIndex = 0;
		}
		res[1] = referencePageForSceneAtIndex(sceneIndex);
		res[0] = sceneIndex - indexOfFirstSceneInPageAtIndex(res[1]);

		return res;
	}

	public int indexOfSceneInPageAtIndexAtPoint(int pageIndex, Point point)
	{
		// Returns the flat index of the first scene on the page whose rectangle contains the
		// point. Otherwise it returns the scene with the corner nearest the point, comparing
		// squared distances so no square root is needed. An out-of-range page gives -1, and a page
		// without scenes gives its first-scene index.
		int index = 0;

		if (pageIndex >= pages.size())
			index = -1;
		else
		{
			index = indexOfFirstSceneInPageAtIndex(pageIndex);
			AFAvePage page = pages.get(pageIndex);
			if (page == null)
				return index;
			else
			{
				float dist = Float.MAX_VALUE;
				int scindex = index;

				// the scene containing the point, otherwise the scene with the nearest corner
				for (int i = 0, sceneCount = page.sceneCount(); i < sceneCount; i++)
				{
					AFAveScene scene = page.sceneAtIndex(i);

					if (scene == null)
						continue;

					RectF rect = scene._sceneRect;

					if (rect.contains(point.x, point.y))
					{
						return index + i;
					}
					else
					{
						float x, y, tDist;
						PointF planePoint;

						planePoint = new PointF(rect.left, rect.top);
						x = planePoint.x - point.x;
						y = planePoint.y - point.y;
						tDist = x * x + y * y;

						if (tDist < dist)
						{
							dist = tDist;
							scindex = index + i;
						}

						planePoint = new PointF(rect.right, rect.top);
						x = planePoint.x - point.x;
						y = planePoint.y - point.y;
						tDist = x * x + y * y;

						if (tDist < dist)
						{
							dist = tDist;
							scindex = index + i;
						}

						planePoint = new PointF(rect.left, rect.bottom);
						x = planePoint.x - point.x;
						y = planePoint.y - point.y;
						tDist = x * x + y * y;

						if (tDist < dist)
						{
							dist = tDist;
							scindex = index + i;
						}

						planePoint = new PointF(rect.right, rect.bottom);
						x = planePoint.x - point.x;
						y = planePoint.y - point.y;
						tDist = x * x + y * y;

						if (tDist < dist)
						{
							dist = tDist;
							scindex = index + i;
						}
					}
				}
				return scindex;
			}
		}
		return index;
	}

	public int indexOfFirstSceneInReferencePage(int pageIndex)
	{
		int count = 0;
		if (pageIndex >= pageCount())
			count = -1;
		else
			for (int i = 0; i < pageIndex; i++)
			{
				AFAvePage page = pages.get(i);
				count += page.sceneCount();
			}

		return count;
	}

	/*
	 * Return the pageReference number for a scene seek by his index
	 */
	public int referencePageForSceneAtIndex(int sceneIndex)
	{
		// Reads the page number from the scene's page id rather than from its position in pages.
		// An index at or below 0 gives 0, and one above the scene count gives the last page.
		// Otherwise the first token of the page id is parsed as an integer. The result stays -1
		// when the index equals the scene count or that token is not an integer.
		int i = -1;
		if (sceneIndex <= 0)
			i = 0;
		else if (sceneIndex > getSceneCount())
			i = pages.size() - 1;
		else
		{

			Vector<AFAveScene> scenes = getScenes();

			if (sceneIndex < scenes.size())
			{
				AFAveScene scene = scenes.get(sceneIndex);

				String pageId = scene.getPageId();
				if ((pageId != "") && (pageId != null))
				{
					Scanner theScanner = new Scanner(pageId);
					if (theScanner.hasNextInt())
					{
						i = theScanner.nextInt();
					}
				}

			}
		}
		return i;

	}

	public int sceneTransitionCount()
	{
		// Counts stored entries, so a transition that replaced an earlier one for the same target
		// is counted once; groups are not included.
		return appearTransitions.size() + disappearTransitions.size();
	}

	public void addAppearTransition(AFAveSceneTransition transition)
	{
		if (transition != null && transition.target != null && transition.target != "")
		{
			appearTransitions.put(transition.target, transition);
		}

	}

	public void addDisappearTransition(AFAveSceneTransition transition)
	{
		if (transition != null && transition.target != null && transition.target != "")
		{
			disappearTransitions.put(transition.target, transition);
		}
	}

	public AFAveSceneTransition appearTransitionForTarget(String targetId)
	{
		if (targetId == "" || targetId == null)
			return null;
		return appearTransitions.get(targetId);
	}

	public AFAveSceneTransition disappearTransitionForTarget(String targetId)
	{
		if (targetId == "" || targetId == null)
			return null;
		return disappearTransitions.get(targetId);
	}

	public void addTransitionGroup(AFAveSceneTransitionGroup tgroup)
	{
		// Groups are keyed by their whole targets string, so transitionGroupForTargets must be
		// passed exactly the same string.
		if (tgroup != null && tgroup._targets != null && tgroup._targets != "")
		{
			transitionGroups.put(tgroup._targets, tgroup);
		}

	}

	public AFAveSceneTransitionGroup transitionGroupForTargets(String targets)
	{
		if (targets == null || targets == "")
			return null;
		return transitionGroups.get(targets);
	}

	public int getSceneCountAt(int pageIndex, int currentSceneNumber)
	{
		// Converts a page plus scene offset to a flat scene index: counts 2, 3 with (1, 1) give 3.
		// An out-of-range page contributes -1 to the sum.
		int count = 0;
		count = indexOfFirstSceneInPageAtIndex(pageIndex) + currentSceneNumber;
		return count;
	}

	public Vector<AFAveArticle> getArticles()
	{
		return articles;
	}

	public void addArticle(AFAveArticle newArtc)
	{
		articles.add(newArtc);
	}

	public AFAveArticle lastArticle()
	{
		// Vector.lastElement throws NoSuchElementException when no article has been added.
		return articles.lastElement();
	}

	public AFAveArticle getArticleForSceneId(String sceneId)
	{
		AFAveArticle result = null;

		// Scans articles in insertion order and returns the first one holding a scene with this
		// id, or null when none does.
		for (int i = 0; result == null && i < this.articles.size(); i++)
			for (int j = 0; result == null && j < this.articles.get(i).scenes.size(); j++)
				if (this.articles.get(i).scenes.get(j).getSceneId().equals(sceneId))
					result = this.articles.get(i);

		return result;
	}

	@Override
	public String toString()
	{
		String tmp = "";
		tmp += "cinematic with " + pages.size() + " pages \n";
		tmp += pages;
		tmp += "\n" + "  appearTransitions \n ";
		tmp += appearTransitions;
		tmp += " \n disappearTransitions \n ";
		tmp += disappearTransitions;
		tmp += " \n   groups \n";
		tmp += transitionGroups;

		return tmp;
	}

}
