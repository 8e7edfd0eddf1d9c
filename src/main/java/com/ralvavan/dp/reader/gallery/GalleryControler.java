/*
 * Holds one shared controller that groups a gallery's images by a chosen sort and measures the
 * horizontal width of each group for scrolling. sortBy asks the gallery to sort, then splits the
 * image collection into runs of equal compared values. It stores those runs in an
 * insertion-ordered map and caches their keys and widths in two parallel lists, which most size
 * and scroll methods read. Widths come from the static MAX_WIDTH, two fifths of the display's
 * longer side, scaled by each image's gallery scale over the maximum scale. Callers obtain the
 * instance with getInstance(context, gallery), clear it with release, and use two flags to record
 * whether the gallery screen is running or being quit.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;
import com.ralvavan.dp.reader.model.gallery.AVEGallerySort;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryControler
{
    /**
     * Single shared instance; release sets it back to null so the next two-argument getInstance
     * builds a new one.
     */
    private static GalleryControler _sInstance;

    public static final int SPACING_ITEM_HLV = 100;

    private AVEGallery _gallery;

    /**
     * Width of each group, stored at the same index as its key in _groups.
     */
    private List<Integer> _groupsSize;

    /**
     * Classement de chaque donnée de filtre et pour {@link LEImageDescription}
     * liées
     */
    private Map<String, List<LEImageDescription>> _grouped;

    /**
     * liste des donné de comparaison comme Title, Date...
     */
    private List<String> _groups;

    private Context _context;

    public static final int ITEM_MARGIN_LEFT_AND_RIGHT = 30;

    public static final int DETAIL_ACTIVITY_PAGER_PADDING = 20;

    public static final int DETAIL_ACTIVITY_ITEM_SHADOW = 10;

    /**
     * Zero means not yet measured. Once measureMaxItemWidth sets it, it is never recomputed, while
     * the two display fields below are refreshed on every call.
     */
    public static float MAX_WIDTH = 0;
    public static float WIDTH_DISPLAY;
    public static float HEIGHT_DISPLAY;

    private int _itemPosition;

    /**
     * Holds -1 until getSizeMaxOfScroll first sums the group widths.
     */
    private int _maxGallerySize;

    private boolean _galleryLunch;

    private boolean _quitGallery;

    /**
     * Example: a 1280 by 800 display gives 2 * 1280 / 5 = 512. Because MAX_WIDTH is kept after the
     * first measurement, a later rotation changes WIDTH_DISPLAY and HEIGHT_DISPLAY but not the
     * item width.
     */
    public static float measureMaxItemWidth(Context context)
    {
        Point displaySize = DeviceUtils.getDisplaySize(context);
        GalleryControler.HEIGHT_DISPLAY = displaySize.y;
        GalleryControler.WIDTH_DISPLAY = displaySize.x;
        if (GalleryControler.MAX_WIDTH == 0)
        {
            float measureDimension = WIDTH_DISPLAY > HEIGHT_DISPLAY ? WIDTH_DISPLAY : HEIGHT_DISPLAY;
            MAX_WIDTH = (measureDimension * 2) / 5;
        }
        return MAX_WIDTH;
    }

    /**
     * Constructor
     */
    private GalleryControler(Context context, AVEGallery gallery)
    {

        _gallery = gallery;
        _itemPosition = 0;
        _grouped = new LinkedHashMap<String, List<LEImageDescription>>();
        _groups = new ArrayList<String>();
        _groupsSize = new ArrayList<Integer>();
        _context = context;
        _maxGallerySize = -1;
        // Measures before sorting because the group widths computed in sortBy use MAX_WIDTH.
        measureMaxItemWidth(_context);

        if (_gallery != null)
        {
            // Groups by the first distinct sort name when the gallery defines any; otherwise the
            // key and width lists stay empty.
            String[] sortsType = getSortType();
            if (sortsType != null && sortsType.length > 0)
            {
                sortBy(sortsType[0]);
            }
        }

    }

    public static GalleryControler getInstance()
    {
        // May return null before the two-argument overload has run or after release.
        return _sInstance;
    }

    public static void release()
    {
        _sInstance = null;
    }

    public static GalleryControler getInstance(Context context, AVEGallery gallery)
    {

        // The context and gallery are used only when a new instance is built; an existing instance
        // is returned unchanged.
        if (_sInstance == null)
        {
            _sInstance = new GalleryControler(context, gallery);
        }
        return _sInstance;
    }

    /**
     * @return the _gallery
     */
    public AVEGallery getGallery()
    {
        return _gallery;
    }

    /**
     * Set the _gallery
     */
    public void setGallery(AVEGallery gallery)
    {
        _gallery = gallery;
    }

    /**
     * @return the _itemPosition
     */
    public int getItemPosition()
    {
        return _itemPosition;
    }

    /**
     * Set the _itemPosition
     * 
     * @param _itemPosition
     *            the _itemPosition to set
     */
    public void setItemPosition(int _itemPosition)
    {
        this._itemPosition = _itemPosition;
    }

    public int getPositionOf(String imageDisplay)
    {
        return _gallery.getPositionOf(imageDisplay);
    }

    /**
     * @return the distinct sort names
     */
    public String[] getSortType()
    {
        // Duplicate sort names are dropped and the first order is kept. The returned array is sized
        // to the distinct names.
        if (_gallery != null)
        {

            List<AVEGallerySort> sortList = _gallery.getSorts();
            List<String> values = new ArrayList<String>();

            for (AVEGallerySort sort : sortList)
            {
                if (values.contains(sort.getName()))
                    continue;

                values.add(sort.getName());
            }
            
            return values.toArray(new String[values.size()]);
        }
        else
        {
            return null;
        }
    }

    /**
     * Set Sort by what information and classify items according this
     * information
     * 
     * @param nameSort
     *            _sortType to set
     */
    public void sortBy(String nameSort)
    {
        // A null name, or one the gallery does not know, falls back to sorting by the key
        // "author".
        if (nameSort != null)
        {
            AVEGallerySort sort = _gallery.getSortNamed(nameSort);
            if (sort != null)
                _gallery.sortImagesBy(sort.getSort());
            else
                _gallery.sortImagesBy("author");
        }
        else
            _gallery.sortImagesBy("author");

        // The grouping map is rebuilt from scratch, and consecutive images with equal compared
        // values share a group. Example: compared values A, A, B store A -> [1, 2] when B is met,
        // and B -> [3] after the loop.
        _grouped = new LinkedHashMap<String, List<LEImageDescription>>();
        List<LEImageDescription> imagesList = _gallery.getImageCollection();
        List<LEImageDescription> groupList = new ArrayList<LEImageDescription>();
        LEImageDescription precImg;

        if (imagesList.size() > 0)
        {
            precImg = imagesList.get(0);
            for (LEImageDescription imgDesc : imagesList)
            {
                // A new group starts only when both compared values are non-null and differ, so an
                // image with a null value joins the current group.
                if (_gallery.getDataCompared(precImg) != null && _gallery.getDataCompared(imgDesc) != null)
                    if (!_gallery.getDataCompared(precImg).equals(_gallery.getDataCompared(imgDesc)))
                    {
                        if (groupList.size() > 0)
                            _grouped.put(_gallery.getDataCompared(precImg), groupList);
                        groupList = new ArrayList<LEImageDescription>();
                    }
                groupList.add(imgDesc);

                precImg = imgDesc;
            }
            // The last run is stored after the loop, under the last image's compared value.
            if (groupList != null)
                _grouped.put(_gallery.getDataCompared(precImg), groupList);

            // Keys are copied before widths so that both lists follow the map's insertion order
            // index for index. They are refreshed only when there is at least one image.
            _groups.clear();
            _groups.addAll(getGroupKeys());
            _groupsSize.clear();
            _groupsSize.addAll(getGroupSizes());
        }
    }

    public List<Integer> getGroupSizes()
    {
        List<Integer> keysSize = new ArrayList<Integer>();
        for (Map.Entry<String, List<LEImageDescription>> entry : _grouped.entrySet())
        {
            keysSize.add(getSizeOfGroup(_grouped.get(entry.getKey())));
        }
        return keysSize;
    }

    /**
     * Get Size of each group according to comparison data
     * 
     * @param key
     *            Group of Items
     * @return Size of group
     */
    public int getSizeOfGroup(String key)
    {
        int size;
        // Before sortBy has cached any widths, the group is measured directly. Afterwards, the
        // cached width is looked up by the key's index in _groups, so the key must be one of the
        // cached keys.
        if (_groupsSize.size() < 1)
        {
            size = getSizeOfGroup(_grouped.get(key)).intValue();
        }
        else
        {
            size = _groupsSize.get(_groups.indexOf(key)).intValue();
        }
        return size;
    }

    /**
     * Get Size of each group according to comparison data
     * 
     * @param images
     *            Group of Items
     * @return Size of group
     */
    public Integer getSizeOfGroup(List<LEImageDescription> images)
    {

        float imageWidth = 0;
        float marginItem = 130;

        if (images != null)
        {
            // Each image adds its scaled width, MAX_WIDTH times its gallery scale over the maximum
            // scale, plus 80 when it is the first or last image of the whole gallery and 130
            // otherwise. Example: MAX_WIDTH 512 and a scale of half the maximum give 256 + 130 =
            // 386. The float total is truncated to int at the end.
            for (LEImageDescription img : images)
            {
                if (getPositionOf(img.getDisplayName()) == 0 || getPositionOf(img.getDisplayName()) == (getImagesCount() - 1) )
                    imageWidth += GalleryControler.MAX_WIDTH * (img.getGalleryScale() / this._gallery.getMaxGalleryScale()) + 80;
                else
                    imageWidth += GalleryControler.MAX_WIDTH * (img.getGalleryScale() / this._gallery.getMaxGalleryScale()) + marginItem;
            }
        }
        return (int)imageWidth;
    }

    /**
     * Gte the Maz Gallery Scale dependings on images Scales
     * 
     * @return Max Gallery Scale
     */
    public float getMaxGalleryScale()
    {
        return this._gallery.getMaxGalleryScale();
    }

    /**
     * Get the Group of item according to its Key
     * 
     * @param key
     * @return Group of the item
     */
    public AVEGalleryGroup getGroupOfKey(String key)
    {
        List<String> keys = getGroupKeys();
        // Cycles through the description's groups by the key's index. Example: with 2 description
        // groups, the fourth key (index 3) gets group 1. A missing key gives index -1, and Java's
        // remainder keeps that value negative.
        AVEGalleryGroup group = this._gallery.getGalleryDescription().getGroups()
                .get(keys.indexOf(key) % this._gallery.getGalleryDescription().getGroups().size());

        return group;
    }

    /**
     * @return the _group
     */
    public List<String> getGroups()
    {
        return _groups;
    }

    /**
     * Grt Group Key of _grouped
     * 
     * @return List of String of _grouped key
     */
    public List<String> getGroupKeys()
    {
        List<String> keysName = new ArrayList<String>();
        for (Map.Entry<String, List<LEImageDescription>> entry : _grouped.entrySet())
        {
            keysName.add(entry.getKey());
        }
        return keysName;
    }

    public List<LEImageDescription> getLEOfKey(String key)
    {
        return _grouped.get(key);
    }

    /**
     * Get the grou which the item belogds to
     * 
     * @param item
     * @return ImageDisplay of the item
     */
    public AVEGalleryGroup getGroupOfItem(String item)
    {
        return _gallery.getGroupOf(item);
    }

    /**
     * Get the height of each group
     * 
     * @return
     */
    public int getGroupHeight()
    {
        return _gallery.getGalleryDescription().getGroupsHeight(); // Geted height of group
    }

    /**
     * Return the number of items in the Gallery
     * 
     * @return
     */
    public int getImagesCount()
    {
        return _gallery.getImageCollection().size();
    }

    /**
     * Return the position of the group containing the image
     * 
     * @return
     */
    public int getGroupPosition(int imagePosition)
    {
        // Returns -1 when the image's compared value is not one of the cached group keys.
        return _groups.indexOf(_gallery.getDataCompared(_gallery.getImageCollection().get(imagePosition)));
    }

    /**
     * Return the distance from the last position to the new Scroll Position
     * 
     * @param groupPosition
     * @param imagePosition
     * @return
     */
    public int getDistanceToSroll(int groupPosition, int imagePosition)
    {

        // Refreshes WIDTH_DISPLAY, which the branches below compare against; MAX_WIDTH itself
        // stays as first measured.
        measureMaxItemWidth(_context);

        float distance = 0;
        float sizeGroup;
        float imageSize = 0;
        List<LEImageDescription> imgs;

        // The first and last images of the gallery always give a distance of zero.
        if (0 == imagePosition || imagePosition == getImagesCount() - 1)
            distance = 0;
        else
        {

            imgs = _grouped.get(_gallery.getDataCompared(_gallery.getImageCollection().get(imagePosition)));
            int i;
            // Takes the width of the group at groupPosition from the cache, so sortBy must have
            // run.
            sizeGroup = _groupsSize.get(groupPosition);

            float marginItem = 130;
            if (imgs != null)
            {
                // Sums the widths of the images placed before the target within its group, adding
                // 50 + 30 at gallery edges and 130 elsewhere. The loop stops on the target, so i
                // then indexes it.
                for (i = 0; i < imgs.size() && !imgs.get(i).equals(_gallery.getImageCollection().get(imagePosition)); i++)
                {
                    if (getPositionOf(imgs.get(i).getDisplayName()) == 0 || getPositionOf(imgs.get(i).getDisplayName()) == (getImagesCount() - 1) )
                        distance += GalleryControler.MAX_WIDTH * (imgs.get(i).getGalleryScale() / this._gallery.getMaxGalleryScale()) + 50 + 30;
                    else
                        distance += GalleryControler.MAX_WIDTH * (imgs.get(i).getGalleryScale() / this._gallery.getMaxGalleryScale()) + marginItem;
                }
                // The target's own scaled width plus ITEM_MARGIN_LEFT_AND_RIGHT, truncated to int;
                // a further fixed 50 is then added to the distance.
                imageSize = (int)(GalleryControler.MAX_WIDTH * (imgs.get(i).getGalleryScale() / this._gallery.getMaxGalleryScale()) + ITEM_MARGIN_LEFT_AND_RIGHT);
                distance += 50;
            }

            // For groups past the middle, the distance is measured back from the group's right end
            // and negated when the image is past the middle of the collection. Halves use integer
            // division, so with 7 images, positions 0 to 3 count as the first half.
            if (groupPosition > _groups.size() / 2)
            {
                distance = Math.abs(sizeGroup - (distance + imageSize));
                if (imagePosition > _gallery.getImageCollection().size()/2)
                    distance = -distance;

            }
            else if (groupPosition == 1 && _groups.size() < 3)
                distance = -distance;
            

            // These checks override the value above when the image and its group fall in opposite
            // halves. Example: an image in the second half, a group in the first half, a group
            // width of 1000, a display width of 1280 and a distance of 300 give -(1280 - (1000 -
            // 300)) = -580.
            if (imagePosition <= _gallery.getImageCollection().size()/2 && groupPosition > _groups.size()/2 && WIDTH_DISPLAY < sizeGroup)
                distance = -(sizeGroup-WIDTH_DISPLAY-50);
            else if (imagePosition > _gallery.getImageCollection().size()/2 && groupPosition <= _groups.size()/2 && WIDTH_DISPLAY < sizeGroup)  
                distance = (sizeGroup-WIDTH_DISPLAY-50);
            else if (imagePosition > _gallery.getImageCollection().size()/2 && groupPosition <= _groups.size()/2 )  
                distance = -(WIDTH_DISPLAY-(sizeGroup-distance));
            

        }
        return (int)distance;
    }

    public int getSizeOfGroup(int groupPosition)
    {
        return _groupsSize.get(groupPosition).intValue();
    }

    public Context getContext()
    {
        return _context;
    }

    public void setContext(Context _context)
    {
        this._context = _context;
    }

    public int getSizeMaxOfScroll()
    {
        // Summed once from the cached widths. Later sortBy calls do not reset it, so the first
        // total is returned from then on.
        if (_maxGallerySize < 0)
        {
            _maxGallerySize = 0;
            for (int size : _groupsSize)
            {
                _maxGallerySize += size;
            }
        }
        return _maxGallerySize;
    }

    public void galleryActivityRun()
    {
        // The flags live on the shared instance, so every holder sees the same value until
        // release.
        _galleryLunch = true;
    }

    public void galleryActivityFinish()
    {
        _galleryLunch = false;
    }

    public boolean isGalleryActivityRun()
    {

        return _galleryLunch;
    }

    public void notQuitGallery()
    {
        _quitGallery = false;
    }

    public void quitGallery()
    {
        _quitGallery = true;
    }

    public boolean isGalleryQuitted()
    {
        return _quitGallery;
    }

    public void sortByDefault()
    {
        // Applies the same initial grouping the constructor uses.
        String[] sortsType = getSortType();
        if (sortsType != null && sortsType.length > 0)
        {
            sortBy(sortsType[0]);
        }
    }
}
