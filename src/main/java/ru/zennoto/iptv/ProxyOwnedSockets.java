/*
 * Tracks the socket each OkHttp call is using, so that cancelling the call closes the socket and
 * unblocks its I/O.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.EventListener;

final class ProxyOwnedSockets extends EventListener {
    private final ConcurrentHashMap<Call, Socket> owned=new ConcurrentHashMap<>();
    /**
     * If the call was cancelled before registration, canceled found no entry, so the socket is
     * closed here and the request fails.
     */
    void register(Call call,Socket socket)throws IOException{owned.put(call,socket);if(call.isCanceled()){canceled(call);throw new IOException("KZ_REQUEST_CANCELED");}}
    /**
     * The two-argument remove drops the entry only while it still maps to this socket.
     */
    void release(Call call,Socket socket){owned.remove(call,socket);}
    @Override public void canceled(Call call){Socket socket=owned.remove(call);if(socket!=null){try{socket.close();}catch(IOException ignored){}}}
}
