package com.obvavik.mohamedtablawi;

/**
 * Resource ids that widgets read by their own names.
 */
public final class ResourceIds
{
    public static final class Styleable
    {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
