package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An image sequence played as an animation, from a folder of frames or a list of frame files. The
 * direction tells which finger scroll scrubs through the frames.
 */
public class LEAnimatedImageDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;
    /** No scrubbing with the finger. */
    public static final int DIRECTION_NONE = -7;

    private boolean _loop;
    private boolean _autoPlay;
    /** Frames per second. */
    private float _animationFrameRate = 12f;
    private int _direction = DIRECTION_NONE;
    private int _indicatorStyle;
    /** Folder of the frames. */
    private FileSource _fileSource;
    /**
     * Never null and never holds null, since addFileSource drops null.
     */
    private List<FileSource> _fileSources = new ArrayList<FileSource>();

    public boolean isLoop() {
        return _loop;
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public boolean isAutoPlay() {
        return _autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
    }

    public float getAnimationFrameRate() {
        return _animationFrameRate;
    }

    public void setAnimationFrameRate(float animationFrameRate) {
        _animationFrameRate = animationFrameRate;
    }

    /**
     * @return 0 horizontal, 1 vertical, -7 none
     */
    public int getDirection() {
        return _direction;
    }

    public void setDirection(int direction) {
        _direction = direction;
    }

    public int getIndicatorStyle() {
        return _indicatorStyle;
    }

    public void setIndicatorStyle(int indicatorStyle) {
        _indicatorStyle = indicatorStyle;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }

    /** @return the frame files, in order, never null */
    public List<FileSource> getFileSources() {
        return _fileSources;
    }

    public void addFileSource(FileSource fileSource) {
        if (fileSource != null) {
            _fileSources.add(fileSource);
        }
    }

    /**
     * @return the absolute paths of the frame files, in order
     */
    public List<String> getFilePaths() {
        // A new list is built on each call; editing it does not change the frames.
        List<String> paths = new ArrayList<String>();
        for (FileSource fs : _fileSources) {
            paths.add(fs.getAbsoluteFilePath());
        }
        return paths;
    }

    @Override
    public Object clone() {
        LEAnimatedImageDescription elem = (LEAnimatedImageDescription) super.clone();
        // Copies the list so adding frames to the clone leaves the original untouched; the
        // FileSource objects themselves are shared.
        elem._fileSources = new ArrayList<FileSource>(_fileSources);
        return elem;
    }
}
