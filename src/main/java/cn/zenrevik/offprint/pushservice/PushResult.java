/*
 * Holds one decoded server reply: the version byte, the delay in minutes until the next poll, and
 * the books that have new episodes.
 */
package cn.zenrevik.offprint.pushservice;

import cn.zenrevik.offprint.entity.BookBean;

import java.util.List;

public class PushResult {
    public int Ver = 1; // 版本号
    public int Delay_Time = 0; // 下次更新时间间隔
    public List<BookBean> Update_List = null; // 需要更新的书籍列表，这里每本更新的集数就会发生变化了

    public int getSize() {
        return (Update_List == null) ? 0 : Update_List.size();
    }
}
