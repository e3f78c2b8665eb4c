/*
 * Loads up to ten subscribed books from the database and encodes them into a UDP request. It sends
 * the request to a host and port read from preferences and waits up to ten seconds for the reply.
 * The reply is decoded into a PushResult listing the books whose server episode total exceeds the
 * local one. The result is null when there are no books, the host cannot be resolved, or the
 * network call fails.
 */
package cn.zenrevik.offprint.pushservice;

import android.util.SparseArray;

import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PushServiceUtils {
    /**
     * Replaced on each call to updateBook; parseResult changes the BookBean objects in it.
     */
    private List<BookBean> mList; // 待查询更新的书籍列表

    private String Server_Ip;
    private int Server_Port;
    private static final int MAX_BOOK_COUNT = 10;

    // 返回一个需要更新的列表
    public final PushResult updateBook() {
        PushResult result = null;
        // The subscribed (favorite) books, newest first, at most MAX_BOOK_COUNT of them.
        mList = DbManager.instance().queryFavorites();
        if (mList != null && mList.size() > MAX_BOOK_COUNT) {
            mList = mList.subList(0, MAX_BOOK_COUNT);
        }

        //这里的mList是否为空是能否进行网络传输的判断标识
        if (mList == null || mList.size() == 0) {
            result = null;

        } else {

            byte[] postdata = getPostData(mList);

            byte[] resbytes = getFromServer(postdata);

            // parseResult returns null when getFromServer returned null.
            result = parseResult(resbytes, mList);
        }

        return result;
    }

    /*
     * 如果服务器没有返回，或者服务器返回的信息有问题，那么应该尝试1小时后再进行连接，这个由外部处理
     */
    private PushResult parseResult(byte[] payload, List<BookBean> originBooks) {
        PushResult result = null;
        if (payload != null && payload.length >= 16 && originBooks != null) {

            result = new PushResult();
            // 标记符X
            result.Ver = payload[1];
            // X Y Z + 总集数Q
            result.Delay_Time = getDelayTime(payload[2], payload[3]);

            // Takes the declared count in byte 16 but no more records than fit after byte 17. With
            // the 256-byte receive buffer, at most (256 - 17) / 8 = 29 records fit.
            int count = Math.min(payload[16], (payload.length - 17) / 8);
            int pos = 17; // 起始

            SparseArray<BookBean> sba = new SparseArray<BookBean>();
            for (int i = 0; i < count && i + 7 < payload.length; ++i) {

                BookBean book = new BookBean();

                // 按小端读取4字节书籍ID
                int id = 0;
                // The ID is read little-endian, starting from the highest byte: bytes 01 02 00 00
                // give 0x0201, which is 513.
                for (int x = (pos + 3); x >= pos; --x) {
                    id = (id << 8) | (payload[x] & 0xFF);
                }

                int total = 0;// 4字节整数总集数
                for (int x = (pos + 7); x >= (pos + 4); --x) {
                    total = (total << 8) | (payload[x] & 0xFF);
                }

                book.mBookId = id;
                book.mCount = total;
                // If an id appears twice, the later record overwrites the earlier one.
                sba.append(id, book);
                pos += 8;
            }

            // 需要做混合判断
            result.Update_List = new ArrayList<BookBean>();
            // A book is reported only if the server total exceeds the local count plus the
            // increase already recorded. Example: count 10 and increase 2 with server total 15
            // gives 15 > 12, so the increase becomes 5 and the book is added. A server total of 12
            // is not reported.
            for (BookBean b : originBooks) {
                BookBean bb = sba.get(b.mBookId);
                //此处判定的时候，不得不预留一个位置，小于id的 最后一集是不会有影响的
                if (bb != null && bb.mCount > (b.mCount + b.mIncreaseCount)) {

                    b.mIncreaseCount = bb.mCount - b.mCount;
                    result.Update_List.add(b);
                }
            }


        }

        return result;
    }

    /**
     * Converts the amount to minutes by unit code: 2 is minutes, 3 hours, 4 days, 5 weeks. For
     * example, z=4, q=2 gives 2880. Any other code gives 0, which leaves the caller's one-hour
     * default.
     */
    private int getDelayTime(int z, int q) {

        switch (z) {
            case 2:
                break;
            case 3:
                q *= 60;
                break;
            case 4:
                q *= 60;
                q *= 24;
                break;
            case 5:
                q *= 60;
                q *= 24;
                q *= 7;
                break;
            default:
                q = 0;
                break;
        }

        return q;
    }

    // 通过UDP向服务器发送请求并返回响应数据
    private byte[] getFromServer(byte[] postData) {
        // The host and port are read from preferences on every call, falling back to the defaults
        // in Constants.
        Server_Ip = AppSPUtils.loadPrefString(Constants.PUSH_IP_KEY,
                Constants.DEFAULT_PUSH_SERVER_IP);
        Server_Port = AppSPUtils.loadPrefInt(Constants.PUSH_PORT_KEY,
                Constants.DEFAULT_PUSH_SERVER_PORT);

        InetAddress serverAddr;
        try {
            serverAddr = InetAddress.getByName(Server_Ip);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            return null;
        }
        DatagramSocket client;
        try {
            client = new DatagramSocket();
            // If receive waits longer than 10 seconds it throws, and the catch below returns null.
            client.setSoTimeout(10 * 1000); // 超时为10s
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        // 创建发送包，包含发送的内容，长度，服务器IP，服务器端口
        DatagramPacket sendPacket = new DatagramPacket(postData, postData.length, serverAddr,
                Server_Port);
        // DatagramSocket.receive truncates any datagram longer than this buffer.
        byte[] recvBytes = new byte[256]; // 假定结果长度不超过256个字节
        DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
        try {
            client.send(sendPacket);
            client.receive(recvPacket);

        } catch (Exception e1) {

            e1.printStackTrace();
            return null;
        } finally {
            // Runs whether or not send or receive failed, so the socket is always closed.
            client.disconnect();
            client.close();
        }
        // getData returns the whole 256-byte buffer, not just the bytes received, so parseResult
        // always sees 256 bytes. Unfilled bytes stay zero.
        return recvPacket.getData();
    }

    /**
     * 请求包：版本号1字节，标记符1字节，第16字节为书籍数量，
     * 之后每本书8字节：int书籍ID + int总集数（低字节在前）
     */
    private static byte[] getPostData(List<BookBean> books) {
        byte[] result;
        if (books == null) {
            result = null;
        } else {
            result = new byte[17 + 8 * books.size()];
            int pos = 0;

            result[pos++] = 1;// VERSION
            result[pos++] = 1;// 标记符

            result[16] = (byte) books.size();
            pos = 17;// 书籍数据从第17字节开始

            for (BookBean b : books) {
                // 这里长度是8，读取的时候先读4个ID，再读4个总集数
                int id = b.mBookId;
                // Casting to byte keeps only the low 8 bits, so each shift pair picks out one
                // byte. For 0x01020304, positions pos to pos+3 get 04, 03, 02, 01.
                result[pos + 3] = (byte) (id >> 24); // 取高8位
                result[pos + 2] = (byte) ((id << 8) >> 24); // 取次高8位
                result[pos + 1] = (byte) ((id << 16) >> 24); // 取次低8位
                result[pos] = (byte) ((id << 24) >> 24); // 取最低8位

                int cn = b.mCount;
                result[pos + 7] = (byte) (cn >> 24); // 取高8位
                result[pos + 6] = (byte) ((cn << 8) >> 24); // 取次高8位
                result[pos + 5] = (byte) ((cn << 16) >> 24); // 取次低8位
                result[pos + 4] = (byte) ((cn << 24) >> 24); // 取最低8位

                pos += 8;
            }
        }

        return result;
    }

}
