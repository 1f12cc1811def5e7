/*
 * Accepts a proxy profile pushed through a one-time local socket. A broadcast with the import
 * action opens a randomly named LocalServerSocket and returns its name as the result data. A
 * worker thread accepts one peer, reads a length-prefixed payload and token, and passes them to
 * ProxyProfileImport.save. A deadline thread closes the server if nobody finishes within 30 s.
 * Only one import runs at a time.
 */
package ru.zennoto.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class ProxyImportReceiver extends BroadcastReceiver {
    /**
     * Guarded by the class lock; while it is true, a second broadcast gets code 1 and "BUSY".
     */
    private static boolean active;
    @Override public synchronized void onReceive(final Context context,Intent intent){
        if(!"ru.zennoto.iptv.IMPORT_PROXY".equals(intent.getAction()))return;
        synchronized(ProxyImportReceiver.class){if(active){setResultCode(1);setResultData("BUSY");return;}active=true;}
        try{
            final String name="yeti-iptv-import-"+UUID.randomUUID().toString();
            final LocalServerSocket server=new LocalServerSocket(name);
            // Code 0 with the socket name lets the sender connect; a failure before this point
            // clears active and reports 1 "UNAVAILABLE".
            setResultCode(0);setResultData(name);
            // Closing the server makes a pending accept throw, so the worker leaves through
            // finally and clears active; the worker interrupts this thread so the sleep ends
            // early.
            final Thread deadline=new Thread(()->{try{Thread.sleep(30000);server.close();}catch(Exception ignored){}},"yeti-import-deadline");
            deadline.start();
            new Thread(()->{
                // Declared outside the try so the finally block can zero whatever was read, even
                // after a failure partway through.
                byte[] payload=null;byte[] tokenBytes=null;char[] token=null;
                // only root (uid 0) and shell (uid 2000) may push a profile
                try(LocalSocket client=server.accept()){int uid=client.getPeerCredentials().getUid();if(uid!=0&&uid!=2000)throw new IOException("UNTRUSTED_PEER");client.setSoTimeout(25_000);
                    // Expected format: an int payload length of 1..8,388,608, the payload, an int
                    // token length of 1..256, then token bytes each in printable ASCII 33..126.
                    // Any violation or short read throws and is logged. "IMPORTED" is written only
                    // after save returns.
                    DataInputStream is=new DataInputStream(client.getInputStream());int payloadSize=is.readInt();if(payloadSize<1||payloadSize>8_388_608)throw new IOException();payload=new byte[payloadSize];is.readFully(payload);int tokenSize=is.readInt();if(tokenSize<1||tokenSize>256)throw new IOException();tokenBytes=new byte[tokenSize];is.readFully(tokenBytes);token=new char[tokenSize];for(int i=0;i<tokenSize;i++){if(tokenBytes[i]<33||tokenBytes[i]>126)throw new IOException();token[i]=(char)tokenBytes[i];}ProxyProfileImport.save(context,payload,token);client.getOutputStream().write("IMPORTED\n".getBytes("UTF-8"));client.getOutputStream().flush();Log.i("YetiIPTV","proxy_profile_import=SUCCESS");}
                catch(Exception e){Log.w("YetiIPTV","proxy_profile_import=FAILED type="+e.getClass().getSimpleName());}
                finally{if(payload!=null)Arrays.fill(payload,(byte)0);if(tokenBytes!=null)Arrays.fill(tokenBytes,(byte)0);if(token!=null)Arrays.fill(token,'\0');
                    // Closes the server so no second client can connect, stops the deadline, and
                    // only then frees the receiver for the next broadcast.
                    try{server.close();}catch(Exception ignored){}deadline.interrupt();synchronized(ProxyImportReceiver.class){active=false;}}
            },"yeti-private-import").start();
        }catch(Exception e){synchronized(ProxyImportReceiver.class){active=false;}setResultCode(1);setResultData("UNAVAILABLE");}
    }
}
