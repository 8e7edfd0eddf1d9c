/*
 * Plain value holder for a sound element: the audio source, a cache directory path, whether
 * playback starts on its own and after what delay, whether it loops, its duration, a caption and a
 * channel number. It holds no logic; each field is read and written through a matching getter and
 * setter.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LESoundDescription extends LayoutElementDescription
{

    private static final long serialVersionUID = 1L;

    private FileSource _fileSource;
    private String _cacheDirPath;
    private boolean _autoPlay = false;
    private boolean _loop = false;
    /**
     * Zero unless set, like _duration; autoplay and loop both start off.
     */
    private long _autoPlayDelay = 0l;

    private long _duration;

    private String _caption;

    /**
     * Stays -1 until setChannel assigns a channel.
     */
    private int _channel = -1;

    public void setFileSource(FileSource fileSource)
    {
        _fileSource = fileSource;
    }

    public FileSource getFileSource()
    {
        return _fileSource;
    }

    public String getCacheDirPath()
    {
        return _cacheDirPath;
    }

    public void setCacheDirPath(String cacheDirPath)
    {
        _cacheDirPath = cacheDirPath;
    }

    public boolean isAutoPlay()
    {
        return _autoPlay;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        _autoPlay = autoPlay;
    }

    public long getDuration()
    {
        return _duration;
    }

    public void setDuration(long duration)
    {
        _duration = duration;
    }

    public void setCaption(String caption)
    {
        _caption = caption;
    }

    public String getCaption()
    {
        return _caption;
    }

    public void setAutoPlayDelay(long autoPlayDelay)
    {
        _autoPlayDelay = autoPlayDelay;
    }

    public long getAutoPlayDelay()
    {
        return _autoPlayDelay;
    }

    public void setChannel(int channel)
    {
        _channel = channel;
    }

    public int getChannel()
    {
        return _channel;
    }

    public void setLoop(boolean loop)
    {
        _loop = loop;
    }

    public boolean isLoop()
    {
        return _loop;
    }

}
