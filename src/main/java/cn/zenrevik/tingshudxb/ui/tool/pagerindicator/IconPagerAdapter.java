package cn.zenrevik.tingshudxb.ui.tool.pagerindicator;

/**
 * 
* @ClassName: IconPagerAdapter
* @Description: If {@link ViewPager}'s adapter represents underlying items via {@link IconPagerAdapter},
        * this interface may be used by {@link IconPageIndicator}s to draw icons as tab

 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page
     * 
     * @param index of the page
     * @return resource of icon image
     */
    int getIconResId(int index);

    // From PagerAdapter
    /** 
    * @Title: getCount 
    * @Description: get count of data
    * @return int    
    */
    int getCount();
}
