/*
 * Talks to the server returned by app.getIpServer over one TCP socket on port 9093 using a byte
 * protocol. open performs a handshake: 't', the version short, the id as an int and '*', and it
 * succeeds only if the reply byte is 'o'. After that each request is a command byte, a short
 * payload length and the payload, built with ByteBuffer in big-endian order, followed by a
 * one-byte reply. Every method except open and close uses in and out, so open must have succeeded
 * first. The send methods mark their object as sent only on an 'o' reply.
 */
package com.evtavik.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

public class SocketClient {
    private short ver=1;
    private boolean connected;
    private int port=9093;
    private Socket socket;
    private OutputStream sout;
    private InputStream sin;
    private DataOutputStream out;
    private DataInputStream in;
    App app;
    /**
     * The version sent in the handshake is taken from app.ver, replacing the default of 1.
     */
    SocketClient(App lapp) {
        this.app=lapp;
        ver=app.ver;
    }

    /**
     * Returns false when offline, when no server address is available, on any exception or when
     * the reply is not 'o'; connected becomes true only after an 'o'.
     */
    boolean open() {
        if(!app.isOnline()) {
            connected=false;
            return false;
        }
        try {
            InetAddress ip=app.getIpServer();
            if(ip==null) return false;
                else socket = new Socket(ip, port);
            sin = socket.getInputStream();
            sout = socket.getOutputStream();
            in = new DataInputStream(sin);
            out = new DataOutputStream(sout);

            out.writeByte('t');
            out.writeShort(ver);
            out.writeInt((int)app.set.id);
            out.writeByte('*');
            int ans = in.readByte();
            if(ans!= 'o') {
                connected=false;
                return false;
            }
        }
        catch(Exception e) {
            connected=false;
            return false;
        }
        connected=true;
        return true;
    }

    boolean close() {
        connected=false;
        try {
            if(socket!=null) socket.close();
        }

        catch(IOException e) {
            return false;
        }
        return true;
    }

    boolean sendTrk(TrkPoint p) {
        // 41 bytes = three floats (12) + time and mtime longs (16) + three floats (12) + one type
        // byte.
        int capacity=41;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);
        bb.putFloat(p.lon);
        bb.putFloat(p.lat);
        bb.putFloat(p.alt);
        bb.putLong(p.time);
        bb.putLong(p.mtime);
        bb.putFloat(p.speed);
        bb.putFloat(p.acc);
        bb.putFloat(p.az);
        // The type byte is '0' when p.type is "GPS" and '1' for any other type.
        if(p.type.equals("GPS")) bb.put((byte)'0');
        else bb.put((byte)'1');


        try {
            out.writeByte('p');
            out.writeShort(bb.capacity());
            out.write(bb.array());

            int ans = in.readByte();
            if(ans!= 'o') return false;
            p.sent=true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    boolean sendMsgOut(MsgOut m) {
        byte[]arr=m.m.getBytes();
        // 8 bytes for the two floats plus the message bytes in the platform default charset, e.g.
        // a 5-byte message gives a 13-byte payload; the length goes out as a short.
        int capacity=8+arr.length;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);

        bb.putFloat((float)m.lon);
        bb.putFloat((float)m.lat);
        bb.put(arr);
        try {
            out.writeByte('z');
            out.writeShort(bb.capacity());
            out.write(bb.array());

            int ans = in.readByte();
            if(ans!= 'o') return false;
            m.sent=true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    boolean sendLogbook(MsgLB p) {
        byte[]arr=p.msg.getBytes();
        // 16 bytes = two floats + the secret long, followed by the message bytes.
        int capacity=16+arr.length;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);
        // The secret comes from the last link in app.linkList that is not hidden and whose
        // begin..end window contains the current time; it stays 0 if there is none.
        long secret=0;
        for(int i=0;i<app.linkList.size();i++) {
            Link l=app.linkList.get(i);
            long d=new Date().getTime();
            if(!l.hidden&&l.begin.getTime()<d && l.end.getTime()>d) {
                secret = l.secret;
            }
        }

        bb.putFloat((float)p.lon);
        bb.putFloat((float)p.lat);
        bb.putLong(secret);
        bb.put(arr);
        try {
            out.writeByte('b');
            out.writeShort(bb.capacity());
            out.write(bb.array());

            int ans = in.readByte();
            if(ans!= 'o') return false;
            p.sent=true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    void sendStatus() {
        // 7 bytes = three '1'/'0' service flags + the count of archive points not sent as an int.
        int capacity=7;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);
        bb.put((byte)(app.ServiceWorking?'1':'0'));
        bb.put((byte)(app.InfoServiceWorking?'1':'0'));
        bb.put((byte)(app.PhotoServiceWorking?'1':'0'));
        bb.putInt(app.countTrkArcNotSent);
        try {
            out.writeByte('s');
            out.writeShort(bb.capacity());
            out.write(bb.array());
            // The reply byte is read to keep the stream in step, but its value is not checked.
            in.readByte();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void sendSettings() {
        // 23 bytes = LBSPeriod and GPSPeriod ints (8) + three flags (3) + PeriodSend int (4) +
        // three flags (3) + RasstUploadImg int (4) + the cruise-control flag (1).
        int capacity=23;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);

        bb.putInt(app.set.LBSPeriod);
        bb.putInt(app.set.GPSPeriod);
        bb.put((byte)(app.set.LBS?'1':'0'));
        bb.put((byte)(app.set.GPS?'1':'0'));
        bb.put((byte)(app.set.SendServer?'1':'0'));
        bb.putInt(app.set.PeriodSend);
        bb.put((byte)(app.set.DisableSleep?'1':'0'));
        bb.put((byte)(app.set.ArcTrkEnable?'1':'0'));
        bb.put((byte)(app.set.ArcTrkIfNotSend?'1':'0'));
        bb.putInt(app.set.RasstUploadImg);
        bb.put((byte)(app.set.useCruiseControl?'1':'0'));

        try {
            out.writeByte('t');
            out.writeShort(bb.capacity());
            out.write(bb.array());
            in.readByte();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void readLogbook(boolean notify) {
        Msg m;
        // The highest id already held in app.msgLogBook (0 if it is empty) is sent as the payload
        // of the 'l' request.
        long max=0;
        for(int i=0;i<app.msgLogBook.size();i++) {

            m=app.msgLogBook.get(i);
            if(m.id>max) max=m.id;
        }
        int capacity=8;
        ByteBuffer bb = ByteBuffer.wrap(new byte[capacity]);

        bb.putLong(max);
        try {
            out.writeByte('l');
            out.writeShort(bb.capacity());
            out.write(bb.array());
            // Each record is preceded by a positive byte; a zero or negative byte ends the list. A
            // record holds login, text, id, shared and a time in seconds, which is multiplied by
            // 1000 to get milliseconds.
            while(in.readByte()>0) {
                String login = readUTF();
                String text = readUTF();
                int id = in.readInt();
                int shared = in.readInt();
                long dlong = in.readLong();

                Date d = new Date(dlong * 1000);
                m = new Msg(login, d, text, id, shared, id);
                app.msgLogBook.add(m);
                app.LogBookUpdated=true;
                // A notification is raised only for records newer than app.StartProgramTime whose
                // login differs from app.set.Login.
                if(notify&&d.getTime()>app.StartProgramTime) {
                    if(!m.Login.equals(app.set.Login))
                        app.sendNotifLogBook(login,d,text);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads an unsigned short length and then that many bytes, decoded with the platform default
     * charset; returns "" if an IOException is raised.
     */
    String readUTF() {
        String s="";
        try {
            byte[] arr;
            int capacity = in.readUnsignedShort();
            arr = new byte[capacity];
            for(int i=0;i<capacity;i++) {
                arr[i]=in.readByte();
            }
            s=new String(arr);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The upload has two steps. The header (lon, lat, dt and the file name bytes) must be answered
     * with the byte 1, not 'o'. Only then are the image length as an int and the image bytes sent.
     * The final reply byte is read but not checked.
     */
    boolean sendFoto(String filename, byte[] bb, long dt, float lon, float lat) {
        byte[]arr=filename.getBytes();
        int capacity=16+arr.length;
        ByteBuffer buf = ByteBuffer.wrap(new byte[capacity]);

        buf.putFloat(lon);
        buf.putFloat(lat);
        buf.putLong(dt);
        buf.put(arr);
        try {
            out.writeByte('f');
            out.writeShort(buf.capacity());
            out.write(buf.array());
            int ans1 = in.readByte();
            if(ans1!=1) return false;

            out.writeInt(bb.length);
            out.write(bb,0,bb.length);
            in.readByte();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
