/*
 * Implements FT_Port over a file. It writes command packets to one shared output stream and reads
 * replies by reopening the file. Each packet starts with an opcode: 1 reads a register, 2 writes
 * one, 7 carries an IIC transfer, 8 sets the ESD flag and 10 sets the slave address. Both fields
 * are static, so all instances share one device, and openDevice must run before any other call.
 * Calls return 0 (or the register value) on success and -1 on failure.
 */
package fts.jni.bridge;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FT_Port_PROC extends FT_Port
{
    /**
     * procFile is kept for proc_read, which opens a fresh input stream on it for every read.
     */
    private static File procFile ;
    private static FileOutputStream fw;

    public FT_Port_PROC() {
        Log.d("FT_Port","proc");
    }

    @Override
    public int setSlaveAddr(int addr) {
        int Ret = -1;
        byte[] buf0 = new byte[2];
        buf0[0] = (byte) 10;
        buf0[1] = (byte) addr;
        if(proc_write(buf0)){
            Ret=0;
        }
        return Ret;
    }

    public boolean openDevice(String filepath) {
        Log.d("FT_Port",filepath);
        procFile = new File(filepath);
        try {
            // Only the write stream is opened here; reads never use fw.
            fw = new FileOutputStream(procFile);
        } catch (IOException e) {
            Log.e("FT_Port","open output or input stream error");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void closeDevice() {
        if(fw != null) {
            try {
                // fw is set only when openDevice opened the stream.
                fw.close();
            } catch (IOException e) {
                Log.e("FT_Port","close output and input error");
                e.printStackTrace();
            }
        }
    }

    //proc protocol
    //fw 1a -- readreg
    //fw 2a dw -- writereg
    //fw 7 data -- iic transfer

    @Override
    public int readReg(int regaddr) {
        int Ret = -1;
        byte[] buf0 = new byte[2];
        byte[] buf1 = new byte[1];

        buf0[0] = 1;
        buf0[1] = (byte) (regaddr);
        if(proc_write(buf0)){
            if(proc_read(buf1,1)){
                // The byte is masked to 0-255, so a register value is never negative and -1 always
                // means failure. For example, byte -1 becomes 255.
                Ret=(char)((char)buf1[0]&0xff);
            }
        }
        return Ret;
    }

    @Override
    public int writeReg(int regaddr, int regvalue) {
        int Ret = -1;
        byte[] buf0 = new byte[3];
        buf0[0] = 2;
        buf0[1] = (byte) regaddr;
        buf0[2] = (byte) regvalue;
        if(proc_write(buf0)){
            Ret=0;
        }
        return Ret;
    }

    @Override
    public int writeIIC(char[] writebuf, int writelen) {
        int Ret = -1;
        // The packet is opcode 7 followed by the low 8 bits of each char, writelen + 1 bytes in
        // all.
        byte[] buf0=new byte[writelen+1];
        buf0[0]=7;
        for(int i=0;i<writelen;i++){
            buf0[i+1]=(byte)writebuf[i];
        }
        if(proc_write(buf0)){
            Ret=0;
        }
        return Ret;
    }

    @Override
    public int readIIC(char[] writebuf, int writelen, char[] readbuf, int readlen) {
        int Ret = -1;
        byte[] buf0=new byte[writelen+1],buf1=new byte[readlen];
        buf0[0]=7;
        for(int i=0;i<writelen;i++){
            buf0[i+1]=(byte)writebuf[i];
        }
        // With writelen 0 no packet is sent and the call only reads, which continues a pending
        // transfer. readbuf is filled only when the read succeeds.
        if(writelen>0){
            if(proc_write(buf0)) {
                if(proc_read(buf1,readlen)){
                    for(int i=0;i<readlen;i++){
                        readbuf[i]=(char)((char)buf1[i]&0xff);
                    }
                    Ret=0;
                }
            }
        }else {
            if(proc_read(buf1,readlen)){
                for(int i=0;i<readlen;i++){
                    readbuf[i]=(char)((char)buf1[i]&0xff);
                }
                Ret=0;
            }
        }

        return Ret;
    }

    @Override
    public int setESDFlag(int flag) {
        int Ret = -1;
        byte[] buf0 = new byte[2];
        buf0[0] = (byte) 8;
        buf0[1] = (byte) flag;
        if(proc_write(buf0)){
            Ret=0;
        }
        return Ret;
    }

    /**
     * Flushes after each packet and logs the first one or two bytes on an IOException before
     * returning false.
     */
    private static boolean proc_write(byte[] data){
        try {
            fw.write(data);
            fw.flush();
        } catch (IOException e) {
            Log.e("FT_Port","write file error buf0="+data[0]);
            if(data.length>1)
                Log.e("FT_Port","write file error buf1="+data[1]);
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Each call opens a new input stream, so reading starts at the beginning of the file. It makes
     * one read of up to len bytes. A short read still counts as success; only end of stream (-1)
     * or an IOException fails.
     */
    private static boolean proc_read(byte[] data,int len){
        FileInputStream fr;
        try {
            fr = new FileInputStream(procFile);
            if(0>fr.read(data,0,len)){
                Log.d("FT_Port","read file failed");
                fr.close();
                return false;
            }
            fr.close();
            return true;
        } catch (IOException e) {
            Log.e("FT_Port","read file error");
            e.printStackTrace();
        }
        return false;
    }
}
