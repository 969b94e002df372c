/*
 * Loads a native library packed inside the running jar and exposes a singleton whose two native
 * methods open a channel and send XML requests. The static initializer picks a jar entry by OS
 * name and JVM data model, copies it to a temporary file, loads it with System.load, then deletes
 * the file. The public fields carry settings that the test driver fills in before calling
 * InitConnect.
 */
package com.zenronix.hna;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConnectMgr {
    
    private ConnectMgr() {
    }

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private volatile static ConnectMgr instance = null;

    public static ConnectMgr getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ConnectMgr.class) {
                if (instance == null) {
                    instance = new ConnectMgr();
                }
            }
        }
        return instance;
    }
  
    static {
        try {
            /* 判断操作系统位数 */
            String osName = System.getProperty("os.name").toLowerCase();
            InputStream in = null;
            String strjSysBit = System.getProperty("sun.arch.data.model");
            // This is the jar holding this class, which ZipFile then opens to find the library
            // entry.
            URL location = ConnectMgr.class.getProtectionDomain().getCodeSource().getLocation();
            ZipFile zipFile = new ZipFile(new File(location.toURI()));
            ZipEntry entryDll = null;
            if (osName.startsWith("windows")) {
                // sun.arch.data.model is read as a number, so "64" picks the x64 DLL and any other
                // number the x86 one.
                if (Integer.parseInt(strjSysBit) == 64) {
                    entryDll = zipFile.getEntry("lib/hnaconnmgr_x64.dll");
                } else {
                    entryDll = zipFile.getEntry("lib/hnaconnmgr_x86.dll");
                }
            } else {
                // Every non-Windows system gets the same .so entry, whatever its bitness.
                entryDll = zipFile.getEntry("lib/libhnaconnmgr.so");
            }
            in = zipFile.getInputStream(entryDll);
            /* 创建临时文件 */
            File fileOut = File.createTempFile("JNI-", ".dll");
            FileOutputStream out = new FileOutputStream(fileOut);
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            /* 拷贝dll中内容到临时文件 */
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            /* 关闭输入输出流 */
            in.close();
            out.close();
            zipFile.close();
            // System.load requires an absolute path.
            System.load(fileOut.getAbsolutePath());
            // The file is removed once loaded, and the result of delete is ignored.
            fileOut.delete();
        } catch (Exception e) {
            // Any failure is only printed, so class initialization still completes without the
            // library loaded.
            e.printStackTrace();
        }
    }

    /**系统索引*/
    public int SystemId = 0;
    /**HPNO*/
    public String Hpno = null;
  /**办理营业厅IP*/
    public String Bingip = null;
    /**接口服务器端IP及端口*/
    public String ServiceAddress = null;

    
    public int getSystemId() {
        return SystemId;
    }

    
    public void setSystemId(int systemId) {
        SystemId = systemId;
    }

    
    public String getHpno() {
        return Hpno;
    }

    
    public void setHpno(String hpno) {
        Hpno = hpno;
    }

    
    public String getBingip() {
        return Bingip;
    }

    
    public void setBingip(String bingip) {
        Bingip = bingip;
    }

    
    public String getServiceAddress() {
        return ServiceAddress;
    }

    
    public void setServiceAddress(String serviceAddress) {
        ServiceAddress = serviceAddress;
    }

    /**
     * 接口调用通道初始化
     */
    public native int InitConnect();

    /**
     * 接口调用
     * 
     * @param interfaceName
     *            接口名称
     * @param xmlIn
     *            报文请求内容
     * @param xmlOut
     *            报文返回内容
     * @return 0为调用成功, 非0为调用失败
     */
    public native int Send(String interfaceName, String xmlIn, StringBuilder xmlOut);

    /**
     * Prints only Hpno.
     */
    public void printInfo() {
        System.out.println("the name is " + Hpno);
    }



}
