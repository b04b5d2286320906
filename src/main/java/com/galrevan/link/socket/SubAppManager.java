/*
 * A process-wide singleton that manages one socket per sub-app name, each with its own send
 * thread. For every name, createSocket fills three maps: the SubAppSocket, a HandlerThread, and a
 * Handler on that thread. sendMessage and sendBytes post to that Handler, so socket writes run in
 * order off the caller's thread, and byte payloads get a 4-byte length header first. exit removes
 * one name from all three maps, and release empties them all.
 */
package com.galrevan.link.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galrevan.link.utils.CommonByteUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SubAppManager {
    private volatile static SubAppManager subAppManager;
    private Map<String, SubAppSocket> subAppList = new HashMap<>();//保存各子app的socket实例
    private Map<String, HandlerThread> threadList = new HashMap<>();//保存各子app的发送消息队列
    private Map<String, Handler> handlerList = new HashMap<>();//保存与threadList相对应的Handler执行句柄

    private SubAppManager() {

    }

    /**
     * Uses double-checked locking on a volatile field, so only one instance is ever created, even
     * when threads race.
     */
    public static SubAppManager getSubAppManager() {
        if (subAppManager == null) {
            synchronized (SubAppManager.class) {
                if (subAppManager == null) {
                    subAppManager = new SubAppManager();
                }
            }
        }
        return subAppManager;
    }

    /**
     * 创建新的socket连接
     *
     * @param subapp    调用app
     * @param port     调用app使用的端口号
     * @param booleans 收发消息方式，第一个值表示是否二进制编码
     * @return true：新建socket，false:socket已存在，可直接使用
     */
    public boolean createSocket(String subapp, int port, SubAppListener subAppListener, boolean... booleans) {
        // Only the first vararg counts. With none, the mode is text (false); for example, passing
        // (true, false) gives binary = true.
        boolean binary = false;
        for (boolean b : booleans) {
            binary = b;
            break;
        }
        boolean result = false;
        // A name that is already registered returns false and keeps its existing socket, port and
        // listener, ignoring the new arguments.
        if (!subAppList.containsKey(subapp)) {
            SubAppSocket subAppSocket = new SubAppSocket(subapp, port, subAppListener, binary);
            subAppSocket.acceptSocket();
            subAppList.put(subapp, subAppSocket);
            setSendMap(subapp, subAppSocket);//为每个socket实例创建相对应的消息处理Handler
            result = true;
        }
        return result;
    }

    /**********       文字消息              **********/

    /**
     * 通过线程发送message
     */
    public void sendMessage(final String subapp, final String message) {
        // Sends to a name that isn't registered are dropped silently; what = 0 marks text for the
        // handler in setSendMap.
        if (subAppList == null || subAppList.get(subapp) == null) {
            return;
        }
        if (handlerList == null) {
            return;
        }
        Handler mHandler = handlerList.get(subapp);
        if (mHandler == null) {
            return;
        }
        // 0：文字消息
        mHandler.obtainMessage(0, message).sendToTarget();
    }

    /**********       字节消息                **********/
    public void sendBytes(final String subapp, final byte[] message) {
        // what = 1 marks bytes; the handler adds the length header before writing.
        if (subAppList == null || subAppList.get(subapp) == null) {
            return;
        }
        if (handlerList == null) {
            return;
        }
        Handler mHandler = handlerList.get(subapp);
        if (mHandler == null) {
            return;
        }
        // 1：字节消息
        mHandler.obtainMessage(1, message).sendToTarget();
    }

    /**
     * 设置不同socket连接的队列消息
     *
     * @param subapp    调用app名
     * @param subAppSocket 调用app对应的socket实例
     */
    private void setSendMap(final String subapp, final SubAppSocket subAppSocket) {
        // 为该套接字添加相应的消息队列
        HandlerThread mHandlerThread = new HandlerThread(subapp + "-send-thread");
        // Each sub-app gets its own send thread, so a slow socket holds up only its own queue.
        mHandlerThread.setPriority(Thread.MAX_PRIORITY);
        mHandlerThread.start();
        threadList.put(subapp, mHandlerThread);
        // The handler runs on the send thread, so sendMessage and sendBytes return at once, and
        // sends for one name go out in the order they were posted.
        Handler mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String message = (String) msg.obj;
                        subAppSocket.sendMessage(message);
                        break;
                    case 1:
                        byte[] bytes = (byte[]) msg.obj;
                        subAppSocket.sendBytes(getByteWithHead(bytes));
                        break;
                }
            }
        };
        handlerList.put(subapp, mHandler);
    }

    /**
     * 为发送字节消息添加消息头
     *
     * @param bytes 待发送的字节消息
     * @return 添加消息头之后的字节消息
     */
    private byte[] getByteWithHead(byte[] bytes) {
        // The header holds only the payload length. For example, a 5-byte payload becomes a 4-byte
        // header encoding 5 followed by the payload, 9 bytes in all.
        int length = bytes.length;
        byte[] headLength = new byte[4];
        CommonByteUtil.writeInt(headLength, 0, length);
        return CommonByteUtil.mergeByteArray(headLength, bytes);
    }

    /**
     * 退出子app
     *
     * @param subapp 子app名
     */
    public void exit(String subapp) {
        // The steps close the socket, quit its thread, and discard any sends still queued. For a
        // name that isn't registered, each lookup finds null and only the (no-op) removes run.
        if (subAppList != null) {
            SubAppSocket subAppSocket = subAppList.get(subapp);
            if (subAppSocket != null) {
                subAppSocket.closeServerSocket();
            }
            subAppList.remove(subapp);
        }
        if (threadList != null) {
            HandlerThread mHandlerThread = threadList.get(subapp);
            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();
            }
            threadList.remove(subapp);
        }
        if (handlerList != null) {
            Handler mHandler = handlerList.get(subapp);
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            handlerList.remove(subapp);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Each step catches exceptions per entry, so one failing socket or thread doesn't stop the
        // others. The singleton stays alive afterwards, so createSocket can register names again.
        closeServerSocket();
        quitThread();
        removeHandler();
        subAppList.clear();
        threadList.clear();
        handlerList.clear();
    }

    /**
     * Closes each registered socket and continues past exceptions and null entries.
     */
    private void closeServerSocket() {
        Set<Map.Entry<String, SubAppSocket>> entries = subAppList.entrySet();
        for (Map.Entry<String, SubAppSocket> entry : entries) {
            SubAppSocket subAppSocket = entry.getValue();
            try {
                if (subAppSocket != null) {
                    subAppSocket.closeServerSocket();
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * quitSafely lets messages that are already due finish, then stops each send thread.
     */
    private void quitThread() {
        Set<Map.Entry<String, HandlerThread>> entries = threadList.entrySet();
        for (Map.Entry<String, HandlerThread> entry : entries) {
            HandlerThread mHandlerThread = entry.getValue();
            try {
                if (mHandlerThread != null) {
                    mHandlerThread.quitSafely();
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Passing null removes every pending message and callback from each handler, so any sends
     * still queued are discarded.
     */
    private void removeHandler() {
        Set<Map.Entry<String, Handler>> entries = handlerList.entrySet();
        for (Map.Entry<String, Handler> entry : entries) {
            Handler mHandler = entry.getValue();
            try {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
            } catch (Exception e) {
                continue;
            }
        }
    }
}
