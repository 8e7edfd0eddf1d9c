package com.ralvavan.xml.zave;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of a cinematic: scenes read together.
 */
public class AFAveArticle {
    /**
     * Public and starts empty; callers fill it directly.
     */
    public List<AFAveScene> scenes = new ArrayList<AFAveScene>();
}
